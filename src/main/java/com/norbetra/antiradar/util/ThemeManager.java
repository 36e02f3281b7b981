package com.norbetra.antiradar.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;

public abstract class ThemeManager {

    public static final String DEFAULT_THEME_NAME = NavApplication.get().getString(2131886533);
    public static final String DARK_THEME_NAME = NavApplication.get().getString(2131886534);
    public static final String NIGHT_THEME_NAME = NavApplication.get().getString(2131886532);
    private static final TypedValue resolvedValue = new TypedValue();
    private static int lightingMode;
    private static boolean nightMode;

    public static boolean isDefaultThemeName(String themeName) {
        return DEFAULT_THEME_NAME.equals(themeName);
    }

    public static boolean isDarkThemeName(String themeName) {
        return DARK_THEME_NAME.equals(themeName);
    }

    public static String getThemeName() {
        if (!NavApplication.get().isCoreInitialized()) {
            return DEFAULT_THEME_NAME;
        }

        lightingMode = NavigationEngine.nativeGetLightingMode();
        nightMode = NavigationEngine.nativeIsNight();

        switch (lightingMode) {
            case 1:
                return DEFAULT_THEME_NAME;
            case 2:
                return DARK_THEME_NAME;
            case 3:
                // mode 3 follows the engine's day/night state
                return nightMode ? NIGHT_THEME_NAME : DEFAULT_THEME_NAME;
            default:
                return DEFAULT_THEME_NAME;
        }
    }

    public static void refreshThemeIfChanged() {
        if (!NavApplication.get().isCoreInitialized()) {
            return;
        }
        if (lightingMode != 3) {
            return;
        }

        boolean newNightMode = NavigationEngine.nativeIsNight();
        if (newNightMode != nightMode) {
            recreateMainActivity();
            // update cached state
            lightingMode = NavigationEngine.nativeGetLightingMode();
            nightMode = NavigationEngine.nativeIsNight();
        }

    }

    public static boolean isNightMode() {
        if (lightingMode == 3) {
            return nightMode;
        }
        return lightingMode == 2;
    }

    public static void recreateMainActivity() {
        if (!NavApplication.get().isCoreInitialized()) {
            return;
        }
        cacheLightingMode();
        Activity activity = NavApplication.backgroundTracker().getTopActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (activity instanceof MainActivity) {
            ((MainActivity) activity).hideDialogs();
        }
        activity.recreate();
    }

    public static void cacheLightingMode() {
        lightingMode = NavigationEngine.nativeGetLightingMode();
    }

    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = resolvedValue;
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            throw new IllegalArgumentException("Failed to resolve color theme attribute");
        }
        return value.data;
    }

    public static int resolveThemeResourceId(Context context, int attr) {
        TypedValue value = resolvedValue;
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            throw new IllegalArgumentException("Failed to resolve theme attribute");
        }
        return value.resourceId;
    }

    public static int resolveStyledAttribute(Context context, int attr, int styleAttr) {
        int resourceId = resolveThemeResourceId(context, attr);

        int[] resources = new int[1];
        resources[0] = styleAttr;

        TypedArray ta = context.getTheme().obtainStyledAttributes(resourceId, resources);
        TypedValue value = resolvedValue;
        ta.getValue(0, value);

        ta.recycle();

        return value.resourceId;
    }

    public static boolean isNightThemeName(String settingsNightTheme) {
        return NIGHT_THEME_NAME.equals(settingsNightTheme);
    }
}
