/*
 * Lays out sixteen speed-limit values, 10 to 160 in steps of 10, as rows of two road-sign images,
 * and tracks which one is selected. Each row's holder remembers the two limits it shows. A tap on
 * a sign goes through setChooseLeft or setChooseRight, which update the adapter's selectedLimit,
 * tell the activity's observer and rebind all rows so the check mark follows the new choice.
 * Tapping the sign that is already selected resets the choice to 0 instead. The holders are inner
 * instances, so the selection is one piece of state shared by the adapter and every holder.
 */
package com.norbetra.antiradar.view.limit;

import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

import unnamed.ExcessState;
import unnamed.ThemeAttrResolver;

public class ChooseLimitAdapter extends RecyclerView.Adapter {

    /**
     * Raw list of Integer limits, filled only in the constructor and not changed afterwards, so
     * the row count stays fixed for the adapter's life.
     */
    private final List limits = new ArrayList();
    private final ChooseLimitActivity.ChooseLimitObserver chooseLimitObserver;
    /**
     * Currently chosen limit; 0 means none, because no entry in limits is 0.
     */
    private int selectedLimit;

    public ChooseLimitAdapter(final int selectedLimit, ChooseLimitActivity.ChooseLimitObserver chooseLimitObserver) {
        this.selectedLimit = selectedLimit;

        for (int i = 10; i <= 160; i += 10) {
            limits.add(i);
        }

        this.chooseLimitObserver = chooseLimitObserver;
    }

    /**
     * Maps a row position to a list index: row 3 shows limits.get(6) and limits.get(7), that is 70
     * and 80.
     */
    public void bindItem(final ChoomseLimitViewHolder holder, int position) {
        // each row shows two limits side by side
        final int realPosition = position * 2;
        // Set on each bind so that a recycled holder reports to this adapter's observer.
        holder.setChooseLimitObserver(chooseLimitObserver);
        Integer limitLeft = (Integer) limits.get(realPosition);
        View signLeft = holder.getSignViewLeft();
        ImageView imageLeft = holder.getSignLeft();
        TextView costLeft = holder.getSignTextLeft();

        // Both signs get the same background call with the no-excess state, so the two cells
        // differ only in their text.
        HazardState.HazardSign.setImageBackground(imageLeft, 2, false, ExcessState.NO_EXCESS);
        costLeft.setText(String.valueOf(limitLeft));
        holder.setLimitLeft(limitLeft);

        // Covers an odd count: with 15 limits, the last row (7) has realPosition 14 and there is
        // no index 15, so its right sign is hidden.
        if ((realPosition + 1) < limits.size()) {
            Integer limitRight = (Integer) limits.get(realPosition + 1);
            View signRight = holder.getSignViewRight();
            ImageView imageRight = holder.getSignRight();
            TextView costRight = holder.getSignTextRight();

            HazardState.HazardSign.setImageBackground(imageRight, 2, false, ExcessState.NO_EXCESS);
            costRight.setText(String.valueOf(limitRight));
            holder.setLimitRight(limitRight);
        } else {
            UIHelper.hide(holder.getSignViewRight());
        }

        // Placed after both limits are stored, because setChoose compares selectedLimit against
        // them.
        holder.setChoose(selectedLimit);
    }

