/*
 * Binds CorrectionRecord rows into a RecyclerView, with one trailing loading row while more pages
 * may follow. The owner passes a first list at construction plus setLastPage, then grows it with
 * appendItems, or uses addItems and clearItems. getItemCount adds the loading row unless lastPage
 * is set, and bindItem renders the position past the data as that row. Each view holder stores its
 * record's id, coordinates, type, status and texts on every bind and hands them to the chooser
 * observer when its container is tapped.
 */
package com.norbetra.antiradar.widget.card.tabs.corrections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.profile.model.CameraCorrection;
import com.norbetra.antiradar.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

import unnamed.CorrectionRecord;

public class CardPageViewCorrectionsAdapter extends RecyclerView.Adapter
{
    private int layoutId;
    /**
     * Raw list cast to CorrectionRecord in bindItem; the constructor keeps the caller's list
     * itself, so appends here also grow that list.
     */
    private List items;
    private boolean clickable;
    private boolean compact;
    private final CorrectionsListChooseObserver chooseObserver;

    /**
     * While false, getItemCount reports one extra row for the loading indicator.
     */
    private boolean lastPage;

    /**
     * The click listener is set once in the constructor but reads the fields at click time, so it
     * reports whichever record was bound last.
     */
    public static class CardPageImageViewHolder extends RecyclerView.ViewHolder
    {
        private final View container;
        private final ImageView image;
        private final ImageView correction_type;
        private final TextView status;
        private final TextView correction;
        private final TextView review;
        private final TextView time;
        private final TextView reputation;
        private final ProgressBar progress;
        private final TextView tvMessageCount;

        private int index;
        private long correctionId;
        private CorrectionsListChooseObserver chooseObserver;
        private double lon;
        private double lat;
        private CameraCorrection.CorrectionType correctionType;
        private CameraCorrection.CorrectionStatus correctionStatus;
        private int messageCount;
        private int unreadMessageCount;
        private String strCorrection;
        private String strReview;

        public CardPageImageViewHolder(View v)
        {
            super(v);

            // The loading row is bound with a null observer, so tapping it does nothing.
            container = v.findViewById(R.id.container);
            container.setOnClickListener((View view) ->
            {
                if (chooseObserver != null)
                {
                    chooseObserver.onChooseCorrection(index,
                            correctionId,
                            lon,
                            lat,
                            correctionType,
                            correctionStatus,
                            strCorrection,
                            strReview);
                }
            });

            image = v.findViewById(R.id.image);
            // findViewById gives null when the layout lacks an id; bindItem null-checks
            // correction_type and tvMessageCount but uses the other views directly.
            correction_type = v.findViewById(R.id.correction_type);
            status = v.findViewById(R.id.status);
            correction = v.findViewById(R.id.correction);
            review = v.findViewById(R.id.review);
            time = v.findViewById(R.id.time);
            reputation = v.findViewById(R.id.reputation);
            progress = v.findViewById(R.id.progress);

            tvMessageCount = v.findViewById(R.id.message_count);
        }

        public View getContainer()
        {
            return container;
        }

        public TextView getCorrection() {
            return correction;
        }

        public ImageView getCorrectionType() {
            return correction_type;
        }

        public ImageView getImage()
        {
            return image;
        }

        public TextView getMessageCount() { return tvMessageCount; }

        public ProgressBar getProgress() { return progress; }

        public TextView getReputation() {
            return reputation;
        }

        public TextView getReview() {
            return review;
        }

        public TextView getStatus() {
            return status;
        }

        public TextView getTime() {
            return time;
        }

        /**
         * Overwrites every stored value on each bind, so a recycled holder never keeps a previous
         * record's id or observer.
         */
        public void setIndex(int index,
                             long correctionId,
                             CorrectionsListChooseObserver chooseObserver,
                             double lon,
                             double lat,
                             CameraCorrection.CorrectionType correctionType,
                             CameraCorrection.CorrectionStatus correctionStatus,
                             String strCorrection,
                             String strReview,
                             int messageCount,
                             int unreadMessageCount)
        {
            this.index = index;
            this.correctionId = correctionId;
            this.chooseObserver = chooseObserver;
            this.lon = lon;
            this.lat = lat;
            this.correctionType = correctionType;
            this.correctionStatus = correctionStatus;
            this.strCorrection = strCorrection;
            this.strReview = strReview;
            this.messageCount = messageCount;
            this.unreadMessageCount = unreadMessageCount;
        }
    }

