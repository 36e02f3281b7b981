/*
 * Shows one or two upcoming hazard alerts in a small window that can appear over the lock screen,
 * with distance, sign icons, current speed, a progress bar and, when enabled, scheme panels. All
 * views and display state live in static fields, so the static refresh path driven by the location
 * observer can redraw whichever instance is showing. onCreate picks a layout from the size and
 * position settings, binds the views into those fields and applies day or night colors, and
 * onResume registers the observer and draws once. Each refresh filters the engine's hazards and
 * hands up to two of them to showHazard, or broadcasts "finish_activity" when nothing is left to
 * show. Tapping, going back or leaving dismisses the window and pauses drawing for 15 seconds.
 */
package com.norbetra.antiradar;

import unnamed.MainThreadHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norbetra.antiradar.core.FeatureState;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.RadarDetectorState;
import com.norbetra.antiradar.core.SeqScheme;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.location.LocationObserver;
import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.service.SchemesObjects;
import com.norbetra.antiradar.service.HazardMuteControls;
import com.norbetra.antiradar.service.VotesObjects;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.LineProgress;

import java.util.ArrayList;
import java.util.List;

import permission.core.PermissionHelper;

public class OnLockedScreenActivity extends AppCompatActivity {

    /**
     * Set to false in onDestroy.
     */
    public static boolean isActive = false;
    /**
     * Timestamp in milliseconds read by onConfigurationChanged, which ignores configuration
     * changes within 2000 ms after it.
     */
    public static long lastConfigChangeTime = 0;
    /**
     * Distance of the slot-0 hazard when it became the tracked hazard; showHazard divides the
     * current distance by it to get the progress.
     */
    static double lastDistance = 0;
    /**
     * Computed once per onCreate by isNightMode and used for every color choice until the next
     * creation.
     */
    private static boolean nightMode;
    /**
     * True for alert positions 3, 4 and 5; selects the dual layouts, where each hazard slot has
     * its own speed label instead of the shared speedLabel.
     */
    static boolean dualLayout;
    /**
     * System font scale read in onCreate; scaleText and the distance sizes divide by it, so alert
     * text keeps its designed pixel size.
     */
    private static float fontScale;
    /**
     * Read from settings in onCreate; gates every call into schemes, whose views are bound only
     * when it is true.
     */
    private static boolean schemesEnabled;
    static TextView dualSpeedLabel;
    static TextView secondDualSpeedLabel;

    /**
     * Helpers bound to the container in onCreate and cleared in reset; showHazard feeds them each
     * hazard by slot.
     */
    static HazardMuteControls signsPanel = new HazardMuteControls();
    static VotesObjects votes = new VotesObjects();
    static SchemesObjects schemes = new SchemesObjects();

    /**
     * Root of the alert layout; null outside a live activity, which blockHazard checks, and its
     * context supplies the resources for colors and dimensions.
     */
    static LinearLayout container = null;
    /**
     * panelOne and panelTwo hold slot 0 and slot 1; panelThree to panelFive may be missing from a
     * layout and are null-checked before use.
     */
    static View panelOne = null;
    static View panelTwo = null;
    static View panelThree = null;
    static View panelFour = null;
    static View panelFive = null;

    // first sign
    static TextView distanceLabel = null;
    static ImageView signIcon1 = null; // first icon
    static ImageView signIcon2 = null; // second icon

    // second sign
    static TextView secondDistanceLabel = null;
    static ImageView secondSignIcon1 = null; // first icon
    static ImageView secondSignIcon2 = null; // second icon

    // current speed
    static TextView speedLabel = null;
    static TextView speedUnitLabel = null;
    static LineProgress progressBar = null;

    /**
     * Position and sign type of the hazard last tracked in slot 0; a change in any of them
     * restarts the progress bar's start distance.
     */
    static double lastSignType = -1;
    static double lastLon = 0;
    static double lastLat = 0;

    /**
     * Light mode setting: 2 forces night colors, 3 follows the engine's night check, and any other
     * value gives day colors.
     */
    static int dayNightMode = 0;
    /**
     * Alert size setting: 1 selects the small layouts, which have no separate speed unit label, 2
     * the large ones, and any other value the medium ones.
     */
    static int layoutVariant = 0;

