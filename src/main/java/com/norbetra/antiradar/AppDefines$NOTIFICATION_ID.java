/*
 * Fixed integer notification identifier for the foreground service notification.
 */
package com.norbetra.antiradar;

public interface AppDefines$NOTIFICATION_ID {
    public static int FOREGROUND_SERVICE = 101;
}
