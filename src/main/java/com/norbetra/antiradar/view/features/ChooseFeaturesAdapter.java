/*
 * Displays feature toggles two per row and tracks the chosen ones as an int bit mask. The
 * constructor builds the ordered feature list, where each entry pairs an icon, a label and one
 * flag bit. getItemCount and bindFeaturePair map row p to list entries 2p and 2p+1. The inner view
 * holder reads and writes the adapter's mask directly, shows a checkmark for each slot whose flag
 * is set in the mask, and reports every change to the ChooseFeaturesObserver supplied by the
 * caller.
 */
package com.norbetra.antiradar.view.features;

import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.FeatureState;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.view.features.ChooseFeaturesActivity.ChooseFeaturesObserver;

import java.util.ArrayList;
import java.util.List;

import unnamed.ThemeAttrResolver;

public class ChooseFeaturesAdapter extends RecyclerView.Adapter {
    /**
     * Insertion order fixes on-screen position: entry i lands in row i / 2, on the left when i is
     * even.
     */
    private final List features = new ArrayList();
    private final ChooseFeaturesObserver observer;
    /**
     * Shared by every view holder through the inner-class reference; the observer only ever
     * receives copies of this value.
     */
    private int selectedFeatures;

    public ChooseFeaturesAdapter(int feature, ChooseFeaturesObserver observer) {
        this.selectedFeatures = feature;
        // Each flag is a distinct power of two, so flags combine into the mask without overlap.
        // For example, 4 | 8 = 12 selects the first and fourth entries.
        features.add(new FeatureId(R.drawable.ivc_feature_backshot, R.string.hz_feature_backshot_camera, 4));
        features.add(new FeatureId(R.drawable.ivc_feature_dedicated_lane, R.string.hz_feature_dedicated_lane_control, 1));
        features.add(new FeatureId(R.drawable.ivc_feature_crossroad, R.string.hz_feature_crossroad_control, 2));
        features.add(new FeatureId(R.drawable.ivc_feature_crossing, R.string.hz_feature_crosswalk_control, 8));
        features.add(new FeatureId(R.drawable.ivc_feature_roadside, R.string.hz_feature_roadside_control, 16));
        features.add(new FeatureId(R.drawable.ivc_feature_road_marking, R.string.hz_feature_road_marking_control, 256));
        features.add(new FeatureId(R.drawable.ivc_feature_various_control, R.string.hz_feature_various_control, 512));
        features.add(new FeatureId(R.drawable.ivc_feature_parking_control, R.string.hz_feature_parking_control, 0x00080000));
        // The last three entries are added only for the two profile values tested here, so the
        // list holds 8 or 11 entries and the row count follows from that.
        if (RadarDetectorEngine.nativeGetWarningProfile() == 0|| RadarDetectorEngine.nativeGetWarningProfile() == 2) {
            features.add(new FeatureId(R.drawable.ivc_feature_forbidden_way, R.string.hz_feature_forbidden_way, 0x00040000));
            features.add(new FeatureId(R.drawable.ivc_feature_wrong_lane, R.string.hz_feature_wrong_lane, 0x00010000));
            features.add(new FeatureId(R.drawable.ivc_feature_duplicate, R.string.hz_feature_duplicate, 0x00020000));
        }
        this.observer = observer;
    }