    /**
     * Registered in onCreate and unregistered by finishActivity or onDestroy, whichever runs
     * first; nulling it after unregistering keeps the other path from unregistering again, which
     * Android rejects with an exception.
     */
    static BroadcastReceiver finishReceiver = null;

    /**
     * Held in a static final field, so the instance added in onResume is the same one removed in
     * onDestroy.
     */
    private static final LocationObserver locationListener = new LocationObserver.Simple() {

        @Override
        public void updateLocation(Location location) {

            // Redraws only while the app itself is not in the foreground.
            if (!NavApplication.backgroundTracker().isForeground()) {
                refreshHazards();
            }
        }

        // Location errors leave the alert as it is.
        @Override
        public void errorLocation(int reason) {

        }
    };

    /**
     * Slot 0, the progress bar and panels three and four, when present, are always shown; panel
     * two follows the flag, and panel five is shown only when the flag is true and left unchanged
     * otherwise.
     */
    private static void setPanelsVisible(boolean visible) {

        UIHelper.show2(progressBar);
        UIHelper.show2(panelOne);

        UIHelper.setVisibleOrGone(visible, panelTwo);

        if (panelThree != null) {
            UIHelper.show2(panelThree);
        }
        if (panelFour != null) {
            UIHelper.show2(panelFour);
        }
        if (panelFive != null && visible) {
            UIHelper.show2(panelFive);
        }
    }