    /**
     * Receives the tapped row's position and record values; only data rows call it, since the
     * loading row carries no observer.
     */
    public interface CorrectionsListChooseObserver
    {
        void onChooseCorrection(int index,
                                long correctionId,
                                double lon,
                                double lat,
                                CameraCorrection.CorrectionType correctionType,
                                CameraCorrection.CorrectionStatus correctionStatus,
                                String strCorrection,
                                String strReview);
    }

    /**
     * A null list makes getItemCount 0 until addItems or clearItems creates one; lastPage starts
     * false, so the loading row shows until setLastPage(true) or appendItems sets it.
     */
    public CardPageViewCorrectionsAdapter(int layout_id, List source_items, boolean clickable, boolean compact, CorrectionsListChooseObserver chooseObserver)
    {
        this.items = source_items;
        this.clickable = clickable;
        this.compact = compact;
        this.chooseObserver = chooseObserver;
        this.layoutId = layout_id;
    }

    /**
     * Creates the list if absent; an empty input then returns without any notification. Only the
     * inserted range is notified, and lastPage is left alone, unlike appendItems.
     */
    public void addItems(List source_items)
    {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (source_items.isEmpty())
        {
            return;
        }
        int start_position = items.size();
        items.addAll(source_items);
        notifyItemRangeInserted(start_position, source_items.size());
    }

    /**
     * Expects a non-null list. Example: 8 rows with the loading row at position 8; appending 5
     * with last_position 13 inserts positions 8 to 12 and pushes the loading row to 13; size 13
     * equals 13, so that row is removed and true returned.
     */
    public boolean appendItems(List source_items, int last_position)
    {
        int start_position = items.size();
        items.addAll(source_items);
        lastPage = items.size() == last_position;
        notifyItemRangeInserted(start_position, source_items.size());
        // On the last page the loading row, now after the new rows, goes away.
        if (lastPage) {
            notifyItemRemoved(items.size());
        }
        return lastPage;
    }

