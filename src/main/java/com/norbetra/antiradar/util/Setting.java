/*
 * Holds the app's settings as named keys that are read and written through native methods. Most
 * public getters and setters fix one key string, type and default, and the private save and load
 * helpers pass straight through to the matching native call. Several public methods are second
 * names for the same key, so writing under either name changes what both read. Generic keyed calls
 * such as isFlagOn, loadLongOrZero, setLong and setBoolean reach keys that have no named accessor.
 * RequestHelper reads and writes the overlay, overlay-ask, Bluetooth and widget-size keys here.
 */
package com.norbetra.antiradar.util;

public abstract class Setting {
    /**
     * Every write in this class ends in one of these five calls, chosen by the value's type.
     */
    private static native void nativeSaveBoolean(String name, boolean value);
    private static native void nativeSaveString(String name, String value);
    private static native void nativeSaveLong(String name, long value);
    private static native void nativeSaveInt(String name, int value);
    private static native void nativeSaveDouble(String name, double value);
    /**
     * Every load passes the key together with a default chosen by its getter.
     */
    private static native String nativeLoadString(String name, String defaultValue);
    /**
     * Seven boolean loaders share one signature, and each getter is tied to one of them, so moving
     * a getter to another loader changes which native call reads its key.
     */
    private static native boolean nativeLoadBoolean0(String name, boolean defaultValue);
    private static native boolean nativeLoadBoolean1(String name, boolean defaultValue);
    private static native boolean nativeLoadBoolean2(String name, boolean defaultValue);
    private static native boolean nativeLoadBoolean3(String name, boolean defaultValue);
    private static native boolean nativeLoadBoolean4(String name, boolean defaultValue);
    private static native boolean nativeLoadBoolean5(String name, boolean defaultValue);
    private static native boolean nativeLoadBoolean6(String name, boolean defaultValue);
    private static native long nativeLoadLong(String name, long defaultValue);
    private static native int nativeLoadInt(String name, int defaultValue);
    private static native double nativeLoadDouble(String name, double defaultValue);

    /**
     * The private save and load helpers add nothing to the native calls, so a change here affects
     * every key of that type.
     */
    private static void saveInt(String key, int value) {
        nativeSaveInt(key, value);
    }

    private static void saveString(String key, String value) {
        nativeSaveString(key, value);
    }

    private static void saveBoolean(String key, boolean value) {
        nativeSaveBoolean(key, value);
    }

    private static void saveLong(String key, long value) {
        nativeSaveLong(key, value);
    }

    private static void saveDouble(String key, double value) {
        nativeSaveDouble(key, value);
    }

    /**
     * String getters without a default of their own come through here with an empty default.
     */
    private static String loadString(String key) {
        return loadStringWithDefault(key, "");
    }

    private static String loadStringWithDefault(String key, String defaultValue) {
        return nativeLoadString(key, defaultValue);
    }

    private static boolean loadFlag0(String key, boolean defaultValue) {
        return nativeLoadBoolean0(key, defaultValue);
    }

    private static boolean loadFlag1(String key, boolean defaultValue) {
        return nativeLoadBoolean1(key, defaultValue);
    }

    private static boolean loadFlag2(String key, boolean defaultValue) {
        return nativeLoadBoolean2(key, defaultValue);
    }

    private static boolean loadFlag3(String key, boolean defaultValue) {
        return nativeLoadBoolean3(key, defaultValue);
    }

    private static boolean loadFlag4(String key, boolean defaultValue) {
        return nativeLoadBoolean4(key, defaultValue);
    }

    private static boolean loadFlag5(String key, boolean defaultValue) {
        return nativeLoadBoolean5(key, defaultValue);
    }

    private static boolean loadFlag6(String key, boolean defaultValue) {
        return nativeLoadBoolean6(key, defaultValue);
    }

    private static long loadLong(String key, long defaultValue) {
        return nativeLoadLong(key, defaultValue);
    }

    private static int loadInt(String key, int defaultValue) {
        return nativeLoadInt(key, defaultValue);
    }

    private static double loadDouble(String key, double defaultValue) {
        return nativeLoadDouble(key, defaultValue);
    }

