/*
 * Binds a speedometer settings screen to the native navigation engine. Each setup method reads a
 * current value from NavigationEngine, or from Setting for the main toggle, puts it into a
 * preference, and installs a change listener. That listener writes the choice back and saves
 * AppProfile. Several choices also add or remove a dependent alert-mode list (voice, vibration or
 * a sound id), which is built in code with a fixed order inside its category and created only when
 * no preference with its key exists. Every listener returns true, and summary refreshes are posted
 * through MainThreadHandler so they read the entry the preference has just stored.
 */
package com.norbetra.antiradar.preference;

import unnamed.MainThreadHandler;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.UIHelper;

/**
 * Holds no fields. All state lives in NavigationEngine, Setting and the preference tree, so each
 * method looks its preferences up again with findPreference instead of keeping references between
 * calls.
 */
public class PrefSpeedometerFragment extends PrefBaseFragment implements BackPressListener {

    /**
     * Names the preference XML for this screen. The categories that the dynamic lists below are
     * added to must exist in it under the category keys these methods look up, or those lists are
     * never shown.
     */
    @Override
    protected int getPreferencesXml() {
        return R.xml.root_speedometer_preferences;
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Returns true for every back press, without checking any screen state.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialized core the method stops after the base setup. No value is read from
        // NavigationEngine and no listener is installed, so edits on this screen reach neither the
        // engine nor the saved profile.
        if (!NavApplication.get().isCoreInitialized()) {
            return;
        }
        // Each setup finds its preference by key and returns quietly when the XML lacks it, so a
        // missing entry skips only that one setting and the rest still load.
        setupSettingTogglePref();
        setupShowSpeedRestrictionPref();
        setupSpeedRestrictionPref();
        setupFirstSwitchRoadSoundPref();
        setupSecondSwitchRoadSoundPref();
        setupFirstRoadSignPref();
        setupSecondRoadSignPref();
        setupFirstUserSpeedRestrictionPref();
        setupSecondUserSpeedRestrictionPref();
        setupUserAverageSpeedMinPref();
        setupUserAverageSpeedMaxPref();
    }