    @Override
    public ChoomseLimitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itm_limit_view_holder, parent, false);
        return new ChoomseLimitViewHolder(v);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Rounds up: 16 limits give 8 + 0 = 8 rows, and 15 would give 7 + 1 = 8.
        return limits.size() / 2 + limits.size() % 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ChoomseLimitViewHolder.
        bindItem((ChoomseLimitViewHolder) holder, position);
    }

    /**
     * Inner rather than static, so it reads and writes the adapter's selectedLimit and calls the
     * adapter's refresh.
     */
    public class ChoomseLimitViewHolder extends RecyclerView.ViewHolder {

        private final View signViewLeft;
        private final ImageView signLeft;
        private final TextView signTextLeft;
        private final View signViewRight;
        private final ImageView signRight;
        private final TextView signTextRight;
        private final ImageView imageChooseLeft;
        private final ImageView imageChooseRight;
        private int limitLeft;
        private int limitRight;
        private ChooseLimitActivity.ChooseLimitObserver chooseLimitObserver;

        public ChoomseLimitViewHolder(View itemView) {
            super(itemView);
            signViewLeft = itemView.findViewById(R.id.sign_left);
            signViewLeft.setOnClickListener(v -> setChooseLeft());
            signLeft = signViewLeft.findViewById(R.id.sign);
            signTextLeft = signViewLeft.findViewById(R.id.sign_value);

            signViewRight = itemView.findViewById(R.id.sign_right);
            signViewRight.setOnClickListener(v -> setChooseRight());
            signRight = signViewRight.findViewById(R.id.sign);
            signTextRight = signViewRight.findViewById(R.id.sign_value);

            imageChooseLeft = itemView.findViewById(R.id.item_choose_left);
            imageChooseRight = itemView.findViewById(R.id.item_choose_right);

            // Multiplying by white leaves the image's color channels unchanged, and the theme's
            // baseBlue is then added, which tints both check marks.
            LightingColorFilter colorFilter =
                    new LightingColorFilter(0xffffff, ThemeAttrResolver.resolveColor(itemView.getContext(), R.attr.baseBlue));

            imageChooseLeft.setColorFilter(colorFilter);
            imageChooseRight.setColorFilter(colorFilter);
            UIHelper.initViews(imageChooseLeft, imageChooseRight);
        }

        public ImageView getImageChooseLeft() {
            return imageChooseLeft;
        }

        public ImageView getImageChooseRight() {
            return imageChooseRight;
        }

        public int getLimitLeft() {
            return limitLeft;
        }

        public int getLimitRight() {
            return limitRight;
        }

        public ImageView getSignLeft() {
            return signLeft;
        }

        public ImageView getSignRight() {
            return signRight;
        }

        public TextView getSignTextLeft() {
            return signTextLeft;
        }

        public TextView getSignTextRight() {
            return signTextRight;
        }

        public View getSignViewLeft() {
            return signViewLeft;
        }

        public View getSignViewRight() {
            return signViewRight;
        }

        /**
         * Shows the check on the side whose limit matches, or on neither; with a selection of 0
         * both stay hidden, since no limit is 0.
         */
        public void setChoose(final int limitChoose) {
            if (limitLeft == limitChoose) {
                UIHelper.show(imageChooseLeft);
                UIHelper.hide(imageChooseRight);
            } else if (limitRight == limitChoose) {
                UIHelper.hide(imageChooseLeft);
                UIHelper.show(imageChooseRight);
            } else {
                UIHelper.hide(imageChooseLeft);
                UIHelper.hide(imageChooseRight);
            }
        }

        /**
         * Works as a toggle: a second tap on the selected sign clears the selection. Otherwise
         * this limit becomes the selection, the observer receives it, and refresh rebinds every
         * row so a check shown in another row goes away.
         */
        public void setChooseLeft() {
            if (limitLeft == selectedLimit) {
                clearChoice();
            } else {
                UIHelper.show(imageChooseLeft);
                UIHelper.hide(imageChooseRight);
                selectedLimit = limitLeft;
                chooseLimitObserver.onChooseLimit(limitLeft);
                refresh();
            }
        }

        public void setChooseLimitObserver(ChooseLimitActivity.ChooseLimitObserver chooseLimitObserver) {
            this.chooseLimitObserver = chooseLimitObserver;
        }

        /**
         * Mirror of setChooseLeft for the right sign, using limitRight.
         */
        public void setChooseRight() {
            if (limitRight == selectedLimit) {
                clearChoice();
            } else {
                UIHelper.hide(imageChooseLeft);
                UIHelper.show(imageChooseRight);
                selectedLimit = limitRight;
                chooseLimitObserver.onChooseLimit(limitRight);
                refresh();
            }
        }

        public void setLimitLeft(int limitLeft) {
            this.limitLeft = limitLeft;
        }

        public void setLimitRight(int limitRight) {
            this.limitRight = limitRight;
        }

        /**
         * Resets the shared selection to 0 and reports 0 to the observer, so closing the activity
         * afterwards returns 0.
         */
        private void clearChoice() {
            UIHelper.hide(imageChooseLeft);
            UIHelper.hide(imageChooseRight);
            selectedLimit = 0;
            chooseLimitObserver.onChooseLimit(selectedLimit);
        }
    }
}
