/*
 * Reserves a gap after every item except the last in getItemOffsets, then paints the drawable into
 * that gap in onDraw. Both overrides use isLast, so an item that gets no space also gets no
 * divider. Each divider is placed from the child's current edge, margin and translation, so it
 * moves with an animating row. A null drawable turns off both the spacing and the drawing.
 */
package decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable as a divider between the items of a list: below each row of a vertical list,
 * or to the right of each item of a horizontal one. No divider follows the last item.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * May be null when the resource cannot be loaded; both overrides check for that and do
     * nothing.
     */
    private final Drawable divider;
    private final boolean vertical;

    public DividerItemDecoration(Context context, int dividerRes, boolean vertical) {
        this.divider = ContextCompat.getDrawable(context, dividerRes);
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // setEmpty clears the reused rect, so any values left from an earlier item are not kept.
        if (divider == null || isLast(view, parent, state)) {
            outRect.setEmpty();
            return;
        }
        if (vertical) {
            // The gap is as high as the drawable: a drawable 2 px high gives a bottom offset of 2.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Matches the empty offset from getItemOffsets, so nothing is painted below the final
            // item.
            if (isLast(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical) {
                // The top is the row's bottom plus its bottom margin plus its rounded translation:
                // bottom 100, margin 8 and translationY 2.4 give 110.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(),
                        parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }

    /**
     * A view with no adapter position, such as one being removed, counts as not last and keeps its
     * divider; with 5 items, only position 4 is last.
     */
    private static boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        return position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1;
    }
}
