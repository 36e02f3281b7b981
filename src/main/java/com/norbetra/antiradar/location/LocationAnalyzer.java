package com.norbetra.antiradar.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.common.UpdateStateObserver;
import com.norbetra.antiradar.util.Setting;

import unnamed.MainThreadHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one source of position. It takes fixes from the system's GPS and network providers
 * (or, while emulating, repeats the last fix), keeps the last one, and hands every fix to the
 * observers and to the attached screen. All calls are made on the main thread.
 */
public enum LocationAnalyzer {

    INSTANCE;

    /**
     * Codes passed to LocationObserver.errorLocation.
     */
    public static final int ERROR_NO_PERMISSION = 1;
    public static final int ERROR_PROVIDER_DISABLED = 2;
    public static final int ERROR_LOCATION_LOST = 3;

    /**
     * The screen that shows the position; it hears of errors and of a missing fix.
     */
    public interface ConsumeCallback {
        void onLocationError();

        void onLocationNotFound();

        void onLocationUpdated(Location location);
    }

    private static final long UPDATE_INTERVAL_MS = 1000;
    /**
     * Without a fix for this long the location counts as lost.
     */
    private static final long LOST_TIMEOUT_MS = 10000;
    /**
     * The attached screen is told once that no fix came in this long after start.
     */
    private static final long NOT_FOUND_TIMEOUT_MS = 30000;

    private final List<LocationObserver> observers = new ArrayList<>();
    private final List<UpdateStateObserver> stateObservers = new ArrayList<>();
    private ConsumeCallback consumer;
    private Activity activity;

    private LocationManager locationManager;
    private Location lastLocation;
    private long lastFixTime;
    private boolean running;
    private boolean lost = true;

    private boolean followMode;
    private boolean keepAlive;
    private boolean gpsAutoTurnOff;
    private boolean gpsStatusCheck;
    private boolean widgetShown;

