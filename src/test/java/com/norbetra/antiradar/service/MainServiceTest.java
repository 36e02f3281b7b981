package com.norbetra.antiradar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.ExitActivity;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.MapPlaceholderActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.OnLockedScreenActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.StartServiceActivity;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.view.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import java.lang.reflect.Field;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reset();
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /**
     * The host's part between tests: the app is new, the process-wide state isn't. Stops the service and points the
     * location analyzer at the new app's location service; the engine's hazards are none.
     */
    public static void reset() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainServiceTrigger.stopService();
        MainService.notificationPaused = false;
        OnLockedScreenActivity.isActive = false;
        LocationAnalyzer.INSTANCE.resetEmulation();
        for (String name : new String[]{"locationManager", "lastLocation", "consumer", "activity"}) {
            Field field = LocationAnalyzer.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(LocationAnalyzer.INSTANCE, null);
        }
        Field running = LocationAnalyzer.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(LocationAnalyzer.INSTANCE, false);
        forget();
    }

    /** The engine's answers the tests handed in are taken back (the stand-in keeps them for the JVM). */
    static void forget() {
        for (String stem : new String[]{"HazardsState", "AddCameraInMotion", "AddLiveObjectInMotion", "VoiceNotifications", "VoiceSupportedLanguages"}) {
            EngineValues.nativeKeep(stem, null);
        }
    }

    /** Started from the home widget: the service runs with its notification, fixes reach it, stop ends it. */
    @Test
    public void backgroundTrackingStartsInTheForegroundFollowsFixesAndStops() throws Exception {
        Robolectric.buildActivity(StartServiceActivity.class).setup().pause().stop().destroy();
        MainService service = createStartedService();
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());

        Setting.setOverlapWindowsPermission(true);
        HazardState camera = new HazardState();
        camera.localNotification = true;
        camera.signType = 0;
        camera.dist = 0.2;
        camera.speed = 80;
        EngineValues.nativeKeep("HazardsState", new HazardState[]{camera});
        fix(55.75, 37.61);
        assertEquals(1, overlays().size()); // the alert card over other apps

        MainServiceTrigger.stopService();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(overlays().isEmpty());
        service.onDestroy(); // the system ends a service that stopped itself
        fix(55.76, 37.62);
        assertTrue(overlays().isEmpty());
    }

    /** The buttons of the ongoing notification, tapped: add a camera or a live object, close; the tap opens the map. */
    @Test
    public void notificationButtonsAddObjectsCloseAndOpenTheMainScreen() throws Exception {
        MainService service = startService();
        View buttons = notificationButtons(service);

        EngineValues.nativeKeep("AddCameraInMotion", null); // not moving: nothing to add
        tap(buttons, R.id.status_bar_stationary_camera);
        assertEquals(app.getString(R.string.message_something_went_wrong), ShadowToast.getTextOfLatestToast());

        MapObject moving = new MapObject(0, 3, 0, 0, 60, 0, 0, 0, 0, 90, 1, true, 0L, 0L,
                new MapObjectCoord[]{new MapObjectCoord(37.61, 55.75)}, "", "", "", "", "", "", "");
        EngineValues.nativeKeep("AddCameraInMotion", moving);
        EngineValues.nativeKeep("AddLiveObjectInMotion", moving);
        for (int id : new int[]{R.id.status_bar_stationary_camera, R.id.status_bar_mobile_camera, R.id.status_bar_mobile_post}) {
            ShadowToast.reset();
            tap(buttons, id);
            assertEquals(app.getString(R.string.message_mark_confirmed_label), ShadowToast.getTextOfLatestToast());
        }

        assertNull(shadowOf(service).getLastForegroundNotification().contentIntent);
        Robolectric.buildActivity(MapPlaceholderActivity.class).setup().pause().stop(); // the app goes to the background
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.norbetra.antiradar.action.main", open.getAction());

        tap(notificationButtons(service), R.id.status_bar_collapse);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signed in, a stationary camera tapped while not moving goes nowhere; one added while moving reaches the server. */
    @Test
    public void stationaryCameraNotPlacedIsNotSaved() throws Exception {
        MainScreen.signIn("hank@example.org");
        View buttons = notificationButtons(startService());
        tap(buttons, R.id.status_bar_stationary_camera); // not moving
        assertEquals(app.getString(R.string.message_something_went_wrong), ShadowToast.getTextOfLatestToast());

        EngineValues.nativeKeep("AddCameraInMotion", new MapObject(0, 3, 0, 0, 60, 0, 0, 0, 0, 90, 1, true, 0L, 0L,
                new MapObjectCoord[]{new MapObjectCoord(37.61, 55.75)}, "", "", "", "", "", "", ""));
        tap(buttons, R.id.status_bar_stationary_camera);
        long user = StandInServer.profile().accounts.get("hank@example.org").id;
        MainScreen.until(() -> saved(user) > 0);
        Thread.sleep(200); // a camera posted first would be kept by now
        assertEquals(1, saved(user));
    }

    private static long saved(long user) {
        return StandInServer.profile().objects.stream()
                .filter(o -> o.get("kind").getAsString().equals("objects") && o.get("userId").getAsLong() == user).count();
    }

    /** Starts the service the way the app does on its start with background work on, and lets it run. */
    static MainService startService() {
        AppPreferences.setWorkBackground(true);
        assertTrue(NavApplication.get().initPlatformAndCore());
        return createStartedService();
    }

    /** The host's part: creates the service the app asked the system to start. */
    public static MainService createStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // asked more than once while starting: one service
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** A GPS fix, given to the location service the analyzer listens to. */
    public static void fix(double lat, double lon) throws Exception {
        Field field = LocationAnalyzer.class.getDeclaredField("locationManager");
        field.setAccessible(true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // a second after the last
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(22);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) field.get(LocationAnalyzer.INSTANCE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** The windows the app shows over other apps. */
    static List<View> overlays() {
        List<View> overlays = new java.util.ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(view);
        }
        return overlays;
    }

    private View notificationButtons(MainService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.bigContentView.apply(app, new FrameLayout(app));
    }

    private static void tap(View buttons, int id) {
        buttons.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
