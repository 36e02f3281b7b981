/*
 * Builds the general settings screen from an XML preference layout and ties each preference to the
 * app's stored settings, the audio and location engines and the saved profile. onCreate binds each
 * control once. It reads the current stored value into the widget and installs a change listener
 * that writes the new value back, usually followed by applyProfileChange to save the profile.
 * onResume re-reads state that can change while the screen is hidden, such as the voice asset, the
 * speech-language list, Bluetooth permission and the connected device. A Bluetooth helper, created
 * only once permission allows it on newer Android, reports headset and A2DP connections so the
 * device list can be rebuilt, and the background entries are added to or removed from their
 * category as the background-work switch changes.
 */
package com.norbetra.antiradar.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.audio.BluetoothHeadsetUtils;
import com.norbetra.antiradar.audio.LanguageState;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.downloader.AssetType;
import com.norbetra.antiradar.downloader.WebAssetFragment;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.service.MainServiceTrigger;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.AssetsPreference;
import com.norbetra.antiradar.widget.BackgroundNotificationsPreference;
import com.norbetra.antiradar.widget.BackgroundWidgetPreference;
import com.norbetra.antiradar.widget.SeekBarPreference;
import dataset.AppRatingPrompt;
import unnamed.MainThreadHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Supplies PrefBaseFragment with its layout resource and callback fragment, and uses
 * getSettingsActivity to open sub-screens, request Bluetooth permission and recreate after a
 * locale change.
 */
public class PrefGeneralFragment extends PrefBaseFragment implements BackPressListener {

    /**
     * Marks the result of the text-to-speech data installer, so onActivityResult ignores results
     * from any other request.
     */
    private static final int REQUEST_CODE_INSTALL_TTS_DATA = 1;

    /**
     * Layout holding the preference keys this fragment looks up; most bind methods simply return
     * when their key is not found in it.
     */
    @Override
    protected int getPreferencesXml() {
        return R.xml.pref_general;
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Relays Bluetooth connection changes to the device list: an A2DP connection and a headset
     * connecting or disconnecting each rebuild it through refreshBluetoothDevices, while SCO audio
     * changes are ignored.
     */
    private class BluetoothHelper extends BluetoothHeadsetUtils {

        public BluetoothHelper(Context context) {
            super(context);
        }

        @Override
        public void onA2DPConnected() {
            refreshBluetoothDevices();
        }

        @Override
        public void onHeadsetDisconnected() {
            refreshBluetoothDevices();
        }

        @Override
        public void onHeadsetConnected() {
            refreshBluetoothDevices();
        }

        @Override
        public void onScoAudioDisconnected() {
        }

        @Override
        public void onScoAudioConnected() {
        }
    }

    /**
     * Created lazily by initBluetoothHelper and left null while Bluetooth permission is missing on
     * Android 12 and later, so each use checks for null first.
     */
    BluetoothHelper bluetoothHelper;
    /**
     * Speech-language list under the pref_tts_language key, filled by refreshLanguageState;
     * distinct from the app-locale list handled in bindLanguagePreference.
     */
    private ListPreference languagePreference;
    /**
     * Maps each language code offered in languagePreference to its LanguageState; cleared and
     * refilled on every refreshLanguageState so lookups by code match the entries currently shown.
     */
    private final Map languageStates = new HashMap();
    /**
     * Code of the last language picked, kept so onActivityResult can apply it once the installer
     * returns.
     */
    private String selectedLanguage;

    /**
     * Handles a speech-language pick. Returning false in every case stops the ListPreference from
     * storing the value itself; the shown value and summary come from refreshLanguageState, which
     * reads the engine's active language after applyLanguageState. If the picked language's data
     * is not installed, the system installer is launched and nothing changes until
     * onActivityResult.
     */
    private final Preference.OnPreferenceChangeListener languageChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (newValue == null) {
                return false;
            }

            // Stored before the lookup, so the code is available to onActivityResult even when the
            // installer is launched below.
            selectedLanguage = (String) newValue;
            LanguageState state = (LanguageState) languageStates.get(selectedLanguage);
            // A code missing from languageStates, for example one from a list rebuilt since the
            // dialog opened, is ignored.
            if (state == null) {
                return false;
            }

            if (state.installed) {
                applyLanguageState(state);
            } else {
                startActivityForResult(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"), REQUEST_CODE_INSTALL_TTS_DATA);
            }
            return false;
        }
    };

    /**
     * Runs when the installer launched by languageChangeListener returns. The result code is not
     * checked: the language list is reread from the engine and the remembered language is applied
     * only if its data now reports installed, so backing out of the installer leaves the previous
     * language in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_INSTALL_TTS_DATA) {
            return;
        }

        refreshLanguageState();
        LanguageState state = (LanguageState) languageStates.get(selectedLanguage);
        if (state != null && state.installed) {
            applyLanguageState(state);
        }
    }

    /**
     * Attaches or detaches languageChangeListener; refreshLanguageState detaches it while it
     * rebuilds the entries and reattaches it on both of its exit paths.
     */
    private void setLanguageListenerEnabled(boolean enabled) {
        if (languagePreference != null) {
            languagePreference.setOnPreferenceChangeListener(enabled ? languageChangeListener : null);
        }
    }

