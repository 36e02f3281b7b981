/*
 * Adapts a list of picture items to RecyclerView rows that each hold two images, so row p shows
 * items 2p and 2p+1. Images are read from a file cache named by picture id, or downloaded into
 * that file when it is absent. Decoded drawables and their paths are kept in maps keyed by item
 * index, so rebinding a row reuses them. Load results arrive later, and applyLoadedImage checks
 * that the holder still shows the same row before setting the image. Tapping an image opens its
 * cached file path.
 */
package com.norbetra.antiradar.widget.card.tabs.pictures;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.MainThreadHandler;
import unnamed.PictureItem;

public class CardPageViewPicturesAdapter extends RecyclerView.Adapter<CardPageViewPicturesAdapter.CardPageImageViewHolder> {
    private final List<PictureItem> items;
    private final View.OnClickListener clickListener;
    /**
     * Both maps are keyed by item index, not row; they grow as images load and are never cleared.
     */
    Map<Integer, Drawable> drawableCache = new HashMap<>();
    Map<Integer, String> pathCache = new HashMap<>();

    public static String getImageCacheDirName() {
        return "objectimgcache";
    }

    public CardPageViewPicturesAdapter(List<PictureItem> items, View.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    /**
     * A cached file that fails to decode falls through to a fresh download into the same path.
     */
    private void loadImageInto(CardPageImageViewHolder holder, int position, ImageView view, long id, String ext) {
        String cachePath = buildCachePath(id, ext);
        if (new File(cachePath).exists()) {
            var drawable = Drawable.createFromPath(cachePath);
            if (drawable != null) {
                // The random 100–500 ms delay makes cache hits resolve asynchronously, through the
                // same applyLoadedImage check as downloads.
                MainThreadHandler.postDelayed(() -> applyLoadedImage(position, drawable, view, cachePath, holder), SystemHelper.randomInt(100, 500));
                return;
            }
        }

        AppProfile.INSTANCE.downloadPicture(cachePath, id, new AuthService.OnInvokeObserver() {

            @Override
            public void onInvokeSuccess() {
                var drawable = Drawable.createFromPath(cachePath);
                if (drawable != null) {
                    applyLoadedImage(position, drawable, view, cachePath, holder);
                    // Animates only when applyLoadedImage actually placed this drawable, not when
                    // the holder had moved to another row.
                    if (view.getDrawable() == drawable) {
                        AnimationHelper.animateDrawable(drawable);
                    }
                }
            }

            // On failure the image stays empty and no cache entry is added, so the next bind of
            // that row tries again.
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String message) {
            }
        });
    }

    /**
     * Plain concatenation with no separator added: for id 42 and ext ".jpg", the name part is
     * objectimgcache_42.jpg after the cache path.
     */
    @NonNull
    private String buildCachePath(long id, String ext) {
        return SystemHelper.getCachePath() + getImageCacheDirName() + "_" + id + ext;
    }

    /**
     * Caches are always filled, but the view is set only if the holder still shows this item's row
     * and the view is empty. For example, item 5 belongs to row 5/2 = 2, and because 5 is odd it
     * sets pathTwo.
     */
    private void applyLoadedImage(int position, Drawable drawable, ImageView view, String cachePath, CardPageImageViewHolder holder) {
        drawableCache.put(position, drawable);
        pathCache.put(position, cachePath);
        if (holder.getAdapterPosition() == position / 2 && view.getDrawable() == null) {
            view.setImageDrawable(drawable);
            if (position % 2 == 0) {
                holder.setPathOne(cachePath);
            } else {
                holder.setPathTwo(cachePath);
            }
        }
    }

    /**
     * Position is the row index; the first item always exists because getItemCount rounds up.
     */
    public void bindImagePair(CardPageImageViewHolder holder, int position) {
        var itemOneIndex = position * 2;
        var itmOne = items.get(itemOneIndex);

        var previewOne = holder.getImageOne();

        var pathOne = pathCache.get(itemOneIndex);
        // pathCache may return null before an image loads; setting it anyway clears a stale path
        // left in a recycled holder.
        holder.setPathOne(pathOne);

        var drawableOne = drawableCache.get(itemOneIndex);
        if (drawableOne != null) {
            previewOne.setImageDrawable(drawableOne);
        } else {
            previewOne.setImageDrawable(null);
            loadImageInto(holder, itemOneIndex, previewOne, itmOne.getId(), itmOne.getExtension());
        }

        var itemTwoIndex = itemOneIndex + 1;

        if (itemTwoIndex < items.size()) {
            var itemTwo = items.get(itemTwoIndex);
            var previewTwo = holder.getImageTwo();
            UIHelper.show(previewTwo);

            var pathTwo = pathCache.get(itemTwoIndex);
            holder.setPathTwo(pathTwo);

            var drawableTwo = drawableCache.get(itemTwoIndex);
            if (drawableTwo != null) {
                previewTwo.setImageDrawable(drawableTwo);
            } else {
                previewTwo.setImageDrawable(null);
                loadImageInto(holder, itemTwoIndex, previewTwo, itemTwo.getId(), itemTwo.getExtension());
            }
        } else {
            // With an odd item count, the last row has only the first image; for example, 5 items
            // give a third row holding item 4.
            UIHelper.hide(holder.getImageTwo());
        }
    }

    @NonNull
    @Override
    public CardPageImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        var view = LayoutInflater.from(parent.getContext()).inflate(R.layout.itm_card_page_view_holder_image, parent, false);
        return new CardPageImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardPageImageViewHolder holder, int position) {
        bindImagePair(holder, position);
    }

    @Override
    public int getItemCount() {
        // Rounds up: 5 items give 2 + 1 = 3 rows, and 0 items give 0 rows.
        return (items.size() / 2) + (items.size() % 2);
    }

    public static class CardPageImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageOne;
        private final ImageView imageTwo;
        private String pathOne;
        private String pathTwo;

        public CardPageImageViewHolder(@NonNull View itemView) {
            super(itemView);

            imageOne = itemView.findViewById(R.id.item_image_one);
            // The listener reads the field when tapped, so it uses whatever path the latest bind
            // or load stored, which may be null.
            imageOne.setOnClickListener(view -> SystemHelper.openImage(pathOne));
            imageTwo = itemView.findViewById(R.id.item_image_two);
            imageTwo.setOnClickListener(view -> SystemHelper.openImage(pathTwo));
        }

        public ImageView getImageOne() {
            return imageOne;
        }

        public ImageView getImageTwo() {
            return imageTwo;
        }

        public void setPathOne(String path) {
            pathOne = path;
        }

        public void setPathTwo(String path) {
            pathTwo = path;
        }
    }
}
