package com.norbetra.antiradar.common;

import android.view.View;

/**
 * Binds one list item to the views of a row. The row's adapter holder keeps it and calls bind
 * with the item and its index.
 */
public abstract class BaseViewHolder {

    protected final View itemView;
    public Object mItem;
    protected int index;

    public BaseViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public void bind(Object item) {
        this.mItem = item;
    }

    public void bind(Object item, int index) {
        this.mItem = item;
        this.index = index;
    }

    /**
     * Binds the current item again, after it has changed.
     */
    public void rebind() {
        bind(mItem);
    }
}
