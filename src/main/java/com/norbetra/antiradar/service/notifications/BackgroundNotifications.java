/*
 * Abstract base for a background hazard notification. Subclasses supply the show, hide, update and
 * release behaviour, while the enabled, shown and last-shown-time flags are static and so shared
 * by every instance. An instance tied to an activity can register for the app-internal
 * "finish_activity" broadcast to close that activity. showLockedScreen starts the lock-screen
 * activity from the application context.
 */
package com.norbetra.antiradar.service.notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.SeqScheme;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.service.OnLockedScreenActivity;

import java.util.List;

public abstract class BackgroundNotifications {

    /**
     * Starts true. These static flags are read and written only through the static accessors
     * below, so every subclass instance sees the same values.
     */
    private static boolean enabled = true;
    private static boolean shown;
    private static long lastShownTime;

    /**
     * Static, so only the most recent registration is remembered: a registerFinishReceiver call on
     * another instance replaces the reference that unregisterFinishReceiver later removes.
     */
    protected static BroadcastReceiver receiver;
    protected Activity activity;

    public abstract void hide();
    public abstract boolean isForeground();
    public abstract void release();
    public abstract void setForeground(boolean foreground);
    public abstract void show();
    public abstract void onResume();
    public abstract void startGenerator();
    public abstract void update(SpeedometerState state, List<HazardState> hazards, SeqScheme[] schemes, int speedMarginAlert, int speedMarginDanger);

    public static long getLastShownTime() {
        return lastShownTime;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isShown() {
        return shown;
    }

    public static void setEnabled(boolean enabled) {
        BackgroundNotifications.enabled = enabled;
    }

    public static void setShown(boolean shown) {
        BackgroundNotifications.shown = shown;
    }

    public static void setLastShownTime(long time) {
        BackgroundNotifications.lastShownTime = time;
    }

    /**
     * Does nothing without an activity. The receiver field is assigned before registering, so it
     * stays set even if registerReceiver throws and the exception is swallowed.
     */
    public void registerFinishReceiver() {
        if(activity == null) {
            return;
        }

        BroadcastReceiver broadcastReceiver = receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("finish_activity")) {
                    activity.finish();
                }
            }
        };

        try {
            // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this
            // receiver.
            activity.registerReceiver(broadcastReceiver, new IntentFilter("finish_activity"),
                    Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception ignored) {}
    }

    /**
     * Errors from unregistering, such as a receiver that was never registered, are ignored.
     * Clearing the field afterwards makes a second call a no-op.
     */
    public void unregisterFinishReceiver() {
        if((activity != null) && (receiver != null)) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception ignored) {}
            receiver = null;
        }
    }

    /**
     * isVisible is set before the launch, so further calls start nothing until that flag is reset.
     * FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context
     * rather than from an activity.
     */
    protected static void showLockedScreen() {
        if(!OnLockedScreenActivity.isVisible) {
            OnLockedScreenActivity.isVisible = true;
            OnLockedScreenActivity.lastLaunchTime = System.currentTimeMillis();
            Intent intent = new Intent(NavApplication.get(), OnLockedScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NavApplication.get().startActivity(intent);
        }
    }

    public interface HideViewCallback {
        void hideView();
    }
}
