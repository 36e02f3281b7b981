/*
 * Builds and posts the app's two notifications through the system NotificationManager. Each public
 * method makes an immutable PendingIntent that opens the main activity. It passes a title, text
 * and channel to buildNotification and posts the result under a fixed id, so a repeat replaces the
 * earlier notification instead of stacking. On Android O and later buildNotification first
 * registers the channel and uses the platform builder. Earlier versions use NotificationCompat
 * with the default sound. The application context is captured once, at class initialisation.
 */
package com.norbetra.antiradar.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.StartActivity;

public abstract class NotificationHelper {
    /**
     * This field is read once when the class loads and never refreshed. The null check in
     * showPurchaseNotification calls NavApplication.get() again rather than testing this field.
     */
    private static final NavApplication appContext = NavApplication.get();

    /**
     * Posting with an id that is already showing replaces that notification.
     */
    private static void showNotification(int id, Notification notification) {
        getNotificationManager().notify(id, notification);
    }

    /**
     * Does nothing below API 26, where channels do not exist. A null or empty description leaves
     * the channel without one. Creating a channel that already exists is allowed, and the platform
     * keeps the user's settings for it.
     */
    private static void createChannel(String channelId, String channelName, int importance, String description) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        if (description != null && description.length() > 0) {
            channel.setDescription(description);
        }
        getNotificationManager().createNotificationChannel(channel);
    }

    /**
     * groupKey is passed on as the channel description, not as a notification group. channelName
     * and channelImportance only matter on O and later. The large icon is decoded on every call
     * and scaled to 128x128 px without filtering. showActionTextStyle makes the expanded view show
     * the full text.
     */
    private static Notification buildNotification(boolean showActionTextStyle, String messageTitle, String messageText, String channelId, String channelName, int channelImportance, String groupKey, PendingIntent contentIntent) {
        Bitmap iconLarge = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.notify3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(channelId, channelName, channelImportance, groupKey);

            Notification.Builder mBuilder = new Notification.Builder(appContext, channelId);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(messageTitle);
            mBuilder.setContentText(messageText);
            mBuilder.setLargeIcon(Bitmap.createScaledBitmap(iconLarge, 128, 128, false));
            mBuilder.setSmallIcon(R.drawable.ic_notification);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setOngoing(false);
            mBuilder.setChannelId(channelId);
            // On O and later the channel's sound setting decides playback; this call only fills
            // the notification's field.
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            if (showActionTextStyle) {
                mBuilder.setStyle(new Notification.BigTextStyle().bigText(messageText));
            }
            return mBuilder.build();
        }

        // Pre-O path: the platform there ignores the channel id and plays the default sound
        // through setDefaults.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, channelId);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(messageTitle);
        mBuilder.setContentText(messageText);
        mBuilder.setLargeIcon(Bitmap.createScaledBitmap(iconLarge, 128, 128, false));
        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setOngoing(false);
        mBuilder.setChannelId(channelId);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        if (showActionTextStyle) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));
        }
        return mBuilder.build();
    }

    private static NotificationManager getNotificationManager() {
        return (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns early when no application instance exists. The extra "purchaseNotification" lets the
     * opened activity tell this tap from a plain launch. With FLAG_IMMUTABLE that extra cannot be
     * changed by the receiver. Notification id 2 and request code 111 keep it apart from the
     * low-importance one.
     */
    public static void showPurchaseNotification() {
        if (NavApplication.get() == null)
            return;
        Intent intent = StartActivity.createMainIntent();
        intent.putExtra("purchaseNotification", "pleasePurchase");

        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 111, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = buildNotification(
                true,
                appContext.getString(R.string.NORBETRA_notification_premium_title),
                appContext.getString(R.string.NORBETRA_notification_premium_text),
                "channel_id_default_importance",
                "channel_name_default_importance",
                NotificationManager.IMPORTANCE_DEFAULT,
                "",
                pendingIntent);
        showNotification(2, notification);
    }

    /**
     * Uses notification id 1 and request code 1 on the low-importance channel. Unlike
     * showPurchaseNotification, it does not check that the application instance exists.
     */
    public static void showLowImportanceNotification() {
        Intent intent = StartActivity.createMainIntent();
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = buildNotification(
                true,
                appContext.getString(R.string.NORBETRA_notification_invite_title),
                appContext.getString(R.string.NORBETRA_notification_invite_text),
                "channel_id_low_importance",
                "channel_name_low_importance",
                NotificationManager.IMPORTANCE_LOW,
                "",
                pendingIntent);
        showNotification(1, notification);
    }
}
