/*
 * Robolectric tests of the background widget and background notification screens under General,
 * using the SettingsScreens helpers. Each test presets stored settings or engine profiles, turns
 * background work on, opens General and one row, then taps, chooses, picks colours or drags
 * sliders and reads the results back from Setting and RadarDetectorEngine. They also check which
 * rows appear or vanish as switches and choices change.
 */
package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tall 3000dp screen keeps every preference row laid out, so the helpers can find them without
 * scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PrefBackgroundFragmentsTest {

    /**
     * Background work is turned on before the activity starts; the General category is then opened
     * and the given row tapped.
     */
    private PrefActivity openFromGeneral(int row) {
        AppPreferences.setWorkBackground(true);
        PrefActivity activity = start(true);
        tap(activity, R.string.str_pref_cat_general);
        tap(activity, row);
        return activity;
    }

    /** Widget type, hazards, own colours with the picker and transparency are stored; General shows the type. */
    @Test
    public void backgroundWidgetSettingsAreStored() {
        Setting.setBackgroundWidgetSizeType(0);
        Setting.setBackgroundWidgetAllowHazards(0);
        Setting.setBackgroundWidgetMainColor("");
        Setting.setOverlapWindowsPermissionAsk(false);
        PrefActivity activity = openFromGeneral(R.string.pref_bg_widget_title);
        // With size type 0 the hazards row is absent.
        assertNull(pref(activity, R.string.settingsWidgetHazards));

        choose(activity, "Widget", "Large");
        assertEquals(3, Setting.getBackgroundWidgetSizeType());
        // Choosing Large stores type 3 and sets the overlap-permission ask flag.
        assertTrue(Setting.isOverlapWindowsPermissionAsk());
        tap(activity, "Show hazards");
        assertNotEquals(0, Setting.getBackgroundWidgetAllowHazards());

        tap(activity, R.string.bg_widget_default_colors_title);
        tap(activity, R.string.settingsWidgetTextColor);
        pickColor();
        String text = Setting.getBackgroundWidgetMainColor();
        // The picked colour is stored, so it differs from both the empty preset and the start
        // colour.
        assertNotEquals("", text);
        assertNotEquals(Setting.getBackgroundWidgetMainStartColor(), text);
        // Dragging the transparency slider to 30% of its track stores a value under 50.
        drag(slider(activity, activity.getString(R.string.bg_widget_alpha_summary)), 0.3f);
        assertTrue(Setting.getBackgroundWidgetTransparency() < 50);

        activity.onBackPressed();
        idle();
        // Back on General, the widget row shows the chosen type's text.
        assertNotNull(find(shown(activity).getView(), "Large"));
    }

    /** The master switch sets local notifications on both road profiles and brings its rows. */
    @Test
    public void backgroundNotificationsSwitchAndRows() {
        // Local notifications are switched off on profiles 0 and 1 and written back to the engine,
        // so the switch starts off.
        for (int type = 0; type < 2; type++) {
            DrivenProfile profile = RadarDetectorEngine.nativeGetHazardProfile(type);
            profile.setLocalNotifications(false);
            RadarDetectorEngine.nativeSetMainHazardProfile(type, DrivenProfile.getInnerDrivenProfile(profile));
        }
        Setting.setAlertUnlockScreen(false);
        PrefActivity activity = openFromGeneral(R.string.pref_bg_notifications_title);
        // The alert size row is absent while notifications are off.
        assertNull(pref(activity, R.string.settingsBackgroundAlertSize));

        tap(activity, R.string.local_notifications_title);
        assertTrue(RadarDetectorEngine.nativeGetHazardProfile(0).isLocalNotifications());
        assertTrue(RadarDetectorEngine.nativeGetHazardProfile(1).isLocalNotifications());
        tap(activity, R.string.bg_no_keyguard_voice_title);
        assertTrue(Setting.isAlertUnlockScreen());
        choose(activity, activity.getString(R.string.bg_alert_size_title), "Large");
        // The chosen size appears as the row's summary.
        assertEquals("Large", pref(activity, R.string.settingsBackgroundAlertSize).getSummary());

        tap(activity, R.string.local_notifications_title);
        // Turning the switch off clears profile 1 as well and removes the size row again.
        assertFalse(RadarDetectorEngine.nativeGetHazardProfile(1).isLocalNotifications());
        assertNull(pref(activity, R.string.settingsBackgroundAlertSize));
    }
}
