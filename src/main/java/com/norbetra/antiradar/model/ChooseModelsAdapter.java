/*
 * Binds model statistics to a two-column list. The constructor sorts entries by mobile or
 * stationary count, highest first, syncs them with ModelResources, and keeps only entries with
 * objects or a local copy. Each row shows entries 2i and 2i+1. Images are decoded and delivered
 * after a short random delay, then cached by entry index in drawables, labels and paths so
 * rebinding reuses them. Taps in the view holder toggle the adapter-wide chosenModelId, report it
 * to the activity's observer, and refresh all rows so only one checkmark stays visible.
 */
package com.norbetra.antiradar.model;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.ERecordType;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.MainThreadHandler;
import unnamed.ModelResources;
import unnamed.ModelStatEntry;
import unnamed.ModelStatistics;
import unnamed.ThemeAttrResolver;

public class ChooseModelsAdapter extends RecyclerView.Adapter {
    /**
     * Sorted, filtered entries; entry i is shown in row i / 2, on the left if i is even and on the
     * right if odd.
     */
    private final List models;
    /**
     * Caches keyed by entry index, not row; filled only by applyImage and never cleared.
     */
    Map drawables = new HashMap();
    Map labels = new HashMap();
    Map paths = new HashMap();

    /**
     * Shared by all view holders; 0 means nothing is chosen.
     */
    private int chosenModelId;
    private boolean mobile;

    private final ChooseModelsActivity.ChooseModelIdObserver chooseModelObserver;

    public ChooseModelsAdapter(int chooseModelId, boolean mobile, ModelStatistics modelStatistics, ChooseModelsActivity.ChooseModelIdObserver chooseModelIdObserver) {
        this.chosenModelId = chooseModelId;
        this.mobile = mobile;

        if (mobile) {
            // Highest count first; e.g. mobile counts 2, 7, 0 are ordered 7, 2, 0.
            modelStatistics.getEntries().sort(Comparator.comparing(e -> ((ModelStatEntry)e).getMobileCount()).reversed());
        } else {
            modelStatistics.getEntries().sort(Comparator.comparing(e -> ((ModelStatEntry)e).getStationaryCount()).reversed());
        }

        NavApplication application = NavApplication.get();
        ERecordType recordType = ERecordType.RTDefault;
        ModelResources.syncModels(application, recordType, mobile, modelStatistics.getEntries());
        Set<Integer> localModels = ModelResources.getLocalModelIds(recordType, mobile);
        List<ModelStatEntry> ameraStat = modelStatistics.getEntries();
        // Drop models without objects unless they are available locally
        ameraStat.removeIf(e -> e.getCount(mobile) == 0 && !localModels.contains((int) e.getModelId()));

        // E.g. in mobile mode an entry with mobile count 0 is kept only when its id is in
        // localModels; the filtered list becomes the adapter's data.
        this.models = ameraStat;
        this.chooseModelObserver = chooseModelIdObserver;
    }

    /**
     * position is the entry index. A title resource id of 0 yields a null label, and a missing
     * image file falls back to the default image for the mode.
     */
    private void loadImage(ChoomseModelsViewHolder chooseModelsViewHolder, int position, ImageView imageView, TextView textView, long modelId) {
        ERecordType mode = ERecordType.RTDefault;
        String imagePath = ModelResources.getImagePath(mode, mobile, (int) modelId);
        int titleId = ModelResources.getTitleResId(mode, mobile, (int) modelId);

        String label = titleId == 0 ? null : chooseModelsViewHolder.getImageLeft().getResources().getString(titleId);

        String body;
        if (new File(imagePath).exists()) {
            body = imagePath;
        } else {
            body = ModelResources.getDefaultImagePath(mode, mobile);
        }
        String finalBody = body;
        Drawable image = Drawable.createFromPath(finalBody);
        // An undecodable file leaves nothing cached, so the next bind of this entry tries again.
        if (image == null) {
            return;
        }
        // The holder may be rebound before this runs. The results are still cached by entry index,
        // and the views are updated only if the holder still shows this entry's row.
        MainThreadHandler.postDelayed(() -> {
            // Runs after a delay from SystemHelper.randomInRange with bounds 100 and 500.
            applyImage(textView, label, position, image, imageView, finalBody, chooseModelsViewHolder);
        }, SystemHelper.randomInRange(100, 500));
    }

