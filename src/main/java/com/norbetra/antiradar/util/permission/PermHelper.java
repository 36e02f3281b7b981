/*
 * Checks and requests Android runtime permissions, using a different permission set for each OS
 * level. Status checks read the current grants for the level's required list into a map, and
 * buildState turns that map into a PermissionState, filling in permissions the level does not ask
 * for. The request methods pass the level's subset to ActivityCompat. Dialog results come back
 * through onRequestPermissionsResult, which uses the request code to update Setting, UserSession
 * or MainServiceTrigger flags.
 */
package com.norbetra.antiradar.util.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.service.MainServiceTrigger;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;

import java.util.HashMap;
import java.util.Map;

import unnamed.PermissionState;
import unnamed.UserSession;

public abstract class PermHelper
{
    public interface OnPermissionResult
    {
        void permissionGranted(PermissionState state);
    }

    /**
     * Required list below Android 12; checkPermissions drops background location from it below
     * Android 10.
     */
    private static final String[] legacyPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.RECORD_AUDIO,
    };

    // ANDROID 12+, API Lv. 31
    private static final String[] permissionsApi31 = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Required list from Android 13, the only one with notifications.
     */
    private static final String[] permissionsApi33 = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Requested by requestLocationPermissions below Android 10.
     */
    private static final String[] locationLegacy = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Holds storage, both location permissions and audio; requestStorageAndLocation asks for it
     * below Android 10.
     */
    private static final String[] storageAndAudioLegacy = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Used by requestLocationPermissions on Android 11 to 13, and by requestStorageAndLocation
     * from Android 10.
     */
    private static final String[] locationApi29 = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Requested by requestLocationPermissions on Android 10 only, with foreground and background
     * together.
     */
    private static final String[] locationWithBackground = {
            // ANDROID 10, API Lv. 29
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    };

    /**
     * requestLocationPermissions asks for this alone at that level; coarse and fine are not part
     * of that request.
     */
    private static final String[] backgroundLocation = {
            // ANDROID 14, API Lv. 34
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    /**
     * Requested only from Android 13.
     */
    private static final String[] notificationPermission = {
            Manifest.permission.POST_NOTIFICATIONS
    };

    /**
     * Requested only from Android 12.
     */
    private static final String[] bluetoothPermissions = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    /**
     * Requested at every OS level.
     */
    private static final String[] audioPermission = {
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Reads the live grant for coarse location only; fine location is not consulted.
     */
    public static boolean hasCoarseLocation(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAppOp(Context context, String op)
    {
        // Checked for this process's uid under a fixed package name. Only MODE_ALLOWED returns
        // true, so ignored, errored and default modes all give false.
        AppOpsManager ops = ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE));

        // MODE_ALLOWED     0
        // MODE_IGNORED     1
        // MODE_ERRORED     2
        // MODE_DEFAULT     3
        return ops.checkOp(op, Process.myUid(), "com.norbetra.antiradar")
                == AppOpsManager.MODE_ALLOWED;
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        boolean success;

        // An empty grantResults means the dialog was cancelled, so nothing is updated.
        if (grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            case 5413: {
                // Request 5413 reads the dialog's own results. Audio is recorded only from Android
                // 13 and only on a grant; a denial never resets it to false.
                PermissionState state = toPermissionState(permissions, grantResults);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && state.isAudioGranted()) {
                    MainServiceTrigger.setAudioGranted(true);
                }
                break;
            }

            case 14: {
                // Request 14 ignores the result arrays and re-reads the live grants. A denial
                // turns tracking and alerts off and records the denial.
                success = hasLocationAccess();
                if (success) {
                    Setting.setLocationGranted(true);
                } else {
                    UserSession.setTrackingEnabled(false);
                    UserSession.setAlertsEnabled(false);
                    UserSession.setLocationDenied(true);
                }
                break;
            }

            case 200: {
                // Request 200 reads the dialog results. A denial leaves the stored setting as it
                // was, and any other request code changes nothing.
                success = toPermissionState(permissions, grantResults).isNotificationGranted();
                if (success) {
                    Setting.setNotificationGranted(true);
                }
                break;
            }

            default:
                break;
        }
    }

    private static PermissionState checkAllPermissions()
    {
        // Takes the application context from NavApplication, so no Activity is needed. Every
        // has…Access method calls this, so each call re-reads all grants.
        return buildState(checkPermissions(NavApplication.get().getApplicationContext()));
    }

    public static PermissionState toPermissionState(@NonNull String[] permissions,
                                                    @NonNull int[] grantResults)
    {
        HashMap<String, Boolean> permissionsMap = new HashMap<>();

        // The two arrays are read index by index, so grantResults must be at least as long as
        // permissions. A repeated name keeps its last result.
        for (int i = 0; i < permissions.length; ++i) {
            permissionsMap.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        return buildState(permissionsMap);
    }

    private static String[] requiredPermissions()
    {
        // The thresholds match the branches in buildState: Android 13, then Android 12, then
        // everything older.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return permissionsApi33;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return permissionsApi31;
        } else {
            return legacyPermissions;
        }
    }

    /**
     * Values start at "not needed": location, background, bluetooth and notification are true, and
     * audio is false. A level's branch overwrites only what that level checks, and a missing key
     * counts as denied. For example, on Android 12 with fine denied and coarse granted, location
     * is false, while notification stays true.
     */
    private static PermissionState buildState(Map<String, Boolean> permissions)
    {
        boolean storage = SystemHelper.isApi29();
        boolean location = true;
        boolean background = true;
        boolean bluetooth = true;
        boolean audioPermission = false;
        boolean notification = true;

        // Storage counts as granted whenever SystemHelper.isApi29() is true; otherwise it needs a
        // WRITE_EXTERNAL_STORAGE grant in the map.
        storage = storage || permissions.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && permissions.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 12, location requires fine location; coarse alone is not enough.
            location = permissions.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)
                    && permissions.get(Manifest.permission.ACCESS_FINE_LOCATION);
            background = permissions.containsKey(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    && permissions.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // Bluetooth needs both CONNECT and SCAN.
            bluetooth = permissions.containsKey(Manifest.permission.BLUETOOTH_CONNECT)
                    && permissions.get(Manifest.permission.BLUETOOTH_CONNECT)
                    && permissions.containsKey(Manifest.permission.BLUETOOTH_SCAN)
                    && permissions.get(Manifest.permission.BLUETOOTH_SCAN);
            notification = permissions.containsKey(Manifest.permission.POST_NOTIFICATIONS)
                    && permissions.get(Manifest.permission.POST_NOTIFICATIONS);
            audioPermission = permissions.containsKey(Manifest.permission.RECORD_AUDIO)
                    && permissions.get(Manifest.permission.RECORD_AUDIO);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location = permissions.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)
                    && permissions.get(Manifest.permission.ACCESS_FINE_LOCATION);
            background = permissions.containsKey(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    && permissions.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            bluetooth = permissions.containsKey(Manifest.permission.BLUETOOTH_CONNECT)
                    && permissions.get(Manifest.permission.BLUETOOTH_CONNECT)
                    && permissions.containsKey(Manifest.permission.BLUETOOTH_SCAN)
                    && permissions.get(Manifest.permission.BLUETOOTH_SCAN);
            audioPermission = permissions.containsKey(Manifest.permission.RECORD_AUDIO)
                    && permissions.get(Manifest.permission.RECORD_AUDIO);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and 11, any one of coarse, fine or background grants location;
            // bluetooth and notification keep their true defaults.
            location = permissions.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)
                    && permissions.get(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || permissions.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)
                    && permissions.get(Manifest.permission.ACCESS_FINE_LOCATION)
                    || permissions.containsKey(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    && permissions.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            background = permissions.containsKey(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    && permissions.get(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            audioPermission = permissions.containsKey(Manifest.permission.RECORD_AUDIO)
                    && permissions.get(Manifest.permission.RECORD_AUDIO);
        } else {
            // Below Android 10, coarse or fine is enough, and background keeps its true default.
            location = permissions.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)
                    && permissions.get(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || permissions.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)
                    && permissions.get(Manifest.permission.ACCESS_FINE_LOCATION);
            audioPermission = permissions.containsKey(Manifest.permission.RECORD_AUDIO)
                    && permissions.get(Manifest.permission.RECORD_AUDIO);
        }

        return new PermissionState(storage, location, background, bluetooth, audioPermission, notification);
    }

    private static HashMap<String, Boolean> checkPermissions(Context context)
    {
        HashMap<String, Boolean> permissions = new HashMap<>();

        for (String permission : requiredPermissions()) {
            // Background location is only checked from API 29
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    || !permission.equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    // Notification permission is only checked from API 33
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    || !permission.equalsIgnoreCase(Manifest.permission.POST_NOTIFICATIONS))) {
                // Context.checkSelfPermission gives the grant at call time. Skipped permissions
                // stay out of the map; buildState does not read them at those levels, so they take
                // its defaults.
                permissions.put(permission, (context.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED));
            }
        }

        return permissions;
    }

    /**
     * check if applicable is declared in own manifest
     *
     * @param permission
     * @return true if the permission is requested in the manifest
     */
    public static boolean isDeclared(Context context, final String permission)
    {
        boolean declared = false;

        // Any failure reading the package info counts as not declared. Matching is exact and
        // case-sensitive.
        try {
            String[] declaredPermissions = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;

            // requestedPermissions is null when the manifest requests nothing.
            if (declaredPermissions != null) {
                for (String declaredPermission : declaredPermissions) {
                    if (declaredPermission.equals(permission)) {
                        declared = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // treated as not declared
        }

        return declared;
    }

    public static boolean hasStorageAccess()
    {
        return checkAllPermissions().isStorageGranted();
    }

    public static boolean hasLocationAccess()
    {
        return checkAllPermissions().isLocationGranted();
    }

    public static boolean shouldShowRationale(Activity activity)
    {
        // True if the system would show a rationale for any one location permission; from Android
        // 10 background location is included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            activity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasBluetoothAccess()
    {
        return checkAllPermissions().isBluetoothGranted();
    }

    public static boolean hasAudioAccess()
    {
        return checkAllPermissions().isAudioGranted();
    }

    public static boolean hasNotificationAccess()
    {
        return checkAllPermissions().isNotificationGranted();
    }

    public static void requestLocationPermissions(Activity activity, int requestCode)
    {
        // Android 14 and later ask only for background, Android 11 to 13 only coarse and fine,
        // Android 10 all three together, and older levels coarse and fine. Results arrive in
        // onRequestPermissionsResult under requestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityCompat.requestPermissions(activity, backgroundLocation,
                    requestCode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(activity, locationApi29,
                    requestCode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity, locationWithBackground,
                    requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, locationLegacy,
                    requestCode);
        }
    }

    public static void requestBluetoothPermissions(Activity activity, int requestCode)
    {
        // Does nothing below Android 12, where these are not runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                    activity,
                    bluetoothPermissions,
                    requestCode);
        }
    }

    public static void requestStorageAndLocation(Activity activity, int requestCode)
    {
        // From Android 10 only coarse and fine location are requested; storage and audio are asked
        // for only below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity, locationApi29, requestCode);
        } else {
            ActivityCompat.requestPermissions(
                    activity,
                    storageAndAudioLegacy,
                    requestCode);
        }
    }

    public static void requestNotificationPermission(Activity activity, int requestCode)
    {
        // Does nothing below Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            ActivityCompat.requestPermissions(activity, notificationPermission, requestCode);
        }
    }

    public static void requestAudioPermission(Activity activity, int requestCode)
    {
    	// Sent at every OS level, without checking the current grant first.
    	ActivityCompat.requestPermissions(activity, audioPermission, requestCode);
    }
}
