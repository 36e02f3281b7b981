/*
 * Reports whether the system is set to 24-hour time for the given context.
 */
package com.norbetra.antiradar.car.util;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

public final class DateUtils {
    /**
     * Keeps the method from being removed or renamed during code shrinking.
     */
    @Keep
    public static boolean is24HourFormat(@NonNull Context context) {
        return DateFormat.is24HourFormat(context);
    }
}
