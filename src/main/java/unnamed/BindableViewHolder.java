package unnamed;

import android.view.View;

/**
 * Binds one list item to the views of a row; a list's holder wrapper keeps it and calls bind with
 * the item and its position.
 */
public abstract class BindableViewHolder {

    protected final View itemView;
    protected Object item;
    protected int index;

    public BindableViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public void bind(Object item, int index) {
        this.item = item;
        this.index = index;
    }
}
