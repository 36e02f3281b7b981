/*
 * Switches an activity into and out of full screen by setting the window's fullscreen flag and
 * hiding or showing the system bars through UIHelper.
 */
package com.norbetra.antiradar.util;

import android.app.Activity;

/**
 * Full screen: the window without status and navigation bars.
 */
public abstract class FullScreenHelper {

    public static void enter(Activity activity) {
        UIHelper.setFullscreenFlag(activity.getWindow(), true);
        UIHelper.hideSystemBars(activity);
    }

    public static void exit(Activity activity) {
        UIHelper.setFullscreenFlag(activity.getWindow(), false);
        UIHelper.showSystemBars(activity);
    }
}