    /**
     * Reads with a default of 1.0; no range check is made here on either read or write.
     */
    public static double getSoundVolume() {
        return loadDouble("sound_volume", 1.0);
    }
    public static void setSoundVolume(double value) {
        saveDouble("sound_volume", value);
    }

    public static boolean isSoundDucking() {
        return loadFlag2("sound_ducking", true);
    }
    public static void setSoundDucking(boolean value) {
        saveBoolean("sound_ducking", value);
    }

    public static boolean isUseGoogleLocationService() {
        return loadFlag5("use_google_location_service", true);
    }
    public static void setUseGoogleLocationService(boolean value) {
        saveBoolean("use_google_location_service", value);
    }

    public static boolean isSilentDuringCall() {
        return loadFlag2("silent_during_call", false);
    }
    public static void setSilentDuringCall(boolean value) {
        saveBoolean("silent_during_call", value);
    }

    public static boolean isSpeedometerOn() {
        return loadFlag6("speedometer_on", true);
    }
    public static void setSpeedometerOn(boolean value) {
        saveBoolean("speedometer_on", value);
    }

    public static String getVoiceLanguage() {
        return loadString("voice_language");
    }
    public static void setVoiceLanguage(String value) {
        saveString("voice_language", value);
    }

    public static int getVoiceDesiredOutput() {
        return loadInt("voice_desired_output", 0);
    }
    public static void setVoiceDesiredOutput(int value) {
        saveInt("voice_desired_output", value);
    }

    /** Screen brightness chosen in the general settings, a fraction 0..1. */
    public static double getBrightness() {
        return loadDouble("brightness", 1.0);
    }
    public static void setBrightness(double value) {
        saveDouble("brightness", value);
    }

    public static int getVolumeType() {
        return loadInt("volume_type", 0);
    }
    public static void setVolumeType(int value) {
        saveInt("volume_type", value);
    }

    /** Index of the add-object button shown at rest (the last one used). */
    public static int getDefaultAddButton() {
        return loadInt("default_add_button", 0);
    }
    public static void setDefaultAddButton(int value) {
        saveInt("default_add_button", value);
    }

    /**
     * Getter only: every int writer here is private or tied to another key, so this key can't be
     * set through Setting.
     */
    public static int getLocalNotificationsType() {
        return loadInt("local_notifications_type", 0);
    }

    public static double getVoiceVolume() {
        return loadDouble("voice_volume", 1.0);
    }
    public static void setVoiceVolume(double value) {
        saveDouble("voice_volume", value);
    }

    /**
     * voice_enabled is written only by setVoiceEnabled and read by three getters with the same
     * default: this one through loadFlag0, and isVoiceEnabledAlt and isVoiceEnabledCheck through
     * loadFlag2.
     */
    public static boolean isVoiceEnabled() {
        return loadFlag0("voice_enabled", true);
    }
    public static void setVoiceEnabled(boolean value) {
        saveBoolean("voice_enabled", value);
    }

    /**
     * The app's sound on/off switch is the voice switch.
     */
    public static boolean isSoundEnabled() {
        return isVoiceEnabled();
    }

    /**
     * Whether location keeps running when a car launcher session ends.
     */
    public static boolean isLocationPersistent() {
        // No named setter; setBoolean with the key location_persistent is the only way to write it
        // from this class.
        return loadFlag0("location_persistent", false);
    }

    /**
     * A separate key from lighting_mode and day_night_mode, though all three default to 3;
     * changing one leaves the others alone.
     */
    public static int getBackgroundNotificationsLightMode() {
        return loadInt("background_notifications_light_mode", 3);
    }
    public static void setBackgroundNotificationsLightMode(int value) {
        saveInt("background_notifications_light_mode", value);
    }

    public static boolean isVoiceEnabledAlt() {
        return loadFlag2("voice_enabled", true);
    }

    public static boolean isBackgroundNotificationsTransparencyBackground() {
        return loadFlag0("background_notifications_transparency_background", true);
    }
    public static void setBackgroundNotificationsTransparencyBackground(boolean value) {
        saveBoolean("background_notifications_transparency_background", value);
    }

