/*
 * Reacts to car launcher broadcasts: the focus extra chooses between resetting the start state and
 * coming to the foreground, and the command extra can add a stationary camera, exit the app or
 * start the service.
 */
package com.norbetra.antiradar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CarLauncherReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean agamaFocus = intent.getBooleanExtra("agama_focus", false);
		// A missing command reads as -1, matching none of the checks below; a missing focus extra
		// reads as false, so onForeground runs.
		int agamaCommand = intent.getIntExtra("agama_command", -1);

		if (agamaFocus) {
			MainServiceTrigger.resetStartState(context);
		} else {
			MainServiceTrigger.onForeground(context);
		}

		if (agamaCommand == 1) {
			MainService.addStationaryCamera();
		}

		if (agamaCommand == 10) {
			// action off in launcher
			MainServiceTrigger.exitApp(context);
		}

		if (agamaCommand == 11) {
			// action on in launcher
			MainServiceTrigger.startService(context);
		}
	}
}
