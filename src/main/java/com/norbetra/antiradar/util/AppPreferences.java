package com.norbetra.antiradar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.preference.PreferenceManager;

import com.norbetra.antiradar.NavApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Centralized access to all app preferences stored in SharedPreferences.
 * Simple boolean/value preferences use getters/setters directly.
 * Complex initialization, filtering, or logic stays in explicit methods.
 */
public abstract class AppPreferences {

    // ===== PASSWORD / PURCHASE =====
    public static boolean isAlwaysAllowed() {
        return true;
    }

    public static void setAppLoginCredentials(final String username, final String password) {
        NavApplication.prefs()
                .edit()
                .putString("AppUsernameLogin", username)
                .putString("AppSecretLogin", password).apply();
    }

    public static String getAppUsernameLogin() {
        return NavApplication.prefs().getString("AppUsernameLogin", "");
    }

    public static String getAppSecretLogin() {
        return NavApplication.prefs().getString("AppSecretLogin", "");
    }

    public static String getAppUsername() {
        return NavApplication.prefs().getString("AppUsername", "");
    }

    /**
     * Always true.
     */
    public static boolean isSupportedOnDevice() {
        return true;
    }

    /**
     * Always true.
     */
    public static boolean isAlwaysPermitted() {
        return true;
    }

    // ===== VERSION TRACKING =====
    public static boolean checkResourceVersionChanged() {
        SharedPreferences preferences = NavApplication.prefs();
        int last = preferences.getInt("LastResourceVersion", 0);
        boolean changed = (last / 100) != 38;
        if (changed) {
            NavApplication.prefs().edit()
                    .putInt("LastResourceVersion", 3814).apply();
        }
        return changed;
    }

    public static boolean consumeVersionUpdate() {
        SharedPreferences preferences = NavApplication.prefs();
        int last = preferences.getInt("LastUpdateVersion", 0);
        boolean updated = last != 3814;
        if (updated) {
            NavApplication.prefs().edit()
                    .putInt("LastUpdateVersion", 3814).apply();
        }
        return updated;
    }

    /**
     * Returns true if the app was first installed with the current version.
     */
    public static boolean isInstalledInCurrentVersion() {
        return getFirstInstallVersion() == 3814;
    }

    // ===== INITIALIZATION =====

    /**
     * Initializes preference defaults and migrations.
     */
    public static void initPreferences(final Context context) {
        PreferenceManager.setDefaultValues(context, 2132082691, false);
        checkMapsMovedToInternalStorage();
        initFirstInstall();
    }

    // ===== DIRECT BOOLEAN PREFERENCES (values) =====

    /**
     * Whether to start on Bluetooth connection.
     * Key: "StartOnBluetooth"
     */
    public static boolean isStartOnBluetooth() {
        return NavApplication.prefs().getBoolean("StartOnBluetooth", false);
    }

    public static void setStartOnBluetooth(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("StartOnBluetooth", enabled).apply();
    }

    /**
     * Whether to stop on Bluetooth disconnection.
     * Key: "StopOnBluetooth"
     */
    public static boolean isStopOnBluetooth() {
        return NavApplication.prefs().getBoolean("StopOnBluetooth", false);
    }

    public static void setStopOnBluetooth(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("StopOnBluetooth", enabled).apply();
    }

    /**
     * Whether to accept all Bluetooth devices or only filtered ones.
     * Key: "BluetoothAllDevices"
     */
    public static boolean isBluetoothAllDevices() {
        return NavApplication.prefs().getBoolean("BluetoothAllDevices", true);
    }

    public static void setBluetoothAllDevices(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("BluetoothAllDevices", enabled).apply();
    }

    /**
     * Saved set of Bluetooth devices.
     * Key: "BluetoothDeviceList"
     */
    public static Set<String> getBluetoothDeviceList() {
        return NavApplication.prefs().getStringSet("BluetoothDeviceList", new HashSet<String>());
    }

    public static void setBluetoothDeviceList(final Set<String> deviceSet) {
        NavApplication.prefs().edit().remove("BluetoothDeviceList").apply();
        NavApplication.prefs().edit().putStringSet("BluetoothDeviceList", deviceSet).apply();
    }