    /**
     * The main, start and end widget colours are three separate string keys, each read with an
     * empty default.
     */
    public static String getBackgroundWidgetMainColor() {
        return loadString("background_widget_main_color");
    }
    public static void setBackgroundWidgetMainColor(String color) {
        saveString("background_widget_main_color", color);
    }

    public static String getBackgroundWidgetMainEndColor() {
        return loadString("background_widget_main_end_color");
    }
    public static void setBackgroundWidgetMainEndColor(String color) {
        saveString("background_widget_main_end_color", color);
    }

    public static String getBackgroundWidgetMainStartColor() {
        return loadString("background_widget_main_start_color");
    }
    public static void setBackgroundWidgetMainStartColor(String color) {
        saveString("background_widget_main_start_color", color);
    }

    public static boolean isVoiceEnabledCheck() {
        return loadFlag2("voice_enabled", true);
    }

    /**
     * The getter and setter share this exact key string; a value saved under one spelling is not
     * read under another, so both must change together.
     */
    public static int getBackgroundAlertSize() {
        return loadInt("backround_alert_size", 0);
    }
    public static void setBackgroundAlertSize(int value) {
        saveInt("backround_alert_size", value);
    }

    public static int getBackgroundAlertPosition() {
        return loadInt("background_alert_position", 0);
    }
    public static void setBackgroundAlertPosition(int value) {
        saveInt("background_alert_position", value);
    }

    /**
     * Can only switch the key on; switching it off needs setBoolean with storage_optimization and
     * false.
     */
    public static void enableStorageOptimization() {
        saveBoolean("storage_optimization", true);
    }
    public static boolean isStorageOptimization() {
        return loadFlag2("storage_optimization", false);
    }

    public static boolean isAlertUnlockScreen() {
        return loadFlag3("alert_unlock_screen", false);
    }
    public static void setAlertUnlockScreen(boolean value) {
        saveBoolean("alert_unlock_screen", value);
    }

    /**
     * RequestHelper.checkPermissions offers the overlay dialog only while this is false, and
     * handleOverlayResult clears it before retrying the overlay screen.
     */
    public static boolean isOverlapWindowsPermissionAsk() {
        return loadFlag4("overlap_windows_permission_ask", false);
    }
    public static void setOverlapWindowsPermissionAsk(boolean value) {
        saveBoolean("overlap_windows_permission_ask", value);
    }

    public static boolean isVoteMobileOnBackgroundWidget() {
        return loadFlag2("vote_mobile_on_background_widget", true);
    }
    public static void setVoteMobileOnBackgroundWidget(boolean value) {
        saveBoolean("vote_mobile_on_background_widget", value);
    }

    public static boolean isShowZoomButtons() {
        return loadFlag2("show_zoom_buttons", true);
    }
    public static void setShowZoomButtons(boolean value) {
        saveBoolean("show_zoom_buttons", value);
    }

    /**
     * RequestHelper stores false here before opening the overlay screen and true once the grant is
     * seen; setOverlayPermitted writes the same key, which is read through loadFlag3 while the ask
     * key uses loadFlag4.
     */
    public static boolean isOverlapWindowsPermission() {
        return loadFlag3("overlap_windows_permission", false);
    }
    public static void setOverlapWindowsPermission(boolean value) {
        saveBoolean("overlap_windows_permission", value);
    }

    public static int getPipWindowType() {
        return loadInt("pip_window_type", 1);
    }
    public static void setPipWindowType(int value) {
        saveInt("pip_window_type", value);
    }

    /**
     * On API 31 and up RequestHelper.checkPermissions resets this to false when runtime Bluetooth
     * access is missing, and the Bluetooth dialog's positive button resets it before requesting.
     */
    public static boolean isBluetoothPermission() {
        return loadFlag3("bluetooth_permission", false);
    }
    public static void setBluetoothPermission(boolean value) {
        saveBoolean("bluetooth_permission", value);
    }

    public static boolean isGpsAutoTurnOff() {
        return loadFlag2("gps_auto_turn_off", false);
    }
    public static void setGpsAutoTurnOff(boolean value) {
        saveBoolean("gps_auto_turn_off", value);
    }

