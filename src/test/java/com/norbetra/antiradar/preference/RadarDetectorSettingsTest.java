/*
 * Robolectric tests of the Radar detector settings screen. Most tests work on its
 * PreferenceFragmentCompat directly by preference key rather than by visible title. The helpers
 * share the static activity field, which openRadarDetector sets, so it must run before tap, pick
 * or find in every test. The tests cover the highway profile selector, camera-database update
 * modes, the quick preset gate, two global engine flags, and a settings sync with StandInServer
 * after signing in on the main screen.
 */
package com.norbetra.antiradar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.view.MainScreen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.ProfileEndpoints;
import server.StandInServer;

/** Settings list → Radar detector, as a person goes there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RadarDetectorSettingsTest {

    /**
     * Shared by the helpers below. It stays unset until openRadarDetector builds a new activity,
     * which each test that needs it does again.
     */
    static PrefActivity activity;

    /** Opens the settings and taps the row of the given key on the screen shown. */
    static androidx.fragment.app.Fragment tap(int key) {
        // Takes whichever fragment is in fragment_content, clicks its preference with the given
        // key, and idles so the resulting fragment transaction runs. It then returns the fragment
        // that is shown afterwards.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        screen.findPreference(activity.getString(key)).performClick();
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    static PreferenceFragmentCompat openRadarDetector() {
        activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // Builds and sets up a new PrefActivity, then taps the PREF_TABLET_KEY_TABLET row. The
        // fragment that opens is returned as the screen under test.
        return (PreferenceFragmentCompat) tap(R.string.PREF_TABLET_KEY_TABLET);
    }

    /** What the list dialog does with the entry a person picks. */
    static void pick(PreferenceFragmentCompat screen, int key, String value) {
        ListPreference list = screen.findPreference(activity.getString(key));
        // The value is set only if the change listener accepts it. A listener that returns false
        // therefore leaves the stored value untouched, which the mode 4 case below depends on.
        if (list.callChangeListener(value)) list.setValue(value);
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, so clicks and value changes take effect
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Preference> T find(PreferenceFragmentCompat screen, int key) {
        return screen.findPreference(activity.getString(key));
    }

    @Test
    public void highwaySelectorEditsTheHighwayProfile() {
        // Both hazard profiles, 0 and 1, start as a default DrivenProfile, so the vibration check
        // can tell which of the two was edited.
        RadarDetectorEngine.nativeSetMainHazardProfile(0, DrivenProfile.getInnerDrivenProfile(new DrivenProfile()));
        RadarDetectorEngine.nativeSetMainHazardProfile(1, DrivenProfile.getInnerDrivenProfile(new DrivenProfile()));
        PreferenceFragmentCompat screen = openRadarDetector();

        screen.getView().findViewById(R.id.selector_advanced).performClick();
        idle();
        // After the advanced selector, the hazards row carries the highway title and the
        // driven-profile category is gone.
        assertEquals(activity.getString(R.string.pref_key_visible_highway_hazards), find(screen, R.string.pref_key_visible_hazards).getTitle());
        assertNull(find(screen, R.string.pref_category_driven_profile));

        find(screen, R.string.pref_key_drivenprofile_vibro).performClick();
        // The vibration click changes profile 1 only, and profile 0 keeps its default.
        assertTrue(RadarDetectorEngine.nativeGetHazardProfile(1).isVibro());
        assertFalse(RadarDetectorEngine.nativeGetHazardProfile(0).isVibro());
    }

    @Test
    public void webAssetModeStoresAModeAndFourOnlyResumesTheDownload() {
        PreferenceFragmentCompat screen = openRadarDetector();
        pick(screen, R.string.pref_key_webasset_mode, "1");
        assertEquals(1, WebAssetManager.INSTANCE.getMode());
        // Mode 1 is stored both in WebAssetManager and as the auto-update period.
        assertEquals(1, Setting.getAutoUpdatePeriod());

        pick(screen, R.string.pref_key_webasset_mode, "4");
        // Mode "4" is refused: the mode and the list's value both stay at 1.
        assertEquals(1, WebAssetManager.INSTANCE.getMode());
        assertEquals("1", ((ListPreference) find(screen, R.string.pref_key_webasset_mode)).getValue());
        // No speed-camera database has been downloaded: the header says so in its error colour.
        assertEquals(activity.getString(R.string.pref_webasset), find(screen, R.string.bin_category).getTitle());
        // The error look comes from the header's item_pref_error layout.
        assertEquals(R.layout.item_pref_error, find(screen, R.string.bin_category).getLayoutResource());
    }

    /** The update list names each mode by the wait WebAssetManager.getUpdateInterval gives it (mode 0: none). */
    @Test
    public void webAssetModesAreNamedByTheirUpdatePeriod() {
        openRadarDetector();
        String[] entries = {"At every check", "Every 30 minutes", "Every 12 hours", "Every 14 days"};
        // The list position equals the mode number, and the entry text is used as the assert
        // message so a failure names the row.
        for (int mode = 0; mode < entries.length; mode++) {
            SettingsScreens.choose(activity, "Camera database updates", entries[mode]);
            assertEquals(entries[mode], mode, WebAssetManager.INSTANCE.getMode());
        }
    }

    @Test
    public void quickPresetIsAppliedWhenPaidForElseThePurchaseIsOffered() {
        // Starts with quick setting -1, so the assert can tell whether preset 2 was applied.
        RadarDetectorEngine.nativeApplyRadarDetectorQuickSetting(-1, false);
        PreferenceFragmentCompat screen = openRadarDetector();
        pick(screen, R.string.pref_key_radar_detector_settings, "2");
        // The gate is the first commit's AppPreferences.isSupportedOnDevice(); either way a dialog follows.
        assertEquals(AppPreferences.isSupportedOnDevice() ? 2 : -1, RadarDetectorEngine.nativeGetRadarDetectorCurrentQuickSetting());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog must be on screen whichever way the gate went.
        assertTrue(dialog != null && dialog.isShowing());
    }

    @Test
    public void globalFlagsGoToTheEngine() {
        // Both flags start false, so one click each must turn them on in the engine.
        RadarDetectorEngine.nativeSetSettlementName(false);
        RadarDetectorEngine.nativeSetHighwayProfileBasedOnRoad(false);
        PreferenceFragmentCompat screen = openRadarDetector();
        find(screen, R.string.pref_key_settlementname_enabled).performClick();
        find(screen, R.string.pref_key_drivenprofile_highcity).performClick();
        assertTrue(RadarDetectorEngine.nativeIsSettlementName());
        assertTrue(RadarDetectorEngine.nativeIsHighwayProfileBasedOnRoad());
    }

    /** Signed in on a fresh install, the daily sync takes back the settings the server keeps; a change sends them on. */
    @Test
    public void theSyncAppliesTheServersSettingsAndAChangeKeepsThem() throws Exception {
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock, not 1970's first day
        // Signs in on the main screen, then gives the server account stored settings with
        // mapUpdateTime 1234.
        MainScreen.signIn("sync@example.org");
        ProfileEndpoints.Account account = StandInServer.profile().accounts.get("sync@example.org");
        account.settings = JsonParser.parseString("{\"mapUpdateTime\":1234}").getAsJsonObject();
        // The button click on the main screen is followed by a wait until AppPreferences no longer
        // reports a settings sync as due.
        MainScreen.open().findViewById(R.id.btn_hor_up).performClick();
        MainScreen.until(() -> !AppPreferences.isSyncServerSettingsDue());

        // The object is kept because an upload replaces it: the wait below ends as soon as the
        // account holds a different object.
        JsonObject kept = account.settings;
        pick(openRadarDetector(), R.string.pref_key_webasset_mode, "3");
        MainScreen.until(() -> account.settings != kept);
        // The uploaded settings still carry 1234. This shows the sync applied the server's value
        // on the device, and the later change sent it back.
        assertEquals(1234L, account.settings.get("mapUpdateTime").getAsLong());
    }
}
