/*
 * Static glue between the tracking service, the background widget, a paired watch and a car
 * launcher. startLocationTracking runs on the main thread and registers a location observer. On
 * each fix, that observer reads hazard, speedometer and detector state from the native engines. It
 * then passes that state to audio, the service, the widget, hazard voting and launcher broadcasts;
 * in the foreground it only announces, and only on two named screens. A background-transition
 * observer keeps the shared visible flag and swaps the overlay for the widget. The widget and the
 * watch link are static fields created lazily and null-checked before each use.
 */
package com.norbetra.antiradar.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.widget.RemoteViews;

import com.norbetra.antiradar.ExitActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavFragment;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.StartActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.background.widget.BackgroundWidget;
import com.norbetra.antiradar.core.FeatureState;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.RadarDetectorState;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.integration.launcher.Launcher;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.location.LocationObserver;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.widget.app.AppWidget;
import com.norbetra.antiradar.widget.wear.CameraRecord;
import com.norbetra.antiradar.widget.wear.DriveInfo;
import com.norbetra.antiradar.widget.wear.WearableTransport;

import permission.core.PermissionHelper;
import unnamed.MainThreadHandler;
import unnamed.VisibilityState;

import java.util.ArrayList;
import java.util.List;

public abstract class MainServiceTrigger {

    private static final AlarmManager alarmManager =
            (AlarmManager) NavApplication.get().getSystemService(Context.ALARM_SERVICE);

    private static final Intent alarmIntent =
            new Intent("com.norbetra.antiradar.SERIVE_ALARM");


    /**
     * Last visibility reported by the background transition observer; it stays false until the
     * first transition and is read by setServiceActive.
     */
    private static boolean visible = false;

    /**
     * Null while no widget exists; createWidget and destroyWidget both return early when the field
     * already has the wanted state, so repeated calls are harmless.
     */
    static BackgroundWidget widget;

    /**
     * Link to the watch app, made when the watch first asks for the service.
     */
    static WearableTransport wearable;

    /**
     * Set once the user granted the audio permission asked for on Android 13 and later.
     */
    static boolean audioGranted = false;

    /**
     * Consumed once in startLocationTracking, right after the core is initialized there, so the
     * sound event is only sent once a core exists.
     */
    public static boolean pendingSoundInit = false;

    /**
     * Sends only the active flag with no position or alert, for the case where sendHazardBroadcast
     * finds no recent user action but a recent camera action.
     */
    private static void sendActiveStateBroadcast(final Context context) {

        final Intent adAlertIntent = new Intent();

        adAlertIntent.setAction("com.norbetra.antiradar.AGAMA_BROAD");
        // Limits delivery to that one package instead of every app listening for the action.
        adAlertIntent.setPackage("altergames.carlauncher");

        adAlertIntent.putExtra("active_state", true);

        context.sendBroadcast(adAlertIntent);
    }


     public static void createWidget()
    {
        if(widget != null) return;

        widget = new BackgroundWidget();

    }


    public static void destroyWidget()
    {
        if(widget == null) return;

        widget = null;

    }


    /**
     * Despite its name, this hides the widget when one exists and does nothing otherwise.
     */
    static void  updateWidget()
    {
        if(widget == null) return;

        widget.hide();
    }

    /**
     * Broadcast used when there is no dangerous leading hazard: it clears the alert flag and
     * carries only the road sign limit and the fix.
     */
    private static void  sendLocationBroadcast(final Context context,  final Location location, final SpeedometerState speedometerState)
    {

        final Intent adAlertIntent = new Intent();

        adAlertIntent.setAction("com.norbetra.antiradar.AGAMA_BROAD");
        adAlertIntent.setPackage("altergames.carlauncher");

        adAlertIntent.putExtra("active_alert", false);
        adAlertIntent.putExtra("active_state", true);
        adAlertIntent.putExtra("road_speed_limit", speedometerState.sign);

        adAlertIntent.putExtra("lon", location.getLongitude());
        adAlertIntent.putExtra("lat", location.getLatitude());
        adAlertIntent.putExtra("hor_accuracy", location.getAccuracy());

        context.sendBroadcast(adAlertIntent);

    }