    public static boolean isGpsStatusCheck() {
        return loadFlag2("gps_status_check", false);
    }
    public static void setGpsStatusCheck(boolean value) {
        saveBoolean("gps_status_check", value);
    }

    public static boolean isShowCamProOnBackgroundNotifications() {
        return loadFlag2("show_cam_pro_on_background_notifications", true);
    }
    public static void setShowCamProOnBackgroundNotifications(boolean value) {
        saveBoolean("show_cam_pro_on_background_notifications", value);
    }

    public static boolean isBackgroundNotificationsVeracity() {
        return loadFlag3("background_notifications_veracity", true);
    }
    public static void setBackgroundNotificationsVeracity(boolean value) {
        saveBoolean("background_notifications_veracity", value);
    }

    /**
     * The default 2 is nonzero, so with nothing stored RequestHelper counts this as a reason to
     * offer the overlay dialog; only 0 removes that reason.
     */
    public static int getBackgroundWidgetSizeType() {
        return loadInt("background_widget_size_type", 2);
    }
    public static void setBackgroundWidgetSizeType(int value) {
        saveInt("background_widget_size_type", value);
    }

    public static int getAddLiveObjectButtonType() {
        return loadInt("add_live_object_button_type", 0);
    }
    public static void setAddLiveObjectButtonType(int value) {
        saveInt("add_live_object_button_type", value);
    }

    public static int getBackgroundWidgetAllowHazards() {
        return loadInt("background_widget_allow_hazards", 1);
    }
    public static void setBackgroundWidgetAllowHazards(int value) {
        saveInt("background_widget_allow_hazards", value);
    }

    public static int getBackgroundWidgetTransparency() {
        return loadInt("background_widget_transparency", 100);
    }
    public static void setBackgroundWidgetTransparency(int value) {
        saveInt("background_widget_transparency", value);
    }

    public static int getAutoUpdatePeriod() {
        return loadInt("auto_update_period", 3);
    }
    public static void setAutoUpdatePeriod(int value) {
        saveInt("auto_update_period", value);
    }

    /**
     * Read with a 0 default through loadDoubleOrZero, unlike the volume and brightness doubles,
     * which default to 1.0.
     */
    public static double getAutoUpdateTime() {
        return loadDoubleOrZero("auto_update_time");
    }
    public static void setAutoUpdateTime(double value) {
        saveDouble("auto_update_time", value);
    }

    public static int getVoteMode() {
        return loadInt("vote_mode", 2);
    }
    public static void setVoteMode(int value) {
        saveInt("vote_mode", value);
    }

    public static String getWritableFolder() {
        return loadString("writable_folder");
    }
    public static void setWritableFolder(String value) {
        saveString("writable_folder", value);
    }

    public static String getRecordedVoiceLanguage() {
        return loadString("recorded_voice_language");
    }
    public static void setRecordedVoiceLanguage(String value) {
        saveString("recorded_voice_language", value);
    }

    public static String getCurrentSavedRoute() {
        return loadString("current_saved_route");
    }
    public static void setCurrentSavedRoute(String value) {
        saveString("current_saved_route", value);
    }

    /**
     * Generic long read for any caller-given key with a 0 default; setLong is its writer.
     */
    public static long loadLongOrZero(String key) {
        return loadLong(key, 0);
    }
    public static void setLong(String key, long value) {
        saveLong(key, value);
    }

    /**
     * Generic boolean writer for any key; the keys that only have getters here can be written
     * through it.
     */
    public static void setBoolean(String key, boolean value) {
        saveBoolean(key, value);
    }

    private static double loadDoubleOrZero(String key) {
        return loadDouble(key, 0);
    }

    public static int getDeviceWidth() {
        return loadInt("device_width", 0);
    }
    public static void setDeviceWidth(int deviceWidth) {
        saveInt("device_width", deviceWidth);
    }

    public static int getDeviceHeight() {
        return loadInt("device_height", 0);
    }
    public static void setDeviceHeight(int deviceHeight) {
        saveInt("device_height", deviceHeight);
    }

    public static int getDeviceDpi() {
        return loadInt("device_dpi", 0);
    }
    public static void setDeviceDpi(int deviceDpi) {
        saveInt("device_dpi", deviceDpi);
    }

