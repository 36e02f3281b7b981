/*
 * Static accessors over the application's shared preferences, one key per value. Each getter reads
 * with a fixed default, and each setter writes through apply. Apply updates memory at once and the
 * disk in the background. Sign-in state is split: the id and name are stored here, while
 * isAuthorized and isRegistered ask AppProfile and AppPreferences.
 */
package unnamed;

import android.content.SharedPreferences;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.AppPreferences;

/**
 * What the app keeps about its user between runs: the signed-in account, the purchase, the
 * floating window's place and the Bluetooth devices that switch profiles.
 */
public class UserSession {

    /**
     * Every accessor fetches the store anew, so they all read and write whatever
     * NavApplication.prefs returns at the time of the call.
     */
    private static SharedPreferences prefs() {
        return NavApplication.prefs();
    }

    public static long getUserId() {
        // Returns 0 until setUserId stores an id, and again after clear.
        return prefs().getLong("UserId", 0L);
    }

    public static void setUserId(long userId) {
        prefs().edit().putLong("UserId", userId).apply();
    }

    /**
     * The author of own messages and reviews; the same id as getUserId.
     */
    public static long getCurrentUserId() {
        return getUserId();
    }

    public static String getUserName() {
        // Null until a name is stored, and again after clear.
        return prefs().getString("UserName", null);
    }

    public static void setUserName(String userName) {
        prefs().edit().putString("UserName", userName).apply();
    }

    /**
     * Forgets the signed-in user.
     */
    public static void clear() {
        // Both keys go in one edit, so the id and name are removed together. The window place,
        // device names and flags stay.
        prefs().edit().remove("UserId").remove("UserName").apply();
    }

    public static boolean isAuthorized() {
        // Answers from AppProfile, not from the UserId stored here.
        return AppProfile.INSTANCE.isSignedIn();
    }

    public static boolean isRegistered() {
        return AppPreferences.hasAppCredentials();
    }

    /**
     * True only once the purchase has been recorded.
     */
    public static boolean isPremium() {
        // Reads a purchase flag that no method in this class writes, so it is false unless it is
        // stored from elsewhere.
        return prefs().getBoolean("RussianSpeedcamsPurchased", false);
    }

    public static int getWindowX() { return prefs().getInt("WindowX", 0); }
    public static void setWindowX(int value) { prefs().edit().putInt("WindowX", value).apply(); }
    public static int getWindowY() { return prefs().getInt("WindowY", 0); }
    public static void setWindowY(int value) { prefs().edit().putInt("WindowY", value).apply(); }
    /**
     * The size defaults to 200 by 100 and the position to 0,0 when nothing is stored.
     */
    public static int getWindowWidth() { return prefs().getInt("WindowWidth", 200); }
    public static void setWindowWidth(int value) { prefs().edit().putInt("WindowWidth", value).apply(); }
    public static int getWindowHeight() { return prefs().getInt("WindowHeight", 100); }
    public static void setWindowHeight(int value) { prefs().edit().putInt("WindowHeight", value).apply(); }

    /**
     * These device names default to an empty string when none is stored. WarningProfileFragment
     * reads them by profile index: first is 0, fourth is 3.
     */
    public static String getFirstProfileDevice() { return prefs().getString("FirstProfileDevice", ""); }
    public static void setFirstProfileDevice(String name) { prefs().edit().putString("FirstProfileDevice", name).apply(); }
    public static String getSecondProfileDevice() { return prefs().getString("SecondProfileDevice", ""); }
    public static void setSecondProfileDevice(String name) { prefs().edit().putString("SecondProfileDevice", name).apply(); }
    public static String getThirdProfileDevice() { return prefs().getString("ThirdProfileDevice", ""); }
    public static void setThirdProfileDevice(String name) { prefs().edit().putString("ThirdProfileDevice", name).apply(); }
    public static String getFourthProfileDevice() { return prefs().getString("FourthProfileDevice", ""); }
    public static void setFourthProfileDevice(String name) { prefs().edit().putString("FourthProfileDevice", name).apply(); }

    public static boolean isBluetoothProfileSwitchEnabled() { return prefs().getBoolean("BluetoothProfileSwitch", false); }
    public static void setBluetoothProfileSwitchEnabled(boolean value) { prefs().edit().putBoolean("BluetoothProfileSwitch", value).apply(); }
    public static boolean isBluetoothDeviceTrackingEnabled() { return prefs().getBoolean("BluetoothDeviceTracking", false); }
    public static void setBluetoothDeviceTrackingEnabled(boolean value) { prefs().edit().putBoolean("BluetoothDeviceTracking", value).apply(); }

    /**
     * These three flags are write-only here: the class has no getters for them.
     */
    public static void setTrackingEnabled(boolean value) { prefs().edit().putBoolean("TrackingEnabled", value).apply(); }
    public static void setAlertsEnabled(boolean value) { prefs().edit().putBoolean("AlertsEnabled", value).apply(); }
    public static void setLocationDenied(boolean value) { prefs().edit().putBoolean("LocationDenied", value).apply(); }
}
