package com.norbetra.antiradar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Brings the tracking service back after the system destroyed it without the user asking (the
 * service sends com.norbetra.antiradar.service.restartAction from onDestroy).
 */
public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainServiceTrigger.startService(context);
    }
}
