/*
 * Robolectric tests of MainActivity as the launcher starts it. Each test calls startMain, which
 * grants the permissions, pauses the choreographer, builds the activity and gives the map's
 * surface view a 320×470 surface. A test then drives taps, GPS fixes through fix() and engine
 * values kept through EngineValues, and checks views, started intents, dialogs and toasts. setUp
 * resets state that outlives a test: the LocationAnalyzer field, the engine's mode flags, kept
 * hazard and speedometer values and enabled road objects. tearDown stops LocationAnalyzer.
 * controller is static and always holds the last built main screen.
 */
package com.norbetra.antiradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.common.MirroredRelativeLayout;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.rating.AppRatingPrompt;
import com.norbetra.antiradar.util.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The main screen as the launcher opens it: the map, its controls, location fixes, back, prompts and intent tasks. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity main;
    /**
     * Set by startMain; the road-object test pauses and resumes it to play out the return from the
     * list.
     */
    private static ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // One location manager per test's application: the singleton takes this one.
        java.lang.reflect.Field manager = LocationAnalyzer.class.getDeclaredField("locationManager");
        manager.setAccessible(true);
        manager.set(LocationAnalyzer.INSTANCE, null);
        // The engine stand-in keeps its flags for the whole JVM: start from the plain map.
        if (NavigationEngine.nativeIsPip()) NavigationEngine.nativeTogglePip();
        if (NavigationEngine.nativeIsSimpleNav()) NavigationEngine.nativeToggleSimpleNav();
        if (NavigationEngine.nativeIsHud()) NavigationEngine.nativeToggleHud();
        if (NavigationEngine.nativeIsTrackRecording()) NavigationEngine.nativeStopRecordTrack();
        EngineValues.nativeKeep("HazardsState", null);
        EngineValues.nativeKeep("SpeedometerState", null);
        // Turns every enabled road object off by index, so the slot starts empty and the first tap
        // opens the list; the array is fetched again on each pass.
        for (int i = 0; i < RadarDetectorEngine.nativeGetRoadObjects().length; i++) {
            if (RadarDetectorEngine.nativeGetRoadObjects()[i].isEnabled()) RadarDetectorEngine.nativeToggleRoadObject(i);
        }
        // The overlay permission is set both in the app's settings and in the system shadow.
        Setting.setOverlapWindowsPermission(true);
        ShadowSettings.setCanDrawOverlays(true);
        // With these units a fix of 80 km/h shows as "80" on the speed card in the tests below.
        NavigationEngine.nativeSetISUnits(true);
    }

    @After
    public void tearDown() {
        LocationAnalyzer.INSTANCE.stop();
    }

    /** The main screen after the launcher got the permissions, with the map's surface given by the device. */
    static MainActivity startMain(Intent intent) {
        // Granted before the activity exists, so its startup finds the permissions already given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        ShadowChoreographer.setPaused(true);                                    // frames come as the clock moves
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // The map's SurfaceView is the first child of map_fragment_container; the test calls its
        // holder's callbacks and sends a 320×470 surface as a device would.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ((android.view.ViewGroup) activity.findViewById(R.id.map_fragment_container)).getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 320, 470);
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix, delivered within the next second. */
    private static void fix(double lat, double lon, double kmh) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // km/h to m/s: 80 km/h becomes about 22.2 m/s.
        fix.setSpeed((float) (kmh / 3.6));
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // This second of looper time is what delivers the fix within the next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        idle();
    }

    private static boolean shows(View view, String text) {
        // A label with the exact text answers with isShown(); if it is hidden the search goes on
        // through its siblings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.isShown();
        if (!(view instanceof android.view.ViewGroup)) return false;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private String nextStarted() {
        Intent next = shadowOf(main).getNextStartedActivity();
        // Gives the class name, or the intent's own text ("null" when none was started) when it
        // names no component, so a failed assertEquals shows what was started instead.
        return next == null || next.getComponent() == null ? String.valueOf(next) : next.getComponent().getClassName();
    }

    @Test
    public void theMapAndItsControlsWork() {
        main = startMain(null);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(NavFragment.class.getName()));
        for (int id : new int[]{R.id.btn_zoom_in, R.id.btn_zoom_out, R.id.btn_2d_3d, R.id.btn_sound, R.id.btn_compass,
                R.id.btn_simple_nav, R.id.btn_road_objects, R.id.btn_in_position, R.id.btn_record_track}) {
            // The resource entry name is the failure message, naming the button that is not
            // visible.
            assertEquals(main.getResources().getResourceEntryName(id), View.VISIBLE, view(id).getVisibility());
        }
        tap(R.id.btn_zoom_in);
        tap(R.id.btn_zoom_out);

        boolean was3d = NavigationEngine.nativeIs3d();
        tap(R.id.btn_2d_3d);
        assertEquals(!was3d, NavigationEngine.nativeIs3d());
        // If 3D was on, the first tap turned it off, so a second tap returns to 3D, where the
        // horizon buttons are shown.
        if (was3d) tap(R.id.btn_2d_3d);
        assertEquals(View.VISIBLE, view(R.id.btn_hor_up).getVisibility());   // 3D: the horizon buttons, for 5 s
        tap(R.id.btn_hor_up);
        // Five seconds of looper time hide the horizon buttons again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, view(R.id.btn_hor_up).getVisibility());

        boolean voice = Setting.isVoiceEnabled();
        tap(R.id.btn_sound);
        assertEquals(!voice, Setting.isVoiceEnabled());

        tap(R.id.btn_compass);
        assertEquals(View.GONE, view(R.id.btn_compass).getVisibility());

        tap(R.id.btn_record_track);                                            // no track yet: records at once
        assertTrue(NavigationEngine.nativeIsTrackRecording());
        tap(R.id.btn_record_track);                                            // stop
        assertFalse(NavigationEngine.nativeIsTrackRecording());
        // The first two taps left a recorded track, so the third offers continue_track instead of
        // recording at once.
        tap(R.id.btn_record_track);                                            // a track exists: new or continue
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.continue_track)));

        tap(R.id.btn_road_objects);                                            // none enabled: the list to choose from
        assertEquals(RoadObjectsActivity.class.getName(), nextStarted());

        // A long press on the simple-navigation button opens the preferences instead of toggling
        // the mode.
        view(R.id.btn_simple_nav).performLongClick();
        idle();
        assertEquals(PrefActivity.class.getName(), nextStarted());

        tap(R.id.btn_simple_nav);
        assertTrue(NavigationEngine.nativeIsSimpleNav());
        assertEquals(View.GONE, view(R.id.btn_2d_3d).getVisibility());
        // HUD mirrors the layout; the horizon exit button then leaves simple navigation and HUD
        // together and brings the 2D/3D button back.
        tap(R.id.btn_hud);
        assertTrue(((MirroredRelativeLayout) view(R.id.layout)).isMirrored());
        tap(R.id.btn_hor_exit);
        assertFalse(NavigationEngine.nativeIsSimpleNav());
        assertFalse(((MirroredRelativeLayout) view(R.id.layout)).isMirrored());
        assertEquals(View.VISIBLE, view(R.id.btn_2d_3d).getVisibility());
    }

    /** A road-object slot with none enabled opens the list; what is ticked there fills the slot on return, a tap clears it. */
    @Test
    public void roadObjectSlotsOpenTheListAndShowWhatItEnables() {
        main = startMain(null);
        tap(R.id.btn_road_objects);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The list is built from the intent the main screen started; its RecyclerView is measured
        // and laid out by hand at 1080×1920 so that the first row exists as child 0.
        RoadObjectsActivity list = Robolectric.buildActivity(RoadObjectsActivity.class, intent).setup().visible().get();
        idle();
        RecyclerView rows = list.findViewById(R.id.recycler);
        rows.measure(1080, 1920);
        rows.layout(0, 0, 1080, 1920);
        assertEquals(RadarDetectorEngine.nativeGetRoadObjects().length, rows.getAdapter().getItemCount());
        CheckBox first = rows.getChildAt(0).findViewById(R.id.checkbox);
        assertFalse(first.isChecked());
        first.performClick();
        idle();
        // Ticking the first row enables road object 0 in the engine at once.
        assertTrue(RadarDetectorEngine.nativeGetRoadObjects()[0].isEnabled());

        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));  // the back key:
        list.onBackPressed();                                                  // the list closes, the app stays
        idle();
        assertTrue(list.isFinishing());
        // Back only finishes the list; nothing else is started.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, view(R.id.btn_road_objects_two).getVisibility());   // the object, then the add slot

        tap(R.id.btn_road_objects);                                            // a tap on the shown object turns it off
        assertFalse(RadarDetectorEngine.nativeGetRoadObjects()[0].isEnabled());
        assertEquals(View.GONE, view(R.id.btn_road_objects_two).getVisibility());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void eachFixUpdatesTheRadarDetectorPanel() {
        main = startMain(null);
        assertEquals(View.GONE, view(R.id.average_speed).getVisibility());    // no fix yet: no speed card to tap
        // The same HazardState is returned by the engine under HazardsState until it is cleared.
        HazardState camera = new HazardState(60, 0, 0.3, 80, 60, false, false, 0, false, 0, false,
                37.6, 55.7, 0, 1, 0, 0, 3, false, false, false, 0, 0, null, null);
        EngineValues.nativeKeep("HazardsState", new HazardState[]{camera});
        // With a hazard kept and an 80 km/h fix, the speed card appears and shows that speed.
        fix(55.7, 37.6, 80);
        View card = view(R.id.average_speed);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("80", ((TextView) view(R.id.average_speed_value)).getText().toString());

        view(R.id.info_block_1_parent).findViewById(R.id.hazard_image).performClick();   // a tap on the sign blocks it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));              // the flip starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the sign's flip, the ignore toast confirms the hazard was blocked.
        assertEquals(main.getString(R.string.hazard_blocker_ignore), ShadowToast.getTextOfLatestToast());

        EngineValues.nativeKeep("HazardsState", null);                         // passed: the speed card
        EngineValues.nativeKeep("SpeedometerState", new SpeedometerState(0, false, false, false, false, 0, 0, 0, 0, 0,
                50, 45, 0, null, "Main street"));
        // With the speedometer on and no hazard kept, the card shows the fix's own speed, 50.
        Setting.setSpeedometerOn(true);
        fix(55.71, 37.61, 50);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("50", ((TextView) view(R.id.average_speed_value)).getText().toString());

        // Taps on the average area switch modes; the second and third taps, 500 ms after the
        // first, end in the cleared-average toast.
        tap(R.id.average_click_area);                                          // average, then back within 2 s: cleared
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(R.id.average_click_area);
        tap(R.id.average_click_area);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(main.getString(R.string.average_clear_message), ShadowToast.getTextOfLatestToast());

        EngineValues.nativeKeep("SpeedometerState", null);                     // standing still, no track: hidden
        tap(R.id.average_click_area);                                          // back to the current speed
        fix(55.71, 37.61, 0);
        // With no speedometer value kept and a 0 km/h fix, the card is hidden.
        assertEquals(View.GONE, card.getVisibility());

        EngineValues.nativeKeep("HazardsState", new HazardState[]{camera});   // the same camera again: its speed
        fix(55.7, 37.6, 80);
        assertEquals("80", ((TextView) view(R.id.average_speed_value)).getText().toString());
    }

    /** The launch-modes widget's mini-map: the launcher hands its action on and the ready map opens in picture-in-picture. */
    @Test
    public void miniMapActionOpensTheMapInPictureInPicture() {
        // The device declares picture-in-picture support before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        main = startMain(new Intent("forceMiniMap"));
        assertTrue(main.isInPictureInPictureMode());
        assertTrue(NavigationEngine.nativeIsPip());
        fix(55.7, 37.6, 50);
        // In picture-in-picture the road-info panel stays hidden even after a fix.
        assertEquals(View.GONE, view(R.id.road_info).getVisibility());

        main.onPictureInPictureModeChanged(false, main.getResources().getConfiguration());   // back to the full map
        // After leaving picture-in-picture, the next fix shows the road-info panel again.
        fix(55.71, 37.61, 50);
        assertEquals(View.VISIBLE, view(R.id.road_info).getVisibility());
    }

    @Test
    public void backGoesToPictureInPictureAndPromptsAppear() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        AppRatingPrompt.reset();                                               // in use for four days: the rating prompt
        // First use is moved four days back, so this start shows the rating prompt; the purchase
        // extra also asks for the purchase page.
        NavApplication.prefs().edit().putLong("rating_prompt_first_use", System.currentTimeMillis() - Duration.ofDays(4).toMillis()).apply();
        main = startMain(new Intent().putExtra("purchaseNotification", "pleasePurchase"));
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        // endsWith, since the message has other text before the settings hint.
        assertTrue(((TextView) rating.findViewById(android.R.id.message)).getText().toString().endsWith(main.getString(R.string.please_to_rate_settings)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent purchase = shadowOf(main).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), purchase.getComponent().getClassName());
        // After a second the purchase notification has opened PrefActivity with
        // SettingsShowPurchase set.
        assertTrue(purchase.getBooleanExtra("SettingsShowPurchase", false));

        main.onBackPressed();
        idle();
        assertTrue(main.isInPictureInPictureMode());
        assertTrue(NavigationEngine.nativeIsPip());
        assertFalse(main.isFinishing());
        // In picture-in-picture the road-object button is hidden while the activity keeps running.
        assertEquals(View.GONE, view(R.id.btn_road_objects).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));       // the rating prompt closes itself, once for good
        assertFalse(rating.isShowing());
        assertTrue(AppRatingPrompt.isDismissed());

        // The location providers switched off: the dialog that leads to the location settings.
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "android.settings";
        info.activityInfo.name = "Settings";
        // A resolver for the location-settings intent is registered so the dialog's button has an
        // activity to start.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(settings, info);
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, the dialog shows within a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.no_location_service_info), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();            // "Turn on": the location settings
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** The rating prompt waits for three days of use from the first start, and once recorded it is not asked again. */
    @Test
    public void theRatingPromptWaitsForThreeDaysAndAsksOnce() {
        AppRatingPrompt.reset();
        main = startMain(null);                                                // the first use starts the count
        // The first start only records the first-use time; no prompt yet.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(NavApplication.prefs().getLong("rating_prompt_first_use", 0) > 0);

        // setStarted(false) makes the next startMain count as a new app start.
        NavApplication.get().setStarted(false);                                // a later app start, four days on
        NavApplication.prefs().edit().putLong("rating_prompt_first_use", System.currentTimeMillis() - Duration.ofDays(4).toMillis()).apply();
        // Recording the prompt as shown keeps it from appearing although four days have passed.
        AppRatingPrompt.onShown();
        main = startMain(null);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void intentTasksRunOnTheMap() {
        main = startMain(null);
        // ShowMapPointTask takes longitude then latitude, as the center checks show: 37.62
        // longitude, 55.75 latitude.
        main.onNewIntent(new Intent().putExtra(MainActivity.SHOW_ON_MAP, new MainActivity.ShowMapPointTask(37.62, 55.75, false)));
        MapPoint center = NavigationEngine.nativeGetMapCenter();
        assertEquals(37.62, center.getLon(), 1e-9);
        assertEquals(55.75, center.getLat(), 1e-9);

        main.onNewIntent(new Intent().putExtra(MainActivity.MOVE_TO_EDITING, new MainActivity.MoveToEditingTask(37.6, 55.7, 90, 1, 2)));
        idle();
        // Moving to editing shows the camera-position marker.
        assertEquals(View.VISIBLE, view(R.id.cam_position).getVisibility());

        main.onNewIntent(new Intent().putExtra(MainActivity.REVEAL_IN_MARKET, new MainActivity.RevealInMarketTask()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("market://details?id=com.norbetra.antiradar", shadowOf(main).getNextStartedActivity().getDataString());

        // The overlay permission given in the system settings is kept.
        Setting.setOverlayPermitted(false);
        ShadowSettings.setCanDrawOverlays(true);
        // Although the app's flag was set false, the result ends with isOverlapWindowsPermission
        // true while the system reports the permission as given.
        main.onActivityResult(3453, 0, null);
        assertTrue(Setting.isOverlapWindowsPermission());

        // The app shortcut the main screen publishes opens the widget trampoline, which pins and closes.
        Intent shortcut = main.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        assertEquals(WidgetActivity.class.getName(), shortcut.getComponent().getClassName());
        // WidgetActivity is already finishing once setup returns.
        assertTrue(Robolectric.buildActivity(WidgetActivity.class, shortcut).setup().get().isFinishing());
    }
}
