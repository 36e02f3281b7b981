/*
 * Runs the background-notification settings screen. A master switch, backed by the
 * local-notifications flag of hazard profiles 0 and 1, decides whether seven dependent preferences
 * are attached to the background category. Each dependent has its own setup method that finds or
 * creates it, sets its key, order and starting value from Setting, and attaches a change listener
 * that writes back to Setting and then calls refreshProfile. setNotificationsEnabled is the one
 * place that shows or hides the group; it runs from onCreate through initPreferences and again on
 * every change of the master switch. Every lookup goes through findPreference, so a dependent that
 * was removed from the category is rebuilt, not reused, the next time the group is shown.
 */
package com.norbetra.antiradar.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;

import unnamed.MainThreadHandler;

/**
 * Holds no fields; all state lives in Setting and in the hazard profiles fetched from
 * RadarDetectorEngine, so each listener re-reads current values instead of relying on what it saw
 * at setup.
 */
public class PrefBackgroundNotificationsFragment extends PrefBaseFragment implements BackPressListener
{
    /**
     * Only the master switch is set up here; it in turn builds or hides the dependent preferences.
     */
    private void initPreferences() {
        setupLocalNotificationsSwitch();
    }

    private void setupLocalNotificationsSwitch() {
        // Profile 0 alone decides the starting switch state; profile 1 is read and written only
        // when the value changes.
        DrivenProfile dpShort = RadarDetectorEngine.nativeGetHazardProfile(0);
        Preference pref = findPreference(getString(R.string.settingsLocalNotifications));
        // Without this switch in the hierarchy nothing else is set up, so none of the dependent
        // preferences are created or attached.
        if (pref == null) return;
        TwoStatePreference switchPref = (TwoStatePreference) pref;
        switchPref.setChecked(dpShort.isLocalNotifications());
        // Runs before the listener is attached, so the dependent group matches the stored flag
        // when the screen opens: true builds and attaches all seven, and false removes any that
        // findPreference still finds.
        setNotificationsEnabled(dpShort.isLocalNotifications());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                // Both profiles are fetched again here rather than reusing the outer dpShort, so
                // the comparison below uses the native state at the moment of the change.
                DrivenProfile dpShort = RadarDetectorEngine.nativeGetHazardProfile(0);
                DrivenProfile dpLong = RadarDetectorEngine.nativeGetHazardProfile(1);
                boolean oldValue = dpShort.isLocalNotifications();
                boolean newBooleanValue = (boolean) newValue;

                // The dependent group is updated even when the new value equals the stored one;
                // only the profile writes below are guarded.
                setNotificationsEnabled(newBooleanValue);
                // The permission-ask flag is raised each time the switch turns on, whether or not
                // the stored value differed.
                if(newBooleanValue){
                    Setting.setOverlapWindowsPermissionAsk(true);
                }
                // Both profiles get the same flag, but only profile 0 also goes through
                // AppProfile.applyDrivenProfile. Example: turning the switch on while dpShort
                // holds false writes true to profile 0 with the UI update, then true to profile 1
                // natively only.
                if (oldValue != newBooleanValue) {
                    dpShort.setLocalNotifications(newBooleanValue);
                    applyHazardProfile(0, dpShort, true);
                    dpLong.setLocalNotifications(newBooleanValue);
                    applyHazardProfile(1, dpLong, false);
                }

                // Returning true lets the switch keep the new checked state.
                return true;
            }
        });
    }

    /**
     * Builds the light-mode list at order 6. The existing instance is reused when findPreference
     * still finds it; otherwise a new ListPreference is created from the category's context, which
     * needs the category to exist.
     */
    private void setupPrimaryTimeoutList()
    {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.settingsBackgroundPreferenceCategory));
        ListPreference pref;
        if (((ListPreference) findPreference(getString(R.string.settingsBackgroundNotificationsLightMode))) == null) {
            pref = new ListPreference(category.getContext());
        } else {
            pref = ((ListPreference) findPreference(getString(R.string.settingsBackgroundNotificationsLightMode)));
        }

        pref.setKey(getString(R.string.settingsBackgroundNotificationsLightMode));
        pref.setTitle(2131886352);
        // Entries and entry values are parallel arrays; the stored integer is matched as a string
        // against the entry values, and the summary shows the matching entry label.
        pref.setEntries(R.array.settingsBackgroundNotificationsLightModeChoices);
        pref.setEntryValues(R.array.settingsBackgroundNotificationsLightModeValues);
        pref.setOrder(6);
        pref.setIconSpaceReserved(false);

        addOrRemovePreference(category, pref, true);

        // If the stored integer matches no entry value, getEntry returns null and the summary is
        // cleared.
        pref.setValue(String.valueOf(Setting.getBackgroundNotificationsLightMode()));
        pref.setSummary(pref.getEntry());
        // The anonymous listener and Runnable can capture only an effectively final variable, and
        // pref is assigned in two branches, so this copy is captured instead.
        final ListPreference finalPref = pref;
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newStringValue = (String)newValue;
                // Entry values must parse as int, since Integer.parseInt throws
                // NumberFormatException otherwise. Example: picking the entry whose value is "2"
                // while Setting holds 0 stores 2 and refreshes the profile.
                int newIntegerValue = Integer.parseInt(newStringValue);
                int oldValue = Setting.getBackgroundNotificationsLightMode();

                if (oldValue != newIntegerValue) {
                    Setting.setBackgroundNotificationsLightMode(newIntegerValue);
                    refreshProfile();
                    // the summary is updated once the new value has been stored
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posting defers this until the listener has returned true and the
                            // ListPreference holds the new value, so getEntry gives the chosen
                            // label rather than the previous one.
                            finalPref.setSummary(finalPref.getEntry());
                        }
                    });
                }

                return true;
            }
        });
    }

    /**
     * Builds the alert-position list at order 4, in the same way as the light-mode list. Its
     * listener has no old-value check, so choosing the current entry again still writes Setting
     * and calls refreshProfile.
     */
    private void setupSecondaryTimeoutList()
    {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.settingsBackgroundPreferenceCategory));
        ListPreference pref;
        if (((ListPreference) findPreference(getString(R.string.settingsBackgroundAlertPosition))) == null) {
            pref = new ListPreference(category.getContext());
        } else {
            pref = ((ListPreference) findPreference(getString(R.string.settingsBackgroundAlertPosition)));
        }

        pref.setKey(getString(R.string.settingsBackgroundAlertPosition));
        pref.setTitle(2131886355);
        pref.setEntries(R.array.settingsBackgroundAlertPositionChoices);
        pref.setEntryValues(R.array.settingsBackgroundAlertPositionValues);
        pref.setOrder(4);
        pref.setIconSpaceReserved(false);

        addOrRemovePreference(category, pref, true);

        pref.setValue(String.valueOf(Setting.getBackgroundAlertPosition()));
        pref.setSummary(pref.getEntry());
        final ListPreference finalPref = pref;
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newStringValue = (String)newValue;
                int newIntegerValue = Integer.parseInt(newStringValue);

                Setting.setBackgroundAlertPosition(newIntegerValue);
                refreshProfile();
                // the summary is updated once the new value has been stored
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
     * Switch at order 7, bound to Setting's show-cam-pro flag; the cast below expects any
     * preference already under this key to be a two-state one.
     */
    private void setupAlertSwitch() {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.settingsBackgroundPreferenceCategory));
        Preference pref = findPreference(getString(R.string.settingsShowNotificationBackgroundProSocial));
        if (pref == null) {
            pref = new SwitchPreferenceCompat(category.getContext());
        }
        pref.setKey(getString(R.string.settingsShowNotificationBackgroundProSocial));
        pref.setTitle(2131886356);
        pref.setOrder(7);
        pref.setIconSpaceReserved(false);

        addOrRemovePreference(category, pref, true);

        TwoStatePreference cameraPref = (TwoStatePreference) pref;
        cameraPref.setChecked(Setting.isShowCamProOnBackgroundNotifications());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean oldValue = Setting.isShowCamProOnBackgroundNotifications();
                boolean newBooleanValue = (boolean) newValue;

                // Setting is written and refreshProfile called only when the value really changed,
                // as in the other switch listeners here.
                if (oldValue != newBooleanValue) {
                    Setting.setShowCamProOnBackgroundNotifications(newBooleanValue);
                    refreshProfile();
                }

                return true;
            }
        });
    }

    /**
     * Alert-size list at order 5; the boxed result of Integer.valueOf is unboxed on assignment, so
     * the comparison with oldValue is between ints.
     */
    private void setupTertiaryList()
    {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.settingsBackgroundPreferenceCategory));
        ListPreference pref;
        if (((ListPreference) findPreference(getString(R.string.settingsBackgroundAlertSize))) == null) {
            pref = new ListPreference(category.getContext());
        } else {
            pref = ((ListPreference) findPreference(getString(R.string.settingsBackgroundAlertSize)));
        }

        pref.setKey(getString(R.string.settingsBackgroundAlertSize));
        pref.setTitle(2131886357);
        pref.setEntries(R.array.settingsBackgroundAlertSizeChoices);
        pref.setEntryValues(R.array.settingsBackgroundAlertSizeValues);
        pref.setOrder(5);
        pref.setIconSpaceReserved(false);

        addOrRemovePreference(category, pref, true);

        pref.setValue(String.valueOf(Setting.getBackgroundAlertSize()));
        pref.setSummary(pref.getEntry());
        final ListPreference finalPref = pref;
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newStringValue = (String) newValue;
                int oldValue = Setting.getBackgroundAlertSize();
                int newIntegerValue = Integer.valueOf(newStringValue);

                if (oldValue != newIntegerValue) {
                    Setting.setBackgroundAlertSize(newIntegerValue);
                    refreshProfile();
                    // the summary is updated once the new value has been stored
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finalPref.setSummary(finalPref.getEntry());
                        }
                    });
                }

                return true;
            }
        });
    }

    /**
     * Image switch at order 3 with a fixed summary string, bound to Setting's
     * transparency-background flag.
     */
    private void setupSummaryAlertSwitch()
    {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.settingsBackgroundPreferenceCategory));
        Preference pref = findPreference(getString(R.string.settingsBackgroundNotificationWithImage));
        if (pref == null) {
            pref = new SwitchPreferenceCompat(category.getContext());
        }
        pref.setKey(getString(R.string.settingsBackgroundNotificationWithImage));
        pref.setTitle(2131886353);
        pref.setSummary(R.string.settingsBackgroundNotificationWithImageSum);
        pref.setOrder(3);
        pref.setIconSpaceReserved(false);

        addOrRemovePreference(category, pref, true);

        TwoStatePreference cameraPref = (TwoStatePreference) pref;
        cameraPref.setChecked(Setting.isBackgroundNotificationsTransparencyBackground());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean oldValue = Setting.isBackgroundNotificationsTransparencyBackground();
                boolean newBooleanValue = (boolean) newValue;

                if (oldValue != newBooleanValue) {
                    Setting.setBackgroundNotificationsTransparencyBackground(newBooleanValue);
                    refreshProfile();
                }

                return true;
            }
        });
    }

    /**
     * Order 2 puts this first among the dependent preferences; it is bound to Setting's
     * alert-unlock-screen flag.
     */
    private void setupVoiceAlertSwitch()
    {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.settingsBackgroundPreferenceCategory));
        Preference pref = findPreference(getString(R.string.settingsBackgroundNoKeyguardVoiceAlert));
        if (pref == null) {
            pref = new SwitchPreferenceCompat(category.getContext());
        }
        pref.setKey(getString(R.string.settingsBackgroundNoKeyguardVoiceAlert));
        pref.setTitle(2131886358);
        pref.setSummary(R.string.settingsBackgroundNoKeyguardVoiceAlertSum);
        pref.setOrder(2);
        pref.setIconSpaceReserved(false);

        addOrRemovePreference(category, pref, true);

        TwoStatePreference cameraPref = (TwoStatePreference) pref;
        cameraPref.setChecked(Setting.isAlertUnlockScreen());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean oldValue = Setting.isAlertUnlockScreen();
                boolean newBooleanValue = (boolean) newValue;

                if (oldValue != newBooleanValue) {
                    Setting.setAlertUnlockScreen(newBooleanValue);
                    refreshProfile();
                }

                return true;
            }
        });
    }

    /**
     * Order 8 puts this last among the dependents; it is bound to Setting's veracity flag.
     */
    private void setupVibrationSwitch()
    {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.settingsBackgroundPreferenceCategory));
        Preference pref = findPreference(getString(R.string.settingsInfoCommentsAlert));
        if (pref == null) {
            pref = new SwitchPreferenceCompat(category.getContext());
        }
        pref.setKey(getString(R.string.settingsInfoCommentsAlert));
        pref.setTitle(2131886360);
        pref.setOrder(8);
        pref.setIconSpaceReserved(false);

        addOrRemovePreference(category, pref, true);

        TwoStatePreference cameraPref = (TwoStatePreference) pref;
        cameraPref.setChecked(Setting.isBackgroundNotificationsVeracity());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean oldValue = Setting.isBackgroundNotificationsVeracity();
                boolean newBooleanValue = (boolean) newValue;

                if (oldValue != newBooleanValue) {
                    Setting.setBackgroundNotificationsVeracity(newBooleanValue);
                    refreshProfile();
                }

                return true;
            }
        });
    }

    /**
     * Works in two phases. When enabled, every setup method runs first, so each dependent exists
     * (newly created if it had been removed) and is attached; then each key is looked up and
     * attached or removed according to the flag. When disabled, only the second phase acts,
     * removing whichever dependents are still attached. The resulting order in the category is
     * voice alert 2, image 3, position 4, size 5, light mode 6, pro-social 7, info comments 8.
     */
    private void setNotificationsEnabled(boolean enabled) {
        if (enabled) {
            setupVoiceAlertSwitch();
            setupSummaryAlertSwitch();
            setupSecondaryTimeoutList();
            setupTertiaryList();
            setupPrimaryTimeoutList();
            setupAlertSwitch();
            setupVibrationSwitch();
        }

        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.settingsBackgroundPreferenceCategory));
        // A missing category ends the method before any removal.
        if (category == null) {
            return;
        }
        ListPreference pref;

        pref = (ListPreference) findPreference(getString(R.string.settingsBackgroundAlertPosition));
        if (pref != null) {
            addOrRemovePreference(category, pref, enabled);
        }

        Preference noKeyguardVoiceAlertPref = findPreference(getString(R.string.settingsBackgroundNoKeyguardVoiceAlert));
        if (noKeyguardVoiceAlertPref != null) {
            addOrRemovePreference(category, noKeyguardVoiceAlertPref, enabled);
        }

        Preference backgroundNotificationPref = findPreference(getString(R.string.settingsBackgroundNotificationWithImage));
        if (backgroundNotificationPref != null) {
            addOrRemovePreference(category, backgroundNotificationPref, enabled);
        }

        pref = (ListPreference) findPreference(getString(R.string.settingsBackgroundAlertSize));
        if (pref != null) {
            addOrRemovePreference(category, pref, enabled);
        }

        pref = (ListPreference) findPreference(getString(R.string.settingsBackgroundNotificationsLightMode));
        if (pref != null) {
            addOrRemovePreference(category, pref, enabled);
        }

        Preference showProSocialPref = findPreference(getString(R.string.settingsShowNotificationBackgroundProSocial));
        if (showProSocialPref != null) {
            addOrRemovePreference(category, showProSocialPref, enabled);
        }

        Preference infoCommentsPref = findPreference(getString(R.string.settingsInfoCommentsAlert));
        if (infoCommentsPref != null) {
            addOrRemovePreference(category, infoCommentsPref, enabled);
        }
    }

    /**
     * A null category does nothing, and any exception from addPreference or removePreference is
     * caught and ignored, so callers get no sign of failure. The setup methods call this with add
     * true even when the preference was already found in the hierarchy.
     */
    private void addOrRemovePreference(PreferenceCategory category, Preference pref, boolean add)
    {
        if (category == null) {
            return;
        }
        try {
            if (add) {
                category.addPreference(pref);
            } else {
                category.removePreference(pref);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sends hp to the native engine under index profile, through
     * DrivenProfile.getInnerDrivenProfile. When applyLocalInfoUI is true, the same profile also
     * goes to AppProfile.applyDrivenProfile, with its first three arguments null.
     */
    private void applyHazardProfile(int profile, DrivenProfile hp, boolean applyLocalInfoUI) {
        RadarDetectorEngine.nativeSetMainHazardProfile(profile, DrivenProfile.getInnerDrivenProfile(hp));
        if (applyLocalInfoUI) {
            AppProfile.INSTANCE.applyDrivenProfile(null, null, null, profile, hp);
        }
    }

    /**
     * Called after each Setting write on this screen so that AppProfile re-reads the background
     * settings.
     */
    private void refreshProfile() {
        AppProfile.INSTANCE.refreshBackgroundSettings();
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.pref_background_notifications;
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
        }
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true; every change on this screen is written at the moment it happens, so
        // back needs no work here.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initPreferences runs only after super.onCreate has returned, and every step in it looks
        // preferences up through findPreference.
        initPreferences();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
