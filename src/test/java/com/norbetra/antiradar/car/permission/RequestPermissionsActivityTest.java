/*
 * Checks that the location permission screen asks for coarse and fine location, stays open after a
 * refusal, sends the user to the app's settings page, and finishes on resume once coarse location
 * alone is granted, removing the permission notification.
 */
package com.norbetra.antiradar.car.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.norbetra.antiradar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import unnamed.NotificationIds;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionsActivityTest {

    @Test
    public void asksForLocationOpensSettingsAndFinishesOnceCoarseIsGranted() {
        ActivityController<RequestPermissionsActivity> screen = Robolectric.buildActivity(RequestPermissionsActivity.class).setup();
        RequestPermissionsActivity activity = screen.get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Posts a notification under the permission id, so the final assertion shows that
        // finishing the screen cancels it.
        notifications.notify(NotificationIds.permissionNotificationId,
                new NotificationCompat.Builder(activity, "car_permission").setSmallIcon(R.drawable.ivc_download).build());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Coarse and fine location are asked for together, in this order.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        assertFalse(activity.isFinishing());

        // Answering with both permissions denied must leave the screen open, so the grant button
        // can still be used.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());

        // Refused: the button opens the app's settings, where only coarse location is granted; enough to close.
        activity.findViewById(R.id.btn_grant_permissions).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // The grant happens while the settings page would be in front, so the screen only learns
        // of it when it comes back.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Pausing and resuming makes the screen check the permissions again; coarse alone is
        // enough for it to finish.
        screen.pause().resume();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(notifications).getNotification(NotificationIds.permissionNotificationId));
    }
}