    public static void clearBluetoothDeviceList() {
        NavApplication.prefs().edit().remove("BluetoothDeviceList").apply();
    }

    /**
     * Whether to start on GPS.
     * Key: "StartOnGPS"
     */
    public static boolean isStartOnGps() {
        return NavApplication.prefs().getBoolean("StartOnGPS", false);
    }

    public static void setStartOnGps(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("StartOnGPS", enabled).apply();
    }

    /**
     * Whether to stop on GPS.
     * Key: "StopOnGPS"
     */
    public static boolean isStopOnGps() {
        return NavApplication.prefs().getBoolean("StopOnGPS", false);
    }

    public static void setStopOnGps(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("StopOnGPS", enabled).apply();
    }

    /**
     * Whether to start when the device is connected to a dock.
     * Key: "StartOnDock"
     */
    public static boolean isStartOnDock() {
        return NavApplication.prefs().getBoolean("StartOnDock", false);
    }

    public static void setStartOnDock(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("StartOnDock", enabled).apply();
    }

    /**
     * Whether to stop when the device is disconnected from a dock.
     * Key: "StopOnDock"
     */
    public static boolean isStopOnDock() {
        return NavApplication.prefs().getBoolean("StopOnDock", false);
    }

    public static void setStopOnDock(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("StopOnDock", enabled).apply();
    }

    /**
     * Whether to start when the device starts charging.
     * Key: "StartOnCharging"
     */
    public static boolean isStartOnCharging() {
        return NavApplication.prefs().getBoolean("StartOnCharging", false);
    }

    public static void setStartOnCharging(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("StartOnCharging", enabled).apply();
    }

    /**
     * Whether to stop when the device stops charging.
     * Key: "StopOnCharging"
     */
    public static boolean isStopOnCharging() {
        return NavApplication.prefs().getBoolean("StopOnCharging", false);
    }

    public static void setStopOnCharging(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("StopOnCharging", enabled).apply();
    }

    /**
     * Whether to start on device boot.
     * Key: "StartOnBootEnabled"
     */
    public static boolean isStartOnBootEnabled() {
        return NavApplication.prefs().getBoolean("StartOnBootEnabled", false);
    }

    public static void setStartOnBootEnabled(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("StartOnBootEnabled", enabled).apply();
    }

    /**
     * Whether the app should work in background.
     * Key: "workBackground"
     */
    public static boolean isWorkInBackground() {
        return NavApplication.prefs().getBoolean("workBackground", true);
    }

    public static void setWorkBackground(boolean enabled) {
        NavApplication.prefs().edit().putBoolean("workBackground", enabled).apply();
    }

    // ===== BACKGROUND ERROR WARNINGS =====

    /**
     * Whether the background location error warning has been counted more than twice.
     * Key: "backgroundLocationErrorAnnoying"
     */
    public static boolean isBackgroundLocationErrorAnnoying() {
        return NavApplication.prefs().getInt("backgroundLocationErrorAnnoying", 0)
                > 2;
    }

    /**
     * Increments the background error warning counter.
     */
    public static void incrementBackgroundLocationErrorAnnoying() {
        int value = NavApplication.prefs().getInt("backgroundLocationErrorAnnoying", 0);
        NavApplication.prefs().edit()
                .putInt("backgroundLocationErrorAnnoying", value + 1).apply();
    }

    // ===== LOCATION ERROR WARNINGS =====

    /**
     * Whether the location error warning has been counted more than twice.
     * Key: "locationErrorAnnoying"
     */
    public static boolean isLocationErrorAnnoying() {
        return NavApplication.prefs().getInt("locationErrorAnnoying", 0)
                > 2;
    }

    /**
     * Increments the location error warning counter.
     */
    public static void incrementLocationErrorAnnoying() {
        int value = NavApplication.prefs().getInt("locationErrorAnnoying", 0);
        NavApplication.prefs().edit()
                .putInt("locationErrorAnnoying", value + 1).apply();
    }

    // ===== WINDOW OVERLAP ERROR WARNINGS =====

    /**
     * Whether the window overlap error warning has been counted more than twice.
     * Key: "windowOverlapErrorAnnoying"
     */
    public static boolean isWindowOverlapErrorAnnoying() {
        return NavApplication.prefs().getInt("windowOverlapErrorAnnoying", 0)
                > 2;
    }

