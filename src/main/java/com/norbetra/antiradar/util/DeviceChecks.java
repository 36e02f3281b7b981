package com.norbetra.antiradar.util;

import android.os.Build;

public abstract class DeviceChecks {
    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