    private boolean emulating;
    private boolean emulationPaused;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!emulating) {
                onFix(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (!isAnyProviderEnabled()) {
                sendError(ERROR_PROVIDER_DISABLED);
            }
        }
    };

    private final Runnable lostCheck = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (!lost && SystemClock.elapsedRealtime() - lastFixTime > LOST_TIMEOUT_MS) {
                lost = true;
                sendError(ERROR_LOCATION_LOST);
                notifyStateChanged();
            }
            MainThreadHandler.postDelayed(this, LOST_TIMEOUT_MS);
        }
    };

    private final Runnable notFoundCheck = new Runnable() {
        @Override
        public void run() {
            if (running && lastLocation == null && !followMode && consumer != null) {
                consumer.onLocationNotFound();
            }
        }
    };

    private final Runnable emulationStep = new Runnable() {
        @Override
        public void run() {
            if (!emulating) {
                return;
            }
            if (!emulationPaused && lastLocation != null) {
                Location location = new Location(lastLocation);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                onFix(location);
            }
            MainThreadHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    /**
     * Takes the system location service and the GPS settings. Safe to call more than once.
     */
    public void init() {
        Context context = NavApplication.get();
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        gpsAutoTurnOff = Setting.isGpsAutoTurnOff();
        gpsStatusCheck = Setting.isGpsStatusCheck();
    }

    /**
     * Makes sure location runs, from a state where init may not have run yet.
     */
    public void initialize() {
        init();
        start();
    }

    /**
     * Asks the providers for fixes. Without permission or any enabled provider the observers get
     * an error and nothing starts.
     */
    public void start() {
        if (locationManager == null) {
            init();
        }
        if (running || emulating) {
            return;
        }
        if (!hasPermission()) {
            sendError(ERROR_NO_PERMISSION);
            return;
        }
        boolean requested = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                try {
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, listener, Looper.getMainLooper());
                    requested = true;
                } catch (SecurityException | IllegalArgumentException ignored) {
                }
            }
        }
        if (!requested) {
            sendError(ERROR_PROVIDER_DISABLED);
            return;
        }
        running = true;
        if (lastLocation == null) {
            lastLocation = lastKnownLocation();
        }
        MainThreadHandler.postDelayed(lostCheck, LOST_TIMEOUT_MS);
        MainThreadHandler.postDelayed(notFoundCheck, NOT_FOUND_TIMEOUT_MS);
        if (gpsStatusCheck && !isAnyProviderEnabled()) {
            sendError(ERROR_PROVIDER_DISABLED);
        }
    }

    public void startAnalysis() {
        start();
    }

    public void startLocation() {
        start();
    }

    /**
     * Stops the providers. While kept alive, location goes on as long as an observer (the
     * background service, the lock screen, a card) or the floating widget still needs it.
     */
    public void stop() {
        if (keepAlive && (!observers.isEmpty() || widgetShown)) {
            return;
        }
        stopUpdates();
    }

    public void stopLocation() {
        stop();
    }

    public void restart() {
        stopUpdates();
        start();
    }

    private void stopUpdates() {
        MainThreadHandler.cancel(lostCheck);
        MainThreadHandler.cancel(notFoundCheck);
        if (running && locationManager != null) {
            locationManager.removeUpdates(listener);
        }
        running = false;
    }

    /**
     * True while providers were asked for fixes.
     */
    public boolean wasRunning() {
        return running;
    }

    /**
     * True until the first fix and whenever none came for ten seconds.
     */
    public boolean isLocationLost() {
        return lost;
    }

    public Location getLastLocation() {
        if (lastLocation == null) {
            lastLocation = lastKnownLocation();
        }
        return lastLocation;
    }

    /**
     * With sendLast, the observer gets the last fix at once.
     */
    public void addObserver(LocationObserver observer, boolean sendLast) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
        if (sendLast && lastLocation != null) {
            observer.updateLocation(lastLocation);
        }
    }

    /**
     * State observers hear when location is found or lost.
     */
    public void addObserver(UpdateStateObserver observer) {
        if (!stateObservers.contains(observer)) {
            stateObservers.add(observer);
        }
    }

    /**
     * With GPS auto turn-off, location stops when nobody needs it any more.
     */
    public void removeObserver(LocationObserver observer) {
        observers.remove(observer);
        if (gpsAutoTurnOff && observers.isEmpty() && consumer == null && !widgetShown && !emulating) {
            stopUpdates();
        }
    }

    /**
     * The screen gets the fixes and errors from now on, and location starts. With the GPS status
     * check on, a disabled GPS is reported at once.
     */
    public void attach(Activity activity, ConsumeCallback callback) {
        this.activity = activity;
        this.consumer = callback;
        if (!hasPermission()) {
            callback.onLocationError();
            return;
        }
        if (gpsStatusCheck && !isGpsEnabled()) {
            callback.onLocationError();
        }
        start();
        if (lastLocation != null) {
            callback.onLocationUpdated(lastLocation);
        }
    }

    public void attachListener(ConsumeCallback callback) {
        this.consumer = callback;
    }

    public boolean isGpsEnabled() {
        if (locationManager == null) {
            init();
        }
        try {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Opens the system's location settings from the attached screen.
     */
    public void requestLocationEnable() {
        Context context = activity != null ? activity : NavApplication.get();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public boolean isEmulating() {
        return emulating;
    }

    /**
     * Real fixes are no longer taken; the last one is kept as the emulation's position.
     */
    public void prepareEmulation() {
        stopUpdates();
        emulating = true;
        emulationPaused = false;
    }

    /**
     * Sends the emulated position every second.
     */
    public void startEmulation() {
        if (!emulating) {
            prepareEmulation();
        }
        emulationPaused = false;
        MainThreadHandler.cancel(emulationStep);
        MainThreadHandler.post(emulationStep);
    }

    /**
     * Each call pauses a running emulation or resumes a paused one.
     */
    public void pauseEmulation() {
        if (emulating) {
            emulationPaused = !emulationPaused;
        }
    }

    /**
     * Ends the emulation; real fixes come again after the next start.
     */
    public void resetEmulation() {
        MainThreadHandler.cancel(emulationStep);
        emulating = false;
        emulationPaused = false;
    }

    /**
     * The picture-in-picture window changed: the last fix is sent again so every view redraws for
     * the new size.
     */
    public void refreshPipState() {
        if (lastLocation != null) {
            dispatch(lastLocation);
        }
    }

    /**
     * In follow mode the screen waits for a fix without being told that none was found.
     */
    public void setFollowMode(boolean followMode) {
        this.followMode = followMode;
    }

    public void setGpsAutoTurnOff(boolean gpsAutoTurnOff) {
        this.gpsAutoTurnOff = gpsAutoTurnOff;
    }

    public void setGpsStatusCheck(boolean gpsStatusCheck) {
        this.gpsStatusCheck = gpsStatusCheck;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * The floating widget needs fixes while it is shown.
     */
    public void onWidgetShown() {
        widgetShown = true;
        start();
    }

    public void onWidgetHidden() {
        widgetShown = false;
    }

    private void onFix(Location location) {
        lastLocation = location;
        lastFixTime = SystemClock.elapsedRealtime();
        boolean wasLost = lost;
        lost = false;
        dispatch(location);
        if (wasLost) {
            notifyStateChanged();
        }
    }

    private void dispatch(Location location) {
        for (LocationObserver observer : new ArrayList<>(observers)) {
            observer.updateLocation(location);
            if (location.hasBearing()) {
                observer.updateHeading(location.getBearing());
            }
        }
        if (consumer != null) {
            consumer.onLocationUpdated(location);
        }
    }

    private void sendError(int error) {
        for (LocationObserver observer : new ArrayList<>(observers)) {
            observer.errorLocation(error);
        }
        if (consumer != null && error != ERROR_LOCATION_LOST) {
            consumer.onLocationError();
        }
    }

    private void notifyStateChanged() {
        for (UpdateStateObserver observer : new ArrayList<>(stateObservers)) {
            observer.updateState();
        }
    }

    private boolean hasPermission() {
        Context context = NavApplication.get();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isAnyProviderEnabled() {
        for (String provider : locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                return true;
            }
        }
        return false;
    }

    private Location lastKnownLocation() {
        if (locationManager == null || !hasPermission()) {
            return null;
        }
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException ignored) {
            }
        }
        return best;
    }
}
