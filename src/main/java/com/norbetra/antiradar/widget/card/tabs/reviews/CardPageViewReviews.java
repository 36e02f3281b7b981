/*
 * Shows the reviews tab of a map object's card: a rating summary with per-star bars and an
 * average, a paged list of reviews, and a collapsible form to rate, write text and attach one
 * picture. inflateContent looks up the views and wires the listeners. When the user is authorized,
 * it fetches the newest review id, then the first page, and then binds the summary; further pages
 * load as the list scrolls. Sending builds a ReviewRequest and wraps it in a SendReviewState, and
 * the outcome comes back through onChangeMessageStatus. The original* fields hold the last saved
 * text, rating and picture, and are compared against the form to decide whether send is enabled.
 * Static fields keep the form state while the image picker is open, so a newly inflated tab can
 * restore it.
 */
package com.norbetra.antiradar.widget.card.tabs.reviews;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.ImagePickerHelper;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.view.ZoomableImageViewActivity;
import com.norbetra.antiradar.widget.card.tabs.CardPagePagerFragment;
import com.norbetra.antiradar.widget.card.tabs.CardPageTabViewBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.CardEventListener;
import unnamed.CardPageType;
import unnamed.EndlessScrollListener;
import unnamed.MainThreadHandler;
import unnamed.MessageStatus;
import unnamed.ObjectType;
import unnamed.ReviewKind;
import unnamed.ReviewRequest;
import unnamed.ReviewSummary;
import unnamed.ThemeAttrResolver;
import unnamed.UserSession;

