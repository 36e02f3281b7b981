/*
 * Settings screen for one warning profile, selected by the "warningProfileType" argument (0 to 3).
 * It lets the user make that profile the native engine's active one and bind a paired Bluetooth
 * device to it. Device names live in four UserSession slots, one per profile, and a name is kept
 * in only one slot at a time. A BluetoothHelper is created only when Bluetooth may be used. The
 * device list is rebuilt on every resume and whenever the helper reports a headset or A2DP
 * connection change. Every change calls applyProfile so AppProfile reloads the warning profile.
 */
package com.norbetra.antiradar.preference.rd;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.audio.BluetoothHeadsetUtils;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.PreferenceWarningProfileDetails;

import java.util.List;
import java.util.Locale;

import com.norbetra.antiradar.common.BackPressListener;
import unnamed.MainThreadHandler;
import unnamed.UserSession;
import unnamed.BaseSettingsFragment;

public class PrefWarningProfileFragment extends BaseSettingsFragment implements BackPressListener {
    /**
     * Profile index 0 to 3, read once in onCreate. It stays 0, the first profile, when the
     * fragment has no arguments.
     */
    private int profileType;
    /**
     * Null until Bluetooth may be used. updateDeviceList handles the null case by offering only
     * "none".
     */
    BluetoothHelper bluetoothHelper;

    @Override
    protected int getPreferenceXmlRes() {
        return R.xml.pref_warning_profile;
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            // getInt yields 0 when the key is absent, so a bundle without the key also selects the
            // first profile.
            profileType = b.getInt("warningProfileType");
        }
        // Called here and again in onResume, so a permission granted after creation still leads to
        // a helper on the next resume.
        initBluetooth();