    /**
     * Increments the window overlap error warning counter.
     */
    public static void incrementWindowOverlapErrorAnnoying() {
        int value = NavApplication.prefs().getInt("windowOverlapErrorAnnoying", 0);
        NavApplication.prefs().edit()
                .putInt("windowOverlapErrorAnnoying", value + 1).apply();
    }

    // ===== BLUETOOTH PERMISSION WARNINGS =====

    /**
     * Whether the Bluetooth permission prompt has been counted more than twice.
     * Key: "bluetoothPermissionAnnoying"
     */
    public static boolean isBluetoothPermissionAnnoying() {
        return NavApplication.prefs().getInt("bluetoothPermissionAnnoying", 0)
                > 2;
    }

    /**
     * Increments the Bluetooth permission prompt counter.
     */
    public static void incrementBluetoothPermissionAnnoying() {
        int value = NavApplication.prefs().getInt("bluetoothPermissionAnnoying", 0);
        NavApplication.prefs().edit()
                .putInt("bluetoothPermissionAnnoying", value + 1).apply();
    }

    // ===== FIRST INSTALL =====

    /**
     * Counts launches and records the first install version on the first launch.
     */
    private static void initFirstInstall() {
        int launch = NavApplication.prefs().getInt("LaunchNumber", 0);
        NavApplication.prefs().edit().putInt("LaunchNumber", launch + 1).apply();

        if (launch == 0 && getFirstInstallVersion() == 0) {
            NavApplication.prefs().edit().putInt("FirstInstallVersion", 3814).apply();
        }

        updateSessionCount();
    }

    public static int getFirstInstallVersion() {
        return NavApplication.prefs().getInt("FirstInstallVersion", 0);
    }

    // ===== MAP MOVE MIGRATION =====

    /**
     * Checks whether the one-time map files migration to internal storage
     * needs to be performed. Called from initPreferences().
     */
    public static void checkMapsMovedToInternalStorage() {
        if (AppPreferences.isAlwaysPermitted()) return;

        final boolean firstInstall = getFirstInstallVersion() == 0;
        if (firstInstall || SystemHelper.isFeatureAvailable()) {
            setMapsMovedToInternalStorage(true);
        }
    }

    /**
     * Sets the flag indicating that map files have been migrated to internal storage.
     *
     * Key: "MapsMovedToInternalStorage"
     */
    public static void setMapsMovedToInternalStorage(final boolean movedToInternalStorage) {
        NavApplication.prefs().edit().putBoolean("MapsMovedToInternalStorage", movedToInternalStorage).apply();
    }

    // ===== WHATS NEW =====

    /**
     * Returns the version code of the last shown "What's New" dialog.
     * Key: "WhatsNewShownVersion"
     */
    public static int getWhatsNewShownVersion() {
        return NavApplication.prefs().getInt("WhatsNewShownVersion", 0);
    }

    public static void markWhatsNewShown() {
        NavApplication.prefs().edit().putInt("WhatsNewShownVersion", 3814).apply();
    }

    // ===== FEEDBACK =====

    /**
     * Whether to show feedback prompt to old users.
     * Key: "ShowFeedbackToOldUser06"
     */
    public static boolean isShowFeedbackToOldUser06() {
        return NavApplication.prefs().getBoolean("ShowFeedbackToOldUser06", false);
    }

    public static void setShowFeedbackToOldUser06(boolean value) {
        NavApplication.prefs().edit().putBoolean("ShowFeedbackToOldUser06", value).apply();
    }

    /**
     * Whether the first-start dialog has been shown.
     * Key: "FirstStartDialogSeen04"
     */
    public static boolean isFirstStartDialogSeen04() {
        return NavApplication.prefs().getBoolean("FirstStartDialogSeen04", false);
    }

    public static void markFirstStartDialogSeen() {
        NavApplication.prefs().edit().putBoolean("FirstStartDialogSeen04", true).apply();
    }

    /**
     * Whether the purchase flow dialog has been shown.
     * Key: "PurchaseFlowShowed05"
     */
    public static boolean isPurchaseFlowShowed05() {
        return NavApplication.prefs().getBoolean("PurchaseFlowShowed05", false);
    }

