/*
 * Receives econ tool broadcasts and passes each focus change, with the sender's package, to
 * EconToolFocus. It then runs a command code: 1 calls MainService.handleLauncherStart, 10 starts
 * the navigation app, and 11 starts the recorder if fine location is granted.
 */
package com.norbetra.antiradar.integration.launcher.econtool;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.service.MainServiceTrigger;

import unnamed.EconToolFocus;

public class EconToolReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to false, so a broadcast without it reports focus lost.
        boolean focus = intent.getBooleanExtra("econ_tool_focus", false);
        int command = intent.getIntExtra("econ_tool_command", -1);
        String launcherPackage = intent.getStringExtra("econ_tool_package");

        if (focus) {
            EconToolFocus.onFocusGained(context, launcherPackage);
        } else {
            EconToolFocus.onFocusLost(launcherPackage);
        }

        if (command == 1) {
            MainService.handleLauncherStart();
        }

        if (command == 10) {
            MainServiceTrigger.startNavApp(context);
        }

        // Without the location permission the recorder command is dropped silently.
        if (command == 11) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                MainServiceTrigger.startRecorder(context);
            }
        }
    }
}
