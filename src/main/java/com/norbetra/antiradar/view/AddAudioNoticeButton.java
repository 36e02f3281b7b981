/*
 * Drives a map button that records a short microphone clip and stores it as an audio bookmark at
 * the place where recording began. A tap switches between startRecording and stopRecording,
 * depending on the recording flag. Without audio permission the tap asks MainActivity for it
 * instead, and permissionGranted can then start recording. startRecording sets filePath, fileName
 * and lastPoint, and saveBookmark reads them after stopRecording has released the recorder. The
 * pulse animators and the pulse drawable show the recording state, while onAppear and onFade dim
 * the button along with the other map controls.
 */
package com.norbetra.antiradar.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.permission.PermHelper;
import com.norbetra.antiradar.widget.menu.ButtonInPosition;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.PermissionState;
import unnamed.ThemeAttrResolver;

public class AddAudioNoticeButton implements
        PermHelper.OnPermissionResult,
        ButtonInPosition.OnFadeControlObserver {

    private Activity activity;
    private final ImageView button;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private MediaRecorder recorder;
    /**
     * Path of the current clip. It is set before the recorder is prepared and stays set after
     * stop, so saveBookmark and deleteRecordingFile can still find the file.
     */
    private String filePath = null;
    /**
     * Bare file name without a directory; this is what goes to the native bookmark call.
     */
    private String fileName = null;
    /**
     * True only between a successful recorder.start and the next stopRecording, and it decides
     * what a tap does.
     */
    private boolean recording = false;

    /**
     * Position taken when recording started, so the bookmark uses the start position rather than
     * the position at stop.
     */
    private MapPoint lastPoint;

    public AddAudioNoticeButton(Activity activity, View button) {
        this.activity = activity;
        this.button = (ImageView)button;

        this.button.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ivc_mic));
        this.button.setColorFilter(ThemeAttrResolver.resolveColor(activity, R.attr.ctrlMap));
        this.button.setOnClickListener((View view) -> {
            onButtonClick(activity, view);
        });

        alignButtonToRight();
    }

    /**
     * Also sets fileName as a side effect. The pattern resolves to the second, so two clips
     * started within the same second get the same name.
     */
    private String createRecordingPath() {

        fileName = "audio_notice_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date()) + ".3gp";

        return SystemHelper.getUserFilesPath() + fileName;
    }

    /**
     * A null path is a no-op, and the result of delete is not checked.
     */
    private void deleteRecordingFile() {

        if (filePath == null) {
            return;
        }

        File file = new File(filePath);

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Permission is only checked before starting, so a recording that is already running can
     * always be stopped.
     */
    private void onButtonClick(Activity activity, View view) {
        MainActivity mainActivity = (MainActivity)activity;

        mainActivity.appearControls();

        if (!recording && !PermHelper.hasAudioAccess()) {
            mainActivity.requestRequestRecordAudioPermission();
            return;
        }

        if (recording) {
            stopRecording();
        }
        else {
            startRecording();
        }
    }

    /**
     * Three early exits come first: a null path means nothing was recorded, a null start point
     * discards the file, and a missing file (for example one deleted after a failed stop) clears
     * the point. Only when all three checks pass is a native bookmark built from lon, lat and the
     * bare file name and then stored in the profile.
     */
    private void saveBookmark() {

        if (filePath == null) {
            lastPoint = null;
            fileName = null;
            return;
        }

        if (lastPoint == null) {
            deleteRecordingFile();
            filePath = null;
            fileName = null;
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            lastPoint = null;
            fileName = null;
            return;
        }

        AppProfile.INSTANCE.storeBookmark(
                NavigationEngine.nativeAddBookmarkWithAudio(lastPoint.getLon(), lastPoint.getLat(), fileName));
        Toast.makeText(activity, R.string.op_profile_bookmark_audio_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removing ALIGN_PARENT_START keeps it from competing with the newly added end rule.
     */
    private void alignButtonToRight() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);

        button.setLayoutParams(layoutParams);
    }

    /**
     * MediaRecorder needs source, format, output file and encoder set in this order before
     * prepare. If prepare throws, the recorder is released and recording stays false.
     */
    private void startRecording() {

        filePath = createRecordingPath();

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            return;
        }

        // Recording only begins once a last known location exists. Without one, the prepared
        // recorder is released and the tap has no visible effect.
        Location location = LocationAnalyzer.INSTANCE.getLastLocation();

        if (location != null) {
            lastPoint = new MapPoint(location.getLongitude(), location.getLatitude());
            recorder.start();
            startPulseAnimation();
            recording = true;
        }
        else {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when no valid data was captured, for example
     * when stop follows start almost at once. The partial file is then deleted, so saveBookmark
     * finds it missing and skips the bookmark.
     */
    private void stopRecording() {
        stopPulseAnimation();

        recording = false;

        try {
            recorder.stop();
        } catch (RuntimeException e) {
            deleteRecordingFile();
        }
        recorder.release();
        recorder = null;

        saveBookmark();
    }

    public void setButtonVisible(boolean visible) {
        UIHelper.setVisible(visible, button);
    }

    /**
     * Any earlier pulse is cancelled first, so two animator pairs never drive the same scale. Each
     * axis goes from 1 to 0.7 over 700 ms and reverses forever, so one shrink-and-grow cycle takes
     * 1.4 s.
     */
    public void startPulseAnimation() {

        stopPulseAnimation();

        scaleXAnimator = ObjectAnimator.ofFloat(button, View.SCALE_X, 1f, 0.7f);
        scaleXAnimator.setDuration(700);
        scaleXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnimator.setInterpolator(new LinearInterpolator());

        scaleYAnimator = ObjectAnimator.ofFloat(button, View.SCALE_Y, 1f, 0.7f);
        scaleYAnimator.setDuration(700);
        scaleYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnimator.setInterpolator(new LinearInterpolator());

        scaleXAnimator.start();
        scaleYAnimator.start();

        // Saturation 1.0 is the identity matrix, so this replaces the theme tint with a filter
        // that leaves the pulse drawable's own colours unchanged.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1.0f);

        button.setColorFilter(new ColorMatrixColorFilter(matrix));

        Drawable pulseDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_mic_pulse);
        button.setImageDrawable(pulseDrawable);

        if (pulseDrawable instanceof Animatable) {
            ((Animatable)pulseDrawable).start();
        }
    }

    /**
     * Restores the idle mic icon and the theme tint, then cancels both scale animators. Cancel
     * leaves the view at whatever scale it had reached, so the last step eases it back to 1 over
     * 200 ms.
     */
    public void stopPulseAnimation() {

        Drawable pulseDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_mic_pulse);
        button.setImageDrawable(pulseDrawable);

        if (pulseDrawable instanceof Animatable) {
            ((Animatable)pulseDrawable).stop();
        }

        button.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ivc_mic));

        button.setColorFilter(ThemeAttrResolver.resolveColor(activity, R.attr.ctrlMap));

        if (scaleXAnimator != null) {
            scaleXAnimator.cancel();
            scaleXAnimator = null;
        }

        if (scaleYAnimator != null) {
            scaleYAnimator.cancel();
            scaleYAnimator = null;
        }

        button.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(200)
                .start();
    }

    /**
     * Brings the button back to full opacity over the shared fade duration; the end listener does
     * nothing.
     */
    @Override
    public void onAppear() {

        button.animate()
                .alpha(1f)
                .setDuration(ButtonInPosition.FADE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
    }

    /**
     * Dims to ButtonInPosition.FADE_ALPHA over the same shared duration.
     */
    @Override
    public void onFade() {

        button.animate()
                .alpha(ButtonInPosition.FADE_ALPHA)
                .setDuration(ButtonInPosition.FADE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
    }

    /**
     * Starts recording only when the state reports a grant and nothing is recording, so a repeated
     * callback cannot open a second recorder.
     */
    @Override
    public void permissionGranted(PermissionState permState) {

        if (permState.isGranted() && !recording) {
            startRecording();
        }
    }

    /**
     * Playback instance shared with PlayerCompletionListener, which releases it and sets it to
     * null when playback ends.
     */
    MediaPlayer player;
}
