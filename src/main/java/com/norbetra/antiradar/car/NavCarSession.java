/*
 * Builds the screens for one car connection. It creates the map renderer and map screen, switches
 * the display manager to the car display, opens the placeholder activity on the phone, and undoes
 * the display registration when the session is destroyed. Without coarse location permission, it
 * posts a phone notification that opens the permission activity. If maps around the last known
 * position are not downloaded, it puts the map screen on the stack and returns the asset download
 * screen above it. Otherwise it returns the map screen.
 */
package com.norbetra.antiradar.car;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.norbetra.antiradar.MapPlaceholderActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.car.asset.AssetsViewBuilder;
import com.norbetra.antiradar.car.permission.RequestPermissionsActivity;
import com.norbetra.antiradar.car.view.MapScreen;
import com.norbetra.antiradar.downloader.AssetType;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.util.display.DisplayManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.DisplayType;
import unnamed.NotificationIds;

/**
 * One connection to the car: the map screen, with the missing-maps screen on top when maps near
 * the position are not on the device. Without location access the phone shows a notification that
 * opens RequestPermissionsActivity. While it lasts the map is on the car's display.
 */
public class NavCarSession extends Session {

    /**
     * Notification channel id; on Android O and later the channel is created again before each
     * post, and creating one that already exists adds no second channel.
     */
    private static final String PERMISSION_CHANNEL = "car_permission";

    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        // The renderer registers itself as the surface callback in its constructor, so the map can
        // draw even while the asset screen is on top.
        SurfaceRenderer renderer = new SurfaceRenderer(getCarContext());
        MapScreen mapScreen = new MapScreen(getCarContext(), renderer);
        DisplayManager displayManager = DisplayManager.get(getCarContext());
        // Registered for the car display type here and unregistered in the lifecycle observer
        // below, when the session ends.
        displayManager.registerListener(DisplayType.Car, Runnable::run);
        displayManager.setDisplayType(DisplayType.Car);
        // The phone shows the placeholder while the map is on the car's display.
        getCarContext().startActivity(new Intent(getCarContext(), MapPlaceholderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                displayManager.unregister(DisplayType.Car);
            }
        });

        // Only coarse location is checked; when it is missing, the screens are still built.
        if (ContextCompat.checkSelfPermission(getCarContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            postPermissionNotification(getCarContext());
        }

        // Depends on the last known location: with none, the list is empty and the map screen is
        // returned directly.
        List<WebAssetUnit> missing = findMissingAssets();
        if (!missing.isEmpty()) {
            // Pushed before returning, so the map screen lies under the download screen and shows
            // once that screen is popped.
            getCarContext().getCarService(ScreenManager.class).push(mapScreen);
            return new AssetsViewBuilder(getCarContext())
                    .setDownloaderType(AssetsViewBuilder.DownloaderType.FirstLaunch)
                    .setAssets(missing)
                    .build();
        }
        return mapScreen;
    }

    /**
     * Maps listed for the last known position that are not installed.
     */
    private static List<WebAssetUnit> findMissingAssets() {
        List<WebAssetUnit> near = new ArrayList<>();
        Location location = LocationAnalyzer.INSTANCE.getLastLocation();
        if (location == null) {
            return near;
        }
        // Fills the near list in place with map units around the point, longitude first.
        WebAssetManager.INSTANCE.collectUnitsNearPoint(AssetType.assetMap, near, location.getLongitude(), location.getLatitude());
        List<WebAssetUnit> missing = new ArrayList<>();
        for (WebAssetUnit unit : near) {
            // Keeps only units not yet on the device; an empty result means the map screen is
            // shown directly.
            if (!unit.isDownloaded()) {
                missing.add(unit);
            }
        }
        return missing;
    }

    private static void postPermissionNotification(Context context) {
        // Channels exist only from Android O; older versions ignore the channel id passed to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(PERMISSION_CHANNEL,
                    context.getString(R.string.android_auto_permission_title), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, RequestPermissionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required on newer Android versions; UPDATE_CURRENT reuses an existing
        // pending intent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PERMISSION_CHANNEL)
                .setSmallIcon(R.drawable.ivc_download)
                .setContentTitle(context.getString(R.string.android_auto_permission_title))
                .setContentText(context.getString(R.string.android_auto_permission_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        try {
            // The id is fixed, so a later session replaces this notification instead of adding
            // another one.
            NotificationManagerCompat.from(context).notify(NotificationIds.permissionNotificationId, builder.build());
        } catch (SecurityException ignored) {
            // Notifications are not allowed; the car screen still works without location.
        }
    }
}