    // Each row shows two features: left at index 2 * pos, right at 2 * pos + 1.
    public void bindFeaturePair(ChoomseFeaturesViewHolder vh, int pos) {
        // From here on pos is a list index rather than a row index, so the right slot's bound
        // check compares pos + 1 with the list size.
        pos *= 2;
        vh.setChooseFeaturesObserver(observer);
        {
            // The left slot always has an entry: getItemCount rounds up, so even the last row's
            // index 2p lies inside the list.
            ChooseFeaturesAdapter.FeatureId featureId = (ChooseFeaturesAdapter.FeatureId) features.get(pos);

            ImageView imageLeft = vh.getImageLeft();
            imageLeft.setImageDrawable(ContextCompat.getDrawable(imageLeft.getContext(), featureId.getRes()));

            TextView textLeft = vh.getTextLeft();
            // post defers the background call to the view's message queue, so it runs after this
            // bind returns rather than during it.
            vh.getImageLeft().post(
                    () -> FeatureState.FeatureSign.setImageBackground(imageLeft, ThemeAttrResolver.getCurrentTheme(), 0));
            textLeft.setText(featureId.getText());

            // setChoose at the end of the bind compares these flags against the mask, so they must
            // be set first.
            vh.setFeaturesLeft(featureId.getFlag());
        }

        // With 11 entries, row 5 has pos 10; 11 is not below 11, so that row shows only a left
        // slot.
        if (pos + 1 < features.size()) {
            // Holders are reused across rows, so views that an earlier odd final row hid must be
            // made visible again here.
            UIHelper.show(vh.getImageRight());
            UIHelper.show(vh.getTextRight());

            ChooseFeaturesAdapter.FeatureId featureId = (ChooseFeaturesAdapter.FeatureId) features.get(pos + 1);

            ImageView imageRight = vh.getImageRight();
            imageRight.setImageDrawable(ContextCompat.getDrawable(imageRight.getContext(), featureId.getRes()));

            TextView textRight = vh.getTextRight();
            vh.getImageRight().post(
                    () -> FeatureState.FeatureSign.setImageBackground(imageRight, ThemeAttrResolver.getCurrentTheme(), 0));
            textRight.setText(featureId.getText());

            vh.setFeaturesRight(featureId.getFlag());

        } else {

            UIHelper.hide(vh.getImageRight());
            UIHelper.hide(vh.getTextRight());
            // A zero flag never matches the mask, so setChoose leaves the right checkmark hidden
            // on this row.
            vh.setFeaturesRight(0);
        }
        // Checkmarks are recomputed from the current mask on every bind, which overrides whatever
        // a reused holder showed before.
        vh.setChoose(selectedFeatures);
    }

