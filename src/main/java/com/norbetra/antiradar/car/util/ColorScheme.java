/*
 * Maps the engine's lighting-mode number to a scheme with a display title. getCurrent reads the
 * engine's mode and looks for the matching constant.
 */
package com.norbetra.antiradar.car.util;

import android.content.Context;

import androidx.annotation.StringRes;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;

/**
 * The map's lighting modes as the engine numbers them: 1 day, 2 night, 3 following the time of day.
 */
public enum ColorScheme {
    Day(1, R.string.car_color_scheme_day),
    Night(2, R.string.car_color_scheme_night),
    Auto(3, R.string.car_color_scheme_auto);

    private final int mode;
    @StringRes
    private final int titleId;

    ColorScheme(int mode, @StringRes int titleId) {
        this.mode = mode;
        this.titleId = titleId;
    }

    public static ColorScheme getCurrent(Context context) {
        // The context argument is not used; only the engine's value matters.
        int current = NavigationEngine.nativeGetLightingMode();
        for (ColorScheme scheme : values()) {
            if (scheme.mode == current) {
                return scheme;
            }
        }
        // A number no constant matches, such as 0, is treated as Auto.
        return Auto;
    }

    public int getMode() {
        return mode;
    }

    @StringRes
    public int getTitleId() {
        return titleId;
    }
}