    /**
     * Binds each control once per fragment instance. The helper is created first so Bluetooth
     * callbacks have a target, and languagePreference is looked up before refreshLanguageState
     * fills its entries at the end. The Bluetooth start and stop switches and the device list are
     * bound in onResume instead, so they are rebound each time the screen returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initBluetoothHelper();
        languagePreference = (ListPreference) findPreference(getString(R.string.pref_tts_language));
        bindLanguagePreference();
        bindOutputDevice();
        bindBrightnessSeekBar();
        bindVolumeSeekBar();
        bindSoundToggle();
        bindDuckingToggle();
        bindMetricUnitsToggle();
        bindBackgroundSwitch();
        bindIntegerListPreference();
        bindAutoVolumeToggle();
        bindPlayServicesToggle();
        bindVoiceDatasetList();
        bindSpeedCameraToggle();
        bindTrafficToggle();
        bindMapToggle();
        bindRadarToggle();
        bindRouteToggle();
        bindHazardToggle();
        bindWarningToggle();
        refreshLanguageState();
        onLayoutReady();
    }

    private void onLayoutReady() {
    }

    /**
     * Binds the metric-units switch to the navigation engine. Like the other switches here, the
     * listener compares the stored value with the new one and writes and saves only when they
     * differ, so an event carrying the current value does nothing; returning true lets the switch
     * keep its new checked state.
     */
    private void bindMetricUnitsToggle() {
        Preference preference = findPreference(getString(R.string.pref_is_metric_units));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(NavigationEngine.nativeIsISUnits());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = NavigationEngine.nativeIsISUnits();
                // newValue is the switch's proposed state boxed as a Boolean, so the cast unboxes
                // it directly.
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    NavigationEngine.nativeSetISUnits(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds the start-on-Bluetooth switch. When Bluetooth permission is missing it asks for it,
     * but the new value is written whether or not the request is later granted.
     */
    private void bindLocationToggle() {
        Preference preference = findPreference(getString(R.string.pref_start_bluetooth_mode));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(AppPreferences.isStartOnBluetooth());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = AppPreferences.isStartOnBluetooth();
                boolean valueChanged = (boolean) newValue;
                // The permission request is started before the write, so it appears on each change
                // made without permission, even when the value is unchanged.
                if (!Setting.isBluetoothPermission()) {
                    getSettingsActivity().requestBluetoothPermission();
                }
                if (checked != valueChanged) {
                    AppPreferences.setStartOnBluetooth(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds the stop-on-Bluetooth switch with the same permission request as bindLocationToggle;
     * both are rebound on every onResume.
     */
    private void bindNavigationToggle() {
        Preference preference = findPreference(getString(R.string.pref_stop_bluetooth_mode));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(AppPreferences.isStopOnBluetooth());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = AppPreferences.isStopOnBluetooth();
                boolean valueChanged = (boolean) newValue;
                if (!Setting.isBluetoothPermission()) {
                    getSettingsActivity().requestBluetoothPermission();
                }
                if (checked != valueChanged) {
                    AppPreferences.setStopOnBluetooth(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds the start-on-charging switch to AppPreferences with the compare, write and save
     * pattern of bindMetricUnitsToggle.
     */
    private void bindTrafficToggle() {
        Preference preference = findPreference(getString(R.string.pref_start_charger_mode));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(AppPreferences.isStartOnCharging());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = AppPreferences.isStartOnCharging();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    AppPreferences.setStartOnCharging(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds the stop-on-charging switch with the same compare, write and save pattern.
     */
    private void bindMapToggle() {
        Preference preference = findPreference(getString(R.string.pref_stop_charger_mode));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(AppPreferences.isStopOnCharging());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = AppPreferences.isStopOnCharging();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    AppPreferences.setStopOnCharging(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds the start-on-dock switch with the same compare, write and save pattern.
     */
    private void bindRadarToggle() {
        Preference preference = findPreference(getString(R.string.pref_start_dock_mode));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(AppPreferences.isStartOnDock());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = AppPreferences.isStartOnDock();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    AppPreferences.setStartOnDock(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds the stop-on-dock switch with the same compare, write and save pattern.
     */
    private void bindRouteToggle() {
        Preference preference = findPreference(getString(R.string.pref_stop_dock_mode));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(AppPreferences.isStopOnDock());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = AppPreferences.isStopOnDock();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    AppPreferences.setStopOnDock(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds the start-on-GPS switch with the same compare, write and save pattern.
     */
    private void bindHazardToggle() {
        Preference preference = findPreference(getString(R.string.pref_start_gps_mode));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(AppPreferences.isStartOnGps());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = AppPreferences.isStartOnGps();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    AppPreferences.setStartOnGps(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds the stop-on-GPS switch with the same compare, write and save pattern.
     */
    private void bindWarningToggle() {
        Preference preference = findPreference(getString(R.string.pref_stop_gps_mode));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(AppPreferences.isStopOnGps());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = AppPreferences.isStopOnGps();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    AppPreferences.setStopOnGps(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Stops the Bluetooth helper's monitoring. initBluetoothHelper runs first, so with permission
     * granted a helper exists to stop even if none was made earlier; without permission on Android
     * 12 and later it stays null and nothing is stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        initBluetoothHelper();
        if (bluetoothHelper != null) {
            bluetoothHelper.stop();
        }
    }

    /**
     * Binds the silent-during-call switch to Setting with the usual compare, write and save
     * pattern.
     */
    private void bindSoundToggle() {
        Preference preference = findPreference(getString(R.string.pref_is_sound_call));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(Setting.isSilentDuringCall());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = Setting.isSilentDuringCall();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    Setting.setSilentDuringCall(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds sound ducking. Besides storing the value, a change is pushed to AudioEngine as well,
     * so the running audio engine gets it at once.
     */
    private void bindDuckingToggle() {
        Preference preference = findPreference(getString(R.string.pref_is_sound_ducking));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(Setting.isSoundDucking());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = Setting.isSoundDucking();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    Setting.setSoundDucking(valueChanged);
                    AudioEngine.INSTANCE.setSoundDucking(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds the start-on-boot switch with the usual compare, write and save pattern.
     */
    private void bindSpeedCameraToggle() {
        Preference preference = findPreference(getString(R.string.pref_start_boot_mode));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(AppPreferences.isStartOnBootEnabled());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = AppPreferences.isStartOnBootEnabled();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    AppPreferences.setStartOnBootEnabled(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Binds the switch under the pref_enable_google_location_service key to the GPS status check
     * setting, pushing a change to LocationAnalyzer as well as storing it.
     */
    private void bindAutoVolumeToggle() {
        Preference preference = findPreference(getString(R.string.pref_enable_google_location_service));
        if (preference == null) {
            return;
        }

        ((TwoStatePreference) preference).setChecked(Setting.isGpsStatusCheck());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = Setting.isGpsStatusCheck();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    Setting.setGpsStatusCheck(valueChanged);
                    LocationAnalyzer.INSTANCE.setGpsStatusCheck(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    private void bindPlayServicesToggle() {
        Preference preference = findPreference(getString(R.string.pref_use_google_location_service));
        if (preference == null) {
            return;
        }

        // Without Google Play services the switch is taken off the screen and no listener is
        // attached, so the stored setting cannot be changed from here.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(NavApplication.get()) != ConnectionResult.SUCCESS) {
            removePreference2(preference);
            return;
        }
        ((TwoStatePreference) preference).setChecked(Setting.isUseGoogleLocationService());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean checked = Setting.isUseGoogleLocationService();
                boolean valueChanged = (boolean) newValue;
                if (checked != valueChanged) {
                    Setting.setUseGoogleLocationService(valueChanged);
                    // The analyzer is restarted only after the new value is written to Setting.
                    LocationAnalyzer.INSTANCE.restart();
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Removes pref from the screen's own children, so it applies to a preference placed directly
     * on the screen rather than inside a category.
     */
    private void removePreference2(Preference pref) {
        getPreferenceScreen().removePreference(pref);
    }

    /**
     * Binds the app-locale list under pref_language; the local variable hides the speech-language
     * field of the same name. An empty stored locale is shown as the "def" entry. Picking an entry
     * stores the locale, applies it to the application and the activity, and recreates the
     * settings activity.
     */
    private void bindLanguagePreference() {
        ListPreference languagePreference = (ListPreference) findPreference(getString(R.string.pref_language));
        if (languagePreference == null) {
            return;
        }

        Setting.getVoiceDesiredOutput();
        String language = AppPreferences.getAppLocale();
        languagePreference.setValue(language.isEmpty() ? "def" : language);
        languagePreference.setSummary(languagePreference.getEntry());
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                String language = (String) newValue;
                AppPreferences.setAppLocale(language);
                NavApplication.get().setLocale(language);
                SystemHelper.applyLocale(getActivity(), language);
                // recreate comes after the locale is applied to both the application and the
                // activity, so the rebuilt screens are created with the new locale already set.
                getSettingsActivity().recreate();
                // The listener runs before the new value is stored, so getEntry() would still
                // return the old entry. Posting defers the summary update until the value is
                // committed. Every MainThreadHandler.post below does this for the same reason.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        languagePreference.setSummary(languagePreference.getEntry());
                    }
                });

                return true;
            }
        });
    }

    /**
     * Binds the voice output list. The stored integer is shown as its string, for example output 2
     * selects the entry whose value is "2"; picking an entry parses it back, stores it and passes
     * it to AudioEngine with true as the second argument.
     */
    private void bindOutputDevice() {
        ListPreference desiredOutput = (ListPreference) findPreference(getString(R.string.pref_desired_output));
        if (desiredOutput == null) {
            return;
        }

        int output = Setting.getVoiceDesiredOutput();
        if (output != 0 && output != 1 && output != 2) {
            desiredOutput.setValue(String.valueOf(output));
            desiredOutput.setSummary(desiredOutput.getEntry());
        } else {
            desiredOutput.setValue(String.valueOf(output));
            desiredOutput.setSummary(desiredOutput.getEntry());
        }
        desiredOutput.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                String output = (String) newValue;
                // Integer.parseInt throws NumberFormatException on a non-numeric value, so each
                // entry value in the layout must be an integer string.
                Setting.setVoiceDesiredOutput(Integer.parseInt(output));
                AudioEngine.INSTANCE.setDesiredOutput(Integer.parseInt(output), true);
                applyProfileChange();
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        desiredOutput.setSummary(desiredOutput.getEntry());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Binds screen brightness, stored as a fraction and shown scaled by 100: a stored 0.75 becomes
     * 75, and moving the bar to 40 stores 0.4.
     */
    private void bindBrightnessSeekBar() {
        final SeekBarPreference seekBarPref = (SeekBarPreference) findPreference(getString(R.string.pref_brightness));
        if (seekBarPref == null) {
            return;
        }

        seekBarPref.setValue((int) (Setting.getBrightness() * 100));
        seekBarPref.setSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress changes made by code are ignored, so only user drags write the setting.
                if (!fromUser) {
                    return;
                }

                seekBarPref.setValue(progress);
                // The setting is written on every drag step, but the profile is saved only once,
                // when the touch ends in onStopTrackingTouch.
                Setting.setBrightness((double) progress / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyProfileChange();
            }
        });
    }

    /**
     * Binds voice volume with the same scaling as brightness: a stored 0.5 shows as 50, and a bar
     * at 80 stores 0.8.
     */
    private void bindVolumeSeekBar() {
        final SeekBarPreference seekBarPref = (SeekBarPreference) findPreference(getString(R.string.pref_volume));
        if (seekBarPref == null) {
            return;
        }

        // The int cast truncates, so a stored 0.555 shows as 55 rather than rounding to 56.
        seekBarPref.setValue((int) (Setting.getVoiceVolume() * 100));
        seekBarPref.setSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                seekBarPref.setValue(progress);
                Setting.setVoiceVolume((double) progress / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyProfileChange();
            }
        });
    }

    /**
     * Binds the volume-type list, whose values are integer strings; the setting, the profile and
     * the posted summary update are touched only when the picked value differs from the stored
     * one.
     */
    private void bindIntegerListPreference() {
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_volume_type));
        if (pref == null) {
            return;
        }

        pref.setValue(String.valueOf(Setting.getVolumeType()));
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String s = (String) newValue;
                int checked = Setting.getVolumeType();
                // Integer.valueOf throws NumberFormatException for a non-integer string, so the
                // list's entry values must all be integers.
                int valueChanged = Integer.valueOf(s);
                if (valueChanged != checked) {
                    Setting.setVolumeType(valueChanged);
                    applyProfileChange();
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pref.setSummary(pref.getEntry());
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Routes clicks by key: the voice help, voice download, widget and notification sub-screens
     * are opened through the settings activity, the dependencies entry shows a dialog, and the
     * Bluetooth device list first demands permission. Every other click, and each routed one
     * except the missing-permission case, still reaches super.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Each branch checks getKey for null first, since a preference without a key can still be
        // clicked and equals on null would throw.
        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.pref_voice_install))) {
            getSettingsActivity().showFragment(PrefVoiceHelpFragment.class, "Google TTS", null);
        } else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.pref_web_asset_voice))) {
            Bundle bundle = new Bundle();
            // The asset kind is passed to the download screen under webAssetType as the enum's
            // toString form.
            bundle.putString("webAssetType", AssetType.assetVoice.toString());
            getSettingsActivity().showFragment(WebAssetFragment.class, getString(R.string.web_asset_voice_title), bundle);
        } else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.pref_bg_widget))) {
            Bundle bundle = new Bundle();
            getSettingsActivity().showFragment(PrefBackgroundWidgetFragment.class, getString(R.string.pref_bg_widget_title), bundle);
        } else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.pref_bg_notifications))) {
            Bundle bundle = new Bundle();
            getSettingsActivity().showFragment(PrefBackgroundNotificationsFragment.class, getString(R.string.pref_bg_notifications_title), bundle);
        } else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.pref_dependencies))) {
            showConfirmDialog();
        } else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.pref_bluetooth_device_list))) {
            // Without permission the request is started and false is returned instead of passing
            // the click on to super.
            if (!Setting.isBluetoothPermission()) {
                getSettingsActivity().requestBluetoothPermission();
                return false;
            }
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Rebuilds the Bluetooth device list from two inputs: the stored all-devices flag and the name
     * of the currently connected device. With a device name the list has three entries with values
     * 0, 1 and 2, the last being the device itself; without one it has two, values 0 and 1. Any
     * exception during the rebuild is caught and discarded, leaving the list as it was at that
     * point.
     */
    private void refreshBluetoothDevices() {
        try {
            final ListPreference deviceList = (ListPreference) findPreference(getString(R.string.pref_bluetooth_device_list));
            if (deviceList == null) {
                return;
            }

            String deviceName = bluetoothHelper != null ? bluetoothHelper.getBluetoothDeviceName() : null;
            boolean isAllDevices = AppPreferences.isBluetoothAllDevices();
            // All-devices mode always ends with index 0 selected; for example, flag true with
            // "Car" connected gives entries all, only-selected and Car, with "all" chosen.
            if (isAllDevices) {
                if (deviceName != null && deviceName.length() > 0) {
                    CharSequence[] entries = new CharSequence[3];
                    entries[0] = getString(R.string.all_devices);
                    entries[1] = getString(R.string.only_selected_devices);
                    entries[2] = deviceName;

                    CharSequence[] entryValues = new CharSequence[3];
                    entryValues[0] = "0";
                    entryValues[1] = "1";
                    entryValues[2] = "2";

                    deviceList.setEntries(entries);
                    deviceList.setEntryValues(entryValues);
                    deviceList.setValueIndex(0);
                    deviceList.setSummary(deviceList.getEntry());
                } else {
                    CharSequence[] entries = new CharSequence[2];
                    entries[0] = getString(R.string.all_devices);
                    entries[1] = getString(R.string.only_connected_devices);

                    CharSequence[] entryValues = new CharSequence[2];
                    entryValues[0] = "0";
                    entryValues[1] = "1";

                    deviceList.setEntries(entries);
                    deviceList.setEntryValues(entryValues);
                }

                deviceList.setValueIndex(0);
                deviceList.setSummary(deviceList.getEntry());
            } else {
                // Otherwise the selection reflects whether the connected device is in the stored
                // set: with "Car" connected and the set holding "car", the case-insensitive match
                // selects index 2 and shows "Car"; with no match index 1 is chosen.
                if (deviceName != null && deviceName.length() > 0) {
                    CharSequence[] entries = new CharSequence[3];
                    entries[0] = getString(R.string.all_devices);
                    entries[1] = getString(R.string.only_selected_devices);
                    entries[2] = deviceName;

                    CharSequence[] entryValues = new CharSequence[3];
                    entryValues[0] = "0";
                    entryValues[1] = "1";
                    entryValues[2] = "2";

                    deviceList.setEntries(entries);
                    deviceList.setEntryValues(entryValues);

                    Set<String> deviceNameList = AppPreferences.getBluetoothDeviceList();
                    boolean checked = false;
                    for (String s : deviceNameList) {
                        if (s.equalsIgnoreCase(deviceName)) {
                            deviceList.setValueIndex(2);
                            deviceList.setSummary(deviceName);
                            checked = true;
                        }
                    }

                    if (!checked) {
                        deviceList.setValueIndex(1);
                        deviceList.setSummary(deviceList.getEntry());
                    }
                } else {
                    // With no device connected, the second entry (only connected devices) is
                    // selected.
                    CharSequence[] entries = new CharSequence[2];
                    entries[0] = getString(R.string.all_devices);
                    entries[1] = getString(R.string.only_connected_devices);

                    CharSequence[] entryValues = new CharSequence[2];
                    entryValues[0] = "0";
                    entryValues[1] = "1";

                    deviceList.setEntries(entries);
                    deviceList.setEntryValues(entryValues);
                    deviceList.setValueIndex(1);
                    deviceList.setSummary(deviceList.getEntry());
                }
            }

            // Maps a pick back to storage: 0 sets the all-devices flag; 1 clears it and drops the
            // current device from the stored set; 2 clears it and adds the device. With 1 or 2 and
            // no connected device only the flag changes. The stored set is copied into a new
            // HashSet before editing, so the set returned by AppPreferences is not changed in
            // place.
            deviceList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String s = (String) newValue;
                    final int value = Integer.parseInt(s);
                    // Read again here rather than reused from the rebuild, so the name matches the
                    // device connected when the pick is made.
                    final String deviceName = bluetoothHelper != null ? bluetoothHelper.getBluetoothDeviceName() : null;
                    if (value == 0) {
                        AppPreferences.setBluetoothAllDevices(true);
                        deviceList.setValueIndex(0);
                    } else if (value == 1) {
                        AppPreferences.setBluetoothAllDevices(false);
                        if (deviceName != null && deviceName.length() > 0) {
                            Set<String> deviceNameList = new HashSet<>(AppPreferences.getBluetoothDeviceList());
                            deviceNameList.remove(deviceName);
                            AppPreferences.setBluetoothDeviceList(deviceNameList);
                            deviceList.setValueIndex(1);
                        }
                    } else if (value == 2) {
                        AppPreferences.setBluetoothAllDevices(false);
                        if (deviceName != null && deviceName.length() > 0) {
                            Set<String> deviceNameList = new HashSet<>(AppPreferences.getBluetoothDeviceList());
                            deviceNameList.add(deviceName);
                            AppPreferences.setBluetoothDeviceList(deviceNameList);
                            deviceList.setValueIndex(2);
                        }
                    }

                    applyProfileChange();
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Choice 2 shows the device name itself; any other choice shows its
                            // entry text.
                            if (value == 2 && deviceName != null && deviceName.length() > 0) {
                                deviceList.setSummary(deviceName);
                            } else {
                                deviceList.setSummary(deviceList.getEntry());
                            }
                        }
                    });

                    return true;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes state that can change while the screen is hidden. The widget and notification
     * summaries are rebound only when those entries are on screen, which follows the
     * background-work switch. The Bluetooth switches and device list are rebound before the helper
     * starts, and the helper is created here if permission has been granted since onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshVoiceAsset();
        refreshLanguageState();
        BackgroundWidgetPreference preference2 = findPreference(getString(R.string.pref_bg_widget));
        if (preference2 != null) {
            bindBackgroundWidgetPreference();
        }

        BackgroundNotificationsPreference preference3 = findPreference(getString(R.string.pref_bg_notifications));
        if (preference3 != null) {
            bindBackgroundNotificationsPreference();
        }

        bindLocationToggle();
        bindNavigationToggle();
        refreshBluetoothDevices();
        initBluetoothHelper();
        if (bluetoothHelper != null) {
            bluetoothHelper.start();
        }
    }

