/*
 * Starts or stops the app when a Bluetooth link connects or disconnects, according to stored
 * preferences. On connect, with StartOnBluetooth set, the service starts for every device when
 * BluetoothAllDevices is true, its default, or only when the device name is in the stored list.
 * Disconnect follows the same steps with StopOnBluetooth and exitApp.
 */
package com.norbetra.antiradar.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norbetra.antiradar.R;

import java.util.HashSet;
import java.util.Set;

public class BluetoothConnectionReceiver extends BroadcastReceiver {

	/**
	 * Names match ignoring case; a null or empty name never matches, and a missing list reads as
	 * empty, giving false.
	 */
	private boolean isSelectedDevice(SharedPreferences preferences, String deviceName) {
		if (deviceName == null || deviceName.length() == 0) {
			return false;
		}

		Set<String> bluetoothDeviceList = preferences.getStringSet("BluetoothDeviceList", new HashSet<String>());
		for (String item : bluetoothDeviceList) {
			if (item.equalsIgnoreCase(deviceName)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() == null) {
			return;
		}

		if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.preferences_key),
					Context.MODE_PRIVATE);
			if (!preference.getBoolean("StartOnBluetooth", false)) {
				return;
			}

			// Because the default is true, any device triggers the start unless the preference was
			// stored as false.
			if (preference.getBoolean("BluetoothAllDevices", true)) {
				MainServiceTrigger.startService(context);
				return;
			}

			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (this.isSelectedDevice(preference, device.getName())) {
				MainServiceTrigger.startService(context);
			}
			return;
		}

		if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			SharedPreferences preference = context.getSharedPreferences(context.getString(R.string.preferences_key),
					Context.MODE_PRIVATE);
			if (!preference.getBoolean("StopOnBluetooth", false)) {
				return;
			}

			if (preference.getBoolean("BluetoothAllDevices", true)) {
				MainServiceTrigger.exitApp(context);
				return;
			}

			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (this.isSelectedDevice(preference, device.getName())) {
				MainServiceTrigger.exitApp(context);
			}
		}
	}
}
