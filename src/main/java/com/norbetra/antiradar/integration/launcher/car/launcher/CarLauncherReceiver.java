/*
 * Receives car launcher broadcasts and passes each focus change, with the sender's package, to
 * CarLauncherFocus. It then runs a command code: 1 calls MainService.handleLauncherStart, 10
 * starts the navigation app, and 11 starts the recorder only while fine location is granted.
 */
package com.norbetra.antiradar.integration.launcher.car.launcher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.service.MainServiceTrigger;

import unnamed.CarLauncherFocus;

public class CarLauncherReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean focus = intent.getBooleanExtra("car_launcher_focus", false);
        // Any code other than 1, 10 or 11, including the -1 default, runs nothing.
        int command = intent.getIntExtra("car_launcher_command", -1);
        // Null when the extra is missing; it is passed on unchecked to both focus calls.
        String launcherPackage = intent.getStringExtra("car_launcher_package");

        if (focus) {
            CarLauncherFocus.onFocusGained(context, launcherPackage);
        } else {
            CarLauncherFocus.onFocusLost(launcherPackage);
        }

        if (command == 1) {
            MainService.handleLauncherStart();
        }

        if (command == 10) {
            MainServiceTrigger.startNavApp(context);
        }

        if (command == 11) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                MainServiceTrigger.startRecorder(context);
            }
        }
    }
}