    /**
     * Creates the helper at most once. On Android 12 (S) and later it is skipped until Bluetooth
     * permission is granted, leaving the field null; earlier versions create it without that
     * check.
     */
    private void initBluetoothHelper() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Setting.isBluetoothPermission()) {
            return;
        }

        if (bluetoothHelper == null) {
            bluetoothHelper = new BluetoothHelper(getContext());
        }
    }

    /**
     * Rebuilds languagePreference from AudioEngine's language list. Each state adds one entry,
     * showing its name and storing its code, plus one map entry. The list is enabled only when the
     * engine reports an active language whose data is installed; otherwise it is disabled with no
     * summary and no value. An empty engine list takes a similar disabled path early.
     */
    private void refreshLanguageState() {
        if (languagePreference == null) {
            return;
        }

        setLanguageListenerEnabled(false);
        List states = AudioEngine.INSTANCE.getLanguageStates();
        languageStates.clear();
        if (states.isEmpty()) {
            languagePreference.setEnabled(false);
            languagePreference.setSummary(null);
            setLanguageListenerEnabled(true);
            return;
        }

        CharSequence[] entries = new CharSequence[states.size()];
        CharSequence[] values = new CharSequence[states.size()];
        for (int i = 0; i < states.size(); i++) {
            LanguageState state = (LanguageState) states.get(i);
            entries[i] = state.name;
            values[i] = state.code;
            // A duplicate code keeps the later state in the map, while both entries stay in the
            // list.
            languageStates.put(state.code, state);
        }

        languagePreference.setEntries(entries);
        languagePreference.setEntryValues(values);
        LanguageState active = AudioEngine.INSTANCE.getActiveLanguage(states);
        boolean enabled = active != null && active.installed;
        languagePreference.setEnabled(enabled);
        languagePreference.setSummary(enabled ? active.name : null);
        languagePreference.setValue(enabled ? active.code : null);
        setLanguageListenerEnabled(true);
    }

    /**
     * Switches the engine to the given language, then rebuilds the list and the voice-asset
     * summary from the engine, so the displayed value follows the engine's active language. The
     * profile is saved only when languagePreference exists.
     */
    private void applyLanguageState(final LanguageState state) {
        AudioEngine.INSTANCE.setLanguage(state, null);
        if (languagePreference != null) {
            languagePreference.setSummary(state.name);
            applyProfileChange();
        }

        refreshLanguageState();
        refreshVoiceAsset();
    }

    /**
     * Fills the voice dataset list with one extra leading entry whose value is empty and stands
     * for a cleared selection; entry i then maps to dataset i-1, so two datasets give three
     * entries with values "", the first id and the second id.
     */
    private void bindVoiceDatasetList() {
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_voice_dataset));
        if (pref == null) {
            return;
        }

        List<AppRatingPrompt> datasetList = AppRatingPrompt.getAll();
        CharSequence[] entries = new CharSequence[datasetList.size() + 1];
        CharSequence[] entryValues = new CharSequence[datasetList.size() + 1];
        for (int i = 0; i < (datasetList.size() + 1); i++) {
            if (i == 0) {
                entries[i] = getString(2131886669);
                entryValues[i] = "";
            } else {
                entries[i] = UIHelper.getLocalizedString(getContext(), datasetList.get(i - 1).getName());
                entryValues[i] = datasetList.get(i - 1).getId();
            }
        }

        pref.setEntries(entries);
        pref.setEntryValues(entryValues);
        String datasetName = AppRatingPrompt.getSelectedName();
        // With no selected name the chk_all_voice summary is shown and the leading entry is
        // picked.
        if (datasetName == null) {
            pref.setSummary(getString(R.string.chk_all_voice));
            pref.setValue("");
        } else {
            String language = AppRatingPrompt.getSelectedId();
            pref.setValue(language);
            pref.setSummary(UIHelper.getLocalizedString(getContext(), datasetName));
        }

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String s = (String) newValue;
                // The empty value clears the selection; any other value is treated as a dataset id
                // and selected. Neither branch saves the profile.
                if (s.equalsIgnoreCase("")) {
                    AppRatingPrompt.clearSelection();
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pref.setSummary(getString(R.string.chk_all_voice));
                        }
                    });
                } else {
                    AppRatingPrompt.select(s, false);
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pref.setSummary(pref.getEntry());
                        }
                    });
                }

                return true;
            }
        });
    }

    /**
     * Shows the current voice as "name( group )" with both parts localized, or a hint when no
     * voice is set. The secondary text holds the count of voice assets WebAssetManager reports as
     * ready, blank when the count is 0; for example 3 ready gives "3".
     */
    private void refreshVoiceAsset() {
        AssetsPreference preference = (AssetsPreference) findPreference(getString(R.string.pref_web_asset_voice));
        if (preference == null) {
            return;
        }

        WebAssetUnit currentVoice = AudioEngine.INSTANCE.getCurrentVoice();
        if (currentVoice != null) {
            preference.setSummary(String.format("%s( %s )", UIHelper.getLocalizedString(getContext(), currentVoice.getAssetName()), UIHelper.getLocalizedString(getContext(), currentVoice.getAssetGroup())));
        } else {
            preference.setSummary(getString(R.string.web_asset_voice_hint));
        }

        int updates = WebAssetManager.INSTANCE.countReadyUnits(AssetType.assetVoice);
        preference.setSummaryText(updates > 0 ? String.valueOf(updates) : "");
    }

    /**
     * Makes sure the notifications entry is in the background category, creating one with the
     * category's context if the layout lacks it. Its key, title and position are then set (order
     * 5, after the widget at 4 and the GPS switch at 3), followed by its summary.
     */
    private void bindBackgroundNotificationsPreference() {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_background_category));
        BackgroundNotificationsPreference preference = (BackgroundNotificationsPreference) findPreference(getString(R.string.pref_bg_notifications));
        if (preference == null) {
            preference = new BackgroundNotificationsPreference(category.getContext());
        }

        preference.setKey(getString(R.string.pref_bg_notifications));
        preference.setTitle(R.string.pref_bg_notifications_title);
        preference.setOrder(5);
        preference.setIconSpaceReserved(false);
        addOrRemovePreference(category, preference, true);

        // When hazard profile 0 has local notifications on, the summary names the stored type by
        // finding its id in the entry-values array and using the entry at the same index,
        // lower-cased with Locale.ROOT; with values "0","1" and stored type 1, entry 1 is used.
        // With no matching id the default string stays.
        DrivenProfile hazardProfile = RadarDetectorEngine.nativeGetHazardProfile(0);
        String summary = getResources().getString(2131886669);
        if (hazardProfile.isLocalNotifications()) {
            int type = Setting.getLocalNotificationsType();
            String[] types = getResources().getStringArray(R.array.localNotificationsEntries);
            String[] ids = getResources().getStringArray(R.array.localNotificationsEntryValues);
            for (int i = 0; i < ids.length; i++) {
                if (type == Integer.parseInt(ids[i])) {
                    summary = String.format("%s: %s", getResources().getString(R.string.pref_local_notifications_title), types[i].toLowerCase(Locale.ROOT));
                    break;
                }
            }
        }

        preference.setSummary(summary);
    }

    /**
     * Same add-and-summarize steps as the notifications entry, at order 4; the summary indexes the
     * entries array directly with the stored widget size type.
     */
    private void bindBackgroundWidgetPreference() {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_background_category));
        BackgroundWidgetPreference preference = (BackgroundWidgetPreference) findPreference(getString(R.string.pref_bg_widget));
        if (preference == null) {
            preference = new BackgroundWidgetPreference(category.getContext());
        }

        preference.setKey(getString(R.string.pref_bg_widget));
        preference.setTitle(R.string.pref_bg_widget_title);
        preference.setOrder(4);
        preference.setIconSpaceReserved(false);
        addOrRemovePreference(category, preference, true);

        int type = Setting.getBackgroundWidgetSizeType();
        String[] types = getResources().getStringArray(R.array.bgWidgetTypeEntries);
        // A stored type outside the array's range throws ArrayIndexOutOfBoundsException here, so
        // it must be a valid index into bgWidgetTypeEntries.
        preference.setSummary(types[type]);
    }

    /**
     * Makes sure the GPS auto-off switch is in the background category at order 3 and binds it
     * like the other switches, also pushing a change to LocationAnalyzer.
     */
    private void bindLocationAnalyzerSwitch() {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_background_category));
        Preference preference = findPreference(getString(R.string.pref_gps_auto_turn_off));
        if (preference == null) {
            preference = new SwitchPreferenceCompat(category.getContext());
        }

        preference.setKey(getString(R.string.pref_gps_auto_turn_off));
        preference.setTitle(R.string.pref_gps_auto_turn_off_title);
        preference.setSummary(R.string.pref_gps_auto_turn_off_summary);
        preference.setOrder(3);
        preference.setIconSpaceReserved(false);
        addOrRemovePreference(category, preference, true);

        ((TwoStatePreference) preference).setChecked(Setting.isGpsAutoTurnOff());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean autoOff = Setting.isGpsAutoTurnOff();
                boolean valueChanged = (boolean) newValue;
                if (autoOff != valueChanged) {
                    Setting.setGpsAutoTurnOff(valueChanged);
                    LocationAnalyzer.INSTANCE.setGpsAutoTurnOff(valueChanged);
                    applyProfileChange();
                }
                return true;
            }
        });
    }

    /**
     * Shows or hides the three background entries. Enabling first runs the bind methods, which
     * create any entry missing from the screen; this matters because a removed preference is no
     * longer found by findPreference, so only the bind methods can bring it back. Disabling
     * removes each entry still found.
     */
    private void setBackgroundSectionEnabled(boolean enabled) {
        if (enabled) {
            bindLocationAnalyzerSwitch();
            bindBackgroundWidgetPreference();
            bindBackgroundNotificationsPreference();
        }

        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.pref_background_category));
        if (category == null) {
            return;
        }

        Preference preference = findPreference(getString(R.string.pref_gps_auto_turn_off));
        if (preference != null) {
            addOrRemovePreference(category, preference, enabled);
        }

        Preference preference2 = findPreference(getString(R.string.pref_bg_widget));
        if (preference2 != null) {
            addOrRemovePreference(category, preference2, enabled);
        }

        Preference preference3 = findPreference(getString(R.string.pref_bg_notifications));
        if (preference3 != null) {
            addOrRemovePreference(category, preference3, enabled);
        }
    }

    /**
     * Adds preference to category or removes it from there; a null category does nothing, and any
     * exception from the group is discarded.
     */
    private void addOrRemovePreference(PreferenceCategory category, Preference preference, boolean add) {
        if (category == null) {
            return;
        }

        try {
            if (add) {
                category.addPreference(preference);
            } else {
                category.removePreference(preference);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds the background-work switch and shows or hides the background section to match the
     * stored value before the switch is set. A change stores the flag, saves the profile, updates
     * the section and then drives the service.
     */
    private void bindBackgroundSwitch() {
        Preference preference = findPreference(getString(R.string.pref_work_background));
        if (preference == null) {
            return;
        }

        setBackgroundSectionEnabled(AppPreferences.isWorkInBackground());
        ((TwoStatePreference) preference).setChecked(AppPreferences.isWorkInBackground());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                boolean autoOff = AppPreferences.isWorkInBackground();
                boolean valueChanged = (boolean) newValue;
                if (autoOff != valueChanged) {
                    AppPreferences.setWorkBackground(valueChanged);
                    applyProfileChange();
                    setBackgroundSectionEnabled(valueChanged);
                    // Turning background work on starts the service (see setServiceActive).
                    // Turning it off stops the service.
                    if (valueChanged) {
                        MainServiceTrigger.setServiceActive(false);
                    } else {
                        MainServiceTrigger.stopService();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Shows a confirmation dialog for the dependencies entry. The positive button flips the stored
     * window-overlap-error flag through SystemHelper; the negative button only closes the dialog,
     * as AlertDialog buttons do by default.
     */
    void showConfirmDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.exit_title)
                .setMessage(R.string.window_overlap_error)
                .setNegativeButton(R.string.uninstallAppButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.cancelButtonCaption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SystemHelper.setWindowOverlapErrorAnnoying(!AppPreferences.isWindowOverlapErrorAnnoying());
                    }
                })
                .show();
    }

    /**
     * Returns true on every back press.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Saves AppProfile. Most change handlers call it after writing their setting and the seek bars
     * call it when a drag ends; the app-locale list, the voice dataset list and the confirmation
     * dialog do not.
     */
    private void applyProfileChange() {
        AppProfile.INSTANCE.save();
    }
}
