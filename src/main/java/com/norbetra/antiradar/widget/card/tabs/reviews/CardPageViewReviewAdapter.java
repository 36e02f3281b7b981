/*
 * Shows a list of reviews in a RecyclerView, one card per review with author name, reputation,
 * date, star rating, optional text and optional image. setReviews replaces the list and
 * appendReviews extends it; both then decode any images already in the disk cache into the
 * in-memory maps and index reviews by sequence number. Binding a card takes its image from memory,
 * a local file, the disk cache or, last, a download, and shows a pulsing gradient placeholder
 * while it waits. Tapping a card opens a popup menu: delete for the current user's own reviews,
 * report or block for anyone else, each sent through AppProfile with a toast or an auth error on
 * reply.
 */
package com.norbetra.antiradar.widget.card.tabs.reviews;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.NetworkHelper;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import unnamed.ReviewRequest;
import unnamed.ThemeAttrResolver;
import unnamed.UserSession;

public class CardPageViewReviewAdapter extends RecyclerView.Adapter {

    /**
     * Fixed name prefix for every cached review image file; getImageCachePath builds the full path
     * from it.
     */
    public static String getImageCacheName() {
        return "reviewimgcache";
    }

    /**
     * Decoded drawables keyed by a review's local image path, filled on first decode in bind and
     * never cleared here.
     */
    Map imageByPath = new HashMap<>();
    /**
     * Decoded drawables keyed by remote image id. cacheReviewImage, loadCachedImage and
     * downloadImage fill it, and bind reads it first so a card skips disk work when the image is
     * here.
     */
    Map imageById = new HashMap<>();

    /**
     * Image id to cache path, written only by loadCachedImage when it puts the image on screen.
     */
    Map pathById = new HashMap<>();

    private Context context;
    /**
     * Null until setReviews; appendReviews, indexAllReviews and deleteReview assume it is set and
     * can be changed.
     */
    private List reviews;

    /**
     * True only once the list size equals the total count passed to appendReviews.
     */
    private boolean allLoaded;
    /**
     * Keyed by sequence number, not review id; for duplicate sequence numbers the first review
     * seen is kept.
     */
    Map reviewById = new HashMap<>();
    /**
     * Without it setReviews skips the scroll back to the top.
     */
    private RecyclerView recyclerView;

    public CardPageViewReviewAdapter(Context context) {
        this.context = context;
    }


