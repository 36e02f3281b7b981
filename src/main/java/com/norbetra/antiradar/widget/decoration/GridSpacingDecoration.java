/*
 * Gives each item of a RecyclerView grid offsets so the gaps between cells are equal, taking the
 * gap size from a drawable's intrinsic size. Each column's left and right offsets are split so
 * that every cell loses the same width.
 */
package com.norbetra.antiradar.widget.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the cells of a grid evenly; the gap is the given drawable's size. With includeEdge the grid also
 * keeps the gap along its outer edges.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingDecoration(Context context, int spacingRes, boolean includeEdge) {
        Drawable drawable = ContextCompat.getDrawable(context, spacingRes);
        // The larger intrinsic dimension is the gap; a missing drawable or a negative size gives
        // 0.
        this.spacing = drawable != null ? Math.max(0, Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight())) : 0;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view without an adapter position gets no offsets.
        if (position == RecyclerView.NO_POSITION) {
            outRect.setEmpty();
            return;
        }
        // Layouts other than GridLayoutManager count as a single column.
        int spanCount = 1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        int column = position % spanCount;
        if (includeEdge) {
            // With spacing 12 and 3 columns, column 0 gets left 12 and right 4, column 1 gets 8
            // and 8, and column 2 gets 4 and 12, so every cell loses 16 and every gap is 12.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // Only the first row gets a top gap; every row gets a bottom gap.
            outRect.top = position < spanCount ? spacing : 0;
            outRect.bottom = spacing;
        } else {
            // Without edges, spacing 12 and 3 columns give left and right 0/8, 4/4 and 8/0, so the
            // outer edges stay flush and the inner gaps are 12.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            outRect.top = position >= spanCount ? spacing : 0;
            outRect.bottom = 0;
        }
    }
}
