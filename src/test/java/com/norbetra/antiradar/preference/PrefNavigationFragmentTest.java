/*
 * A Robolectric test of the Navigation settings screen that checks each control writes through to
 * NavigationEngine. It first resets the engine values it will assert, then taps toggles, drags
 * both sliders, uses the night colour picker and picks a lighting mode. It reads the results back
 * from the engine, and from the screen where the change is visible: the infinity label and the
 * colour swatch.
 */
package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PrefNavigationFragmentTest {

    /** Map toggles, lighting, the night colour picker, track options and both sliders reach the engine. */
    @Test
    public void navigationSettingsReachTheEngine() {
        NavigationEngine.nativeSetAutoZoom(false);
        NavigationEngine.nativeSetAutoStartTrackRecording(false);
        NavigationEngine.nativeMarkLightingMode(0);
        // Night colour starts as "#000000" so that any pick is detectable as a different value.
        NavigationEngine.nativeSetSimpleNavNightColor("#000000");
        NavigationEngine.nativeSetISUnits(true);
        NavigationEngine.nativeSetTrackRecordingStateMinDistance(0);
        NavigationEngine.nativeSetTrackRecordingStateHorPrecision(20);
        PrefActivity activity = start(true);
        tap(activity, R.string.str_pref_cat_navigation);

        tap(activity, "Automatic zoom");
        tap(activity, "Record tracks automatically");
        assertTrue(NavigationEngine.nativeIsAutoZoom());
        assertTrue(NavigationEngine.nativeIsAutoStartTrackRecording());

        drag(slider(activity, "Minimum distance"), 0.5f);
        // Half of the minimum-distance slider must store a distance above zero.
        assertTrue(NavigationEngine.nativeGetTrackRecordingState().getMinDistance() > 0);
        drag(slider(activity, "GPS precision"), 1f);
        // At the end of its track, the GPS precision slider stores 0 and the screen shows the
        // infinity sign (U+221E).
        assertEquals(0, NavigationEngine.nativeGetTrackRecordingState().getHorPrecision(), 0);
        assertNotNull(find(shown(activity).getView(), "\u221E"));

        tap(activity, "Night color");
        // The dialog is grabbed before picking so that the check after the pick refers to the
        // picker itself being closed.
        Dialog picker = ShadowDialog.getLatestDialog();
        pickColor();
        assertFalse(picker.isShowing());
        assertNotEquals("#000000", NavigationEngine.nativeGetSimpleNavNightColor());
        GradientDrawable swatch = (GradientDrawable) find(shown(activity).getView(), "Night color", true).findViewById(R.id.swatch).getBackground();
        // The swatch on the "Night color" row must be filled with the stored hex colour, as
        // converted by SystemHelper.hexToColor.
        assertEquals(SystemHelper.hexToColor(NavigationEngine.nativeGetSimpleNavNightColor()), swatch.getColor().getDefaultColor());

        choose(activity, "Day and night", "Night");
        // The "Night" entry stores lighting mode 2, and ThemeManager switches to night mode.
        assertEquals(2, NavigationEngine.nativeGetLightingMode());
        assertTrue(ThemeManager.isNightMode());
    }

}