    private void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }
    /**
     * Delete removes the row and asks the server to delete the review; returning true consumes the
     * click, and false leaves unmatched items unhandled.
     */
    private boolean onOwnMenuItemClick(long reviewId, int sequenceNumber, MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.action_delete) {
            deleteReview(reviewId, sequenceNumber);
            return true;
        } else if (itemId == R.id.action_edit) {
            return true;
        }
        return false;
    }


    /**
     * Holds the views of one review card. Its listeners are set once in the constructor and read
     * the review field, so after a rebind they act on the newly bound review.
     */
    private class SentReviewHolder extends RecyclerView.ViewHolder {

        CardView cardView;

        TextView reviewText;
        TextView reviewTime;
        ImageView deliveryStatus;

        TextView userName;
        TextView reputation;

        RatingBar ratingBar;

        ImageView messageImage;

        ReviewRequest review;
        View container;
        SentReviewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_review_frame);
            container = itemView.findViewById(R.id.container);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current user's own review gets the delete menu; any other author's
                    // review gets report and block.
                    if(UserSession.getCurrentUserId() == review.getUserId()) {
                        Context context = container.getContext();
                        showOwnMessageMenu(context, container, review.getReviewId(), review.getSequenceNumber());
                    } else {
                        Context context = container.getContext();
                        showOtherMessageMenu(context, container, review.getReviewId(), review.getUserId());
                    }
                }
            });
            messageImage = itemView.findViewById(R.id.text_chat_image_me);
            messageImage.setOnClickListener(v -> {
                // Opens only the downloaded cache file for this image id and owner; if that file
                // is not on disk, the tap does nothing.
                String path = getImageCachePath(review.getImageId(), review.getImageOwnerId());
                if(new File(path).exists()) {
                    SystemHelper.openFile(path);
                }
            });
            // A long press offers the same menu as a tap on the review: the author's own, or
            // report/block for anyone else.
            messageImage.setOnLongClickListener(v -> {
                container.performClick();
                return true;
            });
            reviewText = itemView.findViewById(R.id.review_text);
            reviewTime = itemView.findViewById(R.id.review_time);
            deliveryStatus = itemView.findViewById(R.id.text_chat_delivery_status);
            userName = itemView.findViewById(R.id.user_name);
            reputation = itemView.findViewById(R.id.reputation);
            ratingBar = itemView.findViewById(R.id.rating_bar);
        }

        void bind(ReviewRequest review) {
            this.review = review;

            // Text is hidden both when it is null and when it is empty.
            boolean isTextVisible = review.getText() != null && !review.getText().isEmpty();

            UIHelper.showIf(isTextVisible, reviewText);
            if(isTextVisible) {
                reviewText.setText(review.getText());
            }
            reviewTime.setText(formatDate(review.getTimestamp()));
            userName.setText(review.getUserName());
            reputation.setText(itemView.getResources().getString(R.string.review_reputation, review.getReputation()));

            cardView.setCardBackgroundColor(reviewText.getContext().getColor(android.R.color.transparent));

            ratingBar.setRating((float)review.getRating());

            // A recycled holder may still carry a running placeholder animation from its previous
            // review, so it is stopped before a new image is chosen.
            clearImageAnimation(messageImage);
            // Image source order: a local file path wins, then a remote image id, where 0 means no
            // image; with neither, the image view is hidden.
            if(review.getLocalImagePath() != null) {
                // Clearing first keeps a recycled view from showing the previous review's image
                // while this one loads.
                messageImage.setImageDrawable(null);
                Drawable drawable = (Drawable) imageByPath.get(review.getLocalImagePath());
                if(drawable != null) {
                    UIHelper.show(messageImage);
                    messageImage.setImageDrawable(drawable);
                } else {
                    // First decode of this path: it is cached and plays the reveal animation;
                    // later binds reuse the drawable without animating.
                    drawable = Drawable.createFromPath(review.getLocalImagePath());
                    if(drawable != null) {
                        imageByPath.put(review.getLocalImagePath(), drawable);
                        UIHelper.show(messageImage);
                        messageImage.setImageDrawable(drawable);
                        AnimationHelper.animateDrawable(drawable);
                    }
                }
            } else if(review.getImageId() != 0){
                messageImage.setImageDrawable(null);
                Drawable drawable = (Drawable) imageById.get(review.getImageId());
                if(drawable != null) {
                    UIHelper.show(messageImage);
                    messageImage.setImageDrawable(drawable);
                } else {
                    // Tries the disk cache; on a miss it shows a gradient placeholder sized from
                    // the review's image dimensions and starts a download that replaces it.
                    boolean loaded = loadCachedImage(messageImage, review.getImageId(), review.getImageOwnerId());
                    if(!loaded) {
                        UIHelper.hide(messageImage);
                        showLoadingPlaceholder(messageImage, review.getImageWidth(), review.getImageHeight());
                        downloadImage(messageImage, review.getImageId(), review.getImageOwnerId());
                    }
                }
            } else {
                UIHelper.hide(messageImage);
            }
        }
    }

    /**
     * Report sends no reason text; block uses the review author's id, not the review id.
     */
    private boolean onOtherMenuItemClick(long reviewId, long reviewerId, MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.action_report) {
            reportReview(reviewId, null);
            return true;
        } else if (itemId == R.id.action_block_user) {
            blockUser(reviewerId);
            return true;
        }
        return false;
    }

    /**
     * Decodes the cached file for an image and keeps it in imageById even when it is not shown.
     * Returns true only when the file decoded and the view was empty, so the image is now on
     * screen; a missing file, a failed decode or an occupied view return false, and bind then
     * falls back to downloading.
     */
    private boolean loadCachedImage(ImageView iv, long imageId, long reviewerId) {
        String path = getImageCachePath(imageId, reviewerId);
        File cacheFile = new File(path);
        if(cacheFile.exists()) {
            Drawable newImage = Drawable.createFromPath(path);
            if(newImage != null) {
                imageById.put(imageId, newImage);

                if(iv.getDrawable() == null) {
                    pathById.put(imageId, path);
                    UIHelper.show(iv);
                    iv.setImageDrawable(newImage);
                    AnimationHelper.animateDrawable(newImage);
                    return true;
                }
            }
        }
        return false;
    }

    private void reportReview(long reviewId, String reasonText) {
        // Success shows a toast and failure shows an auth error message, both through the
        // application context.
        AppProfile.INSTANCE.reportReview(reviewId, reasonText, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                Toast.makeText(NavApplication.get(), R.string.report_sent_successfully, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                NetworkHelper.showAuthError(NavApplication.get(), code);
            }
        });
    }

    private void showOwnMessageMenu(Context context, View v, long reviewId, int sequenceNumber) {
        // Gravity.END anchors the popup to the end edge of the tapped card.
        PopupMenu popup = new PopupMenu(context, v, Gravity.END);
        popup.getMenuInflater().inflate(R.menu.own_chat_message_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> onOwnMenuItemClick(reviewId, sequenceNumber, item));
        popup.setOnDismissListener(menu -> {

        });
        // Any reflection failure is swallowed, so the menu still opens, only without forced icons.
        try {
            // Force the popup to show menu item icons
            Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuHelper = mPopup.get(popup);
            Class<?> classPopupHelper = menuHelper.getClass();
            Method setForceIcons = classPopupHelper.getDeclaredMethod(
                    "setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuHelper, true);
        } catch (Exception e) {

        }
        popup.show();
    }

    private void showOtherMessageMenu(Context context, View v, long reviewId, long reviewerId) {
        // Mirrors showOwnMessageMenu with the report and block menu, carrying the review id and
        // the author's id.
        PopupMenu popup = new PopupMenu(context, v, Gravity.END);
        popup.getMenuInflater().inflate(R.menu.other_chat_message_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> onOtherMenuItemClick(reviewId, reviewerId, item));
        popup.setOnDismissListener(menu -> {

        });
        try {
            // Force the popup to show menu item icons
            Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuHelper = mPopup.get(popup);
            Class<?> classPopupHelper = menuHelper.getClass();
            Method setForceIcons = classPopupHelper.getDeclaredMethod(
                    "setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuHelper, true);
        } catch (Exception e) {

        }
        popup.show();
    }

    /**
     * Draws a top-to-bottom two-colour gradient, converting width and height from dp to pixels,
     * and animates its stops. Each 400 ms pass moves the two colours toward each other's value,
     * and the next pass reverses, with no end. At fraction 0 the stops are start then end, at 0.5
     * both are the midpoint colour, and at 1 they are swapped.
     */
    private void showLoadingPlaceholder(ImageView iv, int width, int height) {
        UIHelper.show(iv);
        int startColor = ThemeAttrResolver.resolveColor(iv.getContext(), R.attr.msgImageLoadStart);
        int endColor = ThemeAttrResolver.resolveColor(iv.getContext(), R.attr.msgImageLoadEnd);
        int[] gc = new int[]{startColor, endColor};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gc);
        gd.setSize((int) SystemHelper.dpToPx(NavApplication.get().getResources(), width), (int)SystemHelper.dpToPx(NavApplication.get().getResources(), height));
        iv.setImageDrawable(gd);
        ArgbEvaluator evaluator = new ArgbEvaluator();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        valueAnimator.setDuration(400);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.addUpdateListener(animation -> {
            int[] newGc = new int[]{(int) evaluator.evaluate(animation.getAnimatedFraction(), startColor, endColor), (int) evaluator.evaluate(animation.getAnimatedFraction(), endColor, startColor)};
            gd.setColors(newGc);
        });
        valueAnimator.start();
        // The view's own id doubles as the tag key. clearImageAnimation cancels this animator, and
        // downloadImage captures it to tell later whether the view was rebound.
        iv.setTag(R.id.text_chat_image_me, valueAnimator);
    }

    /**
     * Cancels the tagged placeholder animator if there is one and clears the tag; the current
     * drawable stays in place.
     */
    private void clearImageAnimation(ImageView iv) {
        iv.setAnimation(null);
        Object animator = iv.getTag(R.id.text_chat_image_me);
        if(animator instanceof ValueAnimator) {
            ((ValueAnimator) animator).cancel();
        }
        iv.setTag(R.id.text_chat_image_me, null);
    }

    private void blockUser(long userId) {
        AppProfile.INSTANCE.blockUser(userId, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                Toast.makeText(NavApplication.get(), R.string.block_user_successfully, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                NetworkHelper.showAuthError(NavApplication.get(), code);
            }
        });
    }

    /**
     * Does nothing before setReviews; otherwise preloads every review's cached image.
     */
    private void cacheAllReviewImages() {
        if(reviews == null) {
            return;
        }
        reviews.forEach((Consumer<ReviewRequest>) (r) -> {
            cacheReviewImage(r);
        });
    }

    /**
     * Unlike cacheAllReviewImages, this assumes reviews is non-null.
     */
    private void indexAllReviews() {
        reviews.forEach((Consumer<ReviewRequest>) (r) -> {
            indexReview(r);
        });
    }

    /**
     * Removes the first matching row. Because && binds tighter than ||, a row matches when its
     * review id equals a non-zero reviewId, or when its sequence number equals sequenceNumber. For
     * example, reviewId 0 with sequenceNumber 7 removes the first row whose sequence number is 7.
     */
    private void deleteReview(long reviewId, int sequenceNumber) {
        for(int i = 0; i < reviews.size(); i++) {
            if(reviewId != 0 && ((ReviewRequest)reviews.get(i)).getReviewId() == reviewId || ((ReviewRequest)reviews.get(i)).getSequenceNumber() == sequenceNumber) {
                reviews.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }

        // The server request goes out whether or not a row matched; on failure only an error is
        // shown and the row is not put back.
        AppProfile.INSTANCE.deleteReview(reviewId, new AuthService.OnInvokeObserver() {
            public void onInvokeSuccess() {

            }

            public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                NetworkHelper.showAuthError(NavApplication.get(), code);
            }
        });
    }

    /**
     * Downloads into the cache path, then decodes the image and stores it by id. The placeholder
     * animator captured here identifies this request: if the view's tag has changed because the
     * holder was rebound, the image is only cached for the next bind, so a recycled view never
     * shows another review's picture.
     */
    private void downloadImage(final ImageView iv, final long imageId, final long reviewerId) {
        final String path = getImageCachePath(imageId, reviewerId);
        final Object placeholderAnimator = iv.getTag(R.id.text_chat_image_me);
        AppProfile.INSTANCE.downloadReviewImage(path, imageId, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                Drawable newImage = Drawable.createFromPath(path);
                if(newImage != null) {
                    imageById.put(imageId, newImage);
                    if(iv.getTag(R.id.text_chat_image_me) != placeholderAnimator) {
                        return;
                    }
                    clearImageAnimation(iv);
                    iv.setImageDrawable(null);
                    if(iv.getDrawable() == null) {
                        UIHelper.show(iv);
                        iv.setImageDrawable(newImage);
                        AnimationHelper.animateDrawable(newImage);
                    }
                }
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                // Stops the placeholder only if the view still belongs to this request; the
                // gradient stays as the drawable.
                if(iv.getTag(R.id.text_chat_image_me) == placeholderAnimator) {
                    clearImageAnimation(iv);
                }
            }
        });
    }

    /**
     * Timestamp is in seconds and may be fractional, for example 90.5 becomes 90500 ms. The output
     * is a two-digit day, the full month name and a four-digit year in the default locale.
     */
    private String formatDate(double timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        Date date = new Date((long)(timestamp * 1000));
        return simpleDateFormat.format(date);
    }

    /**
     * Joins the cache directory, the prefix, an underscore, the owner id's digits, the image id's
     * digits and a fixed suffix. For example, owner 12 and image 345 give reviewimgcache_12345
     * followed by the suffix.
     */
    public String getImageCachePath(long imageId, long reviewerId) {
        return SystemHelper.getCacheDirPath() + CardPageViewReviewAdapter.getImageCacheName() + "_" + reviewerId + imageId + "66";
    }

    /**
     * Keeps the given list object rather than a copy, so later appends and deletes change it. The
     * change is announced as an insertion at position 0 covering the whole list.
     */
    public void setReviews(List reviewHolders) {
        reviews = reviewHolders;
        notifyItemRangeInserted(0, reviewHolders.size());

        cacheAllReviewImages();
        indexAllReviews();

        if(recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Posted so the scroll runs after the inserted rows are laid out.
            recyclerView.post(() -> scrollToTop());
        }
    }

    private void cacheReviewImage(ReviewRequest review) {
        // Skips reviews without an image (id 0) and images already in memory; a failed decode
        // caches nothing, so bind tries the disk again.
        if(review.getImageId() != 0 && imageById.get(review.getImageId()) == null) {
            String path = getImageCachePath(review.getImageId(), review.getImageOwnerId());
            File f = new File(path);
            if(f.exists()) {
                Drawable image = Drawable.createFromPath(path);
                if(image != null) {
                    imageById.put(review.getImageId(), image);
                }
            }
        }
    }

    private void indexReview(ReviewRequest review) {
        reviewById.putIfAbsent(review.getSequenceNumber(), review);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        if(reviews == null) {
            return 0;
        }
        return reviews.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // There is a single view type, so every holder is a SentReviewHolder.
        ReviewRequest review = (ReviewRequest)this.reviews.get(position);
        ((SentReviewHolder)holder).bind(review);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.itm_card_review, parent, false);
        return new SentReviewHolder(view);
    }

    /**
     * Requires setReviews first. Adds to the shared list and refreshes every row. allLoaded needs
     * exact equality: with 20 shown and 10 appended, a total of 30 makes it true but a total of 29
     * leaves it false.
     */
    public boolean appendReviews(List mergedReviews, int totalReviewsCount) {
        int positionStart = reviews.size();
        reviews.addAll(mergedReviews);
        allLoaded = reviews.size() == totalReviewsCount;
        notifyDataSetChanged();

        cacheAllReviewImages();
        indexAllReviews();

        return allLoaded;
    }
}
