package com.norbetra.antiradar.util;

import android.preference.PreferenceManager;

import com.norbetra.antiradar.NavApplication;

/**
 * Helper for reading app preferences.
 */
public abstract class PrefsHelper {

    public static boolean isPreferenceEnabled() {
        String key = NavApplication.get().getString(2131887469);
        return PreferenceManager.getDefaultSharedPreferences(NavApplication.get()).getBoolean(key, false);
    }
}
