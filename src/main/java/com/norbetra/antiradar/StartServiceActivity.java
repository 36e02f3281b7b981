package com.norbetra.antiradar;

import android.app.Activity;
import android.os.Bundle;

import com.norbetra.antiradar.service.MainServiceTrigger;

/**
 * Opened by the home screen widgets; shows nothing. The action names the warning profile to
 * switch to ("common", "car", "truck", "moto"; none keeps the current one), then the background
 * service is started and the activity finishes.
 */
public class StartServiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final NavApplication app = NavApplication.get();
        if (app.isCoreInitialized() || app.initPlatformAndCore()) {
            final int profile = warningProfileOf(getIntent().getAction());
            if (profile >= 0) {
                RadarDetectorEngine.nativeSetWarningProfile(profile, true);
            }
            MainServiceTrigger.startService(this);
        }
        finish();
    }

    /**
     * The warning profile index of an action: 0 default, 1 car, 2 truck, 3 moto; -1 for none.
     */
    private static int warningProfileOf(String action) {
        if (action == null) {
            return -1;
        }
        switch (action) {
            case "common":
                return 0;
            case "car":
                return 1;
            case "truck":
                return 2;
            case "moto":
                return 3;
            default:
                return -1;
        }
    }
}