    public static void setPurchaseFlowShowed05(boolean value) {
        NavApplication.prefs().edit().putBoolean("PurchaseFlowShowed05", value).apply();
    }

    // ===== SESSION COUNT =====

    /**
     * Returns the total number of app sessions (counted once per calendar day).
     * Key: "AppSessionCount"
     */
    public static int getAppSessionCount() {
        return NavApplication.prefs().getInt("AppSessionCount", 0);
    }

    private static void updateSessionCount() {
        final long lastSession = NavApplication.prefs().getLong("LastSessionTimestamp", 0L);
        if (DateUtils.isToday(lastSession)) {
            return;
        }
        NavApplication.prefs().edit().putLong("LastSessionTimestamp", System.currentTimeMillis()).apply();

        incrementCounter("AppSessionCount");
    }

    // ===== RATED DIALOGS =====

    /**
     * Whether the "rated" dialog has been shown for a given class.
     * Key: "RatedDialog02" + className
     */
    public static boolean isRatedDialogShown(final Class<?> notificationClass) {
        final String key = "RatedDialog02" + notificationClass.getSimpleName();
        return NavApplication.prefs().getBoolean(key, false);
    }

    public static void markRatedDialogShown(final Class<?> notificationClass) {
        final String key = "RatedDialog02" + notificationClass.getSimpleName();
        NavApplication.prefs().edit().putBoolean(key, true).apply();
    }

    /**
     * Whether the rate time was recorded today.
     * Key: "timeToRate"
     */
    public static boolean wasRatedToday() {
        return DateUtils.isToday(NavApplication.prefs().getLong("timeToRate", 0));
    }

    public static void recordRateTime() {
        NavApplication.prefs().edit().putLong("timeToRate", System.currentTimeMillis()).apply();
    }

    /**
     * Whether the last rated session is at least the given count.
     * Key: "LastRatedSession"
     */
    public static boolean hasRatedSession(final int minSessionCount) {
        return NavApplication.prefs().getInt("LastRatedSession", 0) >= minSessionCount;
    }

    public static void setLastRatedSession(final int session) {
        NavApplication.prefs().edit()
                .putInt("LastRatedSession", session).apply();
    }

    // ===== APP LOCALE =====

    /**
     * Returns the saved app locale string.
     * Key: "appLocale"
     */
    public static String getAppLocale() {
        return NavApplication.prefs().getString("appLocale", "");
    }

    public static void setAppLocale(final String locale) {
        NavApplication.prefs().edit().putString("appLocale", locale).apply();
    }

    // ===== SYNC SETTINGS (time-based) =====

    /**
     * Whether server settings need to be synced (once per day).
     * Compares last sync date with current date.
     * Key: "timeToSyncServerSettings"
     */
    public static boolean isSyncServerSettingsDue() {
        long time = NavApplication.prefs().getLong("timeToSyncServerSettings", 0);
        return !DateUtils.isToday(time);
    }

    public static void recordSyncServerSettingsTime() {
        NavApplication.prefs().edit()
                .putLong("timeToSyncServerSettings", System.currentTimeMillis()).apply();
    }

    // ===== TTLA =====

    public static long getTtla() {
        return NavApplication.prefs().getLong("ttla", -1L);
    }

    public static void setTtlaTime(final long time) {
        NavApplication.prefs().edit().putLong("ttla", time).apply();
    }

    // ===== PROFILE SYNC =====

    public static long getProfileSyncTime() {
        return NavApplication.prefs().getLong("ProfileSyncTime", 0L);
    }

    public static void setProfileSyncTime(final long time) {
        NavApplication.prefs().edit().putLong("ProfileSyncTime", time).apply();
    }

    // ===== WIDGET POSITIONS =====

    /**
     * Stored background widget coordinates.
     * Keys: "backgroundWidgetX", "backgroundWidgetY"
     */
    public static int getBackgroundWidgetX() {
        return NavApplication.prefs().getInt("backgroundWidgetX", 0);
    }

    public static void setBackgroundWidgetX(int x) {
        NavApplication.prefs().edit().putInt("backgroundWidgetX", x).apply();
    }

