/*
 * Stand-in for the sticky-headers library's adapter interface (com.timehop.stickyheadersrecyclerview),
 * whose published build is made for the old support RecyclerView; this one works with androidx.
 * Only the members the app uses. Written for this project.
 */
package com.timehop.stickyheadersrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose items fall into groups, each with a header shown above it.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    /** The group of the item; items of one group share a header. A negative id: no header. */
    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}
