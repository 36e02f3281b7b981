/*
 * Sends system and app broadcasts to the receivers and checks what they start: MainService,
 * ExitActivity, or a purchase notification from the weekly alarm. Robolectric queues every started
 * service and activity. startedService and startedActivity each take the next entry from that
 * queue, so each assertion sees only what the broadcast just before it caused. send idles the main
 * looper after broadcasting so that receivers run before the check. MainServiceTest.reset clears
 * process-wide service and location state on both sides of each test.
 */
package com.norbetra.antiradar.service;

import static com.norbetra.antiradar.service.MainServiceTest.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.norbetra.antiradar.ExitActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.StartActivity;
import com.norbetra.antiradar.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;

import unnamed.UserSession;

/** The broadcasts that start, restart and stop the app's service, and the purchase reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainServiceTest.reset();
    }

    @After
    public void tearDown() throws Exception {
        MainServiceTest.reset();
    }

    /**
     * Returns the class name of the oldest start request not yet taken and removes it from the
     * queue; returns null when the queue is empty.
     */
    private String startedService() {
        Intent next = shadowOf(app).getNextStartedService();
        return next == null ? null : next.getComponent().getClassName();
    }

    private String startedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** A service the system ended is started again; one the user stopped isn't. */
    @Test
    public void serviceRestartsAfterAnUnexpectedEndOnly() throws Exception {
        // startService clears the started-service queue after creating the service, so the queue
        // is empty before onDestroy.
        MainService service = startService();

        // onDestroy with no stop request before it counts as the system's doing and queues a new
        // start.
        service.onDestroy(); // the system ended it
        ShadowLooper.idleMainLooper();
        assertEquals(MainService.class.getName(), startedService());

        // After a user stop, the same onDestroy queues nothing.
        MainServiceTrigger.stopService();
        service.onDestroy();
        ShadowLooper.idleMainLooper();
        assertNull(startedService());
    }

    /** Power and Bluetooth start and end the app only as their settings say. */
    @Test
    public void powerAndBluetoothStartAndStopTheAppByTheirSettings() {
        // The sticky BATTERY_CHANGED reports AC power, so any code reading the current battery
        // state sees a charger.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        AppPreferences.setStartOnCharging(false);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(startedService());
        AppPreferences.setStartOnCharging(true);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(MainService.class.getName(), startedService());

        // Plugged 0 means no power source. With stop-on-charging set, the disconnect closes the
        // app through ExitActivity.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        AppPreferences.setStopOnCharging(true);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(ExitActivity.class.getName(), startedActivity());

        // BLUETOOTH_CONNECT is granted because recent Android versions require it to read a
        // device's name.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("My Car");
        AppPreferences.setStartOnBluetooth(true);
        AppPreferences.setBluetoothAllDevices(false);
        // The list holds only headset, so the device named My Car doesn't start the service. The
        // entry my car does start it, so names are matched without regard to case.
        AppPreferences.setBluetoothDeviceList(Collections.singleton("headset"));
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertNull(startedService());
        AppPreferences.setBluetoothDeviceList(Collections.singleton("my car"));
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertEquals(MainService.class.getName(), startedService());
        AppPreferences.setStopOnBluetooth(true);
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertEquals(ExitActivity.class.getName(), startedActivity());
    }

    /** Without premium a reminder is set for Sunday 20:10 each week; it shows a notification that opens the purchase and grants nothing. */
    @Test
    public void weeklyPurchaseReminderShowsItsNotificationAndGrantsNothing() {
        // The reminder is set only without premium, so that is checked first; initialising the
        // platform and core then schedules it.
        assertFalse(UserSession.isPremium());
        assertTrue(NavApplication.get().initPlatformAndCore());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.SUNDAY, when.get(Calendar.DAY_OF_WEEK));
        // Hour and minute are compared as minutes since midnight: 20 × 60 + 10 = 1210.
        assertEquals(20 * 60 + 10, when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE));

        // The alarm's saved intent is broadcast the way the alarm would deliver it.
        send(shadowOf(alarm.operation).getSavedIntent());
        // Notification id 2 is the reminder. Its tap opens StartActivity with purchaseNotification
        // set, and premium is still off afterwards.
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("pleasePurchase", open.getStringExtra("purchaseNotification"));
        assertFalse(UserSession.isPremium());
    }
}
