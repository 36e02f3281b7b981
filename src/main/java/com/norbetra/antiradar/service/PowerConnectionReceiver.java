/*
 * Reacts to the power being plugged in or unplugged, using the sticky battery intent to confirm
 * the charging state. Depending on two stored preferences, it then starts the tracking service or
 * exits the app.
 */
package com.norbetra.antiradar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.norbetra.antiradar.R;

public class PowerConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = null;

        try {
            // A null receiver only returns the current sticky battery intent without registering
            // anything; failures leave it null and the handler returns.
            batteryStatus = context.registerReceiver(null, ifilter);
        } catch (Exception e) {
        }

        if (batteryStatus == null) return;

        // The charge status and the plug type both come from the sticky battery intent.
        final int chargingWay = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A missing extra reads as -1, which matches no status or plug type, so the device counts
        // as not charging.
        final boolean isCharging = (chargingWay == BatteryManager.BATTERY_STATUS_CHARGING);
        final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        final boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        final boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        if(intent.getAction() == null) return;

        if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {

            // Connecting starts the service only if some charging source shows and StartOnCharging
            // is set; it defaults to false.
            if (isCharging || acCharge || usbCharge) {
                final SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.preferences_key), Context.MODE_PRIVATE);
                boolean bStartOnCharging = settings.getBoolean("StartOnCharging", false);
                if (bStartOnCharging) {
                    MainServiceTrigger.startService(context);
                }
            }

        } else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)){

            // Disconnecting exits the app only if no charging source remains and StopOnCharging is
            // set, which also defaults to false.
            if (!isCharging && !acCharge && !usbCharge) {
                final SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.preferences_key), Context.MODE_PRIVATE);
                boolean bStopOnCharging = settings.getBoolean("StopOnCharging", false);
                if (bStopOnCharging) {
                    MainServiceTrigger.exitApp(context);
                }
            }
        }

    }
}