    @NonNull
    @Override
    public ChoomseFeaturesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View template = LayoutInflater.from(parent.getContext()).inflate(R.layout.itm_features_view_holder, parent, false);
        return new ChoomseFeaturesViewHolder(template);
    }

    /**
     * Rebinds every row, so each checkmark again reflects the adapter's current mask.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Ceiling of half the list size: 11 entries give 5 + 1 = 6 rows, and 8 entries give 4.
        return (features.size() / 2) + (features.size() % 2);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        bindFeaturePair((ChoomseFeaturesViewHolder) vh, position);
    }

    /**
     * Pairs an icon and a label resource with the single mask bit that this entry toggles.
     */
    class FeatureId {
        @DrawableRes
        int res;
        @StringRes
        int text;
        int flag;

        public FeatureId(@DrawableRes int res, @StringRes int text, int flag) {
            this.res = res;
            this.text = text;
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public int getRes() {
            return res;
        }

        public int getText() {
            return text;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public void setRes(int res) {
            this.res = res;
        }

        public void setText(int text) {
            this.text = text;
        }


    }

    /**
     * Non-static inner class, so its toggle methods read and update the enclosing adapter's
     * selectedFeatures and can call its refresh.
     */
    public class ChoomseFeaturesViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageLeft;
        private final TextView textLeft;
        private final ImageView imageRight;
        private final TextView textRight;
        private final ImageView imageChooseLeft;
        private final ImageView imageChooseRight;
        /**
         * Flag bits of the entries in this row's two slots, set on each bind; 0 on the right means
         * the slot is empty.
         */
        private int featuresLeft;
        private int featuresRight;
        private ChooseFeaturesObserver chooseFeaturesObserver;

        public ChoomseFeaturesViewHolder(@NonNull View template) {
            super(template);
            imageLeft = template.findViewById(R.id.image_left);
            imageLeft.setOnClickListener(view -> setChooseLeft());
            textLeft = template.findViewById(R.id.text_left);
            imageRight = template.findViewById(R.id.image_right);
            imageRight.setOnClickListener(view -> setChooseRight());
            textRight = template.findViewById(R.id.text_right);
            imageChooseLeft = template.findViewById(R.id.item_choose_left);
            imageChooseRight = template.findViewById(R.id.item_choose_right);
            // Multiplying by white keeps each pixel's colour, and the theme's baseBlue is then
            // added on top, tinting both checkmarks toward that colour.
            LightingColorFilter cb = new LightingColorFilter(0xffffff, ThemeAttrResolver.resolveColor(template.getContext(), R.attr.baseBlue));
            imageChooseLeft.setColorFilter(cb);
            imageChooseRight.setColorFilter(cb);
            // Checkmarks start hidden until setChoose runs at the end of the first bind.
            UIHelper.hideAll(imageChooseLeft, imageChooseRight);
        }

        public int getFeaturesLeft() {
            return featuresLeft;
        }

        public int getFeaturesRight() {
            return featuresRight;
        }

        public ImageView getImageChooseLeft() {
            return imageChooseLeft;
        }

        public ImageView getImageChooseRight() {
            return imageChooseRight;
        }

        public ImageView getImageLeft() {
            return imageLeft;
        }

        public ImageView getImageRight() {
            return imageRight;
        }

        public TextView getTextLeft() {
            return textLeft;
        }

        public TextView getTextRight() {
            return textRight;
        }

        /**
         * Example: with mask 12, left flag 8 and right flag 2, only the left checkmark shows,
         * because 12 & 8 = 8 and 12 & 2 = 0.
         */
        public void setChoose(int chooseFeatures) {
            UIHelper.hide(imageChooseLeft);
            UIHelper.hide(imageChooseRight);

            if ((featuresLeft & chooseFeatures) != 0) {
                UIHelper.show(imageChooseLeft);
            }
            if ((featuresRight & chooseFeatures) != 0) {
                UIHelper.show(imageChooseRight);
            }

        }

        public void setChooseFeaturesObserver(ChooseFeaturesObserver obs) {
            this.chooseFeaturesObserver = obs;
        }

        /**
         * Toggles the left flag in the adapter's mask and pushes the new mask to the observer.
         * With mask 12 and left flag 4, 12 & 4 is nonzero, so the mask becomes 12 & ~4 = 8.
         * Selecting also calls refresh, which rebinds every row; deselecting only hides this
         * checkmark.
         */
        public void setChooseLeft() {
            if ((featuresLeft & selectedFeatures) != 0) {
                selectedFeatures &= ~featuresLeft;
                UIHelper.hide(imageChooseLeft);
                chooseFeaturesObserver.onChooseFeatures(selectedFeatures);
            } else {
                selectedFeatures |= featuresLeft;
                UIHelper.show(imageChooseLeft);
                chooseFeaturesObserver.onChooseFeatures(selectedFeatures);
                refresh();
            }

        }

        /**
         * Applies the same toggle as setChooseLeft to the right slot's flag. For example, mask 0
         * with right flag 512 becomes 512, and the observer receives 512.
         */
        public void setChooseRight() {
            if ((featuresRight & selectedFeatures) != 0) {
                selectedFeatures &= ~featuresRight;
                UIHelper.hide(imageChooseRight);
                chooseFeaturesObserver.onChooseFeatures(selectedFeatures);
            } else {
                selectedFeatures |= featuresRight;
                UIHelper.show(imageChooseRight);
                chooseFeaturesObserver.onChooseFeatures(selectedFeatures);
                refresh();
            }
        }

        public void setFeaturesLeft(int featuresLeft) {
            this.featuresLeft = featuresLeft;
        }

        public void setFeaturesRight(int featuresRight) {
            this.featuresRight = featuresRight;
        }
    }

}