    /**
     * Stamps user action as now and camera action as zero, the opposite of onForeground, then
     * removes the overlay and hides the widget.
     */
    public static void resetStartState(final Context context)
    {

        MainService.setCameraActionMillis(0);
        MainService.setUserActionMillis(System.currentTimeMillis());

        MainService.fadeOutOverlay();

        updateWidget();

    }


    public static void registerBackgroundObserver()
    {

        NavApplication.backgroundTracker().addTransitionObserver(new AppBackgroundStateObserver.OnTransitionObserver() {
            @Override
            public void onTransit(final boolean visible) {

                // Stored before the preference check, so the flag stays current even while
                // background work is off.
                MainServiceTrigger.visible = visible;

                if(!AppPreferences.isWorkInBackground()) return;

                // Visible means the app's own screens take over, so the overlay fades and the
                // widget hides; going to the background shows the widget instead.
                if(visible)
                {
                    MainService.fadeOutOverlay();
                    updateWidget();
                } else {
                    showWidget();
                }

                MainService.updateNotification(MainServiceTrigger.visible);

            }
        });


    }

    public static void startLocationTracking() {

        // Posted to the main thread because the core, the renderer and the analyzer are started
        // from here.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                if (!PermissionHelper.supportsBackgroundLocation())
                    return;

                final NavApplication app = NavApplication.get();

                /* try to initialize and start core in background */
                if (!app.isCoreInitialized()) {

                    // If core start fails, or the renderer can't be made below, tracking is
                    // abandoned without registering the observer or showing the widget.
                    if (!app.initPlatformAndCore())
                        return;

                    if (pendingSoundInit) {
                        pendingSoundInit = false;
                        AudioEngine.INSTANCE.onEvent(1025);
                    }

                    if (!NavFragment.createRender()) return;

                }

                // Also when the core was started before the service (from the widget), with no map
                // screen to start the analyzer.
                LocationAnalyzer.INSTANCE.start();
                // The same static observer instance is later passed to removeObserver in
                // stopLocationTracking.
                LocationAnalyzer.INSTANCE.addObserver(locationObserver, false);

                MainServiceTrigger.showWidget();
            }

        });

    }

    public static void stopLocationTracking(){
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                LocationAnalyzer.INSTANCE.removeObserver(locationObserver);
                updateWidget();
                // The wearable field is kept after stopping, so a later enableWearable returns
                // early and keeps using this link.
                if (wearable != null) wearable.stopWearable();
            }
        });
    }



    private static final Runnable alarmTask = new Runnable() {
        @Override
        public void run() {
           doNothing();
        }
    };


    private static void doNothing()
    {
    }

    /**
     * The widget appears only while the app is in the background and a widget size other than 0 is
     * set; it is created on first need.
     */
    static void showWidget() {

        if (NavApplication.backgroundTracker().isForeground() ||
                Setting.getBackgroundWidgetSizeType() == 0) return;

        createWidget();

        widget.show();

    }

    private static final LocationObserver locationObserver = new LocationObserver.Simple() {

        @Override
        public void updateHeading(double r) {}

        @Override
        public void errorLocation(final int error) {
        }

        @Override
        public void updateLocation(final Location newLocation) {

            // Watch state goes out on every fix, in both the foreground and background paths.
            if (wearable != null && NavApplication.get().isCoreInitialized()) sendWearableState();

            if(NavApplication.backgroundTracker().isForeground()) {

                final Activity activity = NavApplication.backgroundTracker().getCurrentActivity();

                if (activity == null) return;

                final String curActivityName = activity.getClass().getName();

                // Both names are compared as full class names, ignoring case.
                if (curActivityName.length() <= 0) return;


                // In the foreground only these two screens get audio announcements from here; any
                // other screen ends the update after the watch state.
                if (!(curActivityName.equalsIgnoreCase("com.norbetra.antiradar.preference.PrefActivity")
                        || curActivityName.equalsIgnoreCase("com.norbetra.antiradar.RoadObjectsActivity"))) return;

                if (!NavApplication.get().isCoreInitialized()) return;


                final HazardState hazards[] = RadarDetectorEngine.nativeGetHazardsState();
                final SpeedometerState speedometerState = NavigationEngine.nativeGetSpeedometerState();
                final RadarDetectorState detectorState = NavigationEngine.nativeGetRadarDetectorState();

                AudioEngine.INSTANCE.announce(hazards, speedometerState, detectorState.phrases, detectorState.getSoundId());

                return;
            }

            if (!NavApplication.get().isCoreInitialized()) return;

            final HazardState hazards[] = RadarDetectorEngine.nativeGetHazardsState();

            // Despite the name, this list gets the hazards whose hidden flag is false, keeping the
            // engine's order; it is what the service, widget and broadcasts receive.
            final List<HazardState> hidden_hazards = new ArrayList<>();

            if (hazards != null && hazards.length > 0)
                for (HazardState elem : hazards) if (!elem.hidden) hidden_hazards.add(elem);

            final SpeedometerState speedometerState = NavigationEngine.nativeGetSpeedometerState();
            final RadarDetectorState detectorState = NavigationEngine.nativeGetRadarDetectorState();

            // Audio still gets the full array, hidden hazards included, while the other consumers
            // get only the filtered list.
            AudioEngine.INSTANCE.announce(hazards, speedometerState, detectorState.phrases, detectorState.getSoundId());
            MainService.updateHazards(hidden_hazards, RadarDetectorEngine.nativeGetSeqSchemes(), detectorState.getLegalExcess(),  detectorState.getLegalSafeExcess());

            /* update background widget */
            updateWidgetHazards(speedometerState, hidden_hazards);

            /* try vote all current hazards */
            handleVotes(hazards);

            sendHazardBroadcast(NavApplication.get(), newLocation, speedometerState, hidden_hazards, detectorState.getLegalExcess(), detectorState.getLegalSafeExcess());
            Launcher.sendHazardBroadcast(NavApplication.get(), newLocation, speedometerState, hidden_hazards, detectorState.getLegalExcess(), detectorState.getLegalSafeExcess());


        }
    };

    /**
     * The speed, the tolerance over a limit and the first two shown hazards (the engine's order), for the watch;
     * a hazard flagged for a local notification is at its alert state (1).
     */
    private static void sendWearableState() {
        // A slot stays null when fewer than two hazards are shown; for [hidden, A, B, C] the
        // records are A and B.
        final CameraRecord[] records = new CameraRecord[2];
        int count = 0;
        final HazardState[] hazards = RadarDetectorEngine.nativeGetHazardsState();
        if (hazards != null)
            for (HazardState hazard : hazards)
                if (!hazard.hidden && count < 2)
                    records[count++] = new CameraRecord(hazard.localNotification ? 1 : 0, 1, hazard.type,
                            hazard.subType, (int) hazard.max_speed, hazard.dist);
        wearable.sendState(new DriveInfo((int) NavigationEngine.nativeGetSpeedometerState().speed,
                NavigationEngine.nativeGetRadarDetectorState().getLegalExcess(), records[0], records[1]));
    }

    /**
     * Tracks a votable hazard's key when eDirection is 1 and casts one vote when the same key
     * later arrives with eDirection 2.
     */
    static void handleVotes(final HazardState hazards[])
    {

        if(hazards == null || hazards.length == 0) return;

        // Voting needs the app in the background, the vote setting on, a nonzero widget size and a
        // widget that exists and is showing.
        if(NavApplication.backgroundTracker().isForeground()
                || !Setting.isVoteMobileOnBackgroundWidget()
                || Setting.getBackgroundWidgetSizeType() == 0
                || widget == null || !widget.isShown()) return;

        for (HazardState hazard : hazards) {

            /* skip hazards that can't be voted for */
            if (!hazard.canVote) continue;

            /* skip hazards of other types */
            switch (hazard.type) {
                case 169:
                case 231:
                case 232:
                case 233:
                case 234:
                case 235:
                    break;

                default:
                    continue;
            }


            /* key packed from the scaled longitude and latitude */
            final long km100 = (long) (hazard.lon * 100000.0);
            // Coordinates are scaled by 100000 and truncated; even 180 degrees gives 18000000,
            // which fits in 32 bits.
            final long km200 = (long) (hazard.lat * 100000.0);
            // Longitude fills the high 32 bits and latitude the low 32. The mask stops a negative
            // latitude's sign bits from overwriting the longitude half; for lon 37.61734 and lat
            // -55.7558, the key is 3761734 shifted left 32, ORed with the low 32 bits of -5575580.
            final long kmID = km100 << 32 | (km200 & 0xFFFFFFFFL);

            switch (hazard.eDirection) {
                case 1: {
                    widget.getTrackedHazardIds().add(kmID);
                    break;
                }

                case 2: {

                    /*  try to vote */
                    if (widget.getTrackedHazardIds().contains(kmID)) {
                        widget.vote(hazard);
                        // Removing the key after voting means each tracked hazard is voted at most
                        // once until it is tracked again.
                        widget.getTrackedHazardIds().remove(kmID);
                    }

                    break;
                }
            }
        }

    }



    /**
     * The mirror of resetStartState: user action is zeroed and camera action stamped now, then the
     * widget is shown if the background and size conditions allow it.
     */
    public static void onForeground(Context context) {
        MainService.setUserActionMillis(0);
        MainService.setCameraActionMillis(System.currentTimeMillis());

        showWidget();
    }



    /**
     * Starts tracking either way; deactivated, its notification opens the app on a tap unless the
     * app is visible.
     */
    public static void setServiceActive(boolean active) {
        if (active) {
            MainService.startTracking(true);
        } else {
            // Uses the last stored visibility, which is false before any transition has been
            // observed.
            MainService.startTracking(visible);
        }
    }

    /**
     * Opens the app's main screen, for a car launcher's command.
     */
    public static void startNavApp(Context context) {
        Intent intent = StartActivity.createMainIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts background tracking, for a car launcher's command.
     */
    public static void startRecorder(Context context) {
        startService(context);
    }

    public static void setAudioGranted(boolean granted) {
        audioGranted = granted;
    }

    public static void enableWearable() {
        if (wearable != null) return;

        wearable = new WearableTransport(NavApplication.get());
        wearable.register();
    }

    public static void setWearableForeground() {
        if (wearable != null) wearable.setVisibility(VisibilityState.VISIBILITY_FOREGROUND);
    }

    public static void setWearableBackground() {
        if (wearable != null) wearable.setVisibility(VisibilityState.VISIBILITY_BACKGROUND);
    }

    /**
     * Android 8.0 and later need startForegroundService for a service started from the background.
     * Any exception is swallowed, and setStarted(true) is then skipped.
     */
    public static void startService(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, MainService.class));
            } else {
                context.startService(new Intent(context, MainService.class));
            }
            NavApplication.get().setStarted(true);
        } catch (Exception e) {
        }
    }

    public static void setWidgetOn() {
        try {
            // Any failure while building or pushing the views is ignored, leaving the widget as it
            // was.
            RemoteViews remoteViews = new RemoteViews(NavApplication.get().getPackageName(), R.layout.app_widget);
            remoteViews.setImageViewResource(R.id.startStopButton, R.drawable.widget_on_click_left);
            remoteViews.setTextViewText(R.id.textView, "On");

            ComponentName watchWidget = new ComponentName(NavApplication.get(), AppWidget.class);
            // A partial update keeps the widget's own button and its click.
            AppWidgetManager manager = AppWidgetManager.getInstance(NavApplication.get());
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(watchWidget), remoteViews);
        } catch (Exception e) {
        }
    }

    public static void stopService() {
        MainService.stopTracking();
    }


    /**
     * Tracking stops before the tracker is released and the process exits; a null-pointer failure
     * during release is ignored so the exit still happens.
     */
    public static void exitApp(Context context) {
        stopService();
        try {
            NavApplication.backgroundTracker().release();
        } catch (NullPointerException e) {
        }
        ExitActivity.exitApplicationWithSystem(context);
    }

    public static void setWidgetOff() {
        try {
            RemoteViews remoteViews = new RemoteViews(NavApplication.get().getPackageName(), R.layout.app_widget);
            remoteViews.setImageViewResource(R.id.startStopButton, R.drawable.widget_on_click_right);
            remoteViews.setTextViewText(R.id.textView, "Off");

            ComponentName watchWidget = new ComponentName(NavApplication.get(), AppWidget.class);
            // A partial update keeps the widget's own button and its click.
            AppWidgetManager manager = AppWidgetManager.getInstance(NavApplication.get());
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(watchWidget), remoteViews);
        } catch (Exception e) {
        }
    }


    /**
     * Quietly does nothing when no background widget has been created.
     */
    private static void updateWidgetHazards(final SpeedometerState speedometerState, List<HazardState> hidden_hazards) {
        if (widget == null) return;
        widget.updateHazards(speedometerState, hidden_hazards);
    }

    public static void sendHazardBroadcast(final Context context, final Location location, final  SpeedometerState speedometerState, final List<HazardState> hidden_hazards, final int legal_excess, final int legal_safe_excess) {

        // With no recent user action, only an active-state broadcast may go out, and only if a
        // camera action is recent; no position is sent.
        if (!MainService.isUserActionRecent()) {
            if (MainService.isCameraActionRecent()) sendActiveStateBroadcast(context);
            return;
        }

        // Only the first listed hazard is checked; if it isn't dangerous, or the list is empty or
        // null, a plain location broadcast is sent instead of an alert.
        if (hidden_hazards == null || hidden_hazards.isEmpty() || !hidden_hazards.get(0).isDangerous()) {
            sendLocationBroadcast(context, location, speedometerState);
            return;
        }


        final HazardState firstHazard = hidden_hazards.get(0);

        final Intent alertAutoShop = new Intent();
        alertAutoShop.setAction("com.norbetra.antiradar.AGAMA_BROAD");
        alertAutoShop.setPackage("altergames.carlauncher");
        alertAutoShop.putExtra("active_alert", true);
        alertAutoShop.putExtra("active_state", true);
        alertAutoShop.putExtra("camera_type", firstHazard.getLauncherType());
        alertAutoShop.putExtra("speed_limit", firstHazard.max_speed);
        alertAutoShop.putExtra("average_speed_limit", firstHazard.max_speed);
        alertAutoShop.putExtra("speed", firstHazard.speed);
        alertAutoShop.putExtra("average_speed", firstHazard.speed);
        // A distance of -1 passes through unchanged; otherwise it is scaled and truncated, so 0.5
        // becomes (int) 804.67 = 804.
        alertAutoShop.putExtra("distance", firstHazard.dist == -1 ? -1 : (int) (firstHazard.dist * 1609.34));
        alertAutoShop.putExtra("lon", location.getLongitude());
        alertAutoShop.putExtra("lat", location.getLatitude());
        alertAutoShop.putExtra("hor_accuracy", location.getAccuracy());

        List<FeatureState> features = firstHazard.mFeatures;

        if (features != null)
            for (FeatureState feature : features)
                switch (feature.type) {
                    case 2:
                        alertAutoShop.putExtra("backshot_control", true);
                        break;
                    case 1:
                        alertAutoShop.putExtra("road_side_control", true);
                        break;
                    case 3:
                        alertAutoShop.putExtra("dedicated_lane_control", true);
                        break;
                    case 4:
                        alertAutoShop.putExtra("cross_road_control", true);
                        break;
                    case 5:
                        alertAutoShop.putExtra("cross_walk_control", true);
                        break;
                    case 6:
                        alertAutoShop.putExtra("road_marking_control", true);
                        break;
                    case 7:
                        alertAutoShop.putExtra("various_control", true);
                        break;
                }

        alertAutoShop.putExtra("camera_is_pair", false);

        // Color 1 is past the limit plus legal_excess, and 2 is past the limit plus
        // legal_safe_excess. With limit 60, excess 20, safe excess 10 and speed 75, the result is
        // 2. A limit of 0 or less always gives 0.
        if (firstHazard.max_speed > 0 && (firstHazard.speed > (firstHazard.max_speed + legal_excess))) {
            alertAutoShop.putExtra("color", 1);
        } else if (firstHazard.max_speed > 0 && firstHazard.speed > (firstHazard.max_speed + legal_safe_excess)) {
            alertAutoShop.putExtra("color", 2);
        } else {
            alertAutoShop.putExtra("color", 0);
        }

        /* include road speed limit */
        alertAutoShop.putExtra("road_speed_limit", speedometerState.sign);

        context.sendBroadcast(alertAutoShop);

    }

}
