/*
 * Drives the radar-detector overlay of the activity, switching between a compact
 * picture-in-picture row and the full info panel on each update. update checks picture-in-picture
 * first and stops there if it is active. Otherwise it refreshes the route margin, the simple-nav
 * layout and the theme colors, shows any detector message, draws up to two hazards, then the trip
 * record and finally the speedometer. The hazard step sets hasHazards, which the trip row, the
 * speedometer and the average-speed toggle all read, so that step must run before the last two.
 * Flags such as averageMode, simpleNavActive and nightThemeApplied, and the last speedometer and
 * hazard states, persist between calls so that unchanged views can be skipped or redrawn later.
 */
package com.norbetra.antiradar.display;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.RouteEngine;
import com.norbetra.antiradar.core.FeatureState;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.RadarDetectorState;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.core.TrackRecordState;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.util.ColorResources;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.view.CurveView;
import com.norbetra.antiradar.widget.menu.CommonMenu;
import com.norbetra.antiradar.widget.menu.RadarDetectorMenu;

import java.util.List;

/**
 * Every view is looked up once in the constructor. The activity layout must therefore contain each
 * id used there. The blocks_parent view then serves as the context and resource source for the
 * rest of the class.
 */
public class RadarDetectorController implements View.OnClickListener {
    /**
     * Window in milliseconds: leaving average mode and returning to it within this time clears the
     * collected motion info instead of showing the mode toast.
     */
    private static final int LONG_TOGGLE_INTERVAL_MS = 2000;
    /**
     * Margin in speed units before a speed counts as off-limit. With a limit of 60, speeds above
     * 65 are highlighted, or below 55 in average style.
     */
    private static final int SPEED_DIFFERENCE = 5;
    /**
     * Wider margin for the danger color, used in both styles. With a limit of 60, a speed above 80
     * (or below 40 in average style) turns red.
     */
    private static final int SPEED_DIFFERENCE_AVERAGE = 20;
    /**
     * Doubled and quadrupled in updateVeracity to give the bit shifts 4 and 8 that pull out the
     * second and first nibbles.
     */
    private static final int VERACITY_SIZE = 2;

    private final View rootView;
    private final RadarDetectorMenu menu;

    private final View panelView;
    private final View primaryCard;
    private final View averageToggle;
    private final TextView averageSpeedText;
    private final HazardSignView primarySlot;
    private final View veracityRowPrimary;
    private final View veracityRowSecondary;
    private final ImageView primaryVeracity1;
    private final ImageView primaryVeracity2;
    private final ImageView primaryVeracity3;
    private final ImageView secondaryVeracity1;
    private final ImageView secondaryVeracity2;
    private final ImageView secondaryVeracity3;
    private final View primaryLimitRow;
    private final TextView primaryLimitText;
    private final View secondaryCard;
    private final View secondaryInfoRow;
    private final TextView secondarySpeedText;
    private final HazardSignView secondarySlot;
    private final View secondaryLimitRow;
    private final TextView secondaryLimitText;
    private final View featureRow;
    private final ImageView featureIcon1;
    private final ImageView featureIcon2;
    private final View trackRow;
    private final TextView trackTimeText;
    private final TextView trackDistanceText;
    private final TextView trackSpeedText;

    private final View menuView;
    private final TextView portraitStreetText;
    private final ImageView portraitSignIcon;
    private final TextView portraitSignText;
    private final View streetHeaderRow;
    private final View streetNameRow;
    private final TextView streetNameText;
    private final ImageView landscapeSignIcon;
    private final TextView landscapeSignText;

    private final View pipRow;
    private final TextView pipSpeedText;
    private final ImageView pipSpeedometerIcon;
    private final ImageView pipHazardIcon;
    private final ImageView pipExtraIcon;
    private final TextView pipHazardDistanceText;
    private final View pipHazardBackground;
    private final CurveView curveView;
    private final TextView pipHazardSignText;
    private final TextView pipSpeedometerSignText;

    /**
     * Chosen by the toggle. When true, the card shows averageSpeed with average restrictions as
     * the limit, and non-hazard speed text may take the yellow color.
     */
    private boolean averageMode;
    /**
     * Recorded only when leaving average mode. It stays 0 until the first such exit, and 0
     * disables the quick-return check.
     */
    private long lastToggleTime;
    /**
     * Written by updateHazards. While true, the toggle ignores taps, the track row is hidden and
     * updateSpeedometer leaves the primary card to the hazard.
     */
    private boolean hasHazards;
    /**
     * Set by updateTrack and read by updateSpeedometer to keep the primary card visible for trip
     * data when there is no speed to show.
     */
    private boolean trackActive;
    /**
     * Last theme applied by updateThemeColors. It starts false, so the layout's own styling is
     * taken as day until night is first detected.
     */
    private boolean nightThemeApplied;
    /**
     * Cached copy of the native simple-nav flag, refreshed only in updateSimpleNavMargins. Other
     * methods read this copy instead of asking the engine again.
     */
    private boolean simpleNavActive;
    /**
     * Cached route flag, so the panel's left margin is recomputed only when a route starts or
     * ends.
     */
    private boolean routeActive;
    /**
     * Kept so the toggle animation can redraw the speedometer between updates. An update must have
     * stored it before the first toggle.
     */
    private SpeedometerState lastSpeedometer;
    /**
     * Previous primary hazard, compared field by field in showHazard to skip redundant text and
     * sign updates.
     */
    private HazardState lastPrimaryHazard;
    private HazardState lastSecondaryHazard;