    /**
     * Draws one hazard into slot 0 or 1: position picks the matching view set, then sign icons,
     * distance, speed and colors are filled in, and for slot 0 the progress bar is advanced. Any
     * position other than 0 uses the slot-1 views. The two excess values are speed margins above
     * the camera limit that select the red and yellow backgrounds in applySpeedColor. Slot 1 has
     * no unit label, so mSpeedUnits is null there and is only used for slot 0.
     */
    public static void showHazard(
            int position,
            HazardState hazard,
            int mScheme_legal_excess,
            int mScheme_legal_safe_excess) {

        signsPanel.setHazard(position, hazard);
        votes.updateVoteState(position, hazard);

        TextView mDistance = (position == 0) ? distanceLabel : secondDistanceLabel;
        ImageView mFeatureSignImageView = (position == 0) ? signIcon1 : secondSignIcon1;
        ImageView mFeatureSignImageViewExtra = (position == 0) ? signIcon2 : secondSignIcon2;
        TextView mSpeedText = (position == 0) ? dualSpeedLabel : secondDualSpeedLabel;
        TextView mSpeedUnits = (position == 0) ? speedUnitLabel : null;
        double currentCameraSpeedLimit = 0;

        // Read fresh on every call: 1 picks the large distance dimensions, 0 the small ones, and
        // any other value the medium ones.
        final int size = Setting.getBackgroundAlertSize();


        // No feature icons are shown for sign type 1 or for a hazard without features.
        if ((hazard.mFeatures == null)
                || hazard.mFeatures.isEmpty()
                || hazard.signType == 1) {

            UIHelper.hideAll(mFeatureSignImageView, mFeatureSignImageViewExtra);

        } else {

            boolean mHasSignOne = false;
            boolean mHasSignTwo = false;

            // Fills at most two icons, in list order, from features that notify locally and have a
            // nonzero type; further matches are skipped, and an icon left unfilled is hidden
            // below.
            for (int i = 0; i < hazard.mFeatures.size(); i++) {

                FeatureState mFeatureState = hazard.mFeatures.get(i);

                if (mFeatureState.localNotification && (mFeatureState.type != 0)) {

                    if (!mHasSignOne) {
                        FeatureState.FeatureSign.getFeatureSign(mFeatureState.type, nightMode).setFeatureDrawable(mFeatureSignImageView);
                        mHasSignOne = true;
                    } else if (!mHasSignTwo) {
                        FeatureState.FeatureSign.getFeatureSign(mFeatureState.type, nightMode).setFeatureDrawable(mFeatureSignImageViewExtra);
                        mHasSignTwo = true;
                    }
                }
            }

            UIHelper.setVisibleOrGone(mHasSignOne, mFeatureSignImageView);
            UIHelper.setVisibleOrGone(mHasSignTwo, mFeatureSignImageViewExtra);
        }

        // A distance of -1 means none is known: a placeholder padded with spaces is shown, and the
        // progress bar is hidden further down.
        if (hazard.dist == -1) {

            mDistance.setText(NavApplication.get().getString(R.string.text_dynamic_distance_empty) + "     ");
        } else
            mDistance.setText(
                    StringHelper.buildSpannable(
                            (int) (UIHelper.getDimensionPixelSize2(container.getContext(),
                                    size == 1 ? R.dimen.circle_dist_large : (size == 0) ? R.dimen.circle_dist_small : R.dimen.circle_dist_medium)
                                    / fontScale),
                            (int) (UIHelper.getDimensionPixelSize2(container.getContext(),
                                    size == 1 ? R.dimen.circle_dist_large_unit : (size == 0) ? R.dimen.circle_dist_small_unit : R.dimen.circle_dist_medium_unit)
                                    / fontScale),
                        DistanceFormatter.formatDistance(hazard.dist), DistanceFormatter.getDistanceUnitLabel(NavApplication.get(), hazard.dist, true))
            );

        // Only sign type 0 carries a speed limit, truncated to whole units; other types keep 0,
        // which makes applySpeedColor use the normal colors.
        if (hazard.signType == 0) {
            currentCameraSpeedLimit = (int) hazard.max_speed;
        }

        // In the dual layout each slot shows its own speed; otherwise only slot 0 writes the
        // shared speed label.
        if (dualLayout) {
            applySpeedColor(mSpeedText, hazard.speed, currentCameraSpeedLimit, mScheme_legal_excess, mScheme_legal_safe_excess);
            mSpeedText.setText(DistanceFormatter.formatSpeed(hazard.speed));
        } else {
            if (position == 0) {
                // Size 1 puts number and unit into one spannable in speedLabel, because the layout
                // for that size has no unit view and speedUnitLabel stays null.
                if (size == 1) {
                    applySpeedColor(speedLabel, hazard.speed, currentCameraSpeedLimit, mScheme_legal_excess, mScheme_legal_safe_excess);
                    speedLabel.setText(StringHelper.buildSizedSpannable(
                            NavApplication.get(),
                            R.dimen.map_current_speed_value_size_huge,
                            R.dimen.map_current_unit_value_size_huge,
                            DistanceFormatter.formatSpeed(hazard.speed),
                            DistanceFormatter.getSpeedUnitLabel(NavApplication.get())
                    ));

                } else {
                // Other sizes color the number and the unit label alike and set their texts
                // separately.
                applySpeedColor(speedLabel, hazard.speed, currentCameraSpeedLimit, mScheme_legal_excess, mScheme_legal_safe_excess);
                applySpeedColor(mSpeedUnits, hazard.speed, currentCameraSpeedLimit, mScheme_legal_excess, mScheme_legal_safe_excess);
                speedLabel.setText(DistanceFormatter.formatSpeed(hazard.speed));
                mSpeedUnits.setText(DistanceFormatter.getSpeedUnitLabel(NavApplication.get()));
                    }
                }
            }

        // Only slot 0 drives the progress bar.
        if (position == 0) {
            // start progressbar
            if (lastLon != hazard.lon || lastLat != hazard.lat || lastSignType != hazard.signType) {
                // For a new hazard its current distance becomes the start distance, so progress
                // counts from 0 again.
                lastLon = hazard.lon;
                lastLat = hazard.lat;
                lastSignType = hazard.signType;
                lastDistance = hazard.dist;
            }

            // Share of the start distance already covered: starting at 500 m and now at 200 m
            // gives 100 - 40 = 60. A zero start distance makes the division infinite and the
            // result far below 0.
            int progress = 100 - (int) (hazard.dist / lastDistance * 100);

            // Only values from 1 to 99 are drawn; a distance that has grown past the start gives a
            // negative value and leaves the bar as it was. The dual layout draws the remainder, so
            // 60 becomes 40.
            if (progress > 0 && progress < 100) {
                UIHelper.show2(progressBar);
                progressBar.setProgressValue(dualLayout ? 100 - progress : progress);
            }

            if (hazard.dist == -1) {
                UIHelper.hide(progressBar);
            }
        }
    }

