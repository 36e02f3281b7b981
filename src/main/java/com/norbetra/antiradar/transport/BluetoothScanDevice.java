/*
 * Holds a device's connection state code behind a private lock object, which the package-level
 * static setter locks while it writes the code.
 */
package com.norbetra.antiradar.transport;

public abstract class BluetoothScanDevice {

    private final Object connectionStateObj = new Object();

    private int connectionState;

    static void updateConnectionState(BluetoothScanDevice scanDevice, int connectionState) {
        synchronized (scanDevice.connectionStateObj) {
            scanDevice.connectionState = connectionState;
        }
    }

}
