/*
 * Drives a bottom panel that tells the user whether a camera correction was accepted or failed.
 * The constructor looks up its views, sets side margins by orientation and parks the panel one
 * display height below its place. showCorrection fills the texts and slides the panel in. Dismiss
 * only hides it, while submit marks the correction processed, hides the panel and a second later
 * asks the activity to process corrections again. The map button centres the map on the
 * correction, and the left-track callback moves the panel sideways with the activity's animation.
 */
package com.norbetra.antiradar.view;

import unnamed.MainThreadHandler;
import android.graphics.Point;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.CameraCorrection;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.UIHelper;

import java.util.Locale;

public class FeedbackCorrection implements MainActivity.LeftAnimationTrackListener {
    private final MainActivity activity;
    private final View panel;
    private final View contentView;
    private final ImageView statusIcon;
    private final TextView dismissButton;
    private final TextView titleText;
    private final TextView statusText;
    private final TextView noteLabel;
    private final TextView noteText;
    private final TextView detailLabel;
    private final TextView detailText;
    private final TextView locationLabel;
    private final TextView locationText;
    private final TextView submitButton;
    /**
     * Set by showCorrection. submit reads its id, so showCorrection must run before the submit
     * button is used; the map button checks for null itself.
     */
    private CameraCorrection correction;

    public FeedbackCorrection(final MainActivity activity) {
        this.activity = activity;

        this.panel = activity.findViewById(R.id.infoCameraForm);
        this.contentView = this.panel.findViewById(R.id.infoCameraContentView);

        Point point = SystemHelper.getDisplaySize(activity);
        int paddings;
        // Width greater than height means landscape; a square display gets the portrait margin.
        if (point.x > point.y) {
            // landscape
            paddings = 60;
        } else {
            // portrait
            paddings = 26;
        }

        FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams)this.contentView.getLayoutParams();
        // Only the left and right margins are set, in dp. They are computed once here, so a later
        // rotation keeps the old values.
        contentLayoutParams.setMargins((int)SystemHelper.dpToPx(activity.getResources(), paddings),
                0,
                (int)SystemHelper.dpToPx(activity.getResources(), paddings),
                0);

        this.contentView.setLayoutParams(contentLayoutParams);