    /**
     * Empties in place and redraws everything; lastPage is untouched, so the loading row keeps its
     * current visibility.
     */
    public void clearItems()
    {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Positions below items.size() are data rows; position items.size() exists only while lastPage
     * is false and is the loading row.
     */
    public void bindItem(CardPageImageViewHolder holder, int position)
    {
        ImageView image = holder.getImage();
        ImageView correction_type = holder.getCorrectionType();
        TextView status = holder.getStatus();
        TextView correction = holder.getCorrection();
        TextView review = holder.getReview();
        TextView time = holder.getTime();
        TextView tvMessageCount = holder.getMessageCount();

        // Position past the data is the loading row
        if (position >= items.size())
        {
            // Every text, image and stored value is blanked so nothing from a recycled data row
            // stays visible behind the progress bar.
            holder.getContainer().setBackground(null);
            UIHelper.show(holder.getProgress());
            holder.setIndex(position, 0, null, 0, 0, null, null, null, null, 0, 0);
            image.setImageDrawable(null);
            if (correction_type != null) {
                correction_type.setImageDrawable(null);
            }
            if (tvMessageCount != null) {
                UIHelper.hide(tvMessageCount);
            }
            status.setText("");
            correction.setText("");
            review.setText("");
            time.setText("");
            holder.getReputation().setText("");
        }
        else
        {
            holder.getContainer().setBackground(AppCompatResources.getDrawable(holder.getContainer().getContext(), R.drawable.bg_card_item_clickable));
            UIHelper.hide(holder.getProgress());
            CorrectionRecord correction_item = ((CorrectionRecord) items.get(position));

            holder.setIndex(position,
                    correction_item.getId(),
                    chooseObserver,
                    correction_item.getLongitude(),
                    correction_item.getLatitude(),
                    correction_item.getType(),
                    correction_item.getStatus(),
                    correction_item.getDescription(),
                    correction_item.getComment(),
                    correction_item.getMessageCount(),
                    correction_item.getUnreadMessageCount());

            image.setAlpha(0.7F);
            // Each of the four handled statuses sets its own face icon, status color and label
            // text.
            if (correction_item.getStatus() == CameraCorrection.CorrectionStatus.Accepted)
            {
                image.setImageDrawable(AppCompatResources.getDrawable(image.getContext(), R.drawable.ivc_happy));
                status.setTextColor(image.getContext().getColor(R.color.cardItemRecycleGreen));
                status.setText(R.string.correction_status_accepted);
            }
            else if (correction_item.getStatus() == CameraCorrection.CorrectionStatus.Rejected)
            {
                image.setImageDrawable(AppCompatResources.getDrawable(image.getContext(), R.drawable.ivc_confused));
                status.setTextColor(image.getContext().getColor(R.color.cardItemRecycleRed));
                status.setText(R.string.correction_status_rejected);
            }
            else if (correction_item.getStatus() == CameraCorrection.CorrectionStatus.Duplicate)
            {
                image.setImageDrawable(AppCompatResources.getDrawable(image.getContext(), R.drawable.ivc_neutral));
                status.setTextColor(image.getContext().getColor(R.color.cardItemRecycleGray));
                status.setText(R.string.correction_status_duplicate);
            }
            else if (correction_item.getStatus() == CameraCorrection.CorrectionStatus.InReview)
            {
                image.setImageDrawable(AppCompatResources.getDrawable(image.getContext(), R.drawable.ivc_wink));
                status.setTextColor(image.getContext().getColor(R.color.cardItemRecycleYellow));
                status.setText(R.string.correction_status_in_review);
            }

            if (correction_type != null)
            {
                // NewCamera gets the new icon; any other type, null included, gets the pencil.
                correction_type.setImageDrawable(
                        AppCompatResources.getDrawable(
                                image.getContext(),
                                correction_item.getType() == CameraCorrection.CorrectionType.NewCamera ?
                                        R.drawable.ivc_new : R.drawable.ivc_pencil));
            }

            time.setText(UIHelper.formatTime(correction_item.getTimestamp()));

            // Null and empty descriptions both give empty text. Non-NewCamera types get the
            // localized your-message label and a colon before the description; NewCamera shows it
            // bare.
            if (correction_item.getDescription() != null && !correction_item.getDescription().isEmpty())
            {
                correction.setText(
                        (correction_item.getType() == CameraCorrection.CorrectionType.NewCamera ? "" :
                        image.getContext().getString(R.string.correction_your_message) + ": ") +
                                correction_item.getDescription());
            }
            else
            {
                correction.setText("");
            }

            if (correction_item.getComment() != null && !correction_item.getComment().isEmpty())
            {
                review.setText(image.getContext().getString(R.string.correction_review_message) + ": " +
                        correction_item.getComment());
            }
            else
            {
                review.setText("");
            }

            // Only a positive reputation is shown, as a plus sign, the number and the localized
            // label; zero or below gives empty text.
            if (correction_item.getReputation() > 0)
            {
                holder.getReputation().setText("+" + correction_item.getReputation() +
                        " " + image.getContext().getString(R.string.correction_reputation));
            }
            else
            {
                holder.getReputation().setText("");
            }

            if (tvMessageCount != null)
            {
                // Example: 4 messages with 1 unread shows 1 in the active badge; 4 with 0 unread
                // shows 4 in the inactive badge; 0 messages hides the badge.
                if (correction_item.getMessageCount() == 0)
                {
                    UIHelper.hide(tvMessageCount);
                }
                else
                {
                    UIHelper.show(tvMessageCount);

                    if (correction_item.getUnreadMessageCount() != 0)
                    {
                        tvMessageCount.setText(String.valueOf(correction_item.getUnreadMessageCount()));
                        tvMessageCount.setTextAppearance(R.style.MenuActiveCountBadge);
                        tvMessageCount.setBackgroundResource(R.drawable.bg_menu_active_badge_count);
                    }
                    else
                    {
                        tvMessageCount.setText(String.valueOf(correction_item.getMessageCount()));
                        tvMessageCount.setTextAppearance(R.style.MenuInactiveCountBadge);
                        tvMessageCount.setBackgroundResource(R.drawable.bg_menu_badge_count);
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public CardPageImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Data and loading rows share one layout, since viewType is ignored.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new CardPageImageViewHolder(v);
    }

    public void setLastPage(boolean lastPage)
    {
        this.lastPage = lastPage;
    }

    // One extra row for the loading indicator until the last page is reached
    @Override
    public int getItemCount()
    {
        // Example: 8 items with lastPage false report 9 rows, the ninth bound as the loading row.
        return items == null ? 0 : (items.size() + (lastPage ? 0 : 1));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only creates this holder type.
        bindItem((CardPageImageViewHolder) holder, position);
    }
}
