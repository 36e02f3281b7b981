/*
 * Sets the engine's lighting mode directly and checks the theme name and night flag that
 * ThemeManager reports for each mode. initPlatformAndCore runs first, so the native calls have an
 * engine.
 */
package com.norbetra.antiradar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The theme named by the engine's lighting mode: 1 day, 2 dark, 3 automatic (the engine's day or night). */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    @Test
    public void themeFollowsTheLightingMode() {
        NavApplication.get().initPlatformAndCore();
        NavigationEngine.nativeMarkLightingMode(3);                            // automatic, and the engine says day
        // Mode 3 defers to nativeIsNight, so asserting day first makes the default-theme result
        // below follow from the mode rather than the clock.
        assertFalse(NavigationEngine.nativeIsNight());
        assertEquals(ThemeManager.DEFAULT_THEME_NAME, ThemeManager.getThemeName());
        assertFalse(ThemeManager.isNightMode());

        // Mode 2 yields the dark theme with night mode on, and mode 1 goes back to the default
        // theme with night mode off.
        NavigationEngine.nativeMarkLightingMode(2);
        assertEquals(ThemeManager.DARK_THEME_NAME, ThemeManager.getThemeName());
        assertTrue(ThemeManager.isNightMode());

        NavigationEngine.nativeMarkLightingMode(1);
        assertEquals(ThemeManager.DEFAULT_THEME_NAME, ThemeManager.getThemeName());
        assertFalse(ThemeManager.isNightMode());
    }
}
