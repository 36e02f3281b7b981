/*
 * Builds a settings screen for the radar detector and keeps it in step with the native
 * RadarDetectorEngine and with AppProfile. refreshPreferences reads the hazard profile for the
 * current profileIndex and passes it to init methods. Each init method shows a stored value and
 * sets a change listener. Each listener re-reads the profile from the engine, changes one field,
 * writes it back through saveProfile, and posts a summary update to the main thread. The mode
 * toggle changes profileIndex and then re-runs refreshPreferences. Some preferences and the
 * driven-profile category are built in code and are attached or detached to match the current
 * profile.
 */
package com.norbetra.antiradar.preference;

import unnamed.MainThreadHandler;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.widget.BlackListPreference;
import com.norbetra.antiradar.widget.HazardListPreference;
import com.norbetra.antiradar.widget.ProfileTypePreference;
import com.norbetra.antiradar.widget.RegisteredFinesPreference;
import com.norbetra.antiradar.widget.VotePreference;

import java.util.List;

public class PrefRadarDetectorFragment extends PrefBaseFragment implements BackPressListener {
    /**
     * Selects which hazard profile is shown and edited. The toggle only sets 0 or 1, and the
     * screen starts on 0. Change listeners read this field when they fire, not when they are
     * bound.
     */
    private int profileIndex = 0;