    /**
     * The row check uses integer division: entry 5 is applied to the views only while the holder
     * is bound to row 5 / 2 = 2.
     */
    private void applyImage(TextView textView, String label, int position, Drawable image, ImageView imageView, String value, ChoomseModelsViewHolder chooseModelsViewHolder) {
        labels.put(position, label);
        drawables.put(position, image);
        paths.put(position, value);
        if (chooseModelsViewHolder.getAdapterPosition() != position / 2) {
            return;
        }
        textView.setText(label);

        // Don't replace an image the view already shows
        if (imageView.getDrawable() == null) {
            imageView.setImageDrawable(image);
            // Even entry indices are left slots, odd ones right.
            if (position % 2 == 0) {
                chooseModelsViewHolder.setPathOne(value);
            } else {
                chooseModelsViewHolder.setPathTwo(value);
            }
        }
    }

    /**
     * index is the row; e.g. row 2 binds entries 4 and 5. Cached images are set at once. Otherwise
     * the slot's image and text are cleared first so a recycled holder never shows another row's
     * image, and loadImage fills them later.
     */
    public void bindPair(ChoomseModelsViewHolder viewHolder, int index) {
        int leftModelIndex = index * 2;

        // Set on every bind because taps need it and the holder is created without one.
        viewHolder.setChooseModelIdObserver(chooseModelObserver);

        ModelStatEntry leftModel = (ModelStatEntry) models.get(leftModelIndex);
        ImageView imageViewLeft = viewHolder.getImageLeft();
        TextView textViewLeft = viewHolder.getTextLeft();
        viewHolder.setModelIdLeft((int) leftModel.getModelId());

        // Only a cached path is applied; without one the holder keeps its previous path until
        // applyImage sets it.
        String path = (String) paths.get(leftModelIndex);
        if (path != null) {
            viewHolder.setPathOne(path);
        }
        Drawable image = (Drawable) drawables.get(leftModelIndex);
        if (image != null) {
            imageViewLeft.setImageDrawable(image);
            textViewLeft.setText((CharSequence) labels.get(leftModelIndex));
        } else {
            imageViewLeft.setImageDrawable(null);
            textViewLeft.setText(null);
            loadImage(viewHolder, leftModelIndex, imageViewLeft, textViewLeft, leftModel.getModelId());
        }

        int rightModelIndex = leftModelIndex + 1;

        if (rightModelIndex < models.size()) {
            ModelStatEntry rightModel = (ModelStatEntry) models.get(rightModelIndex);
            ImageView imageViewRight = viewHolder.getImageRight();
            TextView textViewRight = viewHolder.getTextRight();
            // Shown explicitly because a recycled holder may have hidden them on a last, odd row.
            UIHelper.show(viewHolder.getTextRight());
            viewHolder.setModelIdRight((int) rightModel.getModelId());

            UIHelper.show(imageViewRight);
            String pathR = (String) paths.get(rightModelIndex);
            if (pathR != null) {
                viewHolder.setPathTwo(pathR);
            }

            Drawable imageR = (Drawable) drawables.get(rightModelIndex);
            if (imageR != null) {
                imageViewRight.setImageDrawable(imageR);
                textViewRight.setText((CharSequence) labels.get(rightModelIndex));
            } else {
                imageViewRight.setImageDrawable(null);
                textViewRight.setText(null);
                loadImage(viewHolder, rightModelIndex, imageViewRight, textViewRight, rightModel.getModelId());
            }
        } else {
            // Odd count: the last row has no right entry, e.g. 5 entries leave row 2 with only
            // entry 4.
            UIHelper.hide(viewHolder.getImageRight());
            UIHelper.hide(viewHolder.getTextRight());
        }

        // Must follow the model id setters so the checkmark matches this row's entries.
        viewHolder.setChoose(chosenModelId);
        // modelIdRight still holds the id from the holder's previous row here, so setChoose could
        // have shown the right checkmark; it is hidden again.
        if (rightModelIndex >= models.size()) {
            UIHelper.hide(viewHolder.imageChooseRight);
        }
    }

    // Two models per row
    @Override
    public int getItemCount() {
        // Rounds up: 5 entries give 2 + 1 = 3 rows, and 4 entries give 2.
        return models.size() / 2 + models.size() % 2;
    }

