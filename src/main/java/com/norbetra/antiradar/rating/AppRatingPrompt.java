package com.norbetra.antiradar.rating;

import android.content.SharedPreferences;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;

/**
 * The prompt that asks the user to rate the app. It becomes ready once the app has been in use
 * for a few days, and once shown it is done: it is not asked again until reset.
 */
public final class AppRatingPrompt {

    private static final String KEY_FIRST_USE = "rating_prompt_first_use";
    private static final String KEY_SHOWN = "rating_prompt_shown";
    private static final long READY_AFTER_MILLIS = 3L * 24 * 60 * 60 * 1000;

    private AppRatingPrompt() {
    }

    /** True once the prompt has been shown. */
    public static boolean isDismissed() {
        return NavApplication.prefs().getBoolean(KEY_SHOWN, false);
    }

    /** True when the app has been in use long enough; the first call starts the count. */
    public static boolean isReady() {
        SharedPreferences prefs = NavApplication.prefs();
        long now = System.currentTimeMillis();
        long firstUse = prefs.getLong(KEY_FIRST_USE, 0);
        if (firstUse == 0) {
            prefs.edit().putLong(KEY_FIRST_USE, now).apply();
            return false;
        }
        return now - firstUse >= READY_AFTER_MILLIS;
    }

    public static String getTitle() {
        return NavApplication.get().getString(R.string.app_rating_title);
    }

    public static void onShown() {
        NavApplication.prefs().edit().putBoolean(KEY_SHOWN, true).apply();
    }

    /** Starts over: the count of days begins again and the prompt may be shown again. */
    public static void reset() {
        NavApplication.prefs().edit().remove(KEY_FIRST_USE).remove(KEY_SHOWN).apply();
    }
}