    /**
     * Generic reads through loadFlag1 that differ only in the default passed: true for isFlagOn,
     * false for isFlagOff.
     */
    public static boolean isFlagOn(String key) {
        return loadFlag1(key, true);
    }
    public static boolean isFlagOff(String key) {
        return loadFlag1(key, false);
    }

    // ---- the same settings under the names the callers use ----

    /** The map is rendered at the device's size. */
    public static int getRenderWidth() {
        // The render and device accessors share the same three keys, so setRenderWidth(1080)
        // writes device_width, the key getDeviceWidth reads.
        return getDeviceWidth();
    }
    public static void setRenderWidth(int value) {
        setDeviceWidth(value);
    }

    public static int getRenderHeight() {
        return getDeviceHeight();
    }
    public static void setRenderHeight(int value) {
        setDeviceHeight(value);
    }

    public static int getRenderDpi() {
        return getDeviceDpi();
    }
    public static void setRenderDpi(int value) {
        setDeviceDpi(value);
    }

    /**
     * Second name for current_saved_route, read with an empty default.
     */
    public static String getSavedRouteKey() {
        return getCurrentSavedRoute();
    }
    public static void setSavedRouteKey(String value) {
        setCurrentSavedRoute(value);
    }

    /**
     * Reads bluetooth_permission, the key RequestHelper resets.
     */
    public static boolean hasBluetoothPermission() {
        return isBluetoothPermission();
    }

    /**
     * Writes overlap_windows_permission, the same key RequestHelper writes around the overlay
     * screen.
     */
    public static void setOverlayPermitted(boolean value) {
        setOverlapWindowsPermission(value);
    }

    /** The language of the app's texts: the one chosen in the settings, else the system's. */
    public static String getLanguage() {
        // A stored locale such as ru is returned unchanged; null, empty or def in any letter case,
        // such as DEF, falls back to the language code of the JVM's default locale.
        String locale = AppPreferences.getAppLocale();
        if (locale == null || locale.isEmpty() || locale.equalsIgnoreCase("def")) {
            return java.util.Locale.getDefault().getLanguage();
        }
        return locale;
    }