    /**
     * Pulls the current hazards, schemes and speed margins from the native engine and passes them
     * on; does nothing until the core is initialized.
     */
    private static void refreshHazards() {

        if (!NavApplication.get().isCoreInitialized()) return;

        final HazardState[] mHazards = RadarDetectorEngine.nativeGetHazardsState();
        List<HazardState> mAllHazards = new ArrayList<>();

        if ((mHazards != null) && (mHazards.length > 0)) {

            for (HazardState hazard : mHazards) {
                // Hidden hazards are dropped before any other filtering.
                if (!hazard.hidden) {
                    mAllHazards.add(hazard);
                }
            }
        }
        final SeqScheme[] mSchemes = RadarDetectorEngine.nativeGetSeqSchemes();
        // The legal excess and legal safe excess read from this state set the red and yellow
        // thresholds.
        final RadarDetectorState mState = NavigationEngine.nativeGetRadarDetectorState();

        showNotifications(mAllHazards, mSchemes, mState.getLegalExcess(), mState.getLegalSafeExcess());
    }

    /**
     * Decides what the window shows: it closes it, leaves it alone, or draws schemes and up to two
     * hazards. The raw list must hold HazardState objects, as each element is cast.
     */
    private static void showNotifications(List hazards, SeqScheme[] schemes, int mScheme_legal_excess, int mScheme_legal_safe_excess) {

        // Without overlay permission nothing is drawn and the window is not closed either.
        if (!MainService.overlayAllowed) return;

        // After a dismiss, drawing stops for 15000 ms from pausedAtMillis; the call that finds the
        // pause expired clears it but still returns, so drawing resumes on the next update.
        if (MainService.notificationPaused) {

            if (MainService.pausedAtMillis + 15000L < System.currentTimeMillis()) {
                MainService.notificationPaused = false;
            }
            return;
        }

        // No hazards at all closes the window and clears the views.
        if ((hazards == null) || (hazards.size() == 0)) {

            broadcastFinish();
            return;
        }

        List<HazardState> mAvailableHazards = new ArrayList<>();

        for (int i = 0; i < hazards.size(); i++) {
            // Only hazards that notify locally and whose sign type is not 2 can be shown.
            if (((HazardState) hazards.get(i)).localNotification && ((HazardState) hazards.get(i)).signType != 2) {
                mAvailableHazards.add((HazardState) hazards.get(i));
            }
        }

        // prepare filtered schemes
        List<SeqScheme> mAvailableSchemes = new ArrayList<>();

        if ((schemes != null) && (schemes.length > 0)) {

            for (SeqScheme scheme : schemes) {

                if (scheme.isLocalNotifications()) {
                    mAvailableSchemes.add(scheme);
                }
            }
        }

        // Closes only when no hazard can be shown and schemes cannot fill the window either.
        if ((mAvailableHazards.isEmpty()) && (!schemesEnabled || mAvailableSchemes.isEmpty())) {

            broadcastFinish();
            return;
        }

        // Views are not bound, before onCreate or after reset, so there is nothing to draw into.
        if (panelTwo == null) return;

        if (schemesEnabled) {

            // The container is passed only when no hazard will be drawn; otherwise null is passed.
            OnLockedScreenActivity.schemes.update(
                    mAvailableSchemes,
                    (mAvailableHazards.size() > 0) ? null : container,
                    fontScale, nightMode, dualLayout);
        }

        // Schemes only: the hazard panels and the bar are hidden. With two or more hazards only
        // the first two, in engine order, are drawn.
        if (mAvailableHazards.size() == 0) {

            hidePanels();

        } else if (mAvailableHazards.size() == 1) {

            setPanelsVisible(false);
            showHazard(0, mAvailableHazards.get(0), mScheme_legal_excess, mScheme_legal_safe_excess);

        } else {

            setPanelsVisible(true);
            showHazard(0, mAvailableHazards.get(0), mScheme_legal_excess, mScheme_legal_safe_excess);
            showHazard(1, mAvailableHazards.get(1), mScheme_legal_excess, mScheme_legal_safe_excess);
        }
    }

