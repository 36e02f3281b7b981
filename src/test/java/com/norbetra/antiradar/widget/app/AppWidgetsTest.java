/*
 * Creates home-screen widgets through Robolectric's ShadowAppWidgetManager, clicks their buttons
 * and checks the activities and service they start and the text they redraw.
 * ShadowWidgetsByProvider is installed for the whole class: it sends provider-wide updates to
 * every widget id of that provider and counts them in a static counter, and it reapplies partial
 * updates onto each widget's existing view. The statistics tests control network location fixes
 * and either intercept the provider's HTTP client or let it reach StandInServer, whose profile is
 * seeded with one live object.
 */
package com.norbetra.antiradar.widget.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.norbetra.antiradar.ExitActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.StartActivity;
import com.norbetra.antiradar.StartServiceActivity;
import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.view.MainScreen;

import com.google.gson.JsonParser;

import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.IOException;

import server.StandInServer;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The home-screen widgets as the launcher shows them: placed, drawn, tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetsTest.ShadowWidgetsByProvider.class)
public class AppWidgetsTest {

    /** Robolectric's widget manager lacks the update by provider and the partial update that the app uses. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetsByProvider extends ShadowAppWidgetManager {
        /**
         * Counts provider-wide updates across the whole run; the statistics test reads it before
         * and after to see a redraw.
         */
        static final AtomicInteger updates = new AtomicInteger();

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up every widget id of the provider and updates each through the id-based
            // method, so getViewFor returns the new views.
            updateAppWidget(getAppWidgetIds(provider), views);
            updates.incrementAndGet();
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                // reapply runs the RemoteViews' actions on the view already shown for the id
                // instead of replacing it.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Idles the main looper so work posted by the click runs, then returns the next started
     * activity, or null if none started.
     */
    private Intent tap(View widget, int button) {
        widget.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void toggleStartsTheServiceThenStopsItAndKeepsItsButton() {
        // The toggle widget starts with the text "Off".
        int id = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        assertEquals("Off", ((TextView) widgets.getViewFor(id).findViewById(R.id.textView)).getText().toString());

        tap(widgets.getViewFor(id), R.id.startStopButton);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        // Creating MainService from the intent the tap started is what turns the widget's text to
        // "On".
        Robolectric.buildService(MainService.class, service).create();
        assertEquals("On", ((TextView) widgets.getViewFor(id).findViewById(R.id.textView)).getText().toString());

        // The service runs now: the second tap on the redrawn button stops it and leaves the app.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MainService.class);
        // ActivityManager now reports MainService as running, so the second tap takes the stopping
        // path and starts ExitActivity.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Intent exit = tap(widgets.getViewFor(id), R.id.startStopButton);
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals("Off", ((TextView) widgets.getViewFor(id).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void launchModeButtonsOpenTheStartScreens() {
        View widget = widgets.getViewFor(widgets.createWidget(AppWidgetLaunchModes.class, R.layout.lay_app_widget_launch_modes));
        // btn_one opens StartActivity with forceSplit, btn_two opens StartServiceActivity,
        // btn_three uses forceMiniMap, and btn_four opens StartActivity with no action.
        Intent split = tap(widget, R.id.btn_one);
        assertEquals(StartActivity.class.getName(), split.getComponent().getClassName());
        assertEquals("forceSplit", split.getAction());
        assertEquals(StartServiceActivity.class.getName(), tap(widget, R.id.btn_two).getComponent().getClassName());
        assertEquals("forceMiniMap", tap(widget, R.id.btn_three).getAction());
        Intent start = tap(widget, R.id.btn_four);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertNull(start.getAction());
    }

    @Test
    public void transportProfileButtonStartsTheServiceWithThatProfile() {
        View widget = widgets.getViewFor(widgets.createWidget(AppWidgetTransportProfiles.class,
                R.layout.lay_app_widget_transport_profiles));
        // Set to profile 0 first, so the 2 read below can only come from the truck button's path.
        RadarDetectorEngine.nativeSetWarningProfile(0, true);
        Intent truck = tap(widget, R.id.btn_three);
        assertEquals(StartServiceActivity.class.getName(), truck.getComponent().getClassName());
        assertEquals("truck", truck.getAction());

        // Creating StartServiceActivity with the truck intent must set profile 2, start
        // MainService and finish itself.
        StartServiceActivity activity = Robolectric.buildActivity(StartServiceActivity.class, truck).create().get();
        assertEquals(2, RadarDetectorEngine.nativeGetWarningProfile());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statisticsShowLoadingEveryHalfHourAskAtTheNextNetworkFixAndStayLoadingOnError() throws Exception {
        // Creating the widget draws the loading text and schedules a repeating half-hour alarm
        // whose intent is an app widget update.
        int id = widgets.createWidget(AppWidgetStatistics.class, R.layout.lay_app_widget_statistics);
        String loading = app.getString(R.string.global_request_data);
        TextView message = widgets.getViewFor(id).findViewById(R.id.stationary_models_title);
        assertEquals(loading, message.getText().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());

        // A network fix 3 minutes old is too old: the request waits for the next one.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // 3 minutes is 180000 ms before now, which the provider treats as too old.
        fix.setTime(System.currentTimeMillis() - 3 * 60000);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        AppWidgetStatistics provider = new AppWidgetStatistics();
        CompletableFuture<Request> sent = new CompletableFuture<>();
        // The interceptor records the first request and fails it with an IOException, so no
        // network is used and the failure path runs.
        provider.client.interceptors().add(chain -> {
            sent.complete(chain.request());
            throw new IOException("no statistics server here");
        });
        // With only the old fix available, onUpdate must not send anything yet.
        provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sent.isDone());

        Location next = new Location(LocationManager.NETWORK_PROVIDER);
        next.setLatitude(55.75);
        next.setLongitude(37.62);
        next.setTime(System.currentTimeMillis());
        // Update count before the new fix, so the redraw after the failed request can be counted.
        int drawn = ShadowWidgetsByProvider.updates.get();
        shadowOf(locations).simulateLocation(next);
        shadowOf(Looper.getMainLooper()).idle();
        // Blocks up to 10 s for the interceptor to see the request sent after the fresh fix.
        Request request = sent.get(10, TimeUnit.SECONDS);
        assertTrue(request.urlString().endsWith("/mobile/regionalStat"));
        assertEquals("POST", request.method());
        assertEquals("REST", request.header("application-type"));
        // The body is read into a buffer and parsed as JSON; its lon and lat must be exactly those
        // of the new fix.
        okio.Buffer body = new okio.Buffer();
        request.body().writeTo(body);
        JSONObject position = new JSONObject(body.readUtf8());
        assertEquals(37.62, position.getDouble("lon"), 0);
        assertEquals(55.75, position.getDouble("lat"), 0);

        // The failed request draws the loading view again.
        for (int i = 0; i < 100 && ShadowWidgetsByProvider.updates.get() == drawn; i++) {
            Thread.sleep(100);
        }
        assertEquals(drawn + 1, ShadowWidgetsByProvider.updates.get());
        assertEquals(loading, ((TextView) widgets.getViewFor(id).findViewById(R.id.stationary_models_title)).getText().toString());
    }

    /** With a fresh network fix the widget asks the server for the region and shows its figures. */
    @Test
    public void statisticsShowTheRegionsFiguresFromTheServer() throws Exception {
        StandInServer.start();
        // One live object with record type 232 and model 7 is seeded, which yields the count 1,
        // live count 1 and "model 7 (1)" checked below.
        StandInServer.profile().objects.add(JsonParser.parseString("{\"kind\":\"objects/live\",\"recordType\":232,"
                + "\"modelId\":7,\"coords\":[{\"lon\":37.6,\"lat\":55.7}]}").getAsJsonObject());
        int id = widgets.createWidget(AppWidgetStatistics.class, R.layout.lay_app_widget_statistics);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        // The last known network fix is fresh, so onUpdate can send the request right away; the
        // wait ends once the count text is filled in.
        new AppWidgetStatistics().onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id});
        MainScreen.until(() -> !((TextView) widgets.getViewFor(id).findViewById(R.id.mobile_count)).getText().toString().isEmpty());
        View widget = widgets.getViewFor(id);
        assertEquals("1", ((TextView) widget.findViewById(R.id.mobile_count)).getText().toString());
        assertEquals("1", ((TextView) widget.findViewById(R.id.mobile_live_camera_count)).getText().toString());
        assertEquals("model 7 (1)", ((TextView) widget.findViewById(R.id.mobile_models)).getText().toString());
        assertTrue(((TextView) widget.findViewById(R.id.mobile_types)).getText().toString().contains("Speed camera: a few"));
    }
}