    /**
     * This override and the three after it only delegate to the superclass and add no behaviour of
     * their own.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPreferenceTreeClick(@NonNull Preference preference) {
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Loads the maximum average-speed value into its list. A value of 0 shows the plain entry and
     * leaves the alert-mode list out. Any other value shows its entry with the speed unit added by
     * UIHelper.appendSpeedUnit, and adds the mode list. For example, a stored 90 selects the entry
     * whose value is "90" and adds the mode list.
     */
    private void setupUserAverageSpeedMaxPref() {
        ListPreference userAverageSpeedMax = findPreference(getString(R.string.settings_use_average_speed_restriction_max));
        if (userAverageSpeedMax == null)
            return;

        // Despite its name, this holds the number itself, not a flag: 0 is treated as off, and any
        // other value is shown with a speed unit.
        int isEnabled = NavigationEngine.nativeGetUserAverageSpeedRestrictionMax();

        // The engine value is matched as text against the list's entry values. If no entry value
        // equals it, getEntry returns null and the summary gets no entry text.
        userAverageSpeedMax.setValue(String.valueOf(isEnabled));
        userAverageSpeedMax.setSummary(isEnabled != 0 ? UIHelper.appendSpeedUnit(getContext(), userAverageSpeedMax.getEntry()) : userAverageSpeedMax.getEntry());

        if (isEnabled != 0)
            setupUserAverageSpeedMaxModePref();

        // The listener writes the new value to the engine and saves the profile at once. Only the
        // add or remove of the mode list and the summary update are deferred to the posted
        // runnable.
        userAverageSpeedMax.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The list delivers its entry value as a String. Every value in the entry-values
                // array must parse as a decimal integer, or parseInt throws NumberFormatException
                // here.
                String newValueStr = (String) newValue;
                NavigationEngine.nativeSetUserAverageSpeedRestrictionMax(Integer.parseInt(newValueStr));
                applyProfileChanges();

                // Inside the listener, getEntry still returns the old entry, because
                // ListPreference stores newValue only after the listener returns true. Posting the
                // update lets the summary read the new entry instead.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Choosing 0 removes the mode list. Any other value adds it, and the add
                        // is skipped when the list already exists, so moving between two non-zero
                        // values keeps a single mode list with its first listener.
                        if (newValueStr.equalsIgnoreCase("0"))
                            removeUserAverageSpeedMaxModePref();
                        else
                            setupUserAverageSpeedMaxModePref();

                        if (newValueStr.equals("0"))
                            userAverageSpeedMax.setSummary(userAverageSpeedMax.getEntry());
                        else
                            userAverageSpeedMax.setSummary(UIHelper.appendSpeedUnit(getContext(), userAverageSpeedMax.getEntry()));
                    }
                });
                // Returning true lets the list store and display newValue. The engine was already
                // written above, so returning false would leave the screen showing a value the
                // engine no longer holds.
                return true;
            }
        });
    }

    /**
     * Builds the alert-mode list for the maximum average speed in code and inserts it into the
     * speedometer category at order 4. The minimum list uses order 2, so the two land at different
     * positions among that category's items.
     */
    private void setupUserAverageSpeedMaxModePref() {
        PreferenceCategory speedometerCategory = findPreference(getString(R.string.settings_speedometer_category));
        if (speedometerCategory == null)
            return;

        ListPreference averageSpeedMaxModePref = findPreference(getString(R.string.settings_use_average_speed_restriction_max_mode));
        // A list already found under this key means it is on screen. Returning here stops repeated
        // calls from adding a second copy or installing another listener.
        if (averageSpeedMaxModePref != null)
            return;

        averageSpeedMaxModePref = new ListPreference(speedometerCategory.getContext());
        setPreferenceInCategory(speedometerCategory, averageSpeedMaxModePref, true);

        ListPreference pref = averageSpeedMaxModePref;
        pref.setKey(getString(R.string.settings_use_average_speed_restriction_max_mode));
        pref.setTitle(R.string.settings_volume);
        pref.setEntries(R.array.settings_restriction_mode_entries);
        pref.setEntryValues(R.array.settings_restriction_mode_values);
        pref.setOrder(4);
        pref.setIconSpaceReserved(false);
        // Value 0 is voice, 1 is vibration, anything else is a sound id
        if (NavigationEngine.nativeIsUserAverageSpeedRestrictionMaxVoice()) {
            pref.setValue("0");
        } else if (NavigationEngine.nativeIsUserAverageSpeedRestrictionMaxVibro()) {
            pref.setValue("1");
        } else {
            pref.setValue(String.valueOf(NavigationEngine.nativeGetUserAverageSpeedRestrictionMaxSound()));
        }
        // The summary copies the selected entry. A sound id from the engine that matches no entry
        // value leaves getEntry null.
        pref.setSummary(pref.getEntry());

        averageSpeedMaxModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int newValueLevel = Integer.parseInt((String) newValue);

                // Voice and vibration each have their own engine setter here, and the sound branch
                // passes the list value through unchanged as the sound id.
                if (newValueLevel == 0) {
                    NavigationEngine.nativeSetUserAverageSpeedRestrictionMaxVoice();
                } else if (newValueLevel == 1) {
                    NavigationEngine.nativeSetUserAverageSpeedRestrictionMaxVibro();
                } else {
                    NavigationEngine.nativeSetUserAverageSpeedRestrictionMaxSound(newValueLevel);
                    // The preview is shifted down by 2 because values 0 and 1 are taken by voice
                    // and vibration. For example, choosing "4" stores sound id 4 and calls
                    // playSound(2).
                    AudioEngine.INSTANCE.playSound(newValueLevel - 2);
                }
                // The profile is saved on every call, including re-selecting the current entry.
                // Unlike the switch listeners, there is no old-versus-new check here.
                applyProfileChanges();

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
     * Mirrors the maximum average-speed setup with the minimum's own engine getter and setter.
     * Here 0 leaves the minimum mode list out, and any other value adds it and appends the speed
     * unit to the summary.
     */
    private void setupUserAverageSpeedMinPref() {
        ListPreference userAverageSpeedMin = findPreference(getString(R.string.settings_use_average_speed_restriction_min));
        if (userAverageSpeedMin == null)
            return;

        int isEnabled = NavigationEngine.nativeGetUserAverageSpeedRestrictionMin();

        userAverageSpeedMin.setValue(String.valueOf(isEnabled));
        userAverageSpeedMin.setSummary(isEnabled != 0 ? UIHelper.appendSpeedUnit(getContext(), userAverageSpeedMin.getEntry()) : userAverageSpeedMin.getEntry());

        if (isEnabled != 0)
            setupUserAverageSpeedMinModePref();

        // Writes and saves right away, then defers the mode-list add or remove and the summary
        // refresh until the list has stored the new value.
        userAverageSpeedMin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newValueStr = (String) newValue;
                NavigationEngine.nativeSetUserAverageSpeedRestrictionMin(Integer.parseInt(newValueStr));
                applyProfileChanges();

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Choosing "0" removes the minimum mode list. Any other value adds it only
                        // if no list with its key is present, so changes between non-zero values
                        // keep the same list.
                        if (newValueStr.equalsIgnoreCase("0"))
                            removeUserAverageSpeedMinModePref();
                        else
                            setupUserAverageSpeedMinModePref();

                        if (newValueStr.equals("0"))
                            userAverageSpeedMin.setSummary(userAverageSpeedMin.getEntry());
                        else
                            userAverageSpeedMin.setSummary(UIHelper.appendSpeedUnit(getContext(), userAverageSpeedMin.getEntry()));
                    }
                });
                return true;
            }
        });
    }

    /**
     * Builds the minimum alert-mode list in the speedometer category at order 2, the slot before
     * the maximum list's order 4. It is created only when its key is not found.
     */
    private void setupUserAverageSpeedMinModePref() {
        PreferenceCategory speedometerCategory = findPreference(getString(R.string.settings_speedometer_category));
        if (speedometerCategory == null)
            return;

        ListPreference averageSpeedMinModePref = findPreference(getString(R.string.settings_use_average_speed_restriction_min_mode));
        if (averageSpeedMinModePref != null)
            return;

        averageSpeedMinModePref = new ListPreference(speedometerCategory.getContext());
        setPreferenceInCategory(speedometerCategory, averageSpeedMinModePref, true);

        ListPreference pref = averageSpeedMinModePref;
        pref.setKey(getString(R.string.settings_use_average_speed_restriction_min_mode));
        pref.setTitle(R.string.settings_volume);
        pref.setEntries(R.array.settings_restriction_mode_entries);
        pref.setEntryValues(R.array.settings_restriction_mode_values);
        pref.setOrder(2);
        pref.setIconSpaceReserved(false);
        // This uses the same mapping as the maximum list: "0" for voice, "1" for vibration, and
        // otherwise the engine's sound id used directly as the list value.
        if (NavigationEngine.nativeIsUserAverageSpeedRestrictionMinVoice()) {
            pref.setValue("0");
        } else if (NavigationEngine.nativeIsUserAverageSpeedRestrictionMinVibro()) {
            pref.setValue("1");
        } else {
            pref.setValue(String.valueOf(NavigationEngine.nativeGetUserAverageSpeedRestrictionMinSound()));
        }
        pref.setSummary(pref.getEntry());

        averageSpeedMinModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int newValueLevel = Integer.parseInt((String) newValue);

                if (newValueLevel == 0) {
                    NavigationEngine.nativeSetUserAverageSpeedRestrictionMinVoice();
                } else if (newValueLevel == 1) {
                    NavigationEngine.nativeSetUserAverageSpeedRestrictionMinVibro();
                } else {
                    NavigationEngine.nativeSetUserAverageSpeedRestrictionMinSound(newValueLevel);
                    // Same shift as the maximum list. For example, choosing "6" stores sound id 6
                    // and calls playSound(4).
                    AudioEngine.INSTANCE.playSound(newValueLevel - 2);
                }
                applyProfileChanges();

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
     * Puts a switch bound to the engine's only-unusual-road flag into the restriction category at
     * order 3. It reuses a switch already found under its key and creates a new one otherwise.
     */
    private void setupOnlyUnusualRoadRestrictionPref() {
        PreferenceCategory speedLimitCategory = findPreference(getString(R.string.settings_restriction_category));
        if (speedLimitCategory == null)
            return;

        SwitchPreferenceCompat onlyUnusualRoadPref = findPreference(getString(R.string.settings_restriction_unroadworthy));
        if (onlyUnusualRoadPref != null)
            onlyUnusualRoadPref = findPreference(getString(R.string.settings_restriction_unroadworthy));
        else
            onlyUnusualRoadPref = new SwitchPreferenceCompat(speedLimitCategory.getContext());

        if (onlyUnusualRoadPref == null)
            return;

        // Unlike the mode-list setups, this adds the switch even when it was found, then sets key,
        // title, order, state and listener each time. Any exception from the add is caught inside
        // setPreferenceInCategory.
        setPreferenceInCategory(speedLimitCategory, onlyUnusualRoadPref, true);

        onlyUnusualRoadPref.setKey(getString(R.string.settings_restriction_unroadworthy));
        onlyUnusualRoadPref.setTitle(R.string.settings_restriction_only_mark_speed_limits_on_unusual_roads);
        onlyUnusualRoadPref.setOrder(3);
        onlyUnusualRoadPref.setIconSpaceReserved(false);

        boolean isOnlyUnusualRoadValue = NavigationEngine.nativeIsOnlyUnusualRoadRestrictions();
        // setChecked does not call the change listener, so showing the engine value here writes
        // nothing back and saves nothing.
        onlyUnusualRoadPref.setChecked(isOnlyUnusualRoadValue);
        onlyUnusualRoadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Compares against the engine rather than the widget. It writes and saves only
                // when they differ, so a toggle that lands on the engine's current state triggers
                // no save.
                boolean prefOldValue = NavigationEngine.nativeIsOnlyUnusualRoadRestrictions();
                boolean prefNewValue = (boolean) newValue;
                if (prefOldValue != prefNewValue) {
                    NavigationEngine.nativeSetOnlyUnusualRoadRestrictions(prefNewValue);
                    applyProfileChanges();
                }
                return true;
            }
        });
    }

    /**
     * Binds the switch for road-sign group 0 and shows or hides that group's mode list to match.
     * The index 0 in every engine call selects the group; the second group passes 1.
     */
    private void setupFirstRoadSignPref() {
        Preference signPref = findPreference(getString(R.string.settings_first_group_road_sign));
        if (signPref == null)
            return;

        // The cast needs the XML preference under this key to be a two-state type such as a switch
        // or checkbox. Any other class throws ClassCastException here.
        TwoStatePreference firstRoadSignPref = (TwoStatePreference) signPref;
        firstRoadSignPref.setChecked(NavigationEngine.nativeIsRoadSignEnabled(0));
        // The mode list is synced to the switch on every setup: added when the group is on and
        // removed when it is off, so a disabled group shows no mode list after setup.
        if (firstRoadSignPref.isChecked())
            setupFirstRoadSignModePref();
        else
            removeFirstRoadSignModePref();

        firstRoadSignPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean prefOldValue = NavigationEngine.nativeIsRoadSignEnabled(0);
                boolean prefNewValue = (boolean) newValue;
                if (prefOldValue != prefNewValue) {
                    NavigationEngine.nativeSetRoadSignEnabled(0, prefNewValue);
                    applyProfileChanges();
                    // The mode list is added or removed inside the listener, before the switch
                    // stores its new state. That works because the add and remove helpers look
                    // things up by key and never read the switch.
                    if (prefNewValue)
                        setupFirstRoadSignModePref();
                    else
                        removeFirstRoadSignModePref();
                }
                return true;
            }
        });
    }

    /**
     * Builds group 0's alert-mode list in the first sign category at order 2. It is created only
     * when no list with its key is present.
     */
    private void setupFirstRoadSignModePref() {
        PreferenceCategory firstGroupSignCategory = findPreference(getString(R.string.settings_first_group_sign_category));
        if (firstGroupSignCategory == null)
            return;

        ListPreference firstRoadSignModePref = findPreference(getString(R.string.settings_first_group_road_sign_mode));
        if (firstRoadSignModePref != null)
            return;

        firstRoadSignModePref = new ListPreference(firstGroupSignCategory.getContext());
        setPreferenceInCategory(firstGroupSignCategory, firstRoadSignModePref, true);

        ListPreference pref = firstRoadSignModePref;
        pref.setKey(getString(R.string.settings_first_group_road_sign_mode));
        pref.setTitle(R.string.settings_volume);
        pref.setEntries(R.array.settings_restriction_mode_entries);
        pref.setEntryValues(R.array.settings_restriction_mode_values);
        pref.setOrder(2);
        pref.setIconSpaceReserved(false);

        // Voice is checked before vibration, so if the engine reports both, the list shows voice.
        if (NavigationEngine.nativeIsRoadSignVoice(0)) {
            pref.setValue("0");
        } else if (NavigationEngine.nativeIsRoadSignVibro(0)) {
            pref.setValue("1");
        } else {
            pref.setValue(String.valueOf(NavigationEngine.nativeGetRoadSignSound(0)));
        }

        pref.setSummary(pref.getEntry());

        firstRoadSignModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int selectedValue = Integer.parseInt((String) newValue);
                // Each branch sets both the voice and the vibration flag, so after a change the
                // engine holds at most one of them. The sound id is written only in the sound
                // branch; otherwise it keeps its earlier value.
                if (selectedValue == 0) {
                    NavigationEngine.nativeSetRoadSignVoice(0, true);
                    NavigationEngine.nativeSetRoadSignVibro(0, false);
                } else if (selectedValue == 1) {
                    NavigationEngine.nativeSetRoadSignVoice(0, false);
                    NavigationEngine.nativeSetRoadSignVibro(0, true);
                } else {
                    NavigationEngine.nativeSetRoadSignVoice(0, false);
                    NavigationEngine.nativeSetRoadSignVibro(0, false);
                    NavigationEngine.nativeSetRoadSignSound(0, selectedValue);
                    // Sound ids equal the list value here. For example, choosing "3" stores sound
                    // id 3 and calls playSound(1).
                    AudioEngine.INSTANCE.playSound(selectedValue - 2);
                }
                applyProfileChanges();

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
     * Works like the group 0 switch, but every engine call passes 1 and it drives the second
     * group's mode list.
     */
    private void setupSecondRoadSignPref() {
        Preference signPref = findPreference(getString(R.string.settings_second_group_road_sign));
        if (signPref == null)
            return;

        TwoStatePreference firstRoadSignPref = (TwoStatePreference) signPref;
        firstRoadSignPref.setChecked(NavigationEngine.nativeIsRoadSignEnabled(1));
        if (firstRoadSignPref.isChecked())
            setupSecondRoadSignModePref();
        else
            removeSecondRoadSignModePref();

        firstRoadSignPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean prefOldValue = NavigationEngine.nativeIsRoadSignEnabled(1);
                boolean prefNewValue = (boolean) newValue;
                if (prefOldValue != prefNewValue) {
                    NavigationEngine.nativeSetRoadSignEnabled(1, prefNewValue);
                    applyProfileChanges();
                    if (prefNewValue)
                        setupSecondRoadSignModePref();
                    else
                        removeSecondRoadSignModePref();
                }
                return true;
            }
        });
    }

    /**
     * Builds group 1's mode list. It looks up the same first sign category that group 0 uses and
     * goes in at order 4, after group 0's list at order 2.
     */
    private void setupSecondRoadSignModePref() {
        PreferenceCategory firstGroupSignCategory = findPreference(getString(R.string.settings_first_group_sign_category));
        if (firstGroupSignCategory == null)
            return;

        ListPreference firstRoadSignModePref = findPreference(getString(R.string.settings_second_group_road_sign_mode));
        if (firstRoadSignModePref != null)
            return;

        firstRoadSignModePref = new ListPreference(firstGroupSignCategory.getContext());
        setPreferenceInCategory(firstGroupSignCategory, firstRoadSignModePref, true);

        ListPreference pref = firstRoadSignModePref;
        pref.setKey(getString(R.string.settings_second_group_road_sign_mode));
        pref.setTitle(R.string.settings_volume);
        pref.setEntries(R.array.settings_restriction_mode_entries);
        pref.setEntryValues(R.array.settings_restriction_mode_values);
        pref.setOrder(4);
        pref.setIconSpaceReserved(false);

        if (NavigationEngine.nativeIsRoadSignVoice(1)) {
            pref.setValue("0");
        } else if (NavigationEngine.nativeIsRoadSignVibro(1)) {
            pref.setValue("1");
        } else {
            pref.setValue(String.valueOf(NavigationEngine.nativeGetRoadSignSound(1)));
        }

        pref.setSummary(pref.getEntry());

        firstRoadSignModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Same three-way mapping as group 0, with index 1. Voice and vibration clear each
                // other, and only the sound branch writes a sound id and plays a preview.
                int selectedValue = Integer.parseInt((String) newValue);
                if (selectedValue == 0) {
                    NavigationEngine.nativeSetRoadSignVoice(1, true);
                    NavigationEngine.nativeSetRoadSignVibro(1, false);
                } else if (selectedValue == 1) {
                    NavigationEngine.nativeSetRoadSignVoice(1, false);
                    NavigationEngine.nativeSetRoadSignVibro(1, true);
                } else {
                    NavigationEngine.nativeSetRoadSignVoice(1, false);
                    NavigationEngine.nativeSetRoadSignVibro(1, false);
                    NavigationEngine.nativeSetRoadSignSound(1, selectedValue);
                    AudioEngine.INSTANCE.playSound(selectedValue - 2);
                }
                applyProfileChanges();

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
     * Shows the engine's speed-restriction display setting as a numeric list value and writes the
     * chosen number back. No dependent preference is added or removed by this setting.
     */
    private void setupShowSpeedRestrictionPref() {
        ListPreference showSpeedRestrictionListPref = findPreference(getString(R.string.settings_show_speed_restrictions));
        if (showSpeedRestrictionListPref == null)
            return;

        showSpeedRestrictionListPref.setValue(String.valueOf(NavigationEngine.nativeGetShowSpeedRestriction()));
        showSpeedRestrictionListPref.setSummary(showSpeedRestrictionListPref.getEntry());

        showSpeedRestrictionListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The entry value is parsed and passed to the engine as is, so the list's entry
                // values must be the exact integers the engine expects.
                int prefNewValue = Integer.parseInt((String) newValue);
                NavigationEngine.nativeSetShowSpeedRestriction(prefNewValue);
                applyProfileChanges();

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSpeedRestrictionListPref.setSummary(showSpeedRestrictionListPref.getEntry());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Loads the engine's speed-restriction value. Values 0 and 1 show their entry as is, and
     * larger values get the speed unit. Any non-zero value, including 1, also adds the restriction
     * mode list and the only-unusual-roads switch. For example, "1" gets a plain summary but shows
     * both dependents.
     */
    private void setupSpeedRestrictionPref() {
        ListPreference speedRestrictionListPref = findPreference(getString(R.string.settings_calibration_speed_restriction));
        if (speedRestrictionListPref == null)
            return;

        int prefValue = NavigationEngine.nativeGetSpeedRestriction();

        speedRestrictionListPref.setValue(String.valueOf(prefValue));
        // Order 2 is set in code, replacing any order given for this list in the XML.
        speedRestrictionListPref.setOrder(2);
        speedRestrictionListPref.setSummary((prefValue == 0 || prefValue == 1) ? speedRestrictionListPref.getEntry() : UIHelper.appendSpeedUnit(getContext(), speedRestrictionListPref.getEntry()));

        // At load only the add path runs. For 0 nothing is removed here; removal happens only when
        // the listener receives "0".
        if (prefValue != 0) {
            setupRestrictionPref();
            setupOnlyUnusualRoadRestrictionPref();
        }

        speedRestrictionListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newValueArg = (String) newValue;

                NavigationEngine.nativeSetSpeedRestriction(Integer.parseInt(newValueArg));
                applyProfileChanges();

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // "0" removes both dependents. Any other value adds the mode list once,
                        // and re-adds and rebinds the switch on every call.
                        if (newValueArg.equalsIgnoreCase("0")) {
                            removeRestrictionPref();
                            removeRestrictionSwitchPref();
                        } else {
                            setupRestrictionPref();
                            setupOnlyUnusualRoadRestrictionPref();
                        }

                        // "1", like "0", keeps the summary without a speed unit, matching the rule
                        // applied at load.
                        if (newValueArg.equals("0") || newValueArg.equals("1"))
                            speedRestrictionListPref.setSummary(speedRestrictionListPref.getEntry());
                        else
                            speedRestrictionListPref.setSummary(UIHelper.appendSpeedUnit(getContext(), speedRestrictionListPref.getEntry()));
                    }
                });

                return true;
            }
        });
    }

    /**
     * Builds the alert-mode list for user restriction profile 0 in the restriction profile
     * category at order 2. The first user speed restriction adds it when non-zero and removes it
     * at 0.
     */
    private void setupFirstRestrictionProfilePref() {
        PreferenceCategory restrictionCategory = findPreference(getString(R.string.settings_restriction_profile_category));
        if (restrictionCategory == null)
            return;

        ListPreference firstRestrictionModePref = findPreference(getString(R.string.settings_first_user_speed_restriction_profile));
        if (firstRestrictionModePref != null)
            return;

        firstRestrictionModePref = new ListPreference(restrictionCategory.getContext());
        setPreferenceInCategory(restrictionCategory, firstRestrictionModePref, true);

        ListPreference pref = firstRestrictionModePref;
        pref.setKey(getString(R.string.settings_first_user_speed_restriction_profile));
        pref.setTitle(R.string.settings_volume);
        pref.setEntries(R.array.settings_restriction_mode_entries);
        pref.setEntryValues(R.array.settings_restriction_mode_values);
        pref.setOrder(2);
        pref.setIconSpaceReserved(false);

        if (NavigationEngine.nativeIsRestrictionVoiceProfile(0)) {
            pref.setValue("0");
        } else if (NavigationEngine.nativeIsRestrictionVibroProfile(0)) {
            pref.setValue("1");
        } else {
            // Profile sound ids are one lower than the list values. For example, a stored sound id
            // of 3 selects list value "4", and the listener subtracts 1 again on the way back.
            pref.setValue(String.valueOf(NavigationEngine.nativeGetRestrictionSoundProfile(0) + 1));
        }

        pref.setSummary(pref.getEntry());

        firstRestrictionModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int selectedValue = Integer.parseInt((String) newValue);
                // Choosing voice or vibration also resets the profile's sound id to 0. The
                // road-sign lists, by contrast, leave the sound id untouched in those branches.
                if (selectedValue == 0) {
                    NavigationEngine.nativeSetRestrictionVoiceProfile(0, true);
                    NavigationEngine.nativeSetRestrictionVibroProfile(0, false);
                    NavigationEngine.nativeSetRestrictionSoundProfile(0, 0);
                } else if (selectedValue == 1) {
                    NavigationEngine.nativeSetRestrictionVoiceProfile(0, false);
                    NavigationEngine.nativeSetRestrictionVibroProfile(0, true);
                    NavigationEngine.nativeSetRestrictionSoundProfile(0, 0);
                } else {
                    NavigationEngine.nativeSetRestrictionVoiceProfile(0, false);
                    NavigationEngine.nativeSetRestrictionVibroProfile(0, false);
                    // For example, choosing "5" stores sound id 4 and calls playSound(3), so an
                    // engine sound id n pairs with playSound(n - 1).
                    NavigationEngine.nativeSetRestrictionSoundProfile(0, selectedValue - 1);
                    AudioEngine.INSTANCE.playSound(selectedValue - 2);
                }
                applyProfileChanges();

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
     * Same as profile 0 but with index 1 in every engine call and order 4 in the same category, so
     * it sits after profile 0's list.
     */
    private void setupSecondRestrictionProfilePref() {
        PreferenceCategory restrictionCategory = findPreference(getString(R.string.settings_restriction_profile_category));
        if (restrictionCategory == null)
            return;

        ListPreference firstRestrictionModePref = findPreference(getString(R.string.settings_second_user_speed_restriction_profile));
        if (firstRestrictionModePref != null)
            return;

        firstRestrictionModePref = new ListPreference(restrictionCategory.getContext());
        setPreferenceInCategory(restrictionCategory, firstRestrictionModePref, true);

        ListPreference pref = firstRestrictionModePref;
        pref.setKey(getString(R.string.settings_second_user_speed_restriction_profile));
        pref.setTitle(R.string.settings_volume);
        pref.setEntries(R.array.settings_restriction_mode_entries);
        pref.setEntryValues(R.array.settings_restriction_mode_values);
        pref.setOrder(4);
        pref.setIconSpaceReserved(false);

        if (NavigationEngine.nativeIsRestrictionVoiceProfile(1)) {
            pref.setValue("0");
        } else if (NavigationEngine.nativeIsRestrictionVibroProfile(1)) {
            pref.setValue("1");
        } else {
            // The +1 shift turns the engine's sound id into a list value. For example, engine
            // sound 1 selects "2".
            pref.setValue(String.valueOf(NavigationEngine.nativeGetRestrictionSoundProfile(1) + 1));
        }

        pref.setSummary(pref.getEntry());

        firstRestrictionModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int selectedValue = Integer.parseInt((String) newValue);
                if (selectedValue == 0) {
                    NavigationEngine.nativeSetRestrictionVoiceProfile(1, true);
                    NavigationEngine.nativeSetRestrictionVibroProfile(1, false);
                    NavigationEngine.nativeSetRestrictionSoundProfile(1, 0);
                } else if (selectedValue == 1) {
                    NavigationEngine.nativeSetRestrictionVoiceProfile(1, false);
                    NavigationEngine.nativeSetRestrictionVibroProfile(1, true);
                    NavigationEngine.nativeSetRestrictionSoundProfile(1, 0);
                } else {
                    NavigationEngine.nativeSetRestrictionVoiceProfile(1, false);
                    NavigationEngine.nativeSetRestrictionVibroProfile(1, false);
                    NavigationEngine.nativeSetRestrictionSoundProfile(1, selectedValue - 1);
                    AudioEngine.INSTANCE.playSound(selectedValue - 2);
                }
                applyProfileChanges();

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
     * Builds the general restriction alert-mode list in the restriction category at order 4. It
     * uses the same one-step sound-id shift as the profile lists and is created only when its key
     * is absent.
     */
    private void setupRestrictionPref() {
        PreferenceCategory restrictionCategory = findPreference(getString(R.string.settings_restriction_category));
        if (restrictionCategory == null)
            return;

        ListPreference restrictionModePref = findPreference(getString(R.string.settings_restriction_mode));
        if (restrictionModePref != null)
            return;

        restrictionModePref = new ListPreference(restrictionCategory.getContext());
        setPreferenceInCategory(restrictionCategory, restrictionModePref, true);

        ListPreference pref = restrictionModePref;
        pref.setKey(getString(R.string.settings_restriction_mode));
        pref.setTitle(R.string.settings_volume);
        pref.setEntries(R.array.settings_restriction_mode_entries);
        pref.setEntryValues(R.array.settings_restriction_mode_values);
        pref.setOrder(4);
        pref.setIconSpaceReserved(false);

        if (NavigationEngine.nativeIsRestrictionVoice()) {
            pref.setValue("0");
        } else if (NavigationEngine.nativeIsRestrictionVibro()) {
            pref.setValue("1");
        } else {
            // The +1 turns the engine sound id into a list value. For example, engine sound 2
            // selects "3".
            pref.setValue(String.valueOf(NavigationEngine.nativeGetRestrictionSound() + 1));
        }

        pref.setSummary(pref.getEntry());

        restrictionModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int selectedValue = Integer.parseInt((String) newValue);
                if (selectedValue == 0) {
                    NavigationEngine.nativeSetRestrictionVoice(true);
                    NavigationEngine.nativeSetRestrictionVibro(false);
                    NavigationEngine.nativeSetRestrictionSound(0);
                } else if (selectedValue == 1) {
                    NavigationEngine.nativeSetRestrictionVoice(false);
                    NavigationEngine.nativeSetRestrictionVibro(true);
                    NavigationEngine.nativeSetRestrictionSound(0);
                } else {
                    NavigationEngine.nativeSetRestrictionVoice(false);
                    NavigationEngine.nativeSetRestrictionVibro(false);
                    // The -1 undoes that shift. For example, choosing "3" stores sound 2 and calls
                    // playSound(1).
                    NavigationEngine.nativeSetRestrictionSound(selectedValue - 1);
                    AudioEngine.INSTANCE.playSound(selectedValue - 2);
                }
                applyProfileChanges();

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
     * Binds the main speedometer switch to Setting rather than to NavigationEngine. It adds or
     * removes no other preference.
     */
    private void setupSettingTogglePref() {
        Preference speedometerPref = findPreference(getString(R.string.settings_use_speedometer));
        if (speedometerPref == null)
            return;

        TwoStatePreference toggleOnOffSpeedometerPref = (TwoStatePreference) speedometerPref;
        boolean isEnabled = Setting.isSpeedometerOn();

        toggleOnOffSpeedometerPref.setChecked(isEnabled);
        toggleOnOffSpeedometerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean prefOldValue = Setting.isSpeedometerOn();
                boolean prefNewValue = (boolean) newValue;
                // Writes and saves only when the new state differs from the stored one.
                if (prefOldValue != prefNewValue) {
                    Setting.setSpeedometerOn(prefNewValue);
                    applyProfileChanges();
                }
                return true;
            }
        });
    }

    /**
     * Loads the sound id for switch-road slot 0. Unlike the mode lists, the list value maps
     * straight to the engine id, with no voice or vibration branch.
     */
    private void setupFirstSwitchRoadSoundPref() {
        ListPreference firstSwitchRoadSoundListPref = findPreference(getString(R.string.settings_restriction_switch_road_sound0));
        if (firstSwitchRoadSoundListPref == null)
            return;

        firstSwitchRoadSoundListPref.setValue(String.valueOf(NavigationEngine.nativeGetSwitchRoadRestrictionSoundId(0)));

        // The title is rebuilt in code on each setup as the two strings in the form
        // "sound(label)", with no space before the parenthesis, replacing any title from the XML.
        firstSwitchRoadSoundListPref.setTitle(String.format("%s(%s)", getString(R.string.settings_sound), getString(R.string.settings_title_value9)));
        firstSwitchRoadSoundListPref.setSummary(firstSwitchRoadSoundListPref.getEntry());

        firstSwitchRoadSoundListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int prefValue = Integer.parseInt((String) newValue);
                NavigationEngine.nativeSetSwitchRoadRestrictionSoundId(0, prefValue);

                // Values 0 to 2 play no preview. From 3 up, the preview index is the value minus
                // 3, so "3" calls playSound(0) and "7" calls playSound(4).
                if (prefValue > 2)
                    AudioEngine.INSTANCE.playSound(prefValue - 3);

                applyProfileChanges();

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        firstSwitchRoadSoundListPref.setSummary(firstSwitchRoadSoundListPref.getEntry());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Same as slot 0, with index 1 in the engine calls and a different label string in the title.
     */
    private void setupSecondSwitchRoadSoundPref() {
        ListPreference firstSwitchRoadSoundListPref = findPreference(getString(R.string.settings_restriction_switch_road_sound1));
        if (firstSwitchRoadSoundListPref == null)
            return;

        firstSwitchRoadSoundListPref.setValue(String.valueOf(NavigationEngine.nativeGetSwitchRoadRestrictionSoundId(1)));

        firstSwitchRoadSoundListPref.setTitle(String.format("%s(%s)", getString(R.string.settings_sound), getString(R.string.settings_title_value10)));
        firstSwitchRoadSoundListPref.setSummary(firstSwitchRoadSoundListPref.getEntry());

        firstSwitchRoadSoundListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int prefValue = Integer.parseInt((String) newValue);
                NavigationEngine.nativeSetSwitchRoadRestrictionSoundId(1, prefValue);

                // Same preview rule as slot 0: no sound for values up to 2, and playSound(value -
                // 3) above that.
                if (prefValue > 2)
                    AudioEngine.INSTANCE.playSound(prefValue - 3);

                applyProfileChanges();

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        firstSwitchRoadSoundListPref.setSummary(firstSwitchRoadSoundListPref.getEntry());
                    }
                });
                return true;
            }
        });
    }

    /**
     * Loads the user speed restriction for slot 0. A value of 0 shows the plain entry and leaves
     * profile 0's mode list out; any other value appends the speed unit and adds that list.
     */
    private void setupFirstUserSpeedRestrictionPref() {
        ListPreference speedRestrictionListPref = findPreference(getString(R.string.settings_first_user_speed_restriction));
        if (speedRestrictionListPref == null)
            return;

        int prefValue = NavigationEngine.nativeGetUserSpeedRestriction(0);

        speedRestrictionListPref.setValue(String.valueOf(prefValue));
        speedRestrictionListPref.setSummary(prefValue != 0 ? UIHelper.appendSpeedUnit(getContext(), speedRestrictionListPref.getEntry()) : speedRestrictionListPref.getEntry());

        if (prefValue != 0)
            setupFirstRestrictionProfilePref();

        speedRestrictionListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newValueStr = (String) newValue;
                NavigationEngine.nativeSetUserSpeedRestriction(0, Integer.parseInt(newValueStr));
                applyProfileChanges();

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removal and creation both go by key, so switching among non-zero values
                        // leaves one profile list, and changing to 0 removes it.
                        if (newValueStr.equalsIgnoreCase("0"))
                            removeFirstRestrictionProfilePref();
                        else
                            setupFirstRestrictionProfilePref();

                        if (newValueStr.equals("0"))
                            speedRestrictionListPref.setSummary(speedRestrictionListPref.getEntry());
                        else
                            speedRestrictionListPref.setSummary(UIHelper.appendSpeedUnit(getContext(), speedRestrictionListPref.getEntry()));
                    }
                });
                return true;
            }
        });
    }

    /**
     * Same as slot 0 with index 1. It drives the second profile's mode list, which sits at order
     * 4.
     */
    private void setupSecondUserSpeedRestrictionPref() {
        ListPreference speedRestrictionListPref = findPreference(getString(R.string.settings_second_user_speed_restriction));
        if (speedRestrictionListPref == null)
            return;

        int prefValue = NavigationEngine.nativeGetUserSpeedRestriction(1);

        speedRestrictionListPref.setValue(String.valueOf(prefValue));
        speedRestrictionListPref.setSummary(prefValue != 0 ? UIHelper.appendSpeedUnit(getContext(), speedRestrictionListPref.getEntry()) : speedRestrictionListPref.getEntry());

        if (prefValue != 0)
            setupSecondRestrictionProfilePref();

        speedRestrictionListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newValueStr = (String) newValue;
                NavigationEngine.nativeSetUserSpeedRestriction(1, Integer.parseInt(newValueStr));
                applyProfileChanges();

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // "0" removes profile 1's list; any other value adds it only if its key is
                        // not already found.
                        if (newValueStr.equalsIgnoreCase("0"))
                            removeSecondRestrictionProfilePref();
                        else
                            setupSecondRestrictionProfilePref();

                        if (newValueStr.equals("0"))
                            speedRestrictionListPref.setSummary(speedRestrictionListPref.getEntry());
                        else
                            speedRestrictionListPref.setSummary(UIHelper.appendSpeedUnit(getContext(), speedRestrictionListPref.getEntry()));
                    }
                });
                return true;
            }
        });
    }

    // Adds or removes the preference, ignoring any failure
    private void setPreferenceInCategory(PreferenceCategory category, Preference preference, boolean isAdd) {
        // Returning on a null category keeps a missing category from throwing here. Every caller
        // shown already checks it first.
        if (category == null)
            return;
        // Exceptions from addPreference or removePreference are caught and dropped, so the caller
        // is not told whether the change took effect.
        try {
            if (isAdd)
                category.addPreference(preference);
            else
                category.removePreference(preference);
        } catch (Exception ignore) {

        }
    }

    /**
     * Every listener calls this right after its engine or Setting write, so each single change is
     * saved at once rather than when the screen closes.
     */
    private void applyProfileChanges() {
        AppProfile.INSTANCE.save();
    }

    /**
     * Removes the maximum mode list only when both its category and the list are found. Once
     * removed, its key is no longer found, so the next setup call builds a new list from current
     * engine values.
     */
    private void removeUserAverageSpeedMaxModePref() {
        PreferenceCategory speedometerCategory = findPreference(getString(R.string.settings_speedometer_category));
        if (speedometerCategory == null)
            return;

        ListPreference averageSpeedMaxModePref = findPreference(getString(R.string.settings_use_average_speed_restriction_max_mode));
        if (averageSpeedMaxModePref == null)
            return;

        setPreferenceInCategory(speedometerCategory, averageSpeedMaxModePref, false);
    }

    /**
     * Same as the maximum removal, for the minimum mode list in the speedometer category.
     */
    private void removeUserAverageSpeedMinModePref() {
        PreferenceCategory speedometerCategory = findPreference(getString(R.string.settings_speedometer_category));
        if (speedometerCategory == null)
            return;

        ListPreference averageSpeedMinModePref = findPreference(getString(R.string.settings_use_average_speed_restriction_min_mode));
        if (averageSpeedMinModePref == null)
            return;

        setPreferenceInCategory(speedometerCategory, averageSpeedMinModePref, false);
    }

    /**
     * Removes profile 0's mode list from the restriction profile category, which lets a later
     * setup rebuild it with fresh engine state.
     */
    private void removeFirstRestrictionProfilePref() {
        PreferenceCategory restrictionCategory = findPreference(getString(R.string.settings_restriction_profile_category));
        if (restrictionCategory == null)
            return;

        ListPreference firstRestrictionModePref = findPreference(getString(R.string.settings_first_user_speed_restriction_profile));
        if (firstRestrictionModePref == null)
            return;

        setPreferenceInCategory(restrictionCategory, firstRestrictionModePref, false);
    }

    /**
     * Same as profile 0, for the second profile's list, looked up under its own key.
     */
    private void removeSecondRestrictionProfilePref() {
        PreferenceCategory restrictionCategory = findPreference(getString(R.string.settings_restriction_profile_category));
        if (restrictionCategory == null)
            return;

        ListPreference firstRestrictionModePref = findPreference(getString(R.string.settings_second_user_speed_restriction_profile));
        if (firstRestrictionModePref == null)
            return;

        setPreferenceInCategory(restrictionCategory, firstRestrictionModePref, false);
    }

    /**
     * Removes the general restriction mode list when the speed-restriction setting changes to "0".
     */
    private void removeRestrictionPref() {
        PreferenceCategory restrictionCategory = findPreference(getString(R.string.settings_restriction_category));
        if (restrictionCategory == null)
            return;

        ListPreference restrictionModePref = findPreference(getString(R.string.settings_restriction_mode));
        if (restrictionModePref == null)
            return;

        setPreferenceInCategory(restrictionCategory, restrictionModePref, false);
    }

    /**
     * Removes whatever switch holds the only-unusual-roads key, whether or not it was built in
     * code. A later setup then finds no switch and creates a new one.
     */
    private void removeRestrictionSwitchPref() {
        PreferenceCategory speedLimitCategory = findPreference(getString(R.string.settings_restriction_category));
        if (speedLimitCategory == null)
            return;

        SwitchPreferenceCompat onlyUnusualRoadPref = findPreference(getString(R.string.settings_restriction_unroadworthy));
        if (onlyUnusualRoadPref == null)
            return;

        setPreferenceInCategory(speedLimitCategory, onlyUnusualRoadPref, false);
    }

    /**
     * Removes group 0's mode list from the first sign category. The switch setup calls this both
     * at load and when the group is turned off.
     */
    private void removeFirstRoadSignModePref() {
        PreferenceCategory firstGroupSignCategory = findPreference(getString(R.string.settings_first_group_sign_category));
        if (firstGroupSignCategory == null)
            return;

        ListPreference roadSignModePref = findPreference(getString(R.string.settings_first_group_road_sign_mode));
        if (roadSignModePref == null)
            return;

        setPreferenceInCategory(firstGroupSignCategory, roadSignModePref, false);
    }

    private void removeSecondRoadSignModePref() {
        // Looks in the first sign category, the same one the group 1 mode list was added to, so
        // the list can be found and removed there.
        PreferenceCategory firstGroupSignCategory = findPreference(getString(R.string.settings_first_group_sign_category));
        if (firstGroupSignCategory == null)
            return;

        ListPreference roadSignModePref = findPreference(getString(R.string.settings_second_group_road_sign_mode));
        if (roadSignModePref == null)
            return;

        setPreferenceInCategory(firstGroupSignCategory, roadSignModePref, false);
    }
}