        setupDetailsPreference();
        setupEnableSwitch();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Tapping the device list without Bluetooth permission asks the hosting settings activity
        // to request it. The click is still passed to super either way.
        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.settings_warning_bluetooth_device_list))
                && !Setting.hasBluetoothPermission()) {
            getSettingsActivity().requestBluetoothPermission();
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        initBluetooth();
        updateDeviceList();
    }

    private void initBluetooth() {
        // Below API level S the helper is created without a permission check; from S on it needs
        // Setting.hasBluetoothPermission() to be true. At most one helper is ever created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || Setting.hasBluetoothPermission()) {
            if (bluetoothHelper == null) {
                bluetoothHelper = new BluetoothHelper(getContext());
            }
        }
    }

    /**
     * Reads the stored device name from the UserSession slot for this profile. For example,
     * profileType 2 reads the third slot, and a value outside 0 to 3 yields "".
     */
    private String getSelectedDeviceName() {
        String selectedName = "";
        if (profileType == 0) {
            selectedName = UserSession.getFirstProfileDevice();
        } else if (profileType == 1) {
            selectedName = UserSession.getSecondProfileDevice();
        } else if (profileType == 2) {
            selectedName = UserSession.getThirdProfileDevice();
        } else if (profileType == 3) {
            selectedName = UserSession.getFourthProfileDevice();
        }
        return selectedName;
    }

    private void setupDetailsPreference() {
        PreferenceWarningProfileDetails preference = findPreference(getString(R.string.settings_warning_profile_settings));
        // Both preference setups are skipped until the app core is initialized, leaving the
        // preferences as inflated from XML.
        if (preference != null && NavApplication.get().isCoreInitialized()) {
            preference.setIconSpaceReserved(false);
            preference.setProfileType(profileType);
        }
    }

    private void setupEnableSwitch() {
        TwoStatePreference preference = findPreference(getString(R.string.settings_warning_profile_enable));
        if (preference != null && NavApplication.get().isCoreInitialized()) {
            preference.setTitle(String.format("%s %s", getResources().getString(R.string.global_enable),
                    getResources().getString(R.string.global_profile).toLowerCase(Locale.ROOT)));
            preference.setIconSpaceReserved(false);
            // The switch starts checked only when this profile is the one the engine currently
            // reports as active.
            preference.setChecked(profileType == RadarDetectorEngine.nativeGetWarningProfile());

            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // newValue is the switch's new Boolean state.
                    boolean chenged = ((Boolean) newValue);
                    if (chenged) {
                        // Turning the switch on activates this profile in the engine, reloads it
                        // and notifies the host activity of the change.
                        RadarDetectorEngine.nativeSetWarningProfile(profileType, true);
                        applyProfile();
                        UIHelper.notifyWarningProfileChanged(getActivity());

                    } else {
                        // Disabling falls back to profile 0
                        if (profileType != 0) {
                            RadarDetectorEngine.nativeSetWarningProfile(0, true);
                            applyProfile();
                        }
                    }
                    // Returning true lets the switch keep its new state in every case. This
                    // includes switching off profile 0, which sends nothing to the engine.
                    return true;
                }
            });
        }
    }

    /**
     * Exceptions are swallowed, so a failure leaves the list as it was. Entry 0 is always "none"
     * with value "0", and bonded device i-1 becomes entry i with value "i". For example, bonded
     * ["Car", "Kit"] with stored name "kit" gives values "0", "1", "2", and entry 2 is selected
     * because the match ignores case.
     */
    private void updateDeviceList() {
        try {
            ListPreference listPreference = findPreference((getString(R.string.settings_warning_bluetooth_device_list)));
            if (listPreference != null) {
                // With no helper or no bonded devices, the else branch offers only the single
                // "none" entry.
                List<String> bondedDevicesList = null;
                if (bluetoothHelper != null) {
                    bondedDevicesList = bluetoothHelper.getBondedDevices();
                }

                String selectedName = getSelectedDeviceName();
                String none = getString(R.string.global_none);
                // The listener captures this exact list, so onDeviceSelected resolves indices
                // against the same entries that were shown.
                final List<String> devicesList = bondedDevicesList;
                if (devicesList != null && devicesList.isEmpty() == false) {
                    CharSequence[] entries = new CharSequence[devicesList.size() + 1];
                    CharSequence[] entryValues = new CharSequence[devicesList.size() + 1];
                    int selectedIndex = -1;
                    for (int i = 0; i < (devicesList.size() + 1); ++i) {
                        if (i == 0) {
                            entries[i] = getString(R.string.global_none);
                            entryValues[i] = "0";
                            // "none" is selected only when no device is stored. A stored name that
                            // is not among the bonded devices leaves selectedIndex at -1 and the
                            // current value unchanged.
                            if (selectedName.isEmpty()) {
                                listPreference.setValueIndex(0);
                            }
                        } else {
                            String name = devicesList.get(i - 1);
                            entries[i] = name;
                            entryValues[i] = String.valueOf(i);
                            if (selectedName.equalsIgnoreCase(name)) {
                                selectedIndex = i;
                            }
                        }
                    }
                    listPreference.setEntries(entries);
                    listPreference.setEntryValues(entryValues);
                    if (selectedIndex != -1) {
                        listPreference.setValueIndex(selectedIndex);
                    }
                } else {
                    CharSequence[] entries = new CharSequence[1];
                    CharSequence[] entryValues = new CharSequence[1];
                    entries[0] = none;
                    entryValues[0] = "0";
                    listPreference.setEntries(entries);
                    listPreference.setEntryValues(entryValues);
                    if (selectedName.isEmpty()) {
                        listPreference.setValueIndex(0);
                    }
                }
                // The summary shows the stored name even when that device is not currently bonded.
                listPreference.setSummary(selectedName.length() > 0 ? selectedName : getResources().getString(R.string.global_none));
                listPreference.setOnPreferenceChangeListener((pref, newValue) -> onDeviceSelected(devicesList, listPreference, pref, newValue));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Turns the chosen value back into a name. "0" maps to "", meaning no device, and "2" maps to
     * devices.get(1). A null list can only arrive together with the single "0" entry, so get is
     * never reached.
     */
    private boolean onDeviceSelected(List<String> devices, ListPreference listPreference, Preference pref, Object newValue) {
        String value = (String) newValue;
        int index = Integer.parseInt(value);
        String deviceName = "";
        if (index != 0) {
            deviceName = devices.get(index - 1);
        }
        saveSelectedDevice(deviceName);
        applyProfile();
        // Posting delays the summary update until after this listener has returned true and the
        // preference has stored the new value, so getEntry() shows the new choice.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listPreference.setSummary(listPreference.getEntry());
            }
        });
        return true;
    }

    // A device is bound to one profile only, so it is cleared from the other profiles
    private void saveSelectedDevice(String deviceName) {
        // Choosing a device, or "none", turns on profile switching when it is off. Device tracking
        // is switched on only in that same case and only if it was also off.
        if (!UserSession.isBluetoothProfileSwitchEnabled()) {
            UserSession.setBluetoothProfileSwitchEnabled(true);
            if (!UserSession.isBluetoothDeviceTrackingEnabled()) {
                UserSession.setBluetoothDeviceTrackingEnabled(true);
            }
        }
        // Each branch stores the name in this profile's slot and clears any other slot holding the
        // same name, ignoring case. For example, profile 1 choosing "Car" while slot 0 holds "car"
        // empties slot 0. An empty name only clears this profile's own slot.
        if (profileType == 0) {
            UserSession.setFirstProfileDevice(deviceName);
            if (!deviceName.isEmpty()) {
                if (UserSession.getSecondProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setSecondProfileDevice("");
                }
                if (UserSession.getThirdProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setThirdProfileDevice("");
                }
                if (UserSession.getFourthProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setFourthProfileDevice("");
                }
            }

        } else if (profileType == 1) {
            UserSession.setSecondProfileDevice(deviceName);
            if (!deviceName.isEmpty()) {
                if (UserSession.getFirstProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setFirstProfileDevice("");
                }
                if (UserSession.getThirdProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setThirdProfileDevice("");
                }
                if (UserSession.getFourthProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setFourthProfileDevice("");
                }
            }
        } else if (profileType == 2) {
            UserSession.setThirdProfileDevice(deviceName);
            if (!deviceName.isEmpty()) {
                if (UserSession.getFirstProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setFirstProfileDevice("");
                }
                if (UserSession.getSecondProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setSecondProfileDevice("");
                }
                if (UserSession.getFourthProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setFourthProfileDevice("");
                }
            }
        } else if (profileType == 3) {
            UserSession.setFourthProfileDevice(deviceName);
            if (!deviceName.isEmpty()) {
                if (UserSession.getFirstProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setFirstProfileDevice("");
                }
                if (UserSession.getSecondProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setSecondProfileDevice("");
                }
                if (UserSession.getThirdProfileDevice().equalsIgnoreCase(deviceName)) {
                    UserSession.setThirdProfileDevice("");
                }
            }
        }
    }

    /**
     * Called after every engine or device change so the app's warning profile reflects the new
     * settings.
     */
    private void applyProfile() {
        AppProfile.INSTANCE.reloadWarningProfile();
    }

    /**
     * Helper subclass that rebuilds the device list when a headset connects or disconnects or an
     * A2DP device connects. SCO audio events are ignored.
     */
    private class BluetoothHelper extends BluetoothHeadsetUtils {
        public BluetoothHelper(Context context) {
            super(context);
        }
        @Override
        public void onScoAudioConnected() { }
        @Override
        public void onScoAudioDisconnected() { }
        @Override
        public void onHeadsetConnected() {
            updateDeviceList();
        }
        @Override
        public void onHeadsetDisconnected() {
            updateDeviceList();
        }
        @Override
        public void onA2DPConnected() {
            updateDeviceList();
        }
    }
}
