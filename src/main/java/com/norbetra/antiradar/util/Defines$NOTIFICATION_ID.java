/*
 * Id for the foreground service's notification; startForeground rejects an id of 0.
 */
package com.norbetra.antiradar.util;

public interface Defines$NOTIFICATION_ID {
	int FOREGROUND_SERVICE = 101;
}