    /** The app's version name, sent along with chat messages. */
    public static String getSettingValue() {
        // Looks up versionName for this app's own package; any exception during the lookup returns
        // an empty string instead.
        try {
            android.content.Context context = com.norbetra.antiradar.NavApplication.get();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // ---- downloads ----

    /** The system download of the map with the key, 0 for none. */
    public static long getDownloadId(String mapKey) {
        // The key joins a prefix and the map key, so map key abc uses download_id_abc; under Java
        // string concatenation a null map key gives download_id_null.
        return loadLong("download_id_" + mapKey, 0);
    }
    public static void setDownloadId(String mapKey, long downloadId) {
        saveLong("download_id_" + mapKey, downloadId);
    }

    /**
     * storage_option is an int key separate from the boolean storage_optimization.
     */
    public static int getStorageOption() {
        return loadInt("storage_option", 0);
    }
    public static void setStorageOption(int value) {
        saveInt("storage_option", value);
    }

    public static double getUpdateThreshold() {
        return loadDouble("update_threshold", 0);
    }
    public static void setUpdateThreshold(double value) {
        saveDouble("update_threshold", value);
    }

    // ---- map screen ----

    public static int getAddButtonPosition() {
        // Getter only, like navigation_mode, pip_aspect_ratio, the notification mode, position and
        // style, lock_screen_style and wear_notification_mode below; Setting offers no way to
        // write these ints.
        return loadInt("add_button_position", 0);
    }

    public static int getDefaultMenuButton() {
        return loadInt("default_menu_button", 0);
    }
    public static void setDefaultMenuButton(int value) {
        saveInt("default_menu_button", value);
    }

    public static int getSavedPostIndex() {
        return loadInt("saved_post_index", 0);
    }
    public static void setSavedPostIndex(int value) {
        saveInt("saved_post_index", value);
    }

    public static int getPipAspectRatio() {
        return loadInt("pip_aspect_ratio", 0);
    }

    public static int getNavigationMode() {
        return loadInt("navigation_mode", 0);
    }

    /**
     * Boolean keys with only a getter, such as this one, minimal_mode and the notification and
     * lock-screen flags below, can be written only through setBoolean with the same key string.
     */
    public static boolean isTrackingEnabled() {
        return loadFlag1("tracking_enabled", true);
    }

    public static boolean isMinimalMode() {
        return loadFlag1("minimal_mode", false);
    }

    /** 1: the screen blinks when a hazard is announced. */
    public static int getBlinkScreenOnHazard() {
        return loadInt("blink_screen_on_hazard", 0);
    }
    public static void setBlinkScreenOnHazard(int value) {
        saveInt("blink_screen_on_hazard", value);
    }

    public static void setSpecialQuickSetting(boolean value) {
        saveBoolean("special_quick_setting", value);
    }

    public static int getExecutiveButtonType() {
        return loadInt("executive_button_type", 0);
    }
    public static void setExecutiveButtonType(int value) {
        saveInt("executive_button_type", value);
    }

    public static boolean isRegionalChatEnabled() {
        return loadFlag1("regional_chat_enabled", true);
    }
    public static void setRegionalChatEnabled(boolean value) {
        saveBoolean("regional_chat_enabled", value);
    }

    // ---- permissions the user granted ----

    public static void setLocationGranted(boolean value) {
        saveBoolean("location_granted", value);
    }

    public static void setNotificationGranted(boolean value) {
        saveBoolean("notification_granted", value);
    }

    // ---- notifications, floating window and lock screen ----

    public static boolean isNotificationsEnabled() {
        return loadFlag1("notifications_enabled", true);
    }

    /**
     * background_notifications and notifications_enabled are separate keys, both read with a
     * default of true.
     */
    public static boolean isBackgroundNotifications() {
        return loadFlag1("background_notifications", true);
    }
    public static void setBackgroundNotifications(boolean value) {
        saveBoolean("background_notifications", value);
    }

    /** 2 night, 3 follows the engine's day and night, else day. */
    public static int getDayNightMode() {
        return loadInt("day_night_mode", 3);
    }

    /**
     * Shares the default 3 with day_night_mode but is its own key, so setLightingMode does not
     * change getDayNightMode.
     */
    public static int getLightingMode() {
        return loadInt("lighting_mode", 3);
    }
    public static void setLightingMode(int value) {
        saveInt("lighting_mode", value);
    }

    public static int getNotificationForm() {
        return loadInt("notification_form", 0);
    }
    public static void setNotificationForm(int value) {
        saveInt("notification_form", value);
    }

    public static int getNotificationMode() {
        return loadInt("notification_mode", 0);
    }

    public static int getNotificationPosition() {
        return loadInt("notification_position", 0);
    }

    public static int getNotificationStyle() {
        return loadInt("notification_style", 0);
    }

    /** Colours as "#RRGGBB"; empty for the theme's default. */
    public static String getNotificationStartColor() {
        return loadString("notification_start_color");
    }
    public static void setNotificationStartColor(String value) {
        saveString("notification_start_color", value);
    }

    public static String getNotificationEndColor() {
        return loadString("notification_end_color");
    }
    public static void setNotificationEndColor(String value) {
        saveString("notification_end_color", value);
    }

    public static String getNotificationTextColor() {
        return loadString("notification_text_color");
    }
    public static void setNotificationTextColor(String value) {
        saveString("notification_text_color", value);
    }

    public static boolean isSchemeNotifications() {
        return loadFlag1("scheme_notifications", true);
    }

    public static boolean isSchemesShown() {
        return loadFlag1("schemes_shown", true);
    }

    /**
     * show_on_lock_screen and show_when_locked are two separate keys, both read false by default;
     * writing one leaves the other unchanged.
     */
    public static boolean isShowOnLockScreen() {
        return loadFlag1("show_on_lock_screen", false);
    }

    public static boolean isShowWhenLocked() {
        return loadFlag1("show_when_locked", false);
    }

    public static int getLockScreenStyle() {
        return loadInt("lock_screen_style", 0);
    }

    public static boolean useSystemNavigationBar() {
        return loadFlag1("use_system_navigation_bar", false);
    }

    public static int getWearNotificationMode() {
        return loadInt("wear_notification_mode", 0);
    }
}
