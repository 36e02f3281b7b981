/*
 * Receives GATT callbacks for one BluetoothScanDevice. Connection changes update its state code
 * through BluetoothScanDevice.updateConnectionState. A connect is recorded as 2, and a clean
 * disconnect or either listed error status as 0. A successful connect also starts service
 * discovery, and characteristic notifications are decoded as UTF-8 text and logged.
 */
package com.norbetra.antiradar.transport;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import java.io.UnsupportedEncodingException;
import java.util.List;

class BluetoothScanDeviceGattCallback extends BluetoothGattCallback {

    /**
     * The device whose state this callback writes; every update goes through the static setter,
     * which locks on that device's own lock object.
     */
    BluetoothScanDevice device;

    BluetoothScanDeviceGattCallback(BluetoothScanDevice device) {
        this.device = device;
    }

    @Override
    @RequiresPermission(anyOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Only status 0 (success) looks at newState; statuses 133 and 0x101 reset the state to 0,
        // and any other status leaves it unchanged.
        switch(status) {
            case 0: {
                // Intermediate states such as connecting or disconnecting match no case and leave
                // the state unchanged.
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED: {
                        BluetoothScanDevice.updateConnectionState(device, 2);
                        // Discovery is requested only after the state is set to 2, and its outcome
                        // arrives in onServicesDiscovered.
                        gatt.discoverServices();
                        break;
                    }
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        BluetoothScanDevice.updateConnectionState(device, 0);
                        break;
                    }
                }
                break;
            }
            // GATT_ERROR
            case 133: {
                BluetoothScanDevice.updateConnectionState(device, 0);
                break;
            }
            // GATT_FAILURE
            case 0x101: {
                // This failure status resets the state, as do status 133 and a clean
                // disconnect.
                BluetoothScanDevice.updateConnectionState(device, 0);
                break;
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        switch (status) {
            // On success the discovered service list is fetched from gatt; no other status has a
            // branch.
            case BluetoothGatt.GATT_SUCCESS: {
                List<BluetoothGattService> gat_services = gatt.getServices();
                break;
            }
        }

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        String value ;
        try {
            // The whole notified value is decoded as UTF-8 and written to the debug log under the
            // onCharacteristicRead tag.
            value = new String(data, 0, data.length, "utf-8");
            Log.d("onCharacteristicRead", value);
            // The Handler is tied to the main looper, so the posted task runs on the UI thread
            // about 1000 ms later.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {

            }, 1000);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }
}