    /**
     * Colors the background, labels, shadows and progress bar for night or day; it needs every
     * view bound, so onCreate calls it last. applySpeedColor later replaces the container
     * background for each drawn hazard.
     */
    private static void applyTheme() {

        if (nightMode) {

            container.setBackgroundResource(R.drawable.bg_alert_details_night);

            distanceLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_night));
            setShadowColor(distanceLabel, R.color.bg_black);
            secondDistanceLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_night));
            setShadowColor(secondDistanceLabel, R.color.bg_black);
            if (dualLayout) {
                dualSpeedLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_night));
                setShadowColor(dualSpeedLabel, R.color.bg_black);
                secondDualSpeedLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_night));
                setShadowColor(secondDualSpeedLabel, R.color.bg_black);
            } else {
                speedLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_night));
                setShadowColor(speedLabel, R.color.bg_black);
                // speedUnitLabel is null in the small layout, hence the check.
                if (speedUnitLabel != null) {
                    speedUnitLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_night));
                    setShadowColor(speedUnitLabel, R.color.bg_black);
                }
            }

            // At night the progress has its own color; by day it shares the text color.
            progressBar.setLineColor(
                    container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_night));
            progressBar.setProgressColor(
                    container.getContext().getResources().getColor(R.color.bg_alert_progress_bar_night));
            progressBar.setTrackColor(container.getContext().getResources().getColor(R.color.bg_alert_details_progress_night));
        } else {

            container.setBackgroundResource(R.drawable.bg_alert_details_day);

            distanceLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_day));
            setShadowColor(distanceLabel, R.color.bg_alert_details_shadow_day);
            secondDistanceLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_day));
            setShadowColor(secondDistanceLabel, R.color.bg_alert_details_shadow_day);
            if (dualLayout) {
                dualSpeedLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_day));
                setShadowColor(dualSpeedLabel, R.color.bg_alert_details_shadow_day);
                secondDualSpeedLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_day));
                setShadowColor(secondDualSpeedLabel, R.color.bg_alert_details_shadow_day);
            } else {
                speedLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_day));
                setShadowColor(speedLabel, R.color.bg_alert_details_shadow_day);
                if (speedUnitLabel != null) {
                    speedUnitLabel.setTextColor(container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_day));
                    setShadowColor(speedUnitLabel, R.color.bg_alert_details_shadow_day);
                }
            }

            progressBar.setLineColor(
                    container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_day));
            progressBar.setProgressColor(
                    container.getContext().getResources().getColor(R.color.text_alerts_details_dynamic_color_day));
            progressBar.setTrackColor(container.getContext().getResources().getColor(R.color.bg_alert_details_shadow_day));
        }

        if (schemesEnabled) {
            schemes.applyColorScheme(container.getContext(), nightMode);
        }
    }

    /**
     * Divides the layout's pixel size by the system font scale: 26 px at scale 1.3 becomes 20 px,
     * while scale 1.0 leaves it unchanged.
     */
    static void scaleText(TextView view) {

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() / fontScale);
    }

    /**
     * Keeps the shadow's radius and offsets and replaces only its color.
     */
    private static void setShadowColor(TextView view, int colorId) {

        view.setShadowLayer(
                view.getShadowRadius(),
                view.getShadowDx(),
                view.getShadowDy(),
                container.getContext().getResources().getColor(colorId));
    }

    /**
     * Asks the engine to block the hazard in the given slot and confirms with a toast; skipped
     * once the views have been reset.
     */
    private static void blockHazard(int position) {

        if (container != null) {

            RadarDetectorEngine.nativeBlockHazardAtSlot(position);
            UIHelper.showShortToast(container.getContext(), container.getContext().getString(R.string.text_alert_block));
        }
    }

    /**
     * Drops every static view reference so the class does not keep a finished activity's views,
     * and clears the helpers' state; afterwards showNotifications returns early because panelTwo
     * is null.
     */
    static void reset() {

        if (schemesEnabled) {
            schemes.reset();
        }
        container = null;

        panelOne = null;
        panelTwo = null;
        panelThree = null;
        panelFour = null;
        panelFive = null;

        distanceLabel = null;
        signIcon1 = null;
        signIcon2 = null;
        secondDistanceLabel = null;
        secondSignIcon1 = null;
        secondSignIcon2 = null;
        speedLabel = null;
        speedUnitLabel = null;
        dualSpeedLabel = null;
        secondDualSpeedLabel = null;
        progressBar = null;
        signsPanel.clear();
        votes.clear();
    }

    /**
     * Closes the window and starts the 15 second pause checked in showNotifications; a second
     * dismiss while paused does nothing, so the pause start is not pushed back.
     */
    private void dismiss() {

        if (MainService.notificationPaused) return;
        MainService.notificationPaused = true;
        MainService.pausedAtMillis = System.currentTimeMillis();

        finishActivity();
    }

    /**
     * Static code cannot call finish(), so it broadcasts the action the live instance's receiver
     * listens for; the views are reset at once instead of waiting for onDestroy.
     */
    private static void broadcastFinish() {

        Intent finishIntent = new Intent("finish_activity");
        NavApplication.get().sendBroadcast(finishIntent);
        reset();
    }

    /**
     * Hides the slots, the progress bar and any of the optional panels the layout has.
     */
    private static void hidePanels() {

        UIHelper.hide(progressBar);
        UIHelper.hide(panelOne);
        UIHelper.hide(panelTwo);

        if (panelThree != null) {
            UIHelper.hide(panelThree);
        }
        if (panelFour != null) {
            UIHelper.hide(panelFour);
        }
        if (panelFive != null) {
            UIHelper.hide(panelFive);
        }
    }

    /**
     * Finishes, clears the static views and unregisters the receiver right away; onDestroy later
     * repeats reset and skips the receiver because the field is null.
     */
    private void finishActivity() {

        finish();

        reset();

        if (finishReceiver != null) {

            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    /**
     * Reads dayNightMode, so it reflects the setting as loaded by the last onCreate.
     */
    public static boolean isNightMode() {

        return (dayNightMode == 2) || ((dayNightMode == 3) && NavigationEngine.nativeIsActuallyNight());
    }

    /**
     * Tapping the alert's background dismisses it and starts the pause.
     */
    private void onContainerClick(View v) {

        dismiss();
    }

    /**
     * A short tap on a slot mutes that slot's hazard and a long press blocks it; the long-press
     * handlers return true to consume the press, so the tap handler does not also run.
     */
    private static void onFirstClick(View view) {

        signsPanel.muteHazard(0);
    }

    private static boolean onFirstLongClick(View view) {

        blockHazard(0);
        return true;
    }

    private static void onSecondClick(View view) {

        signsPanel.muteHazard(1);
    }

    private static boolean onSecondLongClick(View view) {

        blockHazard(1);
        return true;
    }

    /**
     * Must run after the panels are bound in onCreate; with no slot-0 panel no listener is set,
     * and slot 1 gets listeners only if its panel exists.
     */
    private void bindClickListeners() {

        View firstPanel = panelOne;
        if (firstPanel == null) {
            return;
        }
        firstPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onFirstClick(v);
            }
        });
        firstPanel.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return onFirstLongClick(v);
            }
        });

        View secondPanel = panelTwo;
        if (secondPanel == null) {
            return;
        }
        secondPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSecondClick(v);
            }
        });
        secondPanel.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return onSecondLongClick(v);
            }
        });
    }

    /**
     * Colors the speed text and sets the shared container background by how far the speed exceeds
     * the limit. By day the text turns red only above limit + 20, and at night it always uses the
     * night color. The background is red above limit + legal_excess, yellow above limit +
     * legal_safe_excess, and normal otherwise: limit 60, excess 20, safe excess 10 and speed 75
     * give yellow. A limit of 0 always gives normal. With two slots the slot-1 call runs last and
     * decides the background.
     */
    private static void applySpeedColor(TextView speed, double current_speed, double limit, int legal_excess, int legal_safe_excess) {

        speed.setTextColor(
                (limit > 0) && (current_speed > (limit + 20)) ?
                        NavApplication.get().getResources().getColor(
                                nightMode ?
                                        R.color.text_alerts_details_dynamic_color_night : R.color.text_alerts_details_dynamic_red_color_day) :
                        ((limit > 0) && (current_speed > (limit + 5))) ?
                                NavApplication.get().getResources().getColor(
                                        nightMode ?
                                                R.color.text_alerts_details_dynamic_color_night : R.color.text_alerts_details_dynamic_color_day) :
                                NavApplication.get().getResources().getColor(
                                        nightMode ?
                                                R.color.text_alerts_details_dynamic_color_night : R.color.text_alerts_details_dynamic_color_day)
        );

        if ((limit > 0) && (current_speed > (limit + legal_excess))) {

            container.setBackgroundResource(nightMode ?
                    R.drawable.bg_alert_details_red_night : R.drawable.bg_alert_details_red_day);

        } else if ((limit > 0) && (current_speed > (limit + legal_safe_excess))) {

            container.setBackgroundResource(nightMode ?
                    R.drawable.bg_alert_details_yellow_night : R.drawable.bg_alert_details_yellow_day);
        } else {

            container.setBackgroundResource(nightMode ?
                    R.drawable.bg_alert_details_night : R.drawable.bg_alert_details_day);
        }
    }

    /**
     * Reads the settings, lets the window show over the lock screen and turn the screen on, then
     * picks and binds the layout, positions the container and wires input; changed settings take
     * effect only when the activity is created again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // From API 27 the activity methods are used, showing over the lock screen only when the
        // unlock setting is on; the window flags below are added on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

            if (Setting.isAlertUnlockScreen()) {
                setShowWhenLocked(true);
            }
            setTurnScreenOn(true);
        }
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The only action handled closes this instance; broadcastFinish sends it.
        finishReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if ((action != null) && action.equals("finish_activity")) {

                    finish();
                }
            }
        };

        // From Android 13 a receiver of the app's own broadcasts is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, new IntentFilter("finish_activity"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, new IntentFilter("finish_activity"));
        }

        schemesEnabled = Setting.isShowCamProOnBackgroundNotifications();
        fontScale = NavApplication.get().getResources().getConfiguration().fontScale;

        layoutVariant = Setting.getBackgroundAlertSize();
        dayNightMode = Setting.getBackgroundNotificationsLightMode();
        nightMode = isNightMode();
        int alertPosition = Setting.getBackgroundAlertPosition();

        // Positions 3 to 5 use the dual layouts; positions 9 to 11 get the same gravities but the
        // single layout.
        dualLayout = (alertPosition == 3) || (alertPosition == 4) || (alertPosition == 5);

        // Each size has a single and a dual form of its layout.
        if (layoutVariant == 1) {

            setContentView(dualLayout ? R.layout.screen_alert_details_small_dual : R.layout.screen_alert_details_small);

        } else if (layoutVariant == 2) {

            setContentView(dualLayout ? R.layout.screen_alert_details_large_dual : R.layout.screen_alert_details_large);

        } else {

            setContentView(dualLayout ? R.layout.screen_alert_details_medium_dual : R.layout.screen_alert_details_medium);
        }

        container = findViewById(R.id.alert_details_container);
        // opaque black root background unless transparency is enabled
        if (!Setting.isBackgroundNotificationsTransparencyBackground()) {
            container.getRootView().setBackgroundColor(getResources().getColor(R.color.bg_black));
        }
        panelOne = findViewById(R.id.panel_one);
        distanceLabel = findViewById(R.id.signDistance1);
        scaleText(distanceLabel);
        signIcon1 = findViewById(R.id.signIcon1);
        signIcon2 = findViewById(R.id.signIcon2);

        panelTwo = findViewById(R.id.panel_two);
        // The slot-1 views are looked up inside panelTwo, so every layout must contain it.
        secondDistanceLabel = panelTwo.findViewById(R.id.signDistance2);
        scaleText(secondDistanceLabel);
        secondSignIcon1 = panelTwo.findViewById(R.id.signIcon3);
        secondSignIcon2 = panelTwo.findViewById(R.id.signIcon4);
        signsPanel.bind(container, fontScale, nightMode);
        votes.bind(container, fontScale, nightMode);

        panelThree = findViewById(R.id.panel_three);
        panelFour = findViewById(R.id.panel_four);
        panelFive = findViewById(R.id.panel_five);
        if (dualLayout) {
            dualSpeedLabel = findViewById(R.id.speed1);
            scaleText(dualSpeedLabel);
            secondDualSpeedLabel = findViewById(R.id.speed2);
            scaleText(secondDualSpeedLabel);
        } else {
            speedLabel = container.findViewById(R.id.speed);
            scaleText(speedLabel);
            // The small layout has no unit label, so speedUnitLabel stays null there.
            if (layoutVariant != 1) {
                speedUnitLabel = findViewById(R.id.speedUnit);
                scaleText(speedUnitLabel);
            }
        }
        progressBar = findViewById(R.id.progressbar);
        if (schemesEnabled) schemes.bindViews(container, fontScale, dualLayout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top-start is the default for position 0 and for any value not listed; 1 and 2 fill the
        // top row, 3 to 5 and 9 to 11 the middle row, and 6 to 8 the bottom row.
        params.gravity = Gravity.START | Gravity.TOP;
        if (alertPosition == 1) {
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else if (alertPosition == 2) {
            params.gravity = Gravity.END | Gravity.TOP;
        } else if (alertPosition == 3) {
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        } else if (alertPosition == 4) {
            params.gravity = Gravity.CENTER;
        } else if (alertPosition == 5) {
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        } else if (alertPosition == 6) {
            params.gravity = Gravity.START | Gravity.BOTTOM;
        } else if (alertPosition == 7) {
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        } else if (alertPosition == 8) {
            params.gravity = Gravity.END | Gravity.BOTTOM;
        } else if (alertPosition == 9) {
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        } else if (alertPosition == 10) {
            params.gravity = Gravity.CENTER;
        } else if (alertPosition == 11) {
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        }
        container.setLayoutParams(params);

        bindClickListeners();

        // Slot listeners are set first; a tap elsewhere on the container dismisses.
        container.setOnClickListener(this::onContainerClick);

        // Runs last, once every view is bound.
        applyTheme();
    }

    @Override
    protected void onDestroy() {

        // Removes the location observer on the main thread and clears the static state; the
        // receiver is unregistered only if finishActivity has not already done it.
        super.onDestroy();

        MainThreadHandler.execute(new Runnable() {
            @Override
            public void run() {

                LocationAnalyzer locationAnalyzer = LocationAnalyzer.INSTANCE;
                locationAnalyzer.removeObserver(locationListener);
            }
        });

        isActive = false;

        reset();

        if (finishReceiver != null) {

            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        // Keeps the screen on, starts location updates when background location is supported,
        // first initializing the core, render and analyzer if needed, and draws the current state.
        super.onResume();

        SystemHelper.setKeepScreenOn(true, getWindow());

        MainThreadHandler.execute(new Runnable() {
            @Override
            public void run() {

                // Without background location support no observer is added, and only the draw made
                // in onResume is shown.
                if (!PermissionHelper.supportsBackgroundLocation()) {
                    return;
                }

                final NavApplication app = NavApplication.get();

                if (!app.isCoreInitialized()) {
                    // If either step fails, setup stops without registering the observer.
                    if (!app.initPlatformAndCore()) return;
                    if (!NavFragment.createRender()) return;
                    // Ensure location is ready
                    LocationAnalyzer.INSTANCE.initialize();
                }

                LocationAnalyzer.INSTANCE.addObserver(locationListener, false);
            }
        });

        // Draws the current hazards right away; it returns without drawing while the core is not
        // initialized.
        refreshHazards();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Lifting a finger on a touch no child view consumed dismisses with the pause; other touch
        // actions are reported as unhandled.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void onUserLeaveHint() {

        // Leaving the app dismisses with the same pause.
        dismiss();
    }

    @Override
    public void onBackPressed() {

        // Back dismisses with the pause instead of running the default handling.
        dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Configuration changes within 2000 ms of lastConfigChangeTime are ignored.
        if ((lastConfigChangeTime + 2000) > System.currentTimeMillis()) return;

        // A change to portrait or landscape closes the window through finishActivity, which,
        // unlike dismiss, starts no pause.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            finishActivity();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            finishActivity();
        }
    }
}
