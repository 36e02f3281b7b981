/*
 * Robolectric tests that drive the General settings screen the way a person would, through the
 * SettingsScreens helpers, and then check where each choice ends up. The places checked are
 * Setting, AppPreferences, NavigationEngine, the started-service queue and the permission-request
 * record. Before opening the screen, each test sets the values it will assert to a known starting
 * state, so a passing assert shows that the tap made the change. Rows are found by their visible
 * titles, and openGeneral is the shared way in.
 */
package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;

import androidx.preference.ListPreference;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.VoiceLanguage;
import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.voice.VoiceEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PrefGeneralFragmentTest {

    /**
     * Starts PrefActivity and taps the General category row so the General fragment is the one
     * shown. The activity is returned because every later helper call looks rows up on it.
     */
    private PrefActivity openGeneral() {
        PrefActivity activity = start(true);
        tap(activity, R.string.str_pref_cat_general);
        return activity;
    }

    /** Audio, units, location and auto start/stop rows store what is chosen; the language recreates the screen. */
    @Test
    public void choicesAreStoredWhereTheAppReadsThem() {
        // Each value starts at the opposite of what the taps below produce: output 0, and every
        // toggle off. A single tap per row then has to flip it to the asserted value.
        Setting.setVoiceDesiredOutput(0);
        Setting.setSilentDuringCall(false);
        NavigationEngine.nativeSetISUnits(false);
        Setting.setGpsStatusCheck(false);
        AppPreferences.setStartOnCharging(false);
        PrefActivity activity = openGeneral();

        choose(activity, "Audio output", "Speakerphone");
        choose(activity, "Volume stream", "Notification");
        tap(activity, "Silent during calls");
        tap(activity, "Metric units");
        tap(activity, "Improve location accuracy");
        tap(activity, "Start on charging");
        // The chosen entries are stored as numbers: "Speakerphone" becomes voice output 1, and
        // "Notification" becomes volume type 1.
        assertEquals(1, Setting.getVoiceDesiredOutput());
        assertEquals(1, Setting.getVolumeType());
        assertTrue(Setting.isSilentDuringCall());
        assertTrue(NavigationEngine.nativeIsISUnits());
        assertTrue(Setting.isGpsStatusCheck());
        assertTrue(AppPreferences.isStartOnCharging());

        SeekBar volume = slider(activity, "Volume");
        drag(volume, 0.25f);
        // The stored volume is the slider progress divided by 100, so a progress of 25 gives 0.25.
        // The range check accepts any progress between 0 and 50 rather than exactly 25, so it does
        // not depend on how the drag lands on the track.
        assertEquals(volume.getProgress() / 100.0, Setting.getVoiceVolume(), 0.001);
        assertTrue(volume.getProgress() > 0 && volume.getProgress() < 50);

        choose(activity, "App language", "English");
        assertEquals("en", AppPreferences.getAppLocale());
        // A language change stores its code and then recreates the activity. The check passes
        // whether the activity is still changing configurations or already destroyed when it runs.
        assertTrue(activity.isChangingConfigurations() || activity.isDestroyed());
    }

    /** Background work starts the service and shows its rows; off stops it and hides them. */
    @Test
    public void workInBackgroundStartsAndStopsTheService() {
        AppPreferences.setWorkBackground(false);
        PrefActivity activity = openGeneral();
        // With background work off, the widget row is not on the screen at all, not merely
        // disabled.
        assertNull(pref(activity, R.string.pref_bg_widget));

        tap(activity, "Work in the background");
        assertTrue(AppPreferences.isWorkInBackground());
        // getNextStartedService takes the next intent the shadow application recorded, and that
        // intent must target MainService.
        assertEquals(MainService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNotNull(pref(activity, R.string.pref_bg_widget));
        assertNotNull(pref(activity, R.string.pref_bg_notifications));
        assertNotNull(pref(activity, R.string.pref_gps_auto_turn_off));

        // The second tap turns background work off again. Only the widget row is checked for
        // removal.
        tap(activity, "Work in the background");
        assertFalse(AppPreferences.isWorkInBackground());
        assertNull(pref(activity, R.string.pref_bg_widget));
    }

    /** Start/stop on Bluetooth and the device list: the connected device is added to and removed from the stored set. */
    @Test
    public void bluetoothDeviceChoiceIsStored() {
        // The permission is granted both at the system level and in Setting's own flag. The next
        // test leaves the flag false and expects a permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Setting.setBluetoothPermission(true);
        AppPreferences.setStartOnBluetooth(false);
        // All-devices starts true, so choosing one device must be what clears it.
        AppPreferences.setBluetoothAllDevices(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Car kit");
        // A headset proxy with the device connected is handed to the adapter for the HEADSET
        // profile. That is how the screen gets a connected device named "Car kit" to list.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        PrefActivity activity = openGeneral();

        tap(activity, "Start on a Bluetooth connection");
        assertTrue(AppPreferences.isStartOnBluetooth());
        // The reference is taken before choosing so that the row's summary can be read after the
        // change.
        ListPreference devices = pref(activity, R.string.pref_bluetooth_device_list);
        choose(activity, "Bluetooth devices", "Car kit");
        assertFalse(AppPreferences.isBluetoothAllDevices());
        assertTrue(AppPreferences.getBluetoothDeviceList().contains("Car kit"));
        assertEquals("Car kit", devices.getSummary());
        // Choosing the "Only selected devices" entry removes the device name from the stored set.
        choose(activity, "Bluetooth devices", "Only selected devices");
        assertFalse(AppPreferences.getBluetoothDeviceList().contains("Car kit"));
    }


    /** Without Bluetooth permission the row asks for it; granted, the option stays on and the device list opens. */
    @Test
    public void bluetoothPermissionIsAskedAndItsGrantKept() {
        Setting.setBluetoothPermission(false);
        AppPreferences.setStartOnBluetooth(false);
        PrefActivity activity = openGeneral();
        tap(activity, "Start on a Bluetooth connection");
        // The option is stored as on straight away, before any permission result arrives.
        assertTrue(AppPreferences.isStartOnBluetooth());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));

        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The grant result is fed back to the activity the way the system would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(Setting.isBluetoothPermission());
        assertTrue(AppPreferences.isStartOnBluetooth());
    }

    /** The TTS has no data for German (the other languages it speaks). */
    @Implements(TextToSpeech.class)
    public static class NoGermanData extends ShadowTextToSpeech {
        @Implementation
        protected int isLanguageAvailable(Locale locale) {
            // Any other language, such as "en" or "fr", counts as available, so only the "Deutsch"
            // choice takes the install-data path.
            return locale.getLanguage().equals("de") ? TextToSpeech.LANG_MISSING_DATA : TextToSpeech.LANG_AVAILABLE;
        }
    }

    /** An installed voice language is applied; a missing one asks the system to install its data. */
    @Test
    @Config(shadows = NoGermanData.class)
    public void voiceLanguageAppliesOrAsksToInstallData() {
        // Seeds the engine's supported-language list with three entries. It is set back to null at
        // the end of the test.
        EngineValues.nativeKeep("VoiceSupportedLanguages", new VoiceLanguage[]{
                new VoiceLanguage("en", "English"), new VoiceLanguage("fr", "Français"), new VoiceLanguage("de", "Deutsch")});
        Setting.setVoiceLanguage("en");
        // a speech engine not yet started in this process (the app starts it once)
        ReflectionHelpers.setField(VoiceEngine.INSTANCE, "tts", null);
        // The failed and initializing flags are cleared together with tts, so the engine looks as
        // if it has never tried to start.
        ReflectionHelpers.setField(VoiceEngine.INSTANCE, "failed", false);
        ReflectionHelpers.setField(VoiceEngine.INSTANCE, "initializing", false);
        // Starting the activity is what creates the engine's TextToSpeech, which is the instance
        // getLastTextToSpeechInstance returns on the next line.
        PrefActivity activity = start(true);
        // the system's speech service answers the app's engine
        ((NoGermanData) Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tap(activity, R.string.str_pref_cat_general);
        // The row's summary is the display name of the stored "en" language.
        assertEquals("English", pref(activity, R.string.pref_tts_language).getSummary());

        choose(activity, "Voice language", "Français");
        assertEquals("fr", Setting.getVoiceLanguage());
        choose(activity, "Voice language", "Deutsch");
        // German reports missing data, so choosing it launches
        // TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA for a result, and the stored language stays
        // "fr".
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals("fr", Setting.getVoiceLanguage());
        EngineValues.nativeKeep("VoiceSupportedLanguages", null);
    }
}
