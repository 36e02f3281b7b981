package com.norbetra.antiradar;

import android.content.Context;

import androidx.annotation.Nullable;

import com.norbetra.antiradar.profile.ProfileSettings;

/**
 * State of the running app shared by its screens: the driving profile settings. They exist once
 * init has run, starting from the ProfileSettings defaults.
 */
public enum AppState {
    INSTANCE;

    @Nullable
    private ProfileSettings profileSettings;

    public void init(Context context) {
        if (profileSettings == null) {
            profileSettings = new ProfileSettings();
        }
    }

    /**
     * Null until init has run.
     */
    @Nullable
    public ProfileSettings getCurrentSettings() {
        return profileSettings;
    }

    @Nullable
    public ProfileSettings getProfileSettings() {
        return profileSettings;
    }
}
