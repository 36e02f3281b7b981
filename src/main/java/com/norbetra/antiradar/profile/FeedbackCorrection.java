/*
 * Drives a panel that tells the user whether a camera correction was accepted or declined. The
 * constructor finds the views, sets side margins by orientation, wires the close, submit and
 * location-icon clicks, and parks the panel below the screen. showCorrection slides the panel in,
 * fills it from a CameraCorrection and keeps that correction for the click handlers. Submitting
 * marks the correction processed, slides out, and a second later calls the activity's
 * processCorrections. The activity's left-track callbacks shift the panel's left margin.
 */
package com.norbetra.antiradar.profile;

import unnamed.MainThreadHandler;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.SystemHelper;
import unnamed.ThemeAttrResolver;
import com.norbetra.antiradar.util.ThreadHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.util.Locale;

public class FeedbackCorrection implements MainActivity.LeftAnimationTrackListener {
    private final MainActivity activity;

    private final View panel;
    private final View content;

    private final ImageView icon;

    private final TextView closeButton;
    private final TextView titleText;
    private final TextView typeText;
    private final TextView commentLabel;
    private final TextView commentText;
    private final TextView detailsLabel;
    private final TextView detailsText;
    private final TextView submitButton;
    /**
     * Stays null until showCorrection runs, so the location-icon handler checks it before moving
     * the map.
     */
    private CameraCorrection correction;

