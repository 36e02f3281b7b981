/*
 * Schedules and cancels a weekly wake-up alarm that broadcasts to PurchasePremiumReceiver. Both
 * methods get their PendingIntent from getReminderPendingIntent, with the same receiver and
 * request code 111, so cancel targets the alarm that scheduling set. A null context or a missing
 * AlarmManager makes either method return silently.
 */
package com.norbetra.antiradar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public abstract class PurchaseReminderAlarm {

    public static void scheduleWeeklyReminder(Context context) {
        if (context == null) return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // Sunday of the current week at 20:10
        Calendar calendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves to Sunday within the current calendar week, which can already
        // be past. A trigger time in the past makes the alarm fire at once, and then every 7 days
        // from that time.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 10);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7, // Repeat every 7 days
                getReminderPendingIntent(context)
        );
    }

    public static void cancelWeeklyReminder(Context context) {
        if (context == null) return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        alarmManager.cancel(getReminderPendingIntent(context));
    }

    /**
     * The receiver class and request code 111 identify this broadcast; FLAG_CANCEL_CURRENT
     * replaces any earlier matching PendingIntent with a new one.
     */
    private static PendingIntent getReminderPendingIntent(Context context) {
        Intent intent = new Intent(context, PurchasePremiumReceiver.class);

        return PendingIntent.getBroadcast(
                context,
                111,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