    /**
     * Used by the dialog that appears when AppPreferences.isSupportedOnDevice() is false. Choosing
     * item 0 opens PrefIABFragment, and any other choice only closes the dialog.
     */
    DialogInterface.OnClickListener iabPromptListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int choice) {
            if (choice == 0)
                getSettingsActivity().showFragment(PrefIABFragment.class, getString(R.string.pref_iab), null);
        }
    };

    /**
     * Registered in onResume and cleared in onPause. Progress reports are ignored. A status change
     * refreshes the last-updated header when any reported entry's primaryId matches the asset
     * name, ignoring case. The break makes sure the header refreshes once, even if the list holds
     * several matching entries.
     */
    private final WebAssetManager.StorageCallback assetStorageCallback = new WebAssetManager.StorageCallback() {
        @Override
        public void onProgress(String assetIdentifier, long processedSize, long totalSize) {
        }

        @Override
        public void onStatusChanged(List<WebAssetManager.StorageCallbackData> list) {
            for (WebAssetManager.StorageCallbackData data : list)
                if (data.primaryId.equalsIgnoreCase("RussiaRussiaSpeedcams")) {
                    updateAssetLastUpdated();
                    break;
                }
        }
    };

    /**
     * Maps the two toggle buttons to profile index 0 or 1. refreshPreferences runs on every
     * callback, including unchecks. On an uncheck profileIndex keeps its value and the screen
     * simply rebinds to the same profile.
     */
    MaterialButtonToggleGroup.OnButtonCheckedListener modeToggleListener = new MaterialButtonToggleGroup.OnButtonCheckedListener() {
        @Override
        public void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int _position, boolean isChecked) {
            if (_position == R.id.selector_normal && isChecked)
                profileIndex = 0;
            else if (_position == R.id.selector_advanced && isChecked)
                profileIndex = 1;
            refreshPreferences();
        }
    };

    /**
     * Makes sure the speed-excess list exists in the advanced category. It reuses the one found by
     * key or builds a new one, then sets its key, entries and order 10 each time. A stored value
     * of 0 shows the entry text alone. Any other value gets the speed unit appended, so a stored
     * 10 shows its entry plus the unit.
     */
    private void initSpeedExcessPref(DrivenProfile drivenProfile) {
        PreferenceCategory categoryAdvanced = findPreference(getString(R.string.pref_category_advanced));
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_warn_speed_excess));
        if (pref == null) {
            pref = new ListPreference(categoryAdvanced.getContext());
        }
        // Attaching runs on every refresh. Any exception from addPreference is swallowed inside
        // setPreferenceAttached.
        setPreferenceAttached(categoryAdvanced, pref, true);
        pref.setKey(getString(R.string.pref_key_warn_speed_excess));
        pref.setTitle(R.string.pref_warn_speed_excess);
        pref.setEntries(R.array.warn_speed_names);
        pref.setEntryValues(R.array.warn_speed_values);
        pref.setOrder(10);
        pref.setIconSpaceReserved(false);

        int speedExcess = drivenProfile.getWarnSpeedExcess();
        if (speedExcess != 0) {
            pref.setValue(String.valueOf(speedExcess));
            pref.setSummary(UIHelper.appendSpeedUnit(getContext(), pref.getEntry()));
        } else {
            pref.setValue(String.valueOf(speedExcess));
            pref.setSummary(pref.getEntry());
        }


        // pref is reassigned above, so it cannot be captured by the anonymous listener. This final
        // copy is what the listener and the posted runnable use.
        final ListPreference finalPref = pref;
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                final String val = (String) o;

                // The profile is fetched again instead of reusing the method parameter, so the
                // edit lands on whichever profile profileIndex selects when the change happens.
                DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                drivenProfile.setWarnSpeedExcess(Integer.parseInt(val));
                saveProfile(profileIndex, drivenProfile, true);

                // ListPreference stores the new value only after this listener returns true.
                // Posting defers getEntry() until after that, so the summary shows the new choice
                // and not the old one.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (val.equals("0"))
                            finalPref.setSummary(finalPref.getEntry());
                        else
                            finalPref.setSummary(UIHelper.appendSpeedUnit(getContext(), finalPref.getEntry()));
                    }
                });

                return true;
            }
        });
    }

    /**
     * Same pattern as initSpeedExcessPref, for the speed-limit warning at order 9. A value of 0
     * shows the bare entry, and other values get the speed unit.
     */
    private void initSpeedLimitPref(DrivenProfile drivenProfile) {
        PreferenceCategory categoryAdvanced = findPreference(getString(R.string.pref_category_advanced));
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_warn_speed_limit));
        if (pref == null) {
            pref = new ListPreference(categoryAdvanced.getContext());
        }

        setPreferenceAttached(categoryAdvanced, pref, true);
        pref.setKey(getString(R.string.pref_key_warn_speed_limit));
        pref.setTitle(R.string.pref_warn_speed_limit);
        pref.setEntries(R.array.warn_speed_names);
        pref.setEntryValues(R.array.warn_speed_values);
        pref.setOrder(9);
        pref.setIconSpaceReserved(false);

        int speedLimit = drivenProfile.getWarnSpeedLimit();
        if (speedLimit != 0) {
            pref.setValue(String.valueOf(speedLimit));
            pref.setSummary(UIHelper.appendSpeedUnit(getContext(), pref.getEntry()));
        } else {
            pref.setValue(String.valueOf(speedLimit));
            pref.setSummary(pref.getEntry());
        }

        final ListPreference finalPref = pref;
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                final String val = (String) o;

                // Re-reads the profile for the current profileIndex, so switching the toggle after
                // binding still edits the profile that is shown.
                DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                drivenProfile.setWarnSpeedLimit(Integer.parseInt(val));
                saveProfile(profileIndex, drivenProfile, true);

                // Deferred so that getEntry() sees the value ListPreference stores after this
                // listener returns true.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (val.equals("0"))
                            finalPref.setSummary(finalPref.getEntry());
                        else
                            finalPref.setSummary(UIHelper.appendSpeedUnit(getContext(), finalPref.getEntry()));
                    }
                });

                return true;
            }
        });
    }

    /**
     * Binds the asset mode list to WebAssetManager. The listener returns false to reject a choice,
     * which leaves the old selection shown. Choosing 4 triggers resumeRussiaSpeedcams without
     * changing the mode. Any other accepted value becomes the mode and is saved with the app
     * profile.
     */
    private void initWebAssetPref() {
        final ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_webasset_mode));
        if (pref == null) return;

        final int val = WebAssetManager.INSTANCE.getMode();
        pref.setValue(String.valueOf(val));
        pref.setSummary(pref.getEntry());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int newVal = Integer.parseInt((String) o);
                // Only value 3 skips the device-support check. On an unsupported device, every
                // other value, 4 included, shows the purchase prompt and is rejected.
                if (newVal != 3)
                    if (!AppPreferences.isSupportedOnDevice()) {
                        UIHelper.showItemsDialog(getActivity(), iabPromptListener);
                        return false;
                    }

                // 4 is an action, not a mode. Returning false keeps the previous selection and its
                // summary.
                if (newVal == 4) {
                    WebAssetManager.INSTANCE.resumeRussiaSpeedcams();
                    return false;
                }

                WebAssetManager.INSTANCE.setMode(newVal);
                saveAppProfile();

                // Posted so that getEntry() reflects the value ListPreference sets once this
                // listener returns true.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pref.setSummary(pref.getEntry());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Styles the header of the asset category by the age of the asset timestamp. Under 8 hours
     * gets the success layout, under a day the warning layout, and anything older the error
     * layout. The title then shows a relative time. A timestamp of 0 means there is no date, so
     * the error layout and the generic title are used instead.
     */
    private void updateAssetLastUpdated() {
        long date = WebAssetManager.INSTANCE.getRussiaSpeedcamsDate();
        if (date != 0) {
            PreferenceCategory binCategory = null;
            // The lookup is wrapped because getString and findPreference can throw, for example
            // when the fragment has no context. A failed lookup just leaves the header unchanged.
            try {
                binCategory = findPreference(getString(R.string.bin_category));
            } catch (Exception ignored) { }
            if (binCategory != null) {
                // Example: a date 10 hours old gives diff 36,000,000 ms. That is not below
                // 28,800,000 but is below 86,400,000, so the warning layout is used. A date in the
                // future gives a negative diff and falls into the success branch.
                long diff = System.currentTimeMillis() - date;
                if (diff < 8 * AlarmManager.INTERVAL_HOUR)
                    binCategory.setLayoutResource(R.layout.item_pref_success);
                else if (diff < AlarmManager.INTERVAL_DAY)
                    binCategory.setLayoutResource(R.layout.item_pref_warning);
                else
                    binCategory.setLayoutResource(R.layout.item_pref_error);
                String summary = UIHelper.formatRelativeTime(date);
                binCategory.setTitle(getContext().getString(R.string.last_updated) + ": " + summary);
            }
        }
        else {
            PreferenceCategory binCategory = null;
            try {
                binCategory = findPreference(getString(R.string.bin_category));
            } catch (Exception ignored) {
            }
            if (binCategory != null) {
                binCategory.setLayoutResource(R.layout.item_pref_error);
                binCategory.setTitle(R.string.pref_webasset);
            }
        }
    }

    /**
     * Shows the vibration flag for the bound profile. The listener writes only when the new state
     * differs from the stored one, which avoids a redundant engine write and a redundant save.
     */
    private void initVibroPref(DrivenProfile drivenProfile) {
        Preference pref = findPreference(getString(R.string.pref_key_drivenprofile_vibro));
        if (pref == null) return;

        TwoStatePreference state = (TwoStatePreference) pref;
        state.setChecked(drivenProfile.isVibro());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                boolean currentVibro = drivenProfile.isVibro();
                boolean newVibro = (Boolean) o;
                if (currentVibro != newVibro) {
                    drivenProfile.setVibro(newVibro);
                    saveProfile(profileIndex, drivenProfile, true);
                }
                return true;
            }
        });
    }

    /**
     * Binds the voice switch. Turning voice on or off also attaches the short-voice and
     * distance-voice switches, or removes them, so those sub-options are visible only while voice
     * is enabled.
     */
    private void initVoicePref(DrivenProfile drivenProfile) {
        Preference pref = findPreference(getString(R.string.pref_key_drivenprofile_voice));
        if (pref == null) return;

        TwoStatePreference voiceState = (TwoStatePreference) pref;
        voiceState.setChecked(drivenProfile.isVoice());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                boolean current = drivenProfile.isVoice();
                boolean newVal = (Boolean) o;
                if (current != newVal) {
                    drivenProfile.setVoice(newVal);
                    saveProfile(profileIndex, drivenProfile, true);
                    // Checks the profile just updated, so the sub-options follow the new value.
                    if (drivenProfile.isVoice())
                        initVoiceSubPrefs(drivenProfile);
                    else
                        removeVoicePrefs();
                }
                return true;
            }
        });
    }

    /**
     * Uses the engine's vote type directly as an index into vote_names, so the engine must return
     * a value inside that array's bounds.
     */
    private void updateVoteSummary() {
        VotePreference pref = (VotePreference) findPreference(getString(R.string.pref_key_votelist));
        if (pref == null) return;
        int vote_type = RadarDetectorEngine.nativeGetRadarDetectorVoteType();
        String[] voteList = getResources().getStringArray(R.array.vote_names);
        pref.setSummary(voteList[vote_type]);
    }

    /**
     * Builds or reuses the auto-profile switch at order 1 in the driven-profile category. Both
     * engine calls always pass 1, whatever profileIndex is. Toggling it also enables or disables
     * the sound-only switch, so sound-only can be changed only while auto-profile is allowed.
     */
    private void initAutoProfilePref(PreferenceCategory profileCategory) {
        SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_drivenprofile_autoprofile));
        if (pref == null) pref = new SwitchPreferenceCompat(profileCategory.getContext());
        setPreferenceAttached(profileCategory, pref, true);
        pref.setKey(getString(R.string.pref_key_drivenprofile_autoprofile));
        pref.setTitle(getString(R.string.pref_auto_profile));
        pref.setOrder(1);
        pref.setIconSpaceReserved(false);
        pref.setChecked(RadarDetectorEngine.nativeIsAllowAutoProfile(1));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean enabled = (Boolean) o;
                RadarDetectorEngine.nativeSetAllowAutoProfile(1, enabled);
                SwitchPreferenceCompat p = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_drivenprofile_autoprofile_soundonly));
                if (p != null)
                    p.setEnabled(enabled);
                return true;
            }
        });
    }

    /**
     * Builds or reuses the sound-only switch at order 2. It reads and writes the engine flag with
     * argument 1, just like the auto-profile switch.
     */
    private void initSoundOnlyPref(PreferenceCategory profileCategory) {
        SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_drivenprofile_autoprofile_soundonly));
        if (pref == null) pref = new SwitchPreferenceCompat(profileCategory.getContext());
        setPreferenceAttached(profileCategory, pref, true);
        pref.setKey(getString(R.string.pref_key_drivenprofile_autoprofile_soundonly));
        pref.setTitle(getString(R.string.pref_auto_profile_soundonly));
        pref.setOrder(2);
        pref.setIconSpaceReserved(false);
        pref.setChecked(RadarDetectorEngine.nativeIsAllowAutoProfileSoundOnly(1));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean enabled = (Boolean) o;
                RadarDetectorEngine.nativeSetAllowAutoProfileSoundOnly(1, enabled);
                return true;
            }
        });
    }

    /**
     * Adds pref to category or removes it from category. A null category does nothing. Exceptions
     * from addPreference and removePreference are swallowed, so a failed change leaves the tree as
     * it was.
     */
    private void setPreferenceAttached(PreferenceCategory category, Preference pref, boolean attach) {
        if (category == null) return;

        try {
            if (attach)
                category.addPreference(pref);
            else
                category.removePreference(pref);
        } catch (Exception ignored) { }
    }

    /**
     * Always pushes the profile into the engine at profileIndex, after converting it with
     * getInnerDrivenProfile. Only when additionally is true does it also persist the profile
     * through AppProfile.saveDrivenProfile for that index.
     */
    private void saveProfile(int profileIndex, DrivenProfile drivenProfile, boolean additionally) {
        RadarDetectorEngine.nativeSetMainHazardProfile(profileIndex, DrivenProfile.getInnerDrivenProfile(drivenProfile));
        if (additionally)
            AppProfile.INSTANCE.saveDrivenProfile(null, null, null, profileIndex, drivenProfile);
    }

    private void saveAppProfile() {
        AppProfile.INSTANCE.save();
    }

    /**
     * Detaches the distance-voice switch if one exists. If it was never created, nothing happens.
     */
    private void removeDistanceVoicePref() {
        PreferenceCategory categoryAdvanced = findPreference(getString(R.string.pref_category_advanced));
        TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_drivenprofile_radarvoice));
        if (pref == null) return;
        setPreferenceAttached(categoryAdvanced, pref, false);
    }

    /**
     * Detaches the short-voice switch if one exists. If it was never created, nothing happens.
     */
    private void removeShortVoicePref() {
        PreferenceCategory categoryAdvanced = findPreference(getString(R.string.pref_category_advanced));
        TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_drivenprofile_shortvoice));
        if (pref == null) return;
        setPreferenceAttached(categoryAdvanced, pref, false);
    }

    /**
     * Rebinds every preference to the engine's current state for profileIndex. It runs from
     * onCreate, onResume, the mode toggle and after a quick setting is applied. The native strings
     * are initialised before any binding. The hazard profile is read once and shared by all of the
     * per-profile init methods.
     */
    private void refreshPreferences() {
        NavApplication.get().initNativeStringsExtra();

        initWebAssetPref();
        initQuickSettingsPref();
        initProfileTypePref();
        updateHazardListSummary();

        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
        initCaptureDistancePref(drivenProfile);
        initVibroPref(drivenProfile);
        initSoundPref(drivenProfile);
        initBeeperPref(drivenProfile);
        initVoicePref(drivenProfile);
        initSpeedLimitPref(drivenProfile);
        initSpeedExcessPref(drivenProfile);
        initSoundOffPref(drivenProfile);
        // Voice sub-options are attached only when the shown profile has voice enabled. Otherwise
        // they are removed, so switching profiles adds or drops them to match.
        if (drivenProfile.isVoice())
            initVoiceSubPrefs(drivenProfile);
        else
            removeVoicePrefs();
        initBackshotPref(drivenProfile);
        initHighwayProfilePref();
        initSettlementNamePref();
        updateAssetLastUpdated();
        updateVoteSummary();

        // The driven-profile category belongs only to profile 0. It is created and filled only
        // when it is absent, so repeated refreshes do not add it twice. For profile 1, any
        // existing category is detached from the screen.
        if (profileIndex == 0) {
            PreferenceScreen screen = findPreference("RadarDetectorPreferenceScreen");
            PreferenceCategory profileCategory = findPreference(getString(R.string.pref_category_driven_profile));
            if (screen != null && profileCategory == null) {
                profileCategory = createCategory(screen);
                screen.addPreference(profileCategory);
                initAutoProfilePref(profileCategory);
                initSoundOnlyPref(profileCategory);

                // Matches the rule in the auto-profile listener: sound-only starts disabled while
                // auto-profile is not allowed.
                if (!RadarDetectorEngine.nativeIsAllowAutoProfile(1)) {
                    SwitchPreferenceCompat p = findPreference(getString(R.string.pref_key_drivenprofile_autoprofile_soundonly));
                    if (p != null)
                        p.setEnabled(false);
                }
            }
        } else if (profileIndex == 1) {
            PreferenceScreen screen = findPreference("RadarDetectorPreferenceScreen");
            PreferenceCategory profileCategory = findPreference(getString(R.string.pref_category_driven_profile));
            if (screen != null && profileCategory != null) {
                TwoStatePreference p = findPreference(getString(R.string.pref_key_drivenprofile_autoprofile));
                if (p != null)
                    setPreferenceAttached(profileCategory, p, false);

                p = findPreference(getString(R.string.pref_key_drivenprofile_autoprofile));
                if (p != null)
                    setPreferenceAttached(profileCategory, p, false);

                screen.removePreference(profileCategory);
            }
        }
    }

    /**
     * Backshot is treated as one setting across both profiles. Its shown state comes from the
     * profile passed in, but the listener compares against profile 0. A change updates the
     * navigation engine and writes the flag into profiles 0 and 1. Only profile 0 is also
     * persisted through AppProfile. Enabling it shows an explanatory message.
     */
    private void initBackshotPref(DrivenProfile drivenProfile) {
        Preference pref = findPreference(getString(R.string.pref_key_backshot_enabled));
        if (pref == null) return;

        TwoStatePreference state = (TwoStatePreference) pref;
        state.setChecked(drivenProfile.isBackshotOnly());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                DrivenProfile inCityProfile = RadarDetectorEngine.nativeGetHazardProfile(0);
                DrivenProfile outCityProfile = RadarDetectorEngine.nativeGetHazardProfile(1);

                boolean currentVal = inCityProfile.isBackshotOnly();
                // newVal is a boxed Boolean, and it is unboxed when compared with currentVal.
                Boolean newVal = (Boolean) o;
                if (currentVal != newVal) {
                    NavigationEngine.nativeSetShowBackshotOnly(newVal);

                    inCityProfile.setBackshotOnly(newVal);
                    saveProfile(0, inCityProfile, true);

                    outCityProfile.setBackshotOnly(newVal);
                    saveProfile(1, outCityProfile, false);

                    if (newVal)
                        UIHelper.showResourceMessageDialog(getActivity(), R.string.pref_backshot_enabled_message_enabled, "");
                }
                return true;
            }
        });
    }

    /**
     * Binds the beeper list. -128 stands for the beeper being off, and any other value is the beep
     * id. Ids 0 and -127 show the bare entry, while other ids get the speed unit. For example, a
     * beeper on with id 10 shows entry "10" plus the unit.
     */
    private void initBeeperPref(DrivenProfile drivenProfile) {
        final ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_beeper));
        if (pref == null) return;

        if (drivenProfile.isBeeper()) {
            int val = drivenProfile.getBeepId();
            pref.setValue(String.valueOf(val));
            if (val == 0 || val == -127)
                pref.setSummary(pref.getEntry());
            else
                pref.setSummary(UIHelper.appendSpeedUnit(getContext(), pref.getEntry()));
        }
        else {
            pref.setValue(String.valueOf(-128));
            pref.setSummary(pref.getEntry());
        }

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                final String val = (String) o;

                int selectedVal = Integer.parseInt(val);
                // Choosing -128 only clears the beeper flag and leaves the stored beep id
                // untouched. Any other value turns the beeper on and stores that id.
                if (selectedVal == -128) {
                    DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                    drivenProfile.setBeeper(false);
                    saveProfile(profileIndex, drivenProfile, true);
                }
                else {
                    DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                    drivenProfile.setBeeper(true);
                    drivenProfile.setBeepId(selectedVal);
                    saveProfile(profileIndex, drivenProfile, true);
                }

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the same three sentinel values as the initial binding, so the
                        // summary format stays consistent after a change.
                        if (val.equals("-128") || val.equals("0") || val.equals("-127"))
                            pref.setSummary(pref.getEntry());
                        else
                            pref.setSummary(UIHelper.appendSpeedUnit(getContext(), pref.getEntry()));
                    }
                });
                return true;
            }
        });
    }

    /**
     * The stored distance is turned into a float string such as "0.0" or "500.0". ListPreference
     * matches values by exact string, so the entry values must use the same format for getEntry()
     * to find a label. A distance of 0 shows the "automatic" text instead of an entry.
     */
    private void initCaptureDistancePref(DrivenProfile drivenProfile) {
        final ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_capturedistance));
        if (pref == null) return;

        float val = (float) drivenProfile.getCaptureDistance();
        pref.setValue(String.valueOf(val));
        if (val == 0)
            pref.setSummary(getString(R.string.automatic));
        else
            pref.setSummary(pref.getEntry());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Parsed as a double. A value of 0 shows the "automatic" summary once the deferred
                // update runs.
                final double distance = Double.parseDouble((String) o);
                DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                drivenProfile.setCaptureDistance(distance);
                saveProfile(profileIndex, drivenProfile, true);

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (distance == 0)
                            pref.setSummary(getString(R.string.automatic));
                        else
                            pref.setSummary(pref.getEntry());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Shows the blocked-hazard count from the engine. A count of 0 or less clears the text, so no
     * number appears.
     */
    private void updateBlackListSummary() {
        BlackListPreference pref = (BlackListPreference) findPreference(getString(R.string.pref_key_hazard_blacklist));
        if (pref == null) return;
        final int listCount = RadarDetectorEngine.nativeGetBlockedHazardsCount();
        if (listCount > 0)
            pref.setListText(String.valueOf(listCount));
        else
            pref.setListText("");
    }

    /**
     * The number shown is the sum of three per-profile engine counts: categories, feature
     * sequences and features. The title names the city list for index 0 and the highway list for
     * index 1.
     */
    private void updateHazardListSummary() {
        HazardListPreference pref = (HazardListPreference) findPreference(getString(R.string.pref_key_visible_hazards));
        if (pref == null) return;

        final int listCount = RadarDetectorEngine.nativeGetEnabledCategoriesCount(profileIndex)
                             + RadarDetectorEngine.nativeGetEnabledFeatureSeqsCount(profileIndex)
                             + RadarDetectorEngine.nativeGetEnabledFeaturesCount(profileIndex);

        pref.setRow1Text(String.valueOf(listCount));

        if (profileIndex == 0)
            pref.setTitle(getString(R.string.pref_key_visible_city_hazards));
        else if (profileIndex == 1)
            pref.setTitle(getString(R.string.pref_key_visible_highway_hazards));
    }

    /**
     * Binds a global engine flag that is not tied to profileIndex. Changes are saved with the app
     * profile.
     */
    private void initHighwayProfilePref() {
        TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_drivenprofile_highcity));
        if (pref == null) return;
        pref.setChecked(RadarDetectorEngine.nativeIsHighwayProfileBasedOnRoad());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean newVal = (Boolean) o;
                RadarDetectorEngine.nativeSetHighwayProfileBasedOnRoad(newVal);
                saveAppProfile();
                return true;
            }
        });
    }

    /**
     * Hooks the custom toggle preference to modeToggleListener and selects the button for the
     * current profileIndex.
     */
    private void initProfileTypePref() {
        ProfileTypePreference pref = (ProfileTypePreference) findPreference(getString(R.string.pref_key_drivenprofile_mode_profile));
        if (pref == null) return;
        pref.setCheckedListener(modeToggleListener);
        pref.setSelectedIndex(profileIndex);
    }

    /**
     * Fills the quick-settings list from the engine. The entry values are the strings "0" to
     * "n-1", and the labels are the engine's titles. A negative current index means no preset is
     * applied, which shows the plain title and the "undefined" summary.
     */
    private void initQuickSettingsPref() {
        final ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_radar_detector_settings));
        if (pref == null) return;

        int quickSettingsCount = RadarDetectorEngine.nativeGetRadarDetectorQuickSettingsCount();
        CharSequence[] entryValues = new CharSequence[quickSettingsCount];
        CharSequence[] entries = new CharSequence[quickSettingsCount];
        for (int i = 0; i < RadarDetectorEngine.nativeGetRadarDetectorQuickSettingsCount(); i++) {
            entryValues[i] = String.valueOf(i);
            entries[i] = RadarDetectorEngine.nativeGetRadarDetectorQuickSettingTitle(i);
        }
        pref.setEntries(entries);
        pref.setEntryValues(entryValues);

        int currQuickSettings = RadarDetectorEngine.nativeGetRadarDetectorCurrentQuickSetting();
        if (currQuickSettings >= 0) {
            String shortTitle = RadarDetectorEngine.nativeGetRadarDetectorQuickSettingShortTitle(currQuickSettings);
            pref.setTitle(getString(R.string.pref_quick_settings) + " - " + shortTitle);
            pref.setValue(String.valueOf(currQuickSettings));
            pref.setSummary(RadarDetectorEngine.nativeGetRadarDetectorQuickSettingSubtitle(currQuickSettings));
        }
        else {
            pref.setTitle(getString(R.string.pref_quick_settings));
            pref.setSummary(getString(R.string.pref_quick_settings_undefined));
        }

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Presets are gated behind device support. An unsupported device gets the purchase
                // prompt and the selection is rejected.
                if (!AppPreferences.isSupportedOnDevice()) {
                    UIHelper.showItemsDialog(getActivity(), iabPromptListener);
                    return false;
                }

                final int value = Integer.parseInt((String) o);
                // The order matters. The preset is applied in the engine first, then AppProfile
                // copies the engine state, and only then is it saved. Without that order the saved
                // profile would not include the preset.
                RadarDetectorEngine.nativeApplyRadarDetectorQuickSetting(value, false);
                AppProfile.INSTANCE.syncFromEngine();
                saveAppProfile();

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Preset 6 also sets the flag that asks for the overlay-window permission.
                        if (value == 6)
                            Setting.setOverlapWindowsPermissionAsk(true);

                        pref.setTitle(getString(R.string.pref_quick_settings_selected) + " - " + RadarDetectorEngine.nativeGetRadarDetectorQuickSettingShortTitle(value));
                        pref.setSummary(RadarDetectorEngine.nativeGetRadarDetectorQuickSettingSubtitle(value));

                        // A preset can change many profile values, so the whole screen is rebound
                        // after the title and summary are updated.
                        refreshPreferences();

                        UIHelper.showLiveObjectsDialog(getActivity());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Builds or reuses the distance-voice switch at order 7 in the advanced category. The listener
     * flips the stored flag of the current profile instead of reading the new value o.
     */
    private void initDistanceVoicePref(DrivenProfile drivenProfile) {
        PreferenceCategory categoryAdvanced = findPreference(getString(R.string.pref_category_advanced));
        SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_drivenprofile_radarvoice));
        if (pref == null) pref = new SwitchPreferenceCompat(categoryAdvanced.getContext());
        setPreferenceAttached(categoryAdvanced, pref, true);
        pref.setKey(getString(R.string.pref_key_drivenprofile_radarvoice));
        pref.setTitle(R.string.pref_voice_distance);
        pref.setOrder(7);
        pref.setIconSpaceReserved(false);
        pref.setChecked(drivenProfile.isRadarDistanceVoice());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                drivenProfile.setRadarDistanceVoice(!drivenProfile.isRadarDistanceVoice());
                saveProfile(profileIndex, drivenProfile, true);
                return true;
            }
        });
    }

    /**
     * Shows the registered-fines count from the engine. Zero or less shows empty text.
     */
    private void updateRegisteredFinesSummary() {
        RegisteredFinesPreference pref = (RegisteredFinesPreference) findPreference(getString(R.string.pref_key_registered_fines));
        if (pref == null) return;

        int _finesTotalCount = RadarDetectorEngine.nativeGetRegisteredFinesCount();
        if (_finesTotalCount > 0)
            pref.setFines(String.valueOf(_finesTotalCount));
        else
            pref.setFines("");
    }

    /**
     * Binds a global engine flag for settlement names. Changes are saved with the app profile.
     */
    private void initSettlementNamePref() {
        TwoStatePreference pref = (TwoStatePreference) findPreference(getString(R.string.pref_key_settlementname_enabled));
        if (pref == null) return;
        pref.setChecked(RadarDetectorEngine.nativeIsSettlementName());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Boolean newVal = (Boolean) o;
                RadarDetectorEngine.nativeSetSettlementName(newVal);
                saveAppProfile();
                return true;
            }
        });
    }

    /**
     * Builds or reuses the short-voice switch at order 6. Like the distance switch, its listener
     * flips the stored flag instead of reading o.
     */
    private void initShortVoicePref(DrivenProfile drivenProfile) {
        PreferenceCategory categoryAdvanced = findPreference(getString(R.string.pref_category_advanced));
        SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_drivenprofile_shortvoice));
        if (pref == null) pref = new SwitchPreferenceCompat(categoryAdvanced.getContext());
        setPreferenceAttached(categoryAdvanced, pref, true);
        pref.setKey(getString(R.string.pref_key_drivenprofile_shortvoice));
        pref.setTitle(R.string.pref_voice_short);
        pref.setOrder(6);
        pref.setIconSpaceReserved(false);
        pref.setChecked(drivenProfile.isShortVoice());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                drivenProfile.setShortVoice(!drivenProfile.isShortVoice());
                saveProfile(profileIndex, drivenProfile, true);
                return true;
            }
        });
    }

    /**
     * Binds the sound list. -1 means sound is off. A stored id outside 0..38 is shown as 0, though
     * the stored id itself is left unchanged. Choosing an id turns sound on, stores the id and
     * plays it once as a preview.
     */
    private void initSoundPref(DrivenProfile drivenProfile) {
        final ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_use_sound));
        if (pref == null) return;

        if (drivenProfile.isSound()) {
            int val = drivenProfile.getSoundId();
            if (val < 0 || val > 38) val = 0;

            pref.setValue(String.valueOf(val));
            pref.setSummary(pref.getEntry());
        }
        else {
            pref.setValue(String.valueOf(-1));
            pref.setSummary(pref.getEntry());
        }

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                int selected = Integer.valueOf((String) o);
                if (selected == -1) {
                    DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                    drivenProfile.setSound(false);
                    saveProfile(profileIndex, drivenProfile, true);
                }
                else {
                    DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                    drivenProfile.setSound(true);
                    drivenProfile.setSoundId(selected);
                    AudioEngine.INSTANCE.playSound(selected);
                    saveProfile(profileIndex, drivenProfile, true);
                }

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pref.setSummary(pref.getEntry());
                    }
                });

                return true;
            }
        });
    }

    /**
     * Builds or reuses the sound-off list at order 9 in the advanced category. Choosing 3 or
     * higher previews sound id selected minus 3, so choosing 5 plays sound 2. Values 0 to 2 play
     * nothing.
     */
    private void initSoundOffPref(DrivenProfile drivenProfile) {
        PreferenceCategory categoryAdvanced = findPreference(getString(R.string.pref_category_advanced));
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_key_soundoff));
        if (pref == null) {
            pref = new ListPreference(categoryAdvanced.getContext());
        }

        setPreferenceAttached(categoryAdvanced, pref, true);
        pref.setKey(getString(R.string.pref_key_soundoff));
        pref.setTitle(R.string.pref_sound_off);
        pref.setEntries(R.array.voice_hint_delayed_names);
        pref.setEntryValues(R.array.voice_hint_delayed_values);
        pref.setOrder(9);
        pref.setIconSpaceReserved(false);

        int val = drivenProfile.getSoundOffId();
        pref.setValue(String.valueOf(val));
        pref.setSummary(pref.getEntry());

        final ListPreference finalPref = pref;
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int selected = Integer.valueOf((String) o);
                DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileIndex);
                drivenProfile.setSoundOffId(selected);
                if (selected >= 3) {
                    AudioEngine.INSTANCE.playSound(selected - 3);
                }
                saveProfile(profileIndex, drivenProfile, true);

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finalPref.setSummary(finalPref.getEntry());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Attaches the voice sub-options, creating them if needed and binding them to drivenProfile.
     */
    void initVoiceSubPrefs(DrivenProfile drivenProfile) {
        initShortVoicePref(drivenProfile);
        initDistanceVoicePref(drivenProfile);
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.pref_radardetector;
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Builds the driven-profile category at order 7. Its key matches the one refreshPreferences
     * looks up, which is how the presence check finds it on later refreshes.
     */
    PreferenceCategory createCategory(PreferenceScreen screen) {
        PreferenceCategory profileCategory = new PreferenceCategory(screen.getContext());
        profileCategory.setKey(getString(R.string.pref_category_driven_profile));
        profileCategory.setOrder(7);
        profileCategory.setTitle(getString(R.string.pref_category_driven_profile_category));
        profileCategory.setIconSpaceReserved(false);
        return profileCategory;
    }

    /**
     * Detaches both voice sub-options. This is the counterpart of initVoiceSubPrefs.
     */
    void removeVoicePrefs() {
        removeShortVoicePref();
        removeDistanceVoicePref();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        boolean isActivity = context instanceof Activity;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Binds the preferences for the first time. onResume binds them again each time the screen
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        refreshPreferences();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Unregisters the asset callback that onResume registered, so status changes no longer touch
     * this screen while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        WebAssetManager.INSTANCE.setCallbackForUnits(null, false);
    }

    /**
     * Routes clicks by preference key to sub-screens. The visible-hazards screen gets the city or
     * highway list mode, and a title, that match profileIndex. The blacklist screen gets the
     * black-list mode. Every click, routed or not, is then passed to the base class.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.pref_key_visible_hazards))) {
            int strId = 0;
            Bundle bundle = new Bundle();
            if (profileIndex == 0) {
                bundle.putInt("hazardListMode", PrefHazardVisualListAdapter.HazardListMode.HAZARD_MODE_CITY.getValue());
                strId = R.string.pref_key_visible_city_hazards;
            }
            else if (profileIndex == 1) {
                bundle.putInt("hazardListMode", PrefHazardVisualListAdapter.HazardListMode.HAZAR_MODE_HIGHWAY.getValue());
                strId = R.string.pref_key_visible_highway_hazards;
            }

            getSettingsActivity().showFragment(PrefHazardVisualListFragment.class, getString(strId), bundle);
        }

        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.pref_key_hazard_blacklist))) {
            Bundle bundle = new Bundle();
            bundle.putInt("hazardListMode", PrefHazardVisualListAdapter.HazardListMode.HAZAR_MODE_BLACK_LIST.getValue());
            getSettingsActivity().showFragment(PrefHazardBlackListFragment.class, getString(R.string.hazard_blacklist), bundle);
        }

        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.pref_key_registered_fines))) {
            Bundle bundle = new Bundle();
            getSettingsActivity().showFragment(PrefRegisteredFinesListFragment.class, getString(R.string.pref_registered_fines_stat_title), bundle);
        }

        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.pref_key_votelist))) {
            Bundle bundle = new Bundle();
            getSettingsActivity().showFragment(PrefVoteFragment.class, getString(R.string.vote), bundle);
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Rebinds everything on resume, then refreshes the blacklist count and registers the asset
     * callback. The asset callback is removed again in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshPreferences();
        updateHazardListSummary();
        updateBlackListSummary();
        
        WebAssetManager.INSTANCE.setCallbackForUnits(assetStorageCallback, false);
        updateVoteSummary();
    }

    /**
     * Fills the blacklist and registered-fines counts once the view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateBlackListSummary();
        updateRegisteredFinesSummary();
    }

}