    /**
     * The views must be resolved in this order. menuView is needed before createMenu, and
     * panelView and primaryCard are needed before the child lookups and slot views built from
     * them.
     */
    public RadarDetectorController(Activity activity) {
        rootView = activity.findViewById(R.id.blocks_parent);

        menuView = rootView.findViewById(R.id.menu_parent);
        // An empty listener makes the menu container clickable, so taps on it are consumed there
        // instead of reaching views behind it.
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The menu is built and refreshed right away, so its state is ready before the first
        // update call.
        menu = createMenu();
        menu.refreshDetector();

        panelView = rootView.findViewById(R.id.info_panel);
        primaryCard = panelView.findViewById(R.id.average_speed);
        averageToggle = panelView.findViewById(R.id.average_click_area);

        averageToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // While hazards occupy the primary card it shows hazard speed, so switching modes
                // would have no visible effect.
                if (hasHazards) {
                    return;
                }

                // The time of leaving average mode is recorded here, before the flag flips, for
                // the quick-return check below.
                if (averageMode) {
                    lastToggleTime = System.currentTimeMillis();
                }
                averageMode = !averageMode;

                // The card shrinks horizontally to zero and redraws with the new mode while
                // invisible, then expands again. The redraw uses lastSpeedometer, not fresh data.
                final ObjectAnimator flyOutAnimator = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0f);
                final ObjectAnimator flyInAnimator = ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f);
                flyOutAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
                flyInAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
                flyOutAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        updateSpeedometer(lastSpeedometer);
                        flyInAnimator.start();
                    }
                });
                flyOutAnimator.start();

                // Switching back to average mode quickly resets the collected motion info
                if (averageMode) {
                    // Example: leaving at 10000 ms and returning at 11500 ms gives 1500 < 2000, so
                    // motion info is cleared and the return skips the mode toast.
                    long currentToggleTime = System.currentTimeMillis();
                    if (lastToggleTime != 0 && Math.abs(currentToggleTime - lastToggleTime) < LONG_TOGGLE_INTERVAL_MS) {
                        NavigationEngine.nativeClearMotionInfo();
                        UIHelper.showLongToast(rootView.getContext(), rootView.getContext().getString(R.string.average_clear_message));
                        return;
                    }
                }
                if (averageMode) {
                    UIHelper.showLongToast(rootView.getContext(), rootView.getContext().getString(R.string.toast_average_speed));
                } else {
                    UIHelper.showLongToast(rootView.getContext(), rootView.getContext().getString(R.string.max_speed_info_short));
                }
            }
        });

        averageSpeedText = averageToggle.findViewById(R.id.average_speed_value);

        // Tapping the first hazard sign flips it over 300 ms each way. At the midpoint it blanks
        // the sign and asks the engine to block slot 0. Zeroing the cached sign means the next
        // showHazard compares against 0 and redraws the slot when the incoming sign differs.
        primarySlot = new HazardSignView(primaryCard.findViewById(R.id.info_block_1_parent), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ObjectAnimator flyOutAnimator = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0f);
                final ObjectAnimator flyInAnimator = ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f);

                flyOutAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
                flyInAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());

                flyOutAnimator.setDuration(300);
                flyInAnimator.setDuration(300);

                flyOutAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        lastPrimaryHazard.sign = 0;
                        primarySlot.setSignImage(R.drawable.speedometer_district_blank);
                        RadarDetectorEngine.nativeBlockHazardAtSlot(0);
                        UIHelper.showShortToast(rootView.getContext(), rootView.getContext().getString(R.string.hazard_blocker_ignore));
                        flyInAnimator.start();
                    }
                });
                flyOutAnimator.start();
            }
        });

        veracityRowPrimary = panelView.findViewById(R.id.primary_signal_credibility);
        veracityRowSecondary = panelView.findViewById(R.id.secondary_signal_credibility);
        primaryVeracity1 = veracityRowPrimary.findViewById(R.id.primary_veracity_1);
        primaryVeracity2 = veracityRowPrimary.findViewById(R.id.primary_veracity_2);
        primaryVeracity3 = veracityRowPrimary.findViewById(R.id.primary_veracity_3);
        secondaryVeracity1 = veracityRowSecondary.findViewById(R.id.secondary_veracity_1);
        secondaryVeracity2 = veracityRowSecondary.findViewById(R.id.secondary_veracity_2);
        secondaryVeracity3 = veracityRowSecondary.findViewById(R.id.secondary_veracity_3);

        primaryLimitRow = panelView.findViewById(R.id.primary_alt_limiter);
        primaryLimitText = primaryLimitRow.findViewById(R.id.primary_distance_value);

        secondaryCard = panelView.findViewById(R.id.second_hazard);
        secondaryInfoRow = panelView.findViewById(R.id.average_speed_speed_info);
        secondarySpeedText = secondaryInfoRow.findViewById(R.id.speed_present_value);
        // Same flip-and-block behavior as the primary slot, applied to the second hazard and
        // engine slot 1.
        secondarySlot = new HazardSignView(secondaryCard.findViewById(R.id.info_block_2_parent), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ObjectAnimator flyOutAnimator = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0f);
                final ObjectAnimator flyInAnimator = ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f);

                flyOutAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
                flyInAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());

                flyOutAnimator.setDuration(300);
                flyInAnimator.setDuration(300);

                flyOutAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        lastSecondaryHazard.sign = 0;
                        secondarySlot.setSignImage(R.drawable.speedometer_district_blank);
                        RadarDetectorEngine.nativeBlockHazardAtSlot(1);
                        UIHelper.showShortToast(rootView.getContext(), rootView.getContext().getString(R.string.hazard_blocker_ignore));
                        flyInAnimator.start();
                    }
                });
                flyOutAnimator.start();
            }
        });
        secondaryLimitRow = panelView.findViewById(R.id.secondary_alt_limiter);
        secondaryLimitText = secondaryLimitRow.findViewById(R.id.secondary_distance_value);

        featureRow = panelView.findViewById(R.id.features_container);
        featureIcon1 = featureRow.findViewById(R.id.feature_hazard_1);
        featureIcon2 = featureRow.findViewById(R.id.feature_hazard_2);

        // The trip views live inside primaryCard, so hiding that card also hides trip data
        // regardless of trackRow's own visibility.
        trackRow = primaryCard.findViewById(R.id.dev_info);
        trackTimeText = primaryCard.findViewById(R.id.trip_time_value);
        trackDistanceText = primaryCard.findViewById(R.id.trip_distance_value);
        trackSpeedText = primaryCard.findViewById(R.id.trip_speed_value);

        UIHelper.addStatusBarTopMargin(panelView);

        portraitStreetText = menuView.findViewById(R.id.current_road_value);
        portraitSignIcon = menuView.findViewById(R.id.road_sign);
        portraitSignText = menuView.findViewById(R.id.speedometer_district_info);
        // Mini-sign text colors are set once here and are not touched by theme switching.
        portraitSignText.setTextColor(activity.getResources().getColor(R.color.miniSignTextColor));

        streetHeaderRow = rootView.findViewById(R.id.road_info);
        streetNameRow = rootView.findViewById(R.id.streets_simple_info);
        streetNameText = streetNameRow.findViewById(R.id.roadname_value);
        landscapeSignIcon = rootView.findViewById(R.id.speedometer_district);
        landscapeSignText = rootView.findViewById(R.id.speedometer_district_limit);
        landscapeSignText.setTextColor(activity.getResources().getColor(R.color.miniSignTextColor));

        pipRow = rootView.findViewById(R.id.pip_info);
        pipSpeedText = pipRow.findViewById(R.id.pip_speed_info_value);
        pipSpeedometerIcon = pipRow.findViewById(R.id.pip_speed_info_sign);
        pipHazardIcon = pipRow.findViewById(R.id.pip_hazard_sign);
        pipExtraIcon = pipRow.findViewById(R.id.pip_hazard_sign_with_limit);
        pipHazardDistanceText = pipRow.findViewById(R.id.pip_hazard_distance);
        pipHazardBackground = rootView.findViewById(R.id.pip_hazard_parent);
        curveView = rootView.findViewById(R.id.curve);
        pipHazardSignText = pipRow.findViewById(R.id.speedometer_district_pip_info_limit);
        pipHazardSignText.setTextColor(activity.getResources().getColor(R.color.miniSignTextColor));
        pipSpeedometerSignText = pipRow.findViewById(R.id.speedometer_district_pip_limit);
        pipSpeedometerSignText.setTextColor(activity.getResources().getColor(R.color.miniSignTextColor));
    }

    /**
     * Only the TOGGLE item is handled, and it opens the preferences screen. The root view's
     * context is cast to MainActivity, so this controller must sit in that activity.
     */
    private RadarDetectorMenu createMenu() {
        return new RadarDetectorMenu(menuView, new CommonMenu.ItemClickListener<RadarDetectorMenu.Item>() {
            @Override
            public void onItemClick(RadarDetectorMenu.Item item) {
                Activity activity = (MainActivity)rootView.getContext();
                switch (item) {
                    case TOGGLE:
                        activity.startActivity(new Intent(activity, PrefActivity.class));
                        break;
                }
            }
        });
    }

    /**
     * In simple-nav mode, the simple-nav night flag decides. Otherwise the engine is asked only
     * once the core is initialized, and before that the result is day (false).
     */
    private boolean isNightMode() {
        if (NavigationEngine.nativeIsSimpleNav()) {
            return NavigationEngine.nativeIsSimpleNavNight();
        }
        if (NavApplication.get().isCoreInitialized()) {
            return NavigationEngine.nativeIsNight();
        }
        return false;
    }

    /**
     * Passes null to the menu's post-measure update, which is how the menu is hidden from outside.
     */
    public void hideMenu() {
        menu.updateAfterMeasure(null);
    }

    public RadarDetectorMenu getMenu() {
        return menu;
    }

    /**
     * Returns straight after the picture-in-picture check when that mode is on. In that case
     * hazards, track, speedometer and lastSpeedometer are not refreshed. The route margin step
     * also refreshes simpleNavActive and the theme, which later steps read.
     */
    public void update(List<HazardState> hazards, SpeedometerState speedometerState, RadarDetectorState detectorState) {
        if (updatePip(speedometerState, hazards)) {
            return;
        }

        updateRouteMargin();
        showMessage(detectorState);
        updateHazards(hazards);
        updateTrack(NavigationEngine.nativeGetTrackState());
        updateSpeedometer(speedometerState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.b_find) {
            rootView.getContext();
        }
    }

    /**
     * Toggles the whole overlay root and the menu content together.
     */
    public void setPanelVisible(boolean visible) {
        UIHelper.setVisibleOrGone(visible, rootView);
        menu.setContentVisible(visible);
    }

    /**
     * Returns true when picture-in-picture is active, which tells update to stop. If a hazard is
     * present, the first hazard's speed and max_speed replace the speedometer values used for
     * coloring the speed text.
     */
    private boolean updatePip(SpeedometerState speedometerState, List<HazardState> hazards) {
        boolean isPip = NavigationEngine.nativeIsPip();
        if (!isPip) {
            UIHelper.hide(pipRow);
            UIHelper.show2(panelView);
            UIHelper.show2(streetHeaderRow);
            return false;
        }

        UIHelper.hide(panelView);
        UIHelper.hide(streetHeaderRow);
        UIHelper.hide(trackRow);
        UIHelper.show2(pipRow);

        double speed = speedometerState.speed;
        double maxSpeed = speedometerState.maxSpeed;
        if (hazards.size() != 0) {
            UIHelper.show2(pipHazardBackground);
            speed = hazards.get(0).speed;
            maxSpeed = hazards.get(0).max_speed;
            hazards.get(0).hazardSign.setHazardDrawable(pipHazardIcon, false);
            pipHazardDistanceText.setText(DistanceFormatter.formatDistance(hazards.get(0).dist));
            // Window type 0 uses 32 sp for the distance text; every other type uses 36 sp.
            pipHazardDistanceText.setTextSize(Setting.getPipWindowType() == 0 ? 32f : 36f);
            // Only sign values from 5 to 185 inclusive get a number. For example, 60 shows "60",
            // while 0 or 200 leave the text empty.
            pipHazardSignText.setText(hazards.get(0).sign >= 5 && hazards.get(0).sign <= 185 ? String.valueOf(hazards.get(0).sign) : "");
            // Night shows the distance in the dayColor resource on the night background; day uses
            // nightColor on the day background.
            if ((simpleNavActive && NavigationEngine.nativeIsSimpleNavNight()) || (!simpleNavActive && NavigationEngine.nativeIsNight())) {
                pipHazardDistanceText.setTextColor(rootView.getResources().getColor(R.color.dayColor));
                pipHazardBackground.setBackgroundResource(R.drawable.pip_back_night);
            } else {
                pipHazardDistanceText.setTextColor(rootView.getResources().getColor(R.color.nightColor));
                pipHazardBackground.setBackgroundResource(R.drawable.pip_back_day);
            }
            // This runs after the theme branch, so window types 2, 3 and 4 always end up with no
            // hazard background.
            if (Setting.getPipWindowType() == 2 || Setting.getPipWindowType() == 3 || Setting.getPipWindowType() == 4) {
                pipHazardBackground.setBackground(null);
            }
        } else {
            UIHelper.hide(pipHazardBackground);
        }

        if (simpleNavActive) {
            if (NavigationEngine.nativeIsSimpleNavNight()) {
                curveView.setColor(rootView.getContext(), R.color.simple_nav_curve_color_night);
            } else {
                curveView.setColor(rootView.getContext(), R.color.simple_nav_curve_color_day);
            }
        } else {
            curveView.applyDefaultColor();
        }

        // Called as a non-hazard, so in average mode the picture-in-picture speed can still turn
        // yellow when within limits.
        applySpeedColor(pipSpeedText, speed, maxSpeed, false, false);
        pipSpeedText.setText(DistanceFormatter.formatSpeed(speed));
        speedometerState.speedometerSign.setSpeedometerDrawable(pipSpeedometerIcon);
        pipSpeedometerSignText.setText(speedometerState.sign >= 5 && speedometerState.sign <= 185 ? String.valueOf(speedometerState.sign) : "");
        return true;
    }

    /**
     * Draws hazard index 0 or 1 into its slot. Each text and sign is rewritten only when the
     * relevant field differs from the previous state for that index. A null previous state forces
     * a full redraw.
     */
    private void showHazard(HazardState hazard, int index) {
        if (!simpleNavActive) {
            // Distance rows are hidden in simple-nav mode and shown otherwise. The second row is
            // touched only when drawing index 1.
            UIHelper.show2(primaryLimitRow);
        } else {
            UIHelper.hide(primaryLimitRow);
        }
        if (index == 1) {
            if (!simpleNavActive) {
                UIHelper.show2(secondaryLimitRow);
            } else {
                UIHelper.hide(secondaryLimitRow);
            }
        }
        // updateSpeedometer hides the primary sign when it shows plain speed, so it is made
        // visible again here for either index.
        primarySlot.setVisible(true);

        HazardSignView slot = index == 0 ? primarySlot : secondarySlot;
        TextView speedText = index == 0 ? averageSpeedText : secondarySpeedText;
        TextView distanceText = index == 0 ? primaryLimitText : secondaryLimitText;
        HazardState previous = index == 0 ? lastPrimaryHazard : lastSecondaryHazard;

        // Color is reapplied on every call even when the text is unchanged, because theme and mode
        // can change without the speed changing.
        applySpeedColor(speedText, hazard.speed, hazard.max_speed, true, false);
        if (previous == null || previous.speed != hazard.speed) {
            speedText.setText(DistanceFormatter.formatSpeed(hazard.speed));
        }
        if (previous == null || previous.sign != hazard.sign || previous.signType != hazard.signType ||
                previous.speed != hazard.speed) {
            slot.update(hazard, false);
        }
        // With the setting off, the veracity rows are not updated here and keep whatever state
        // they last had.
        if (Setting.isBackgroundNotificationsVeracity()) {
            updateVeracity(index, hazard);
        }
        if (previous == null || previous.dist != hazard.dist) {
            // A distance of -1 shows the "calculating" string instead of a formatted distance.
            if (hazard.dist == -1) {
                distanceText.setText(R.string.calculate_distance);
            } else {
                distanceText.setText(DistanceFormatter.formatDistance(hazard.dist));
            }
        }
        // Vibration fires on every update in which the primary hazard has vibro set, not just once
        // per hazard.
        if (index == 0) {
            lastPrimaryHazard = hazard;
            if (hazard.vibro) {
                SystemHelper.vibrate(rootView.getContext());
            }
        } else if (index == 1) {
            lastSecondaryHazard = hazard;
        }
    }

    /**
     * Fills at most two feature icons from the hazard's feature list. An entry of type 0 leaves
     * its icon's drawable unchanged, while visibility depends only on the list size. For example,
     * a list of one shows icon 1 only, a list of two shows both, and a list of three hides icon 2.
     */
    private void updateFeatures(HazardState hazard) {
        boolean show = hazard.mFeatures != null && !hazard.mFeatures.isEmpty();
        UIHelper.setVisibleOrGone(show, featureRow);
        if (show) {
            boolean isNight = isNightMode();
            for (int i = 0; i < hazard.mFeatures.size(); i++) {
                FeatureState feature = hazard.mFeatures.get(i);
                if (i == 0 && feature.type != 0) {
                    FeatureState.FeatureSign.getFeatureSign(feature.type, isNight).setFeatureDrawable(featureIcon1);
                } else if (i == 1 && feature.type != 0) {
                    FeatureState.FeatureSign.getFeatureSign(feature.type, isNight).setFeatureDrawable(featureIcon2);
                }
            }
            UIHelper.setVisibleOrGone(hazard.mFeatures.size() >= 1, featureIcon1);
            UIHelper.setVisibleOrGone(hazard.mFeatures.size() == 2, featureIcon2);
        }
    }

    /**
     * With two hazards, the first one's features win if it has any, else the second's are shown.
     * Any other list size leaves the feature row untouched.
     */
    private void updateFeatureIcons(List<HazardState> hazards) {
        if (hazards.size() == 1) {
            updateFeatures(hazards.get(0));
        } else if (hazards.size() == 2) {
            if (hazards.get(0).mFeatures != null && !hazards.get(0).mFeatures.isEmpty()) {
                updateFeatures(hazards.get(0));
            } else {
                updateFeatures(hazards.get(1));
            }
        }
    }

    /**
     * A null or empty list hides both cards and the feature row. Otherwise the first two hazards
     * are drawn, and any beyond index 1 are ignored.
     */
    private void updateHazards(List<HazardState> hazards) {
        if (hazards != null && hazards.size() != 0) {
            // On the change from no hazards to some, the cached primary hazard is dropped so
            // showHazard redraws every field.
            if (!hasHazards) {
                lastPrimaryHazard = null;
            }
            if (hazards.size() == 1) {
                UIHelper.show2(primaryCard);
                UIHelper.hide(secondaryCard);
                showHazard(hazards.get(0), 0);
                updateFeatureIcons(hazards);
                hasHazards = true;
            } else {
                UIHelper.show2(primaryCard);
                UIHelper.show2(secondaryCard);
                showHazard(hazards.get(0), 0);
                showHazard(hazards.get(1), 1);
                updateFeatureIcons(hazards);
                hasHazards = true;
            }
        } else {
            // Clearing hasHazards lets updateSpeedometer, which runs later in the same update,
            // show plain speed in the primary card again.
            UIHelper.hide(primaryCard);
            UIHelper.hide(secondaryCard);
            UIHelper.hide(featureRow);
            hasHazards = false;
        }
    }

    /**
     * The trip row appears only with no hazards, outside simple-nav mode, and when time, distance
     * and average speed are all nonzero.
     */
    private void updateTrack(TrackRecordState record) {
        if (hasHazards || NavigationEngine.nativeIsSimpleNav()) {
            UIHelper.hide(trackRow);
            trackActive = false;
        } else if (record != null && record.getTime() != 0 && record.getDistance() != 0 && record.getAverageSpeed() != 0) {
            trackActive = true;
            UIHelper.show2(trackRow);
            trackTimeText.setText(DistanceFormatter.formatDuration(record.getTime()));
            // The value and its unit label go into one spannable with separate text sizes for
            // value and unit.
            trackDistanceText.setText(StringHelper.buildSizedSpannable(rootView.getContext(), R.dimen.trip_info_value_size, R.dimen
                    .trip_info_unit_size, DistanceFormatter.formatDistance(record.getDistance()), DistanceFormatter
                    .getDistanceUnitLabel(rootView.getContext(), record.getDistance(), true)));
            trackSpeedText.setText(StringHelper.buildSizedSpannable(rootView.getContext(), R.dimen.trip_info_value_size, R.dimen
                    .trip_info_unit_size, DistanceFormatter.formatSpeed(record.getAverageSpeed()), DistanceFormatter
                    .getSpeedUnitLabel(rootView.getContext())));
        } else {
            UIHelper.hide(trackRow);
            trackActive = false;
        }
    }

    /**
     * A veracity of -1 hides the row. Otherwise each of the three icons shows one level taken from
     * the packed value.
     */
    private void updateVeracity(int slotIndex, HazardState hazard) {
        View row = slotIndex == 0 ? veracityRowPrimary : veracityRowSecondary;
        if (hazard.veracity == -1) {
            UIHelper.hide(row);
            return;
        }
        UIHelper.show2(row);
        // With shifts of 8 and 4 from VERACITY_SIZE, a veracity of 0x213 gives levels 2, 1 and 3
        // for the first, second and third icons.
        ImageView first = slotIndex == 0 ? primaryVeracity1 : secondaryVeracity1;
        ImageView second = slotIndex == 0 ? primaryVeracity2 : secondaryVeracity2;
        ImageView third = slotIndex == 0 ? primaryVeracity3 : secondaryVeracity3;
        // Each icon shows one 4-bit level packed into the veracity value
        setVeracityIcon(first, (hazard.veracity & 0xf00) >> VERACITY_SIZE * 4);
        setVeracityIcon(second, (hazard.veracity & 0xf0) >> VERACITY_SIZE * 2);
        setVeracityIcon(third, hazard.veracity & 0xf);
    }

    /**
     * Level 0 draws the icon dimmed to 30% alpha with no tint. Any other level tints it with the
     * color ColorResources maps that level to, at full alpha.
     */
    private void setVeracityIcon(ImageView view, int level) {
        if (level != 0) {
            view.setColorFilter(NavApplication.get().getResources().getColor(ColorResources.getColorResource(level)));
            view.setAlpha(1f);
        } else {
            view.clearColorFilter();
            view.setAlpha(0.3f);
        }
    }

    /**
     * Restyles only when the night flag differs from the last applied one, so repeated updates in
     * the same theme cost only the isNightMode check.
     */
    private void updateThemeColors() {
        boolean night = isNightMode();
        if (nightThemeApplied == night) {
            return;
        }
        nightThemeApplied = night;
        if (night) {
            // At night, speed texts take the simple-nav night color in simple-nav mode and
            // dayColor otherwise. Other night texts always use dayColor.
            int speedColor = simpleNavActive ? R.color.simple_nav_primary_text_color_night : R.color.dayColor;
            streetNameRow.setBackgroundResource(R.drawable.normal_simple_top_info_back_night);
            streetNameText.setTextColor(rootView.getResources().getColor(speedColor));
            portraitStreetText.setTextColor(rootView.getResources().getColor(R.color.dayColor));
            averageToggle.setBackgroundResource(R.drawable.speedometer_district_back_night);
            secondaryInfoRow.setBackgroundResource(R.drawable.speedometer_district_back_night);
            veracityRowPrimary.setBackgroundResource(R.drawable.speedometer_district_back_night);
            veracityRowSecondary.setBackgroundResource(R.drawable.speedometer_district_back_night);
            primaryLimitRow.setBackgroundResource(R.drawable.speedometer_district_back_night);
            secondaryLimitRow.setBackgroundResource(R.drawable.speedometer_district_back_night);
            trackRow.setBackgroundResource(R.drawable.speedometer_district_back_night);
            averageSpeedText.setTextColor(rootView.getResources().getColor(speedColor));
            secondarySpeedText.setTextColor(rootView.getResources().getColor(speedColor));
            primaryLimitText.setTextColor(rootView.getResources().getColor(R.color.dayColor));
            secondaryLimitText.setTextColor(rootView.getResources().getColor(R.color.dayColor));
            trackTimeText.setTextColor(rootView.getResources().getColor(R.color.dayColor));
            trackDistanceText.setTextColor(rootView.getResources().getColor(R.color.dayColor));
            trackSpeedText.setTextColor(rootView.getResources().getColor(R.color.dayColor));
        } else {
            streetNameRow.setBackgroundResource(R.drawable.normal_simple_top_info_back);
            streetNameText.setTextColor(rootView.getResources().getColor(R.color.nightColor));
            portraitStreetText.setTextColor(rootView.getResources().getColor(R.color.nightColor));
            averageToggle.setBackgroundResource(R.drawable.speedometer_district_back);
            secondaryInfoRow.setBackgroundResource(R.drawable.speedometer_district_back);
            veracityRowPrimary.setBackgroundResource(R.drawable.speedometer_district_back);
            veracityRowSecondary.setBackgroundResource(R.drawable.speedometer_district_back);
            primaryLimitRow.setBackgroundResource(R.drawable.speedometer_district_back);
            secondaryLimitRow.setBackgroundResource(R.drawable.speedometer_district_back);
            trackRow.setBackgroundResource(R.drawable.speedometer_district_back);
            averageSpeedText.setTextColor(rootView.getResources().getColor(R.color.nightColor));
            secondarySpeedText.setTextColor(rootView.getResources().getColor(R.color.nightColor));
            primaryLimitText.setTextColor(rootView.getResources().getColor(R.color.nightColor));
            secondaryLimitText.setTextColor(rootView.getResources().getColor(R.color.nightColor));
            trackTimeText.setTextColor(rootView.getResources().getColor(R.color.nightColor));
            trackDistanceText.setTextColor(rootView.getResources().getColor(R.color.nightColor));
            trackSpeedText.setTextColor(rootView.getResources().getColor(R.color.nightColor));
        }
    }

    /**
     * Acts only when the native simple-nav flag differs from the cached one. The assignment inside
     * the condition both updates the cache and picks the branch.
     */
    private void updateSimpleNavMargins() {
        if (simpleNavActive == NavigationEngine.nativeIsSimpleNav()) {
            return;
        }
        if ((simpleNavActive = NavigationEngine.nativeIsSimpleNav())) {
            // updateThemeColors will not run again unless the theme changes, so entering
            // simple-nav at night recolors the street name here.
            if (isNightMode()) {
                streetNameText.setTextColor(rootView.getResources().getColor(R.color.simple_nav_primary_text_color_night));
            }
            ViewGroup.MarginLayoutParams speedLayoutParams = (ViewGroup.MarginLayoutParams) averageSpeedText.getLayoutParams();
            speedLayoutParams.topMargin = 0;
            averageSpeedText.setLayoutParams(speedLayoutParams);
            averageSpeedText.setLayoutParams(speedLayoutParams);
            ViewGroup.MarginLayoutParams secondarySpeedLayoutParams = (ViewGroup.MarginLayoutParams) secondarySpeedText.getLayoutParams();
            secondarySpeedLayoutParams.topMargin = 0;
            secondarySpeedText.setLayoutParams(secondarySpeedLayoutParams);
            secondarySpeedText.setLayoutParams(secondarySpeedLayoutParams);
        } else {
            // Leaving simple-nav hides the landscape street row. Street names then go to the
            // portrait text in updateSpeedometer.
            UIHelper.hide(streetNameRow);
            ViewGroup.MarginLayoutParams speedLayoutParams = (ViewGroup.MarginLayoutParams) averageSpeedText.getLayoutParams();
            speedLayoutParams.topMargin = 0;
            averageSpeedText.setLayoutParams(speedLayoutParams);
            averageSpeedText.setLayoutParams(speedLayoutParams);
            ViewGroup.MarginLayoutParams secondarySpeedLayoutParams = (ViewGroup.MarginLayoutParams) secondarySpeedText.getLayoutParams();
            secondarySpeedLayoutParams.topMargin = 0;
            secondarySpeedText.setLayoutParams(secondarySpeedLayoutParams);
            secondarySpeedText.setLayoutParams(secondarySpeedLayoutParams);
        }
    }

    /**
     * Stores the state for the toggle animation, then places the street name and speed sign in the
     * landscape views for simple-nav or the portrait views otherwise, clearing the other set. When
     * hazards are shown it stops there.
     */
    private void updateSpeedometer(SpeedometerState speedometerState) {
        lastSpeedometer = speedometerState;

        // A null or empty street name hides whichever street view the current mode uses.
        if (speedometerState.streetName != null && !speedometerState.streetName.isEmpty()) {
            if (simpleNavActive) {
                UIHelper.show2(streetNameRow);
                streetNameText.setText(speedometerState.streetName);
            } else {
                UIHelper.setTextAndShow(portraitStreetText, speedometerState.streetName);
            }
        } else if (simpleNavActive) {
            UIHelper.hide(streetNameRow);
        } else {
            UIHelper.hide(portraitStreetText);
        }

        if (simpleNavActive) {
            // A sign with id 0 hides the landscape icon and clears its number.
            if (speedometerState.speedometerSign.getId() != 0) {
                UIHelper.show2(landscapeSignIcon);
                landscapeSignText.setText(speedometerState.sign >= 5 && speedometerState.sign <= 185 ? String.valueOf(speedometerState.sign) : "");
                speedometerState.speedometerSign.setSpeedometerDrawable(landscapeSignIcon);
            } else {
                UIHelper.hide(landscapeSignIcon);
                landscapeSignText.setText("");
            }
            portraitSignIcon.setImageResource(0);
            portraitSignText.setText("");
        } else {
            speedometerState.speedometerSign.setSpeedometerDrawable(portraitSignIcon);
            portraitSignText.setText(speedometerState.sign >= 5 && speedometerState.sign <= 185 ? String.valueOf(speedometerState.sign) : "");
            landscapeSignIcon.setImageResource(0);
            UIHelper.hide(landscapeSignIcon);
            landscapeSignText.setText("");
        }

        if (hasHazards) {
            return;
        }

        // Average mode shows averageSpeed against average restrictions, and normal mode shows
        // speed against maxSpeed. In average mode with no restriction, the limit stays -1, which
        // rules out the highlight and danger colors in applySpeedColor.
        double displaySpeed = averageMode ? speedometerState.averageSpeed : speedometerState.speed;
        double limitSpeed = -1;
        boolean showAverageStyle = false;

        // In average mode a minimum restriction takes precedence over the maximum one
        if (averageMode && speedometerState.restrictionAverageSpeedMin > 0 &&
                speedometerState.averageSpeed < speedometerState.restrictionAverageSpeedMin) {
            limitSpeed = speedometerState.restrictionAverageSpeedMin;
            showAverageStyle = true;
        }
        // Example: averageSpeed 50 with a minimum of 60 gives limit 60 in average style. A minimum
        // of 0 and a maximum of 90 gives limit 90 in normal style.
        if (limitSpeed == -1 && averageMode && speedometerState.restrictionAverageSpeedMax > 0) {
            limitSpeed = speedometerState.restrictionAverageSpeedMax;
        } else if (!averageMode) {
            limitSpeed = speedometerState.maxSpeed;
        }

        // In normal mode, speed at or below 1, an uninitialized core, or the speedometer setting
        // off hides the card unless a trip is shown. In average mode, the same applies only when
        // the average is negative, so an average of 0 still shows.
        if ((!averageMode || displaySpeed < 0) &&
                (displaySpeed <= 1 || !NavApplication.get().isCoreInitialized() || !Setting.isSpeedometerOn())) {
            if (!trackActive) {
                UIHelper.hide(primaryCard);
            } else {
                UIHelper.show2(primaryCard);
            }
            return;
        }

        // The primary card now shows bare speed, so the hazard-only distance row, veracity row and
        // sign are hidden.
        UIHelper.show2(primaryCard);
        UIHelper.hide(primaryLimitRow);
        UIHelper.hide(veracityRowPrimary);
        primarySlot.setVisible(false);
        applySpeedColor(averageSpeedText, displaySpeed, limitSpeed, false, showAverageStyle);
        averageSpeedText.setText(DistanceFormatter.formatSpeed(displaySpeed));
    }

    /**
     * Color precedence is danger first, then highlight, then average-mode yellow for non-hazard
     * text, then the night text color, then the day text color. Example with limit 60: speed 70
     * exceeds 65 and is highlighted, while 85 exceeds 80 and is danger. In average style, 50 is
     * highlighted because 55 < 60, and 35 is danger because 55 < 60.
     */
    private void applySpeedColor(TextView textView, double speed, double limit, boolean isHazard, boolean showAverageStyle) {
        boolean highlight = false;
        if (showAverageStyle ? speed + SPEED_DIFFERENCE < limit : speed > limit + SPEED_DIFFERENCE) {
            highlight = true;
        }
        boolean veryHighSpeed = limit > 0 && (showAverageStyle ? speed + SPEED_DIFFERENCE_AVERAGE < limit :
                speed > limit + SPEED_DIFFERENCE_AVERAGE);
        int color;
        if (veryHighSpeed) {
            color = rootView.getResources().getColor(R.color.danger_speed_color);
        } else if (limit > 0 && highlight) {
            color = rootView.getResources().getColor(R.color.main_color_new);
        } else if (!isHazard && averageMode) {
            color = rootView.getResources().getColor(R.color.simple_nav_street_text_color_state_yellow);
        } else if (isNightMode()) {
            color = rootView.getResources().getColor(simpleNavActive ? R.color.simple_nav_primary_text_color_night :
                    R.color.dayColor);
        } else {
            color = rootView.getResources().getColor(R.color.nightColor);
        }
        textView.setTextColor(color);
    }

    /**
     * When a route starts, the panel is shifted right by the simple-nav panel width plus a margin,
     * and the shift is removed when the route ends. The layout is touched only on a change. The
     * simple-nav and theme checks then run on every call, so update relies on this method to
     * refresh them before drawing.
     */
    public void updateRouteMargin() {
        boolean route = RouteEngine.nativeIsRouteActive();
        if (routeActive != route) {
            routeActive = route;
            if (route) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) panelView.getLayoutParams();
                layoutParams.leftMargin = UIHelper.getAppDimensionPixelSize(R.dimen.simple_nav_panel_width) +
                        UIHelper.getAppDimensionPixelSize(R.dimen.dev_info_panel_margin);
                panelView.setLayoutParams(layoutParams);
                panelView.setLayoutParams(layoutParams);
            } else {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) panelView.getLayoutParams();
                layoutParams.leftMargin = 0;
                panelView.setLayoutParams(layoutParams);
                panelView.setLayoutParams(layoutParams);
            }
        }
        updateSimpleNavMargins();
        updateThemeColors();
    }

    /**
     * A non-empty detector message produces a short toast on every update that carries it, and an
     * empty message shows nothing.
     */
    private void showMessage(RadarDetectorState detectorState) {
        String message = detectorState.getMessage();
        if (message.length() > 0) {
            UIHelper.showShortToast(rootView.getContext(), detectorState.getMessage());
        }
    }
}