    public FeedbackCorrection(MainActivity activity) {
        this.activity = activity;

        panel = activity.findViewById(R.id.panelCorrectionFeedback);
        content = panel.findViewById(R.id.content);

        Display display = activity.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        // Marging left/right
        int marging = 26;

        // Detect if lanscape
        if (size.x > size.y) {
            // A display wider than tall, such as 1920 by 1080, counts as landscape and gets 60 dp
            // per side instead of 26.
            marging = 60;
        }

        // The cast needs content's parent to be a FrameLayout; the dp margin is converted to
        // pixels for both sides, with top and bottom left at zero.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
        Resources resources = activity.getResources();
        params.setMargins((int) SystemHelper.convertDpToPixel(resources, marging), 0, (int) SystemHelper.convertDpToPixel(activity.getResources(), marging), 0);
        content.setLayoutParams(params);

        icon = (ImageView) panel.findViewById(R.id.iconCorrection);

        closeButton = (TextView) panel.findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        titleText = (TextView) panel.findViewById(R.id.textTitle);
        typeText = (TextView) panel.findViewById(R.id.textType);

        commentLabel = (TextView) panel.findViewById(R.id.textCommentLabel);

        commentText = (TextView) panel.findViewById(R.id.textComment);
        commentText.setMovementMethod(new ScrollingMovementMethod());

        detailsLabel = (TextView) panel.findViewById(R.id.textDetailsLabel);
        detailsText = (TextView) panel.findViewById(R.id.textDetails);
        detailsText.setMovementMethod(new ScrollingMovementMethod());

        submitButton = (TextView) panel.findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });

        // Shifting the panel down by the full display height keeps it off-screen until
        // showCorrection animates it in.
        panel.setTranslationY(size.y);

        ImageView location = (ImageView) panel.findViewById(R.id.iconLocation);
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (correction != null) {
                    // Longitude is passed before latitude here.
                    NavigationEngine.nativeMoveToPointWithMapMode(correction.getLongitude(), correction.getLatitude(), true);
                }
            }
        });
    }

    private void onCloseClicked() {
        slideOut();
    }

    /**
     * Occurs when the user clicks the submit button
     */
    private void onSubmitClicked() {
        // Records the correction on the shared profile before the panel starts hiding.
        AppProfile.INSTANCE.markCorrectionProcessed(correction.getId());

        slideOut();

        // The 1000 ms delay is twice the 500 passed to animateOut in slideOut, so
        // processCorrections runs after the slide-out has had its time.
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.processCorrections();
            }
        }, 1000L);
    }

    /**
     * Hides the feedback view from the screen
     */
    public void slideOut() {
        // The display size is read again on each call, so the slide distance follows the current
        // orientation rather than the one at construction.
        Display display = activity.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        AnimationHelper.animateOut(panel,
                SystemHelper.convertDpToPixel(activity.getResources(), 0.0f),
                SystemHelper.convertDpToPixel(activity.getResources(), size.y),
                null,
                500L,
                0.5f);
    }

    /**
     * The start and finish of a left track need no response; only the offset callback moves the
     * panel.
     */
    @Override
    public void onTrackStarted(boolean shown) {

    }

    @Override
    public void onTrackFinished(boolean shown) {

    }

    @Override
    public void onTrackLeftAnimation(float offset) {
        // The cast needs the panel's layout params to carry margins; the offset is truncated, so
        // 120.7 becomes a 120 px left margin.
        ViewGroup.MarginLayoutParams itemLayoutParams = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
        itemLayoutParams.leftMargin = (int) offset;
        panel.setLayoutParams(itemLayoutParams);
    }

    public void onAnimationStarted() {

    }

    public void onAnimationFinished() {

    }

    /**
     * The slide-in starts before the views are filled. Any status other than Accepted takes the
     * declined branch.
     */
    public void showCorrection(CameraCorrection correction) {
        AnimationHelper.animateIn(panel,
                SystemHelper.convertDpToPixel(activity.getResources(), 0.0f),
                SystemHelper.convertDpToPixel(activity.getResources(), 1.0f), null, 500L);

        this.correction = correction;

        // Any type other than NewCamera uses the faded-camera strings.
        boolean isNewCamera = correction.getType() == CameraCorrection.CameraCorrectionType.NewCamera;

        if (correction.getStatus() == CameraCorrection.CameraCorrectionStatus.Accepted) {
            icon.setImageDrawable(activity.getResources().getDrawable(ThemeAttrResolver.resolveResourceId(activity, R.attr.feedbackIconAccepted)));

            titleText.setText(R.string.feedback_accepted);

            typeText.setText(isNewCamera ? R.string.new_camera : R.string.faded_camera);

            // The comment views are shown only for a non-null, non-empty comment; otherwise both
            // are hidden, so text left from an earlier correction stays out of view.
            if (correction.getComment() != null && correction.getComment().length() > 0) {
                UIHelper.show(commentLabel);
                UIHelper.show(commentText);

                // A colon is appended to the resource string, giving a label such as "Comment:".
                commentLabel.setText(String.format(Locale.ENGLISH, "%s:", activity.getResources().getString(R.string.reviw_comment)));
                commentText.setText(correction.getComment());
            } else {
                UIHelper.hide(commentLabel);
                UIHelper.hide(commentText);
            }
        } else {
            icon.setImageDrawable(activity.getResources().getDrawable(ThemeAttrResolver.resolveResourceId(activity, R.attr.feedbackIconDeclined)));

            titleText.setText(R.string.feedback_declined);

            typeText.setText(isNewCamera ? R.string.new_camera_declined : R.string.faded_camera_declined);

            // The declined branch always shows the comment views and sets their text.
            UIHelper.show(commentLabel);
            UIHelper.show(commentText);
            commentLabel.setText(String.format(Locale.ENGLISH, "%s:", activity.getResources().getString(R.string.decline_reason)));
            commentText.setText(correction.getComment());
        }

        detailsLabel.setText(String.format(Locale.ENGLISH, "%s:", activity.getResources().getString(R.string.details)));
        // The timestamp is in seconds and is multiplied by 1000 for milliseconds, so 1500000000.0
        // becomes 1500000000000. Under Locale.ENGLISH, %f prints six decimals with a dot, so 12.5
        // shows as 12.500000.
        detailsText.setText(String.format(Locale.ENGLISH, "%s, %s:(%f, %f), %s: %s",
                DateUtils.formatDateTime(activity, (long) (correction.getTimestamp() * 1000.0), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE),
                activity.getResources().getString(R.string.coordinate).toLowerCase(),
                correction.getLatitude(),
                correction.getLongitude(),
                activity.getResources().getString(R.string.speed_limit).toLowerCase(),
                correction.getSpeedLimit()));

        // The confirm string is shown in lower case, like the coordinate and speed-limit words in
        // the details.
        submitButton.setText(activity.getResources().getString(R.string.confirm).toLowerCase());
    }
}