    @Override
    public ChoomseModelsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View recipesView = inflater.inflate(R.layout.itm_model_view_holder, parent, false);
        return new ChoomseModelsViewHolder(recipesView);
    }

    /**
     * Rebinds every row so checkmarks in other rows follow chosenModelId.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChoomseModelsViewHolder viewHolder = (ChoomseModelsViewHolder) holder;
        bindPair(viewHolder, position);
    }

    /**
     * Non-static inner class, so taps can read and write the adapter's chosenModelId and call
     * refresh.
     */
    public class ChoomseModelsViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageLeft;
        private final ImageView imageRight;
        private final TextView textLeft;
        private final TextView textRight;
        private final ImageView imageChooseLeft;
        private final ImageView imageChooseRight;
        private int modelIdLeft;
        private int modelIdRight;
        private String pathLeft;
        private String pathRight;
        private ChooseModelsActivity.ChooseModelIdObserver chooseModelIdObserver;

        public ChoomseModelsViewHolder(View itemView) {
            super(itemView);
            imageLeft = (ImageView) itemView.findViewById(R.id.item_image_one);
            imageLeft.setOnClickListener(e -> setChooseLeft());
            imageRight = (ImageView) itemView.findViewById(R.id.item_image_two);
            imageRight.setOnClickListener(e -> setChooseRight());
            imageChooseLeft = (ImageView) itemView.findViewById(R.id.item_choose_one);
            imageChooseRight = (ImageView) itemView.findViewById(R.id.item_choose_two);
            // Multiplies by white, which keeps the image colors, and adds the theme's baseBlue
            // color to tint the checkmarks.
            LightingColorFilter chooseTint = new LightingColorFilter(0xffffff, ThemeAttrResolver.resolveColor(itemView.getContext(), R.attr.baseBlue));
            imageChooseLeft.setColorFilter(chooseTint);
            imageChooseRight.setColorFilter(chooseTint);
            // Hidden until setChoose marks the chosen slot.
            UIHelper.hideAll(imageChooseLeft, imageChooseRight);
            textLeft = (TextView) itemView.findViewById(R.id.item_text_one);
            textRight = (TextView) itemView.findViewById(R.id.item_text_two);
        }

        /**
         * No refresh is needed: the chosen model is in this row, so hiding its marks removes the
         * only visible checkmark.
         */
        private void clearChoice() {
            UIHelper.hide(imageChooseLeft);
            UIHelper.hide(imageChooseRight);
            chosenModelId = 0;
            chooseModelIdObserver.onChooseModelId(0);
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
         * Left wins if both ids match the argument; with no match, e.g. 0, both marks are hidden.
         */
        public void setChoose(int chooseSoundId) {
            if (this.modelIdLeft == chooseSoundId) {
                UIHelper.show(imageChooseLeft);
                UIHelper.hide(imageChooseRight);
                return;
            }
            if (this.modelIdRight == chooseSoundId) {
                UIHelper.hide(imageChooseLeft);
                UIHelper.show(imageChooseRight);
                return;
            }
            UIHelper.hide(imageChooseLeft);
            UIHelper.hide(imageChooseRight);
        }

        /**
         * Tapping the chosen model again clears the choice to 0. Otherwise the tapped model
         * becomes the choice, the activity is told, and all rows refresh so the old row's mark
         * disappears.
         */
        public void setChooseLeft() {
            if (this.modelIdLeft == chosenModelId) {
                clearChoice();
                return;
            }
            UIHelper.show(imageChooseLeft);
            UIHelper.hide(imageChooseRight);
            chosenModelId = this.modelIdLeft;
            chooseModelIdObserver.onChooseModelId(this.modelIdLeft);
            refresh();
        }

        public void setChooseModelIdObserver(ChooseModelsActivity.ChooseModelIdObserver chooseModelIdObserver) {
            this.chooseModelIdObserver = chooseModelIdObserver;
        }

        /**
         * Same toggle as setChooseLeft, for the right slot.
         */
        public void setChooseRight() {
            if (this.modelIdRight == chosenModelId) {
                clearChoice();
                return;
            }
            UIHelper.hide(imageChooseLeft);
            UIHelper.show(imageChooseRight);
            chosenModelId = this.modelIdRight;
            chooseModelIdObserver.onChooseModelId(this.modelIdRight);
            refresh();
        }

        public void setModelIdLeft(int modelIdLeft) {
            this.modelIdLeft = modelIdLeft;
        }

        public void setModelIdRight(int modelIdRight) {
            this.modelIdRight = modelIdRight;
        }

        /**
         * Stores the image path shown in the left slot; set from bindPair's cache or by
         * applyImage.
         */
        public void setPathOne(String pathLeft) {
            this.pathLeft = pathLeft;
        }

        public void setPathTwo(String pathRight) {
            this.pathRight = pathRight;
        }
    }
}