    public static int getBackgroundWidgetY() {
        return NavApplication.prefs().getInt("backgroundWidgetY", 0);
    }

    public static void setBackgroundWidgetY(int y) {
        NavApplication.prefs().edit().putInt("backgroundWidgetY", y).apply();
    }

    // ===== ACTIVE START UP APP =====

    public static String getActiveStartUpAppScheme() {
        return NavApplication.prefs().getString("activeStartUpAppScheme", "");
    }

    public static void setActiveStartUpAppScheme(final String scheme) {
        NavApplication.prefs().edit().putString("activeStartUpAppScheme", scheme).apply();
    }

    public static void setActiveStartUpAppRequiredLocation(final boolean required) {
        NavApplication.prefs().edit()
                .putBoolean("activeStartUpAppRequiredLocation", required).apply();
    }

    // ===== CREDENTIALS STORAGE =====

    public static boolean hasAppCredentials() {
        return NavApplication.prefs().contains("AppUsername")
                && NavApplication.prefs().contains("AppSecret");
    }

    public static void clearAppCredentials() {
        setTtlaTime(-1);
        NavApplication.prefs()
                .edit()
                .remove("AppUsername")
                .remove("AppSecret").apply();
    }

    public static void copyCredentialsToLogin() {
        NavApplication.prefs()
                .edit()
                .putString("AppUsername", getAppUsernameLogin())
                .putString("AppSecret", getAppSecretLogin()).apply();
    }

    // ===== RESTORE PURCHASE =====

    /**
     * Whether the restore purchase attempt has been tried.
     * Key: "tried_restore_purchase"
     */
    public static boolean isRestorePurchaseTried() {
        return NavApplication.prefs().getBoolean("tried_restore_purchase", false);
    }

    public static void markRestorePurchaseTried() {
        NavApplication.prefs().edit().putBoolean("tried_restore_purchase", true).apply();
    }

    // ===== RUSSIA SPEEDCAMS =====

    public static void markRussianSpeedcamsPurchased() {
        NavApplication.prefs().edit().putBoolean("RussianSpeedcamsPurchased", true).apply();
    }

    // ===== REFT =====

    public static String getReft() {
        return NavApplication.prefs().getString("reft", "");
    }

    public static void setReft(final String value) {
        NavApplication.prefs().edit().putString("reft", value).apply();
    }

    // ===== ACCT =====

    public static String getAcct() {
        return NavApplication.prefs().getString("acct", "");
    }

    public static void setAcct(final String value) {
        NavApplication.prefs().edit().putString("acct", value).apply();
    }

    // ===== LICENSE UPDATE =====

    /**
     * Whether the license update screen has been seen.
     * Key: "UpdateLicenseSeen"
     */
    public static boolean isUpdateLicenseSeen() {
        return NavApplication.prefs().getBoolean("UpdateLicenseSeen", false);
    }

    public static void markUpdateLicenseSeen() {
        NavApplication.prefs().edit().putBoolean("UpdateLicenseSeen", true).apply();
    }

    // ===== RUSTORE =====

    /**
     * Whether the RuStore settings reset has been marked.
     * Key: "rustore_reset_settings"
     */
    public static boolean isRustoreResetSettings() {
        return NavApplication.prefs().getBoolean("rustore_reset_settings", false);
    }

    public static void markRustoreResetSettings() {
        NavApplication.prefs().edit().putBoolean("rustore_reset_settings", true).apply();
    }

    // ===== PRIVATE HELPERS =====

    private static int incrementCounter(final String key) {
        int value = NavApplication.prefs().getInt(key, 0);
        NavApplication.prefs().edit().putInt(key, value + 1).apply();
        return value;
    }

    // ===== INTRO =====

    public static boolean isIntroShown() {
        return NavApplication.prefs().getBoolean("IntroShown", false);
    }

    public static void markIntroShown() {
        NavApplication.prefs().edit().putBoolean("IntroShown", true).apply();
    }

    public static void setFirstRun(boolean firstRun) {
        NavApplication.prefs().edit().putBoolean("FirstRun", firstRun).apply();
    }

    /**
     * The installed app's version code, 0 when the package manager doesn't know it.
     */
    public static int getVersionCode() {
        try {
            Context context = NavApplication.get();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