        this.statusIcon = (ImageView)this.panel.findViewById(R.id.infoCameraStatusIcon);
        this.dismissButton = (TextView)this.panel.findViewById(R.id.infoCameraDismiss);
        this.dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackCorrection.this.dismiss();
            }
        });
        this.titleText = (TextView)this.panel.findViewById(R.id.infoCameraTitle);
        this.statusText = (TextView)this.panel.findViewById(R.id.infoCameraStatusText);
        this.noteLabel = (TextView)this.panel.findViewById(R.id.infoCameraNoteLabel);
        this.noteText = (TextView)this.panel.findViewById(R.id.infoCameraNote);
        this.detailLabel = (TextView)this.panel.findViewById(R.id.infoCameraDescriptionLabel);
        this.detailText = (TextView)this.panel.findViewById(R.id.infoCameraDescription);
        this.detailText.setMovementMethod(new ScrollingMovementMethod());
        this.locationLabel = (TextView)this.panel.findViewById(R.id.infoCameraLocationLabel);
        this.locationText = (TextView)this.panel.findViewById(R.id.infoCameraLocation);
        this.locationText.setMovementMethod(new ScrollingMovementMethod());
        this.submitButton = (TextView)this.panel.findViewById(R.id.infoCameraSubmit);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackCorrection.this.submit();
            }
        });

        // Translating by the full display height in pixels keeps the panel off screen until
        // showCorrection animates it in.
        this.panel.setTranslationY(point.y);

        ImageView viewLocation = (ImageView)this.panel.findViewById(R.id.infoCameraViewOnMap);
        viewLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FeedbackCorrection.this.correction != null) {
                    // The native call takes longitude before latitude, the reverse of the order
                    // shown in the location text.
                    NavigationEngine.nativeMoveToPointWithMapMode(
                            FeedbackCorrection.this.correction.getLongitude(),
                            FeedbackCorrection.this.correction.getLatitude(),
                            true);
                }
            }
        });
    }

    private void dismiss() {
        hide();
    }

    private void submit() {
        // The id is marked processed before the delayed call, so processCorrections running after
        // 1000 ms does not present this correction again.
        AppProfile.INSTANCE.markCorrectionProcessed(correction.getId());
        hide();

        MainThreadHandler.runDelayed(new Runnable() {
            @Override
            public void run() {
                activity.processCorrections();
            }
        }, 1000);
    }

    /**
     * Slides the panel out via AnimationHelper toward the display height. The same call serves
     * both the dismiss and submit paths.
     */
    public void hide() {
        AnimationHelper.animateOut(this.panel,
                SystemHelper.dpToPx(this.activity.getResources(), 0),
                SystemHelper.dpToPx(this.activity.getResources(), SystemHelper.getDisplaySize(this.activity).y),
                1.0f,
                1.0f,
                null,
                500,
                0.5f);
    }

    public void onShown() {
        // nothing
    }

    public void onHidden() {
        // nothing
    }

    public void showCorrection(final CameraCorrection correction) {
        AnimationHelper.animateIn(this.panel,
                SystemHelper.dpToPx(this.activity.getResources(), 0),
                SystemHelper.dpToPx(this.activity.getResources(), 1),
                1.0f,
                1.0f,
                null,
                500);
        this.correction = correction;

        // Any type other than NewCamera uses the deleted-camera wording.
        boolean isNew = (correction.getType() == CameraCorrection.CameraCorrectionType.NewCamera) ? true : false;

        // Any status other than Accepted takes the error branch below, with its own icon, title
        // and texts.
        if (correction.getStatus() == CameraCorrection.CameraCorrectionStatus.Accepted) {
            this.statusIcon.setImageDrawable(this.activity.getResources().getDrawable(
                    ThemeManager.resolveThemeResourceId(this.activity, R.attr.themeCorrectionSuccess)));
            this.titleText.setText(R.string.correction_title);
            this.statusText.setText(isNew ? R.string.correction_status_accepted_text_new : R.string.correction_status_accepted_text_deleted);

            // On success the detail rows are shown only when there is a non-empty description.
            if (correction.getDescription() != null && correction.getDescription().length() > 0) {
                UIHelper.show2(this.detailLabel);
                UIHelper.show2(this.detailText);
                this.detailLabel.setText(String.format(Locale.ENGLISH, "%s:", this.activity.getResources().getString(R.string.correction_detail_label_success)));
                this.detailText.setText(correction.getDescription());
            } else {
                UIHelper.hide(this.detailLabel);
                UIHelper.hide(this.detailText);
            }
        } else {
            this.statusIcon.setImageDrawable(this.activity.getResources().getDrawable(
                    ThemeManager.resolveThemeResourceId(this.activity, R.attr.themeCorrectionError)));
            this.titleText.setText(R.string.correction_title_error);
            this.statusText.setText(isNew ? R.string.correction_status_error_new : R.string.correction_status_error_deleted);

            // On error the detail rows are always shown, even when the description is null or
            // empty.
            UIHelper.show2(this.detailLabel);
            UIHelper.show2(this.detailText);
            this.detailLabel.setText(String.format(Locale.ENGLISH, "%s:", this.activity.getResources().getString(R.string.correction_detail_label_error)));
            this.detailText.setText(correction.getDescription());
        }

        // The note rows are shown only for a non-empty note, and hidden otherwise, so values left
        // over from an earlier correction do not remain.
        if (correction.getNote() != null && correction.getNote().length() > 0) {
            UIHelper.show2(this.noteLabel);
            UIHelper.show2(this.noteText);

            this.noteLabel.setText(String.format(Locale.ENGLISH, "%s:", this.activity.getResources().getString(R.string.correction_note)));
            this.noteText.setText(correction.getNote());
        } else {
            UIHelper.hide(this.noteLabel);
            UIHelper.hide(this.noteText);
        }

        // Locale.ENGLISH keeps the colon format and makes %f use a dot as the decimal mark and
        // print six decimals, for example 55.751244, whatever the device locale.
        this.locationLabel.setText(String.format(Locale.ENGLISH, "%s:", this.activity.getResources().getString(R.string.correction_location_label)));
        this.locationText.setText(String.format(Locale.ENGLISH, "%s, %s:(%f, %f), %s: %s",
                DateUtils.formatDateTime(this.activity, (long)(correction.getTimestamp() * 1000.0),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE),
                this.activity.getResources().getString(R.string.correction_location_lat_long).toLowerCase(),
                correction.getLatitude(),
                correction.getLongitude(),
                this.activity.getResources().getString(R.string.correction_location_direction).toLowerCase(),
                correction.getDirection()));

        // toLowerCase here uses the device's default locale, unlike the Locale.ENGLISH formats
        // above.
        this.submitButton.setText(this.activity.getResources().getString(R.string.correction_submit).toLowerCase());
    }

    @Override
    public void onTrackFinished(boolean fullTrack) {
        // nothing
    }

    @Override
    public void onTrackLeftAnimation(float translationX) {
        // The panel follows the activity's horizontal track by taking the translation, truncated
        // to whole pixels, as its left margin, which triggers a new layout pass on each update.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)FeedbackCorrection.this.panel.getLayoutParams();

        layoutParams.leftMargin = (int)translationX;

        FeedbackCorrection.this.panel.setLayoutParams(layoutParams);
    }

    @Override
    public void onTrackStarted(boolean fullTrack) {
        // nothing
    }
}