public class CardPageViewReviews extends CardPageTabViewBase implements ImagePickerHelper.ImageDeleteObserver,
ImagePickerHelper.MediaPickerObserver, SendReviewState.OnSendReviewStatusObserver {
    /**
     * External id of the captured object; it is the key for every review load, send and picture
     * cache path.
     */
    private final long objectId;
    private boolean expanded;
    private boolean detailsLoaded;
    /**
     * Filled by the first-page request and then handed to the adapter; an empty list also stops
     * loadNextPage from appending.
     */
    final List loadedReviews;
    /**
     * Id of the newest review, as returned by loadReviewIds; it is passed to the adapter when
     * later pages are appended.
     */
    private Long lastReviewId;
    private CardPageViewReviewAdapter adapter;
    /**
     * Holds every SendReviewState created by enqueueReview.
     */
    List pendingSends;
    CardEventListener observer;
    private TextView summaryText;
    private View ratingFrame;
    private TextView averageRatingText;
    private TextView ratingCountText;
    private ProgressBar ratingProgressFive;
    private ProgressBar ratingProgressFour;
    private ProgressBar ratingProgressThree;
    private ProgressBar ratingProgressTwo;
    private ProgressBar ratingProgressOne;
    private RatingBar ratingBar;
    private ConstraintLayout leaveRatingFrame;
    private ImageView collapseArrow;
    private TextView makeReviewButton;
    private TextView sendButton;
    private ProgressBar sendProgress;
    private View addImageFrame;
    private ImageButton addImageButton;
    private ProgressBar imageProgress;
    private ImageView imagePreview;
    private TextInputLayout reviewInputLayout;
    private TextView reviewText;
    private RecyclerView reviewList;
    /**
     * Paging state read by the scroll listener set up in loadFirstPage: pageOffset grows by one
     * for each page requested, and loading blocks overlapping requests until the current one
     * finishes.
     */
    private int pageOffset;
    private boolean loading;
    private boolean lastPage;
    private boolean sendEnabled;
    /**
     * Baseline of the saved review. Once a review exists, send is enabled only when the form
     * differs from these values.
     */
    private String originalReviewText;
    private float originalRating;
    private long originalImageId;
    /**
     * Server id of the attached picture; 0 means no picture is attached.
     */
    private long imageId;
    /**
     * Local file of the picked image. It is kept until the picture is removed or the upload fails,
     * and is used for the preview and for the picture size sent with the review.
     */
    private String pendingImagePath;
    /**
     * Only one placeholder pulse runs at a time, because showLoadingPlaceholder cancels the
     * previous one.
     */
    private ValueAnimator placeholderAnimator;
    /**
     * These static fields outlive the instance, so text, rating and picker state survive the view
     * being rebuilt while the media picker is in front. They are shared by every instance of this
     * tab.
     */
    private static boolean imagePickerActive;
    private static String lastReviewText = "";
    private static float lastRating;
    private static boolean wasReviewSent;

    /**
     * The listener is kept both by the base class and in observer; the object's external id is
     * read once here and never changes.
     */
    public CardPageViewReviews(CapturedObject capturedObject, CardEventListener cardEventListener) {
        super(CardPageType.REVIEWS, capturedObject, cardEventListener);
        this.originalReviewText = "";
        this.loadedReviews = new ArrayList();
        this.pendingSends = new ArrayList();
        this.pageOffset = 0;
        this.loading = false;
        this.lastPage = false;

        this.observer = cardEventListener;

        this.objectId = capturedObject.getObject().getExternalId();
    }

    /**
     * Shows a view at full opacity, except the send button when it is disabled, which is shown at
     * 0.6.
     */
    private void applyEnabledAlpha(View view) {
        float alpha = 1.0F;
        if (view == this.sendButton && !this.sendEnabled) {
            alpha = 0.6F;
        }

        view.setAlpha(alpha);
        UIHelper.show(view);
    }

    /**
     * Shows or fades out the form controls and toggles the "make review" button, so each expand or
     * collapse swaps the form and that button.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            this.applyEnabledAlpha(this.sendButton);
            this.applyEnabledAlpha(this.reviewInputLayout);
            this.applyEnabledAlpha(this.reviewText);
            this.applyEnabledAlpha(this.addImageFrame);
            // While a picture is being picked or uploaded, the add-image button stays hidden and
            // send is enabled only if text or a rating is present. For example, empty text with
            // rating 3 gives enabled, while empty text with rating 0 gives disabled.
            if (!imagePickerActive) {
                this.applyEnabledAlpha(this.addImageButton);
            }
            if (imagePickerActive) {
                if (this.reviewText.getText().length() <= 0 && (double) this.ratingBar.getRating() == 0.0) {
                    this.setSendEnabled(false);
                } else {
                    this.setSendEnabled(true);
                }
            }

            AnimationHelper.toggleVisibility(this.makeReviewButton, 300L);
        } else {
            this.fadeOut(this.sendButton);
            this.fadeOut(this.reviewInputLayout);
            this.fadeOut(this.reviewText);
            this.fadeOut(this.addImageFrame);
            this.fadeOut(this.addImageButton);
            AnimationHelper.toggleVisibility(this.makeReviewButton, 300L);
            // The preview is hidden at once rather than faded, because it may hold a placeholder
            // or a loaded image.
            UIHelper.hide(this.imagePreview);
        }

    }

    /**
     * Fills the image view with a vertical two-color gradient sized from dp to pixels, and
     * animates it until clearAnimation cancels it.
     */
    private void showLoadingPlaceholder(ImageView imageView, int width, int height) {
        UIHelper.show(imageView);
        final int[] gradientColors = new int[]{ThemeAttrResolver.resolveColor(imageView.getContext(), R.attr.msgImageLoadStart), ThemeAttrResolver.resolveColor(imageView.getContext(), R.attr.msgImageLoadEnd)};
        final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        gradient.setSize((int) SystemHelper.dpToPx(NavApplication.get().getResources(), width), (int) SystemHelper.dpToPx(NavApplication.get().getResources(), height));
        imageView.setImageDrawable(gradient);
        final ArgbEvaluator evaluator = new ArgbEvaluator();
        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
        animator.setDuration(400L);
        animator.setRepeatCount(-1);
        animator.setRepeatMode(2);
        // Pulse between the two placeholder colors while the image is loading
        animator.addUpdateListener((valueAnimatorx) -> {
            float fraction = valueAnimatorx.getAnimatedFraction();
            // At fraction 0 the top is the start color and the bottom is the end color; at
            // fraction 1 they are swapped. Evaluating both ends with mirrored arguments makes the
            // gradient shift between the two colors.
            gradient.setColors(new int[]{(Integer) evaluator.evaluate(fraction, gradientColors[0], gradientColors[1]), (Integer) evaluator.evaluate(fraction, gradientColors[1], gradientColors[0])});
        });
        if (this.placeholderAnimator != null) {
            this.placeholderAnimator.cancel();
        }
        this.placeholderAnimator = animator;
        animator.start();
    }

    /**
     * Cancels the running placeholder pulse, if any; the gradient stays on the view until a
     * drawable replaces it.
     */
    private void clearAnimation(ImageView imageView) {
        if (this.placeholderAnimator != null) {
            this.placeholderAnimator.cancel();
            this.placeholderAnimator = null;
        }
        imageView.setAnimation(null);
    }

    /**
     * The height target is chosen from the state before the flip: when expanded it animates to the
     * collapsed height, and otherwise to the expanded height. The flag flips right after the
     * height animation starts.
     */
    private void toggleExpanded() {
        AnimationHelper.animateHeight(this.leaveRatingFrame, this.expanded ? UIHelper.getDimension(this.activity, R.dimen.card_collapsed_large_item_height) : UIHelper.getDimension(this.activity, R.dimen.card_expanded_large_item_height), null);
        this.expanded = !this.expanded;
        // Because expanded has already flipped, the arrow turns from 0 to 180 when opening and
        // from 180 to 0 when closing.
        AnimationHelper.rotate(this.collapseArrow, this.expanded ? 0 : 180, this.expanded ? 180 : 0, new UIHelper.SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Controls are hidden as soon as the collapse starts but shown only when the
                // expand ends, so they never appear in a frame that is still growing.
                if (!CardPageViewReviews.this.expanded) {
                    CardPageViewReviews.this.setControlsVisible(false);
                }

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (CardPageViewReviews.this.expanded) {
                    CardPageViewReviews.this.setControlsVisible(true);
                }

            }
        });
    }

    /**
     * Returns true when no user session exists. Callers continue with loading only when this
     * returns false.
     */
    private boolean updateAuthorizationView() {
        boolean notAuthorized = !UserSession.isAuthorized();
        if (notAuthorized) {
            this.summaryText.setText(this.contentView.getResources().getText(R.string.op_authorization_required));
            UIHelper.show(this.summaryText);
            UIHelper.hide(this.reviewList);
            UIHelper.hide(this.ratingFrame);
            UIHelper.hide(this.leaveRatingFrame);
        } else {
            UIHelper.hide(this.summaryText);
            UIHelper.show(this.reviewList);
            UIHelper.show(this.ratingFrame);
            UIHelper.show(this.leaveRatingFrame);
        }

        return notAuthorized;
    }

    /**
     * Sets the static flag before launching, so a rebuilt tab knows to restore the form. The old
     * imageId is dropped without deleting its picture, and a new upload will replace it.
     */
    private void pickImage() {
        imagePickerActive = true;
        this.imageId = 0L;
        PickVisualMediaRequest request = (new PickVisualMediaRequest.Builder()).setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
        ImagePickerHelper.setMediaPickerObserver(this);
        ImagePickerHelper.launchMediaPicker(request);
    }

    /**
     * Deletes the local copy first. If an upload had succeeded, it also deletes the server picture
     * and its cache file.
     */
    private void removeImage() {
        if (this.pendingImagePath != null) {
            this.deleteFile(this.pendingImagePath);
            this.pendingImagePath = null;
        }

        if (this.imageId != 0L) {
            AppProfile.INSTANCE.deletePicture(this.imageId);
            this.deleteFile(this.getImageCachePath(this.imageId, this.objectId));
            this.imageId = 0L;
            this.imagePreview.setImageDrawable(null);
            UIHelper.hide(this.imagePreview);
            // A review that was already sent is sent again. At this point imageId is 0, so the
            // request carries no picture id.
            if (wasReviewSent) {
                this.sendReview();
            }
        }

    }

    /**
     * A null path resets the form. Otherwise the picture is uploaded at once, and imageId is set
     * only from the id returned by the upload.
     */
    public void attachImage(final String pathToFile) {
        if (pathToFile == null) {
            this.resetReviewForm();
        } else {
            UIHelper.show(this.imageProgress);
            UIHelper.show(this.imagePreview);
            final List picturesId = new ArrayList();
            this.pendingImagePath = pathToFile;
            AppProfile.INSTANCE.uploadPicture(pathToFile, picturesId, new AuthService.OnInvokeObserver() {
                @Override
                public void onInvokeSuccess() {
                    UIHelper.hide(CardPageViewReviews.this.imageProgress);
                    // The upload fills picturesId; only its first element is used, and an empty
                    // list leaves imageId unchanged.
                    if (!picturesId.isEmpty()) {
                        CardPageViewReviews.this.imageId = (Long) picturesId.get(0);
                    }

                    UIHelper.show(CardPageViewReviews.this.imagePreview);
                    Drawable drawable = Drawable.createFromPath(pathToFile);
                    if (drawable != null) {
                        CardPageViewReviews.this.imagePreview.setImageDrawable(drawable);
                    }

                    CardPageViewReviews.imagePickerActive = false;
                    // Clearing the picker flag before updateSendButtonState lets the new imageId
                    // count as a change against originalImageId.
                    CardPageViewReviews.this.updateSendButtonState();
                }

                @Override
                public void onInvokeFail(AuthService.AuthErrorCode error, String message) {
                    UIHelper.show(CardPageViewReviews.this.addImageButton);
                    UIHelper.hide(CardPageViewReviews.this.imageProgress);
                    CardPageViewReviews.this.deleteFile(pathToFile);
                    CardPageViewReviews.this.pendingImagePath = null;
                    CardPageViewReviews.imagePickerActive = false;
                    CardPageViewReviews.lastReviewText = "";
                    UIHelper.hide(CardPageViewReviews.this.imagePreview);
                }
            });
        }

    }

    /**
     * File.delete reports failure only through its return value, which is ignored here; a null
     * path does nothing.
     */
    private void deleteFile(String pathToFile) {
        if (pathToFile != null) {
            File f = new File(pathToFile);
            f.delete();
        }

    }

    /**
     * Downloads the picture into its cache path and shows it once a drawable can be decoded from
     * that file. On failure only the placeholder pulse is stopped, and the gradient stays visible.
     */
    private void loadImagePreview(final ImageView imagePreview, final long pictureId, final long objectId) {
        final String path = this.getImageCachePath(pictureId, objectId);
        AppProfile.INSTANCE.downloadPicture(path, pictureId, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                Drawable drawable = Drawable.createFromPath(path);
                if (drawable != null) {
                    CardPageViewReviews.this.clearAnimation(imagePreview);
                    imagePreview.setImageDrawable(null);
                    if (imagePreview.getDrawable() == null) {
                        UIHelper.show(imagePreview);
                        imagePreview.setImageDrawable(drawable);
                        AnimationHelper.startDrawableAnimation(drawable);
                    }
                }

            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode error, String message) {
                CardPageViewReviews.this.clearAnimation(imagePreview);
            }
        });
    }

    /**
     * Requests 20 reviews at offset 0 into loadedReviews. The adapter, layout manager and scroll
     * listener are created only after that request succeeds, and a failure leaves the list without
     * an adapter.
     */
    private void loadFirstPage() {
        AppProfile.INSTANCE.loadReviews(this.loadedReviews, this.objectId, ObjectType.MapObject, 0, 20, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                CardPageViewReviews.this.adapter = new CardPageViewReviewAdapter(CardPageViewReviews.this.activity);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CardPageViewReviews.this.activity);
                linearLayoutManager.setReverseLayout(false);
                CardPageViewReviews.this.reviewList.setLayoutManager(linearLayoutManager);
                // The scroll listener asks for more only while isLoading and isLastPage are false.
                // loadMoreItems sets loading first, so a second scroll event cannot start a
                // duplicate request.
                CardPageViewReviews.this.reviewList.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
                    @Override
                    protected void loadMoreItems() {
                        CardPageViewReviews.this.loading = true;
                        ++CardPageViewReviews.this.pageOffset;
                        CardPageViewReviews.this.loadNextPage();
                    }

                    @Override
                    public boolean isLastPage() {
                        return CardPageViewReviews.this.lastPage;
                    }

                    @Override
                    public boolean isLoading() {
                        return CardPageViewReviews.this.loading;
                    }
                });
                CardPageViewReviews.this.adapter.setRecyclerView(CardPageViewReviews.this.reviewList);
                CardPageViewReviews.this.lastPage = CardPageViewReviews.this.getPosition() == CardPageViewReviews.this.loadedReviews.size();
                CardPageViewReviews.this.reviewList.setAdapter(CardPageViewReviews.this.adapter);
                CardPageViewReviews.this.adapter.setReviews(CardPageViewReviews.this.loadedReviews);
                // Setting detailsLoaded before binding lets later setTabData calls bind the
                // summary right away.
                CardPageViewReviews.this.detailsLoaded = true;
                CardPageViewReviews.this.bindReviewSummary();
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode error, String message) {
            }
        });
    }

    /**
     * Runs only for a nonzero object id. The first page is requested only when at least one review
     * id comes back, so with no reviews detailsLoaded stays false.
     */
    private void loadLastReviewId() {
        if (this.objectId != 0L) {
            final List ids = new ArrayList();
            AppProfile.INSTANCE.loadReviewIds(ids, this.objectId, ObjectType.MapObject, new AuthService.OnInvokeObserver() {
                @Override
                public void onInvokeSuccess() {
                    if (!ids.isEmpty()) {
                        CardPageViewReviews.this.lastReviewId = (Long) ids.get(0);
                        CardPageViewReviews.this.loadFirstPage();
                    }
                }

                @Override
                public void onInvokeFail(AuthService.AuthErrorCode error, String message) {
                    System.out.println("test");
                }
            });
        }
    }

    /**
     * Animates alpha from 0.5 to 0 and hides the view only when the animation ends.
     */
    private void fadeOut(final View view) {
        AnimationHelper.animateAlpha(view, 0.5F, 0.0F, new UIHelper.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                UIHelper.hide(view);
            }
        });
    }

    /**
     * Only changes made by the user count: the form opens if it is closed, the send state is
     * refreshed, and the rating is kept in the static field to survive the picker. Ratings set
     * from code, as in bindReviewSummary, skip all of this.
     */
    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (fromUser) {
            if (!this.expanded) {
                this.toggleExpanded();
            }

            this.updateSendButtonState();
            lastRating = rating;
        }

    }

    /**
     * Clicking the frame, the arrow or the make-review button toggles the form the same way.
     */
    private void onLeaveRatingFrameClick(View view) {
        this.toggleExpanded();
    }

    private void onCollapseArrowClick(View view) {
        this.toggleExpanded();
    }

    private void onMakeReviewClick(View view) {
        this.toggleExpanded();
    }

    private void onSendReviewClick(View view) {
        this.sendReview();
    }

    private void onAddImageClick(View view) {
        this.pickImage();
    }

    private void onImagePreviewClick(View view) {
        this.openImagePreview();
    }

    /**
     * Editor action code 6 hides the keyboard and consumes the event; any other action is left to
     * the default handling.
     */
    private boolean onEditorAction(TextView v, int k, KeyEvent event) {
        if (k == 6) {
            this.hideKeyboard(v);
            return true;
        } else {
            return false;
        }
    }

    private boolean onReviewKey(View v, int k, KeyEvent event) {
        // Only the press is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && k == KeyEvent.KEYCODE_ENTER) {
            this.hideKeyboard(v);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Losing focus always hides the keyboard, whatever removed the focus.
     */
    private void onReviewFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            this.hideKeyboard(v);
        }

    }

    /**
     * Fetches 20 reviews at the current pageOffset into a fresh list. On success the adapter
     * appends them and reports whether this was the last page.
     */
    private void loadNextPage() {
        final List newReviews = new ArrayList();
        AppProfile.INSTANCE.loadReviews(newReviews, this.objectId, ObjectType.MapObject, this.pageOffset, 20, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                // If the first page loaded nothing, this skips the adapter and leaves lastPage as
                // it was; only loading is cleared.
                if (!CardPageViewReviews.this.loadedReviews.isEmpty()) {
                    CardPageViewReviews.this.lastPage = CardPageViewReviews.this.adapter.appendReviews(newReviews, CardPageViewReviews.this.lastReviewId.intValue());
                }

                CardPageViewReviews.this.loading = false;
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode error, String message) {
                // On failure, lastPage stays false, loading is cleared and the page offset is
                // stepped back, so scrolling can request the same page again.
                --CardPageViewReviews.this.pageOffset;
                CardPageViewReviews.this.lastPage = false;
                CardPageViewReviews.this.loading = false;
            }
        });
    }

    /**
     * Sends nothing unless there is text or a nonzero rating. A review with only a picture is
     * therefore not sent.
     */
    private void sendReview() {
        if (this.reviewText.getText().length() != 0 || (double) this.ratingBar.getRating() != 0.0) {
            UIHelper.show(this.sendProgress);
            // The label is cleared so the progress spinner shows in its place;
            // onChangeMessageStatus restores it.
            this.sendButton.setText("");
            ReviewRequest review = new ReviewRequest();
            review.setText(this.reviewText.getText().toString());
            review.setObjectId(this.objectId);
            review.setKind(ReviewKind.New);
            review.setObjectType(ObjectType.MapObject);
            review.setAuthorName(UserSession.getUserName());
            review.setAuthorId(UserSession.getUserId());
            review.setCreatedAt(SystemHelper.currentTimestamp());
            review.setUpdatedAt(SystemHelper.currentTimestamp());
            review.setLanguage(Setting.getLanguage());
            // A picture is attached only when the upload returned an id. Width and height are sent
            // only while the local file is still known, so a picture that was only downloaded goes
            // without them.
            if (this.imageId != 0L) {
                review.setPictureId(this.imageId);
                if (this.pendingImagePath != null) {
                    review.setPicturePath(this.pendingImagePath);
                    // Read only the image bounds, without decoding the pixels
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(this.pendingImagePath, options);
                    review.setPictureWidth(options.outWidth);
                    review.setPictureHeight(options.outHeight);
                }
            }

            review.setRating(this.ratingBar.getRating());
            this.enqueueReview(review);
        }
    }

    /**
     * This tab is passed as the status observer, so delivery or failure of this request arrives in
     * onChangeMessageStatus.
     */
    private void enqueueReview(ReviewRequest review) {
        this.pendingSends.add(new SendReviewState(review, this));
    }

    /**
     * Example for an existing review with rating 4, text "ok" and no picture: changing the rating
     * to 5 enables send, and returning it to 4 disables it again. For a new review, any text, a
     * nonzero rating, or a picture id different from the baseline enables it.
     */
    private void updateSendButtonState() {
        if (wasReviewSent) {
            this.setSendEnabled(this.originalRating != this.ratingBar.getRating() || !TextUtils.equals(this.originalReviewText, this.reviewText.getText()) || this.imageId != this.originalImageId);
        } else {
            this.setSendEnabled(this.originalImageId != this.imageId || !TextUtils.isEmpty(lastReviewText) || this.ratingBar.getRating() != 0.0F);
        }

    }

    /**
     * Keeps the flag, the enabled state and the alpha in step, because applyEnabledAlpha reads
     * sendEnabled to choose the alpha when controls are shown.
     */
    private void setSendEnabled(boolean enabled) {
        this.sendEnabled = enabled;
        this.sendButton.setEnabled(enabled);
        this.sendButton.setAlpha(enabled ? 1.0F : 0.6F);
    }

    /**
     * Prefers the local file of a freshly picked picture, and otherwise the cache path of the
     * uploaded one. The viewer's negative action is labelled delete, and this tab is registered as
     * the observer that receives onImageDelete.
     */
    private void openImagePreview() {
        String filePath = this.pendingImagePath;
        if (this.pendingImagePath == null) {
            filePath = this.getImageCachePath(this.imageId, this.objectId);
        }

        Intent intent = new Intent(NavApplication.get(), ZoomableImageViewActivity.class);
        intent.putExtra("file_path", filePath);
        intent.putExtra("negative_action", this.contentView.getContext().getString(R.string.global_delete));
        ImagePickerHelper.setImageDeleteObserver(this);
        ImagePickerHelper.launchImageDelete(intent);
    }

    /**
     * Without summary data, or with zero ratings in total, only the rating frame is hidden, and
     * the form state is left untouched.
     */
    public void bindReviewSummary() {
        if (this.tabData == null) {
            UIHelper.hide(this.ratingFrame);
        } else {
            int fiveStars = this.tabData.getFiveStarCount();
            int fourStars = this.tabData.getFourStarCount();
            int threeStars = this.tabData.getThreeStarCount();
            int twoStars = this.tabData.getTwoStarCount();
            int oneStar = this.tabData.getOneStarCount();
            int itemsCount = oneStar + twoStars + threeStars + fourStars + fiveStars;
            if (itemsCount == 0) {
                UIHelper.hide(this.ratingFrame);
            } else {
                // Each bar shows its share of all ratings as a truncated percentage. Example:
                // counts 6, 2, 1, 0, 1 from five stars down give a total of 10, bars 60, 20, 10,
                // 0, 10, and an average of (30+8+3+0+1)/10 = 4.2. A share of 1 in 3 shows as 33.
                this.ratingProgressFive.setProgress((int) ((float) fiveStars / (float) itemsCount * 100.0F));
                this.ratingProgressFour.setProgress((int) ((float) fourStars / (float) itemsCount * 100.0F));
                this.ratingProgressThree.setProgress((int) ((float) threeStars / (float) itemsCount * 100.0F));
                this.ratingProgressTwo.setProgress((int) ((float) twoStars / (float) itemsCount * 100.0F));
                this.ratingProgressOne.setProgress((int) ((float) oneStar / (float) itemsCount * 100.0F));
                this.averageRatingText.setText(String.format("%.1f", (float) (fiveStars * 5 + fourStars * 4 + threeStars * 3 + twoStars * 2 + oneStar) / (float) itemsCount));
                this.ratingCountText.setText(StringHelper.formatReviewCount(this.ratingProgressFive.getContext(), itemsCount));
                // When the user already has a review, its rating, text and picture are loaded into
                // the form and become the baseline. Saving them in the statics as well lets a
                // picker round trip start from them.
                if (this.tabData.getUserReviewId() != 0L) {
                    if (this.tabData.getUserRating() > 0.0F) {
                        this.ratingBar.setRating(this.tabData.getUserRating());
                        this.originalRating = this.tabData.getUserRating();
                        lastRating = this.tabData.getUserRating();
                    }

                    if (this.tabData.getUserText() != null && !this.tabData.getUserText().isEmpty()) {
                        this.reviewText.setText(this.tabData.getUserText());
                        this.originalReviewText = this.tabData.getUserText();
                        lastReviewText = this.tabData.getUserText();
                    }

                    if (this.tabData.getUserPictureId() != 0L) {
                        String fileName = this.getImageCachePath(this.tabData.getUserPictureId(), this.objectId);
                        File f = new File(fileName);
                        // A cached picture is shown at once. Otherwise a placeholder sized from
                        // the summary's picture width and height pulses until the download
                        // finishes or fails.
                        if (f.exists()) {
                            Drawable drawable = Drawable.createFromPath(fileName);
                            if (drawable != null) {
                                UIHelper.show(this.imagePreview);
                                this.imagePreview.setImageDrawable(drawable);
                                AnimationHelper.startDrawableAnimation(drawable);
                            }
                        } else {
                            this.showLoadingPlaceholder(this.imagePreview, this.tabData.getPictureWidth(), this.tabData.getPictureHeight());
                            this.loadImagePreview(this.imagePreview, this.tabData.getUserPictureId(), this.objectId);
                        }
                    }

                    // Setting imageId and originalImageId to the same id means the existing
                    // picture does not count as a change, so send stays disabled until the user
                    // edits something.
                    this.imageId = this.originalImageId = this.tabData.getUserPictureId();
                    wasReviewSent = true;
                    this.sendButton.setText(R.string.review_update);
                    this.updateSendButtonState();
                } else {
                    wasReviewSent = false;
                    this.sendButton.setText(R.string.review_send);
                }
            }
        }
    }

    /**
     * Clears the picker flag, the saved text and the picture id, and shows the add button again.
     * The form text and rating on screen are left as they are.
     */
    public void resetReviewForm() {
        imagePickerActive = false;
        lastReviewText = "";
        this.imageId = 0L;
        UIHelper.show(this.addImageButton);
        UIHelper.hide(this.imagePreview);
        UIHelper.hide(this.imageProgress);
    }

    /**
     * The numbers are appended as text, left to right. For example, objectId 12 and pictureId 345
     * give "reviewimgcache_12345" followed by "66", under the cache directory path.
     */
    public String getImageCachePath(long pictureId, long objectId) {
        return SystemHelper.getCacheDirPath() + "reviewimgcache_" + objectId + pictureId + "66";
    }

    @Override
    public boolean tryInitialize() {
        // When authorized, paging restarts from offset 0, the card's buttons panel is hidden, and
        // the summary is bound. Both branches return false.
        if (!this.updateAuthorizationView()) {
            this.loading = false;
            this.lastPage = false;
            this.pageOffset = 0;
            if (this.detailsObserver != null) {
                this.detailsObserver.onCardPageVisibilityButtonsPanel(false);
            }

            this.bindReviewSummary();
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void inflateContent(Activity thisActivity, Fragment thisFragment, ViewGroup activityView, CardPagePagerFragment.CardPageViewDetailsObserver detailsObserver) {
        super.inflateContent(thisActivity, thisFragment, activityView, detailsObserver);
        this.reviewList = this.contentView.findViewById(R.id.container);
        // lastReviewId starts at 0 so it is non-null before loadLastReviewId replaces it.
        this.lastReviewId = 0L;
        this.summaryText = this.contentView.findViewById(R.id.summary);
        this.ratingFrame = this.contentView.findViewById(R.id.rating_frame);
        this.averageRatingText = this.contentView.findViewById(R.id.average_rating);
        this.ratingCountText = this.contentView.findViewById(R.id.rating_count);
        this.ratingProgressFive = this.contentView.findViewById(R.id.rating_progress_five);
        this.ratingProgressFour = this.contentView.findViewById(R.id.rating_progress_four);
        this.ratingProgressThree = this.contentView.findViewById(R.id.rating_progress_three);
        this.ratingProgressTwo = this.contentView.findViewById(R.id.rating_progress_two);
        this.ratingProgressOne = this.contentView.findViewById(R.id.rating_progress_one);
        this.ratingBar = this.contentView.findViewById(R.id.rating_bar);
        this.ratingBar.setOnRatingBarChangeListener((ratingBar, v, b) -> {
            this.onRatingChanged(ratingBar, v, b);
        });
        this.leaveRatingFrame = this.contentView.findViewById(R.id.leave_rating_frame);
        this.leaveRatingFrame.setOnClickListener((v) -> {
            this.onLeaveRatingFrameClick(v);
        });
        this.collapseArrow = this.contentView.findViewById(R.id.iv_collapse_arrow);
        this.collapseArrow.setOnClickListener((v) -> {
            this.onCollapseArrowClick(v);
        });
        this.makeReviewButton = this.contentView.findViewById(R.id.make_review);
        this.makeReviewButton.setOnClickListener((v) -> {
            this.onMakeReviewClick(v);
        });
        this.sendButton = this.contentView.findViewById(R.id.send_review);
        this.sendButton.setOnClickListener((v) -> {
            this.onSendReviewClick(v);
        });
        this.sendProgress = this.contentView.findViewById(R.id.send_progress);
        this.addImageFrame = this.contentView.findViewById(R.id.add_image_frame);
        this.addImageButton = this.contentView.findViewById(R.id.add_image);
        this.addImageButton.setOnClickListener((v) -> {
            this.onAddImageClick(v);
        });
        this.imageProgress = this.contentView.findViewById(R.id.image_progress);
        this.imagePreview = this.contentView.findViewById(R.id.image_preview);
        this.imagePreview.setOnClickListener((v) -> {
            this.onImagePreviewClick(v);
        });
        this.reviewInputLayout = this.contentView.findViewById(R.id.text_review_input);
        this.reviewText = this.reviewInputLayout.findViewById(R.id.text_review);
        this.reviewText.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A line break finishes the input instead of starting a new line
                if (s.toString().contains("\n")) {
                    CardPageViewReviews.this.hideKeyboard(CardPageViewReviews.this.reviewText);
                    CardPageViewReviews.this.reviewText.setText(CardPageViewReviews.this.reviewText.getText().toString().replace("\n", ""));
                    CardPageViewReviews.lastReviewText = CardPageViewReviews.this.reviewText.getText().toString();
                    CardPageViewReviews.this.updateSendButtonState();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit stores the text without line breaks in the static field, and
                // updateSendButtonState reads it there for a new review.
                CardPageViewReviews.lastReviewText = s.toString().replace("\n", "");
                CardPageViewReviews.this.updateSendButtonState();
            }
        });
        this.reviewText.setOnEditorActionListener((v, i, keyEvent) -> {
            return this.onEditorAction(v, i, keyEvent);
        });
        this.reviewText.setOnKeyListener((v, i, event) -> {
            return this.onReviewKey(v, i, event);
        });
        this.reviewText.setOnFocusChangeListener((v, hasFocus) -> {
            this.onReviewFocusChange(v, hasFocus);
        });
        // Views are filled only for an authorized user, and the review ids are fetched only until
        // the first page has loaded once.
        if (!this.updateAuthorizationView()) {
            if (!this.detailsLoaded) {
                this.loadLastReviewId();
            }

            // Restore the form state after returning from the image picker
            if (imagePickerActive) {
                ImagePickerHelper.setMediaPickerObserver(this);
                this.originalRating = lastRating;
                this.ratingBar.setRating(this.originalRating);
                this.originalReviewText = lastReviewText;
                this.reviewText.setText(this.originalReviewText);
                MainThreadHandler.post(() -> {
                    this.toggleExpanded();
                });
            }
        }

    }

    /**
     * Hides the soft keyboard attached to the window of the given view, using flags 0.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService("input_method");
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void setTabData(ReviewSummary summary) {
        // The summary is always stored.
        this.tabData = summary;
        // Before the first page loads, the summary is bound once it has loaded.
        if (this.detailsLoaded) {
            this.bindReviewSummary();
        }

    }

    @Override
    public void onChangeMessageStatus(long messageId, int templateId, MessageStatus status) {
        // On delivery, the current text, rating and picture become the new baseline, so send stays
        // disabled until something changes.
        if (status == MessageStatus.Delivered) {
            UIHelper.hide(this.sendProgress);
            this.sendButton.setText(R.string.review_update);
            this.originalReviewText = lastReviewText;
            this.originalRating = this.ratingBar.getRating();
            this.originalImageId = this.imageId;
            this.setSendEnabled(false);
            Toast.makeText(this.contentView.getContext(), R.string.review_sent, Toast.LENGTH_LONG).show();
            wasReviewSent = true;
        } else if (status == MessageStatus.SendFailed) {
            // On failure the baseline and send state stay as they were, and the label goes back to
            // update or send depending on whether a review already exists.
            UIHelper.hide(this.sendProgress);
            this.sendButton.setText(wasReviewSent ? R.string.review_update : R.string.review_send);
            Toast.makeText(this.contentView.getContext(), R.string.review_sent_failed, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onImageDelete() {
        // Called when the picture viewer opened by openImagePreview reports a delete.
        this.removeImage();
    }

    @Override
    public void onMediaPicked(String pathToFile) {
        this.attachImage(pathToFile);
    }
}
