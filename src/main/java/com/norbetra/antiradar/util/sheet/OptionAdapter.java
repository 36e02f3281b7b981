/*
 * A RecyclerView adapter that lists OptionSheetItem rows, each with an icon, a title and an
 * optional badge. Tapping a row first calls the sheet-level listener passed to the constructor, if
 * there is one, and then the item's own click listener. OptionSheetFragment passes its dismiss
 * method as the sheet-level listener, so the sheet closes before the item's action runs.
 */
package com.norbetra.antiradar.util.sheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;

import java.util.ArrayList;

public class OptionAdapter extends RecyclerView.Adapter {

    private final OptionSheetItem.OnClickListener listener;
    /**
     * Raw list. Every element is cast to OptionSheetItem when bound.
     */
    private final ArrayList items;

    public OptionAdapter(ArrayList items, OptionSheetItem.OnClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    private void onItemClick(OptionSheetItem item, View view) {
        notifyItemClicked(item);
    }

    /**
     * The sheet-level listener runs before the item's listener. The item's clickListener is called
     * without a null check, so each item needs one.
     */
    private void notifyItemClicked(OptionSheetItem item) {
        if (listener != null) {
            listener.onClick();
        }
        item.clickListener.onClick();
    }

    /**
     * The icon and title are set from resource ids. The click handler goes on the row container.
     * The badge shows the count only when it is above zero; otherwise it is GONE, so a recycled
     * row never keeps an old badge.
     */
    public void bindItem(ViewHolder holder, int position) {
        OptionSheetItem item = (OptionSheetItem) items.get(position);
        holder.getIconImageView().setImageResource(item.iconResId);
        holder.getContainer().setOnClickListener(view -> {
            onItemClick(item, view);
        });
        holder.getTitleTextView().setText(item.titleResId);

        TextView textView = holder.getBadgeTextView();
        if (item.badgeCount > 0) {
            textView.setText(String.valueOf(item.badgeCount));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public OptionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.itm_option_sheet, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

    /**
     * Looks up the four row views once, from the ids in the itm_option_sheet layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;
        private final ImageView iconImageView;
        private final TextView titleTextView;
        private final TextView badgeTextView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.bottom_sheet_menu_item);
            iconImageView = itemView.findViewById(R.id.bottom_sheet_menu_item_icon);
            titleTextView = itemView.findViewById(R.id.bottom_sheet_menu_item_text);
            badgeTextView = itemView.findViewById(R.id.bottom_sheet_menu_item_badge);
        }

        public TextView getBadgeTextView() {
            return badgeTextView;
        }

        public LinearLayout getContainer() {
            return container;
        }

        public ImageView getIconImageView() {
            return iconImageView;
        }

        public TextView getTitleTextView() {
            return titleTextView;
        }
    }
}
