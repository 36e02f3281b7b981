/*
 * Receives launcher broadcasts and first reports focus to AgamaLauncherFocus under a fixed
 * launcher package. It then acts on a command code: 1 calls MainService.handleLauncherStart, 10
 * starts the navigation app, and 11 starts the recorder only while fine location is granted.
 */
package com.norbetra.antiradar.integration.launcher.agama;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.service.MainServiceTrigger;

import unnamed.AgamaLauncherFocus;

public class AgamaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without this extra counts as focus lost.
        boolean focus = intent.getBooleanExtra("agama_focus", false);
        // Defaults to -1 when absent, which matches no command, so only focus is updated.
        int command = intent.getIntExtra("agama_command", -1);

        if (focus) {
            AgamaLauncherFocus.onFocusGained(context, "altergames.carlauncher");
        } else {
            AgamaLauncherFocus.onFocusLost("altergames.carlauncher");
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
