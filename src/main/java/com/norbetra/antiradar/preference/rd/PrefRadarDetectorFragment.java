/*
 * Builds and drives the radar-detector settings screen for one of two road profiles, city (0) or
 * highway (1), chosen by the profileType field. reloadPreferences is the central pass. It reads
 * the current DrivenProfile from RadarDetectorEngine and rebinds every control, creating or
 * removing dynamic preferences such as the voice sub-switches and the auto-profile category. Each
 * change handler re-reads the profile from the engine, edits one field and writes it back through
 * saveHazardProfile, which also hands it to AppProfile. reloadPreferences does nothing until
 * NavApplication reports the native core as initialized. The asset callback is attached only
 * between onResume and onPause.
 */
package com.norbetra.antiradar.preference.rd;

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

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.voice.ToneEngine;
import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;
import com.norbetra.antiradar.preference.PrefIABFragment;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.BlackListPreference;
import com.norbetra.antiradar.widget.CommonSwitchPreference;
import com.norbetra.antiradar.widget.HazardListPreference;
import com.norbetra.antiradar.widget.ObjectModelsPreference;
import com.norbetra.antiradar.widget.PreferenceWarningProfiles;
import com.norbetra.antiradar.widget.RegisteredFinesPreference;
import com.norbetra.antiradar.widget.SegmentedButtonsPreference;
import com.norbetra.antiradar.widget.VotePreference;
import com.norbetra.antiradar.widget.WheelPickerPreference;
import com.norbetra.antiradar.widget.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.norbetra.antiradar.common.BackPressListener;
import unnamed.BaseSettingsFragment;
import unnamed.MainThreadHandler;
import com.norbetra.antiradar.util.DistanceFormatter;
import unnamed.UserSession;
import com.norbetra.antiradar.preference.PrefVoteFragment;
import unnamed.WarningProfileFragment;

/**
 * Preferences come from R.xml.pref_radar_detector through getPreferenceXmlRes and are looked up by
 * key. The sound-off, speed-limit, speed-excess, quiet-city and voice sub-switch controls are
 * created here whenever that lookup finds nothing, and then inserted into their category.
 */
public class PrefRadarDetectorFragment extends BaseSettingsFragment implements BackPressListener {

    /**
     * Selects which native hazard profile every read and write targets: 0 city, 1 highway. It is
     * set from the fragment arguments in onViewCreated and by the segmented selector, and
     * reloadPreferences branches on it for the auto-profile category.
     */
    private int profileType = 0; // 0 - City, 1 - Highway

    /**
     * Shared by the purchase dialogs shown from quick settings and from the update period, and
     * forwards the clicked item to onBuyDialogClick.
     */
    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onBuyDialogClick(dialog, which);

    /**
     * Refreshes the update-status header when the named asset group changes state, comparing group
     * ids ignoring case. Progress reports are ignored. It is added in onResume and removed in
     * onPause.
     */
    private final WebAssetManager.AssetCallback assetCallback = new WebAssetManager.AssetCallback() {
        @Override
        public void onStatusChanged(WebAssetUnit.WebAssetState state, String groupId) {
            if (groupId.equalsIgnoreCase("RussiaRussiaSpeedcams")) {
                PrefRadarDetectorFragment.this.updateLastUpdateStatus();
            }
        }

        @Override
        public void onProgress(String name, float progress) {
        }
    };

    /**
     * Writes the new switch value to the engine for auto-profile index 1. It then enables the
     * sound-only switch only while quiet city is allowed. Returning true lets the switch keep its
     * new state.
     */
    private boolean handleAllowQuietCityChange(Preference p, Object newValue) {
        Boolean allowQuietCity = (Boolean) newValue;
        RadarDetectorEngine.nativeSetAllowAutoProfile(1, allowQuietCity);
        Preference soundForQuietCity = (SwitchPreferenceCompat) findPreference(getString(R.string.settings_allow_quiet_city_sound_only));
        if (soundForQuietCity != null) soundForQuietCity.setEnabled(allowQuietCity);
        return true;
    }

    /**
     * Toggles voice alerts in the current profile. Nothing is saved when the stored value already
     * matches the new one. Turning voice on re-creates the three voice sub-switches in the first
     * hazard category, and turning it off removes them.
     */
    private boolean handleVoiceChange(Preference preference, Object newValue) {
        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
        boolean oldValue = drivenProfile.isVoice();
        boolean newV = (boolean) newValue;
        if (oldValue != newV) {
            drivenProfile.setVoice(newV);
            saveHazardProfile(profileType, drivenProfile, true);
            if (drivenProfile.isVoice()) {
                setupVoiceGroup(drivenProfile);
            } else {
                hideVoicePreferences();
            }
        }
        return true;
    }

    /**
     * Takes the no-distance voice switch out of the first hazard category if it is present. A null
     * category or a missing switch leaves the screen unchanged.
     */
    private void hideNoDistancePreference() {
        PreferenceCategory hazardOne = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_one));
        TwoStatePreference noDistancePref = (TwoStatePreference) findPreference(getString(R.string.settings_hazard_no_distance_main));
        if (noDistancePref != null) {
            updatePreferenceInCategory(hazardOne, noDistancePref, false);
        }
    }

    /**
     * Same removal for the radar-zone voice switch, using the same null handling.
     */
    private void hideRadarZonePreference() {
        PreferenceCategory hazardOne = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_one));
        TwoStatePreference specialPref = (TwoStatePreference) findPreference(getString(R.string.settings_hazard_radar_zone_main));
        if (specialPref != null) {
            updatePreferenceInCategory(hazardOne, specialPref, false);
        }
    }

    /**
     * Same removal for the short-voice switch.
     */
    private void hideShortVoicePreference() {
        PreferenceCategory hazardOne = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_one));
        TwoStatePreference shortVoicePref = (TwoStatePreference) findPreference(getString(R.string.settings_hazard_short_voice_main));
        if (shortVoicePref != null) {
            updatePreferenceInCategory(hazardOne, shortVoicePref, false);
        }
    }

    /**
     * Used whenever voice alerts are off. The three sub-switches come back only through
     * setupVoiceGroup.
     */
    void hideVoicePreferences() {
        hideShortVoicePreference();
        hideRadarZonePreference();
        hideNoDistancePreference();
    }

    /**
     * Creates the auto-profiles category but does not attach it. The caller adds it to the screen
     * before filling it, and order 7 fixes its position among siblings that have explicit orders.
     */
    PreferenceCategory createAutoProfileCategory(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(screen.getContext());
        category.setKey(getString(R.string.settings_hazard_auto_profiles));
        category.setOrder(7);
        category.setTitle(getString(R.string.op_auto_profiles));
        category.setIconSpaceReserved(false);
        return category;

    }

    /**
     * Adds the quiet-city switch to the category at order 1, reusing one found by key or creating
     * a CommonSwitchPreference. Its checked state comes from the engine for auto-profile index 1,
     * and changes go through handleAllowQuietCityChange.
     */
    private void addQuietCityPreference(PreferenceCategory category) {
        if (!NavApplication.get().isCoreInitialized()) return;

        SwitchPreferenceCompat quietCityPref = (SwitchPreferenceCompat) findPreference(getString(R.string.settings_allow_quiet_city));
        if (quietCityPref == null) {
            quietCityPref = new CommonSwitchPreference(category.getContext());
        }
        updatePreferenceInCategory(category, quietCityPref, true);
        quietCityPref.setKey(getString(R.string.settings_allow_quiet_city));
        quietCityPref.setTitle(getString(R.string.op_quiet_city));
        quietCityPref.setOrder(1);
        quietCityPref.setIconSpaceReserved(false);
        quietCityPref.setChecked(RadarDetectorEngine.nativeIsAllowAutoProfile(1));
        quietCityPref.setOnPreferenceChangeListener(this::handleAllowQuietCityChange);
    }

    /**
     * Same pattern for the sound-only switch at order 2, directly below quiet city. Its listener
     * writes straight to the engine with no other side effect.
     */
    private void addQuietCitySoundOnlyPreference(PreferenceCategory category) {
        if (!NavApplication.get().isCoreInitialized()) return;

        SwitchPreferenceCompat soundOnlyPref = (SwitchPreferenceCompat) findPreference(getString(R.string.settings_allow_quiet_city_sound_only));
        if (soundOnlyPref == null) {
            soundOnlyPref = new CommonSwitchPreference(category.getContext());
        }
        updatePreferenceInCategory(category, soundOnlyPref, true);
        soundOnlyPref.setKey(getString(R.string.settings_allow_quiet_city_sound_only));
        soundOnlyPref.setTitle(getString(R.string.op_quiet_city_sound_only));
        soundOnlyPref.setOrder(2);
        soundOnlyPref.setIconSpaceReserved(false);
        soundOnlyPref.setChecked(RadarDetectorEngine.nativeIsAllowAutoProfileSoundOnly(1));
        soundOnlyPref.setOnPreferenceChangeListener((preference, newValue) -> {
            RadarDetectorEngine.nativeSetAllowAutoProfileSoundOnly(1, (Boolean) newValue);
            return true;
        });
    }

    /**
     * Persists app settings through AppProfile. Non-profile switches, quick settings and the
     * update period call this, while hazard-profile fields go through saveHazardProfile instead.
     */
    private void notifyProfileChanged() {
        AppProfile.INSTANCE.saveSettings();
    }

    /**
     * Only item 0 of the purchase dialog acts: it opens the in-app purchase screen. Any other
     * value does nothing here.
     */
    private void onBuyDialogClick(DialogInterface dialog, int which) {
        if (which == 0) {
            getSettingsActivity().showFragment(PrefIABFragment.class, "", null);
        }
    }

    /**
     * Runs on the main thread after a quick setting has been applied in the engine. Value 6 also
     * sets the special quick-setting flag. The title and summary are rebuilt from the engine. Then
     * reloadPreferences rebinds every control and the activity is refreshed, so the screen shows
     * the values the engine now holds.
     */
    private void onQuickSettingApplied(int value, ListPreference qsPreference) {
        if (value == 6) {
            Setting.setSpecialQuickSetting(true);
        }

        qsPreference.setTitle(getString(R.string.op_quick_settings_title) + " - " + RadarDetectorEngine.nativeGetQuickSettingShortTitle(value));
        qsPreference.setSummary(RadarDetectorEngine.nativeGetQuickSettingSubtitle(value));

        reloadPreferences();
        UIHelper.refreshActivity(getActivity());
    }

    /**
     * Rebinds every control to the engine state for profileType. It is called on view creation, on
     * a profile switch and after a quick setting. Each step reuses preferences found by key and
     * replaces listeners through setters, so repeated calls do not stack them.
     */
    private void reloadPreferences() {
        if (!NavApplication.get().isCoreInitialized())
        {
            return;
        }

        // Runs ahead of all the native title and summary lookups that follow.
        NavApplication.get().initNativeStringsExtra();

        setupUpdatePeriod();
        setupWarningProfiles();
        setupQuickSettings();

        updateHazardListSummary();
        // This single snapshot of the profile feeds every setup call below. Handlers later fetch
        // their own fresh copy from the engine before writing.
        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
        setupDistancePreference(drivenProfile);
        setupVibroPreference(drivenProfile);
        setupSoundPreference(drivenProfile);
        setupBeepPreference(drivenProfile);
        setupVoicePreference(drivenProfile);
        setupSpeedLimitPreference(drivenProfile);
        setupSpeedExcessPreference(drivenProfile);
        setupSoundOffPreference(drivenProfile);
        // The voice sub-switches exist only while voice is on, so their presence is re-synced on
        // every reload, including after a profile switch.
        if (drivenProfile.isVoice()) {
            setupVoiceGroup(drivenProfile);
        } else {
            hideVoicePreferences();
        }
        setupHighwayProfileBasedOnRoad();

        setupSettlementName();
        setupBlinkScreen();

        updateLastUpdateStatus();
        updateVoteSummary();

        setupObjectModels();

        // Auto-profile switches belong to the city profile only. In city mode the category is
        // built once and left alone if it already exists. In highway mode its switches are removed
        // and the category is taken off the screen, so switching back to city builds it again.
        if (profileType == 0) {

            // The screen root is found by this literal key. If the XML root does not carry it, the
            // whole auto-profile block is skipped.
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("RadarDetectorPreferenceScreen");
            PreferenceCategory autoProfiles = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_auto_profiles));

            if (preferenceScreen != null && autoProfiles == null) {
                autoProfiles = createAutoProfileCategory(preferenceScreen);
                preferenceScreen.addPreference(autoProfiles);
                addQuietCityPreference(autoProfiles);
                addQuietCitySoundOnlyPreference(autoProfiles);
                // The sound-only switch starts disabled while quiet city is off, which matches
                // what handleAllowQuietCityChange does on later changes.
                if(!RadarDetectorEngine.nativeIsAllowAutoProfile(1)) {
                    Preference soundForQuietCity = (SwitchPreferenceCompat) findPreference(getString(R.string.settings_allow_quiet_city_sound_only));
                    if (soundForQuietCity != null)
                        soundForQuietCity.setEnabled(false);
                }
            }

        } else if (profileType == 1) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("RadarDetectorPreferenceScreen");
            // This is the same auto-profiles category key used in the city branch.
            PreferenceCategory alertSettings = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_auto_profiles));

            if (preferenceScreen != null && alertSettings != null) {
                TwoStatePreference quietCityPref = (TwoStatePreference) findPreference(getString(R.string.settings_allow_quiet_city));
                if (quietCityPref != null)
                    updatePreferenceInCategory(alertSettings, quietCityPref, false);
                TwoStatePreference quietCityVolumePref = (TwoStatePreference) findPreference(getString(R.string.settings_allow_quiet_city_sound_only));
                if (quietCityVolumePref != null)
                    updatePreferenceInCategory(alertSettings, quietCityVolumePref, false);
                preferenceScreen.removePreference(alertSettings);
            }
        }

        // Runs last, so the selector shows the profileType the reload just used.
        setupProfileTypeSelector();
    }

    private void setupObjectModels() {
        ObjectModelsPreference objectModelsPreference = (ObjectModelsPreference) findPreference(getString(R.string.settings_object_models));
        if (objectModelsPreference != null && NavApplication.get().isCoreInitialized()) {
        }
    }

    /**
     * Binds the city/highway segmented control. Segments are added only when none exist, so
     * repeated reloads don't duplicate them. The listener and the selected index are refreshed on
     * every call.
     */
    private void setupProfileTypeSelector() {

        SegmentedButtonsPreference sbPreference = (SegmentedButtonsPreference) findPreference(getString(R.string.settings_profile_type));
        if(sbPreference!=null) {
            sbPreference.setSegmentListener(i -> onProfileTypeSelected(sbPreference, i));
            sbPreference.setSelectedIndex(profileType);
            if(!sbPreference.hasSegments()) {
                sbPreference.addSegment(getString(R.string.global_city), R.drawable.widget_city);
                sbPreference.addSegment(getString(R.string.global_highway), R.drawable.widget_highway);
            }
        }
    }

    /**
     * Changes profileType, rebinds everything for the new profile, and then reports the new type
     * to the settings activity.
     */
    private void onProfileTypeSelected(SegmentedButtonsPreference sbPreference, int i) {
        sbPreference.setSelectedIndex(i);
        this.profileType = i;
        reloadPreferences();

        getSettingsActivity().setProfileType(this.profileType);
    }

    /**
     * Shows the engine's current warning profile and adds the preference to the
     * settings_hazard_five category. A null category leaves it where it is.
     */
    private void setupWarningProfiles() {

        PreferenceCategory repeaterCategory = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_five));
        PreferenceWarningProfiles preferenceWarningProfiles = (PreferenceWarningProfiles) findPreference(getString(R.string.settings_warning_profile));
        if (preferenceWarningProfiles != null && NavApplication.get().isCoreInitialized()) {
            preferenceWarningProfiles.setIconSpaceReserved(false);
            preferenceWarningProfiles.setProfileType(RadarDetectorEngine.nativeGetWarningProfile());
            updatePreferenceInCategory(repeaterCategory, preferenceWarningProfiles, true);
        }
    }

    /**
     * Fills the quick-settings list from the engine. Entry values are the indices as strings and
     * entries are their titles, so a count of 3 gives values "0", "1" and "2". A negative current
     * index means no quick setting is active, and the generic title and subtitle are shown
     * instead.
     */
    private void setupQuickSettings() {

        ListPreference qsPreference = (ListPreference) findPreference(getString(R.string.settings_quick_settings));
        if (qsPreference != null && NavApplication.get().isCoreInitialized()) {
            int count = RadarDetectorEngine.nativeGetQuickSettingsCount();
            CharSequence[] entryValues = new CharSequence[count];
            CharSequence[] entries = new CharSequence[count];
            for (int i = 0; i < RadarDetectorEngine.nativeGetQuickSettingsCount(); i++) {
                entryValues[i] = String.valueOf(i);
                entries[i] = RadarDetectorEngine.nativeGetQuickSettingTitle(i);
            }
            qsPreference.setEntries(entries);
            qsPreference.setEntryValues(entryValues);

            int current = RadarDetectorEngine.nativeGetCurrentQuickSetting();
            if (current >= 0) {
                qsPreference.setTitle(getString(R.string.op_quick_settings) + " - " + RadarDetectorEngine.nativeGetQuickSettingShortTitle(current));
                qsPreference.setValue(String.valueOf(current));
                qsPreference.setSummary(RadarDetectorEngine.nativeGetQuickSettingSubtitle(current));
            } else {
                qsPreference.setTitle(getString(R.string.op_quick_settings));
                qsPreference.setSummary(getString(R.string.op_quick_settings_subtitle));
            }
            // For non-premium users the purchase dialog opens and the listener returns false, so
            // the list keeps its old value. Otherwise the setting is applied in the engine, and
            // AppProfile reloads and then saves. The UI refresh is posted so that it runs after
            // this listener has returned and the new value is stored.
            qsPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (!UserSession.isPremium()) {
                    UIHelper.showPurchaseDialog(getActivity(), dialogClickListener);

                    return false;
                }

                // newValue is one of the entry values built above, so it parses to an index from 0
                // to count - 1.
                int value = Integer.parseInt((String) newValue);
                RadarDetectorEngine.nativeApplyQuickSetting(value, false);
                AppProfile.INSTANCE.reloadSettings();
                notifyProfileChanged();
                MainThreadHandler.post(() -> onQuickSettingApplied(value, qsPreference));

                return true;
            });
        }
    }

    /**
     * Uses the engine's vote type as an index into R.array.vote_types, so the value must lie
     * within that array's bounds.
     */
    private void updateVoteSummary() {

        VotePreference votePreference = (VotePreference) findPreference(getString(R.string.settings_vote));
        if (votePreference != null && NavApplication.get().isCoreInitialized()) {
            int voteType = RadarDetectorEngine.nativeGetVoteType();
            votePreference.setSummary(getResources().getStringArray(R.array.vote_types)[voteType]);
        }
    }

    /**
     * Shows the blocked-hazards count, or empty text when the count is zero or negative, so no "0"
     * appears.
     */
    private void updateBlackListCount() {
        BlackListPreference blackListPreference = (BlackListPreference) findPreference(getString(R.string.settings_hazard_black_list));
        if (blackListPreference != null && NavApplication.get().isCoreInitialized()) {
            int count = RadarDetectorEngine.nativeGetBlockedHazardsCount();
            if (count > 0)
                blackListPreference.setListText(String.valueOf(count));
            else
                blackListPreference.setListText("");
        }
    }

    /**
     * Same rule for the registered-fines count: a positive count is shown as text, anything else
     * as empty text.
     */
    private void updateRegisteredFinesCount() {
        RegisteredFinesPreference regFinesPreference = (RegisteredFinesPreference) findPreference(getString(R.string.settings_registered_fines_list));
        if (regFinesPreference != null && NavApplication.get().isCoreInitialized()) {
            int count = RadarDetectorEngine.nativeGetRegisteredFinesCount();
            if (count > 0)
                regFinesPreference.setFines(String.valueOf(count));
            else
                regFinesPreference.setFines("");
        }
    }

    /**
     * The blink setting is stored as an int flag where 1 means on. Any other stored value shows
     * the switch off.
     */
    private void setupBlinkScreen() {
        TwoStatePreference blinkPref = (TwoStatePreference) findPreference(getString(R.string.settings_blink_screen_on_hazard));
        if (blinkPref != null && NavApplication.get().isCoreInitialized()) {
            blinkPref.setChecked(Setting.getBlinkScreenOnHazard() == 1);
            blinkPref.setOnPreferenceChangeListener(this::onBlinkScreenChanged);
        }
    }

    private void setupSettlementName() {
        TwoStatePreference snPref = (TwoStatePreference) findPreference(getString(R.string.settings_settlement_name_enabled));
        if (snPref != null && NavApplication.get().isCoreInitialized()) {
            snPref.setChecked(RadarDetectorEngine.nativeIsSettlementName());
            snPref.setOnPreferenceChangeListener(this::onSettlementNameChanged);
        }
    }

    /**
     * Writes the flag straight to the engine, then saves app settings. Returning true lets the
     * switch keep its new state.
     */
    private boolean onSettlementNameChanged(Preference preference, Object newValue) {

        RadarDetectorEngine.nativeSetSettlementName((boolean) newValue);
        notifyProfileChanged();
        return true;
    }

    /**
     * Binds the switch to the engine flag that chooses the highway profile from the road type.
     */
    private void setupHighwayProfileBasedOnRoad() {
        TwoStatePreference snPref = (TwoStatePreference) findPreference(getString(R.string.settings_highway_profile_based_on_road));
        if (snPref != null && NavApplication.get().isCoreInitialized()) {
            snPref.setChecked(RadarDetectorEngine.nativeIsHighwayProfileBasedOnRoad());
            snPref.setOnPreferenceChangeListener(this::onHighwayProfileChanged);
        }
    }

    private boolean onHighwayProfileChanged(Preference preference, Object newValue) {

        RadarDetectorEngine.nativeSetHighwayProfileBasedOnRoad((boolean) newValue);
        notifyProfileChanged();
        return true;
    }

    /**
     * Converts the switch's boolean into the 1/0 flag that setupBlinkScreen reads back.
     */
    private boolean onBlinkScreenChanged(Preference preference, Object newValue) {

        Setting.setBlinkScreenOnHazard((boolean) newValue ? 1 : 0);
        notifyProfileChanged();
        return true;
    }

    /**
     * Colours and titles the update-status category by the age of the downloaded speed-camera
     * data. A timestamp of 0 means there is no data, which gives a red header with the no_hazards
     * title. Otherwise the age is the current time minus the timestamp, in milliseconds.
     */
    private void updateLastUpdateStatus() {
        PreferenceCategory cat = null;
        long packedTimestamp = WebAssetManager.INSTANCE.getRussiaSpeedcamsDate();
        if (packedTimestamp != 0) {
            // A failed lookup or cast is swallowed and leaves cat null, which skips the update.
            try {
                cat = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_four));
            } catch (Exception ignored) {
            }

            if (cat != null) {
                // Example: data loaded 10 hours ago gives diffMs 36,000,000. That is at least
                // 28,800,000 but under 86,400,000, so the yellow layout is used.
                long diffMs = System.currentTimeMillis() - packedTimestamp;
                // green under 8 hours, yellow under 24 hours, red otherwise
                if (diffMs < 28800000L)
                    cat.setLayoutResource(R.layout.lay_category_green);
                else if (diffMs < 86400000L)
                    cat.setLayoutResource(R.layout.lay_category_yellow);
                else {
                    cat.setLayoutResource(R.layout.lay_category_red);
                }

                // The title is the updated label followed by the formatted timestamp.
                String updateString = UIHelper.formatDateTime(packedTimestamp);
                cat.setTitle(getContext().getString(R.string.op_updated) + ": " + updateString);
            }
        } else {
            try {
                cat = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_four));
            } catch (Exception ignored) {
            }
            if (cat != null) {
                cat.setLayoutResource(R.layout.lay_category_red);
                cat.setTitle(R.string.no_hazards);
            }
        }
    }

    /**
     * Handles a new update-period choice. Periods 3 and 4 are open to everyone, while any other
     * period shows the purchase dialog to non-premium users and is rejected. Period 4 only raises
     * the custom-update request and returns false, so the stored mode and the shown value stay
     * unchanged. Other periods set the mode and save settings.
     */
    private boolean onUpdatePeriodChanged(ListPreference updatePref, Preference preference, Object newValue) {
        final int period = Integer.parseInt((String) newValue);

        // Periods other than 3 and 4 require a purchase
        if (period != 3 &&
                period != 4 &&
                (!UserSession.isPremium())) {
            UIHelper.showPurchaseDialog(getActivity(), dialogClickListener);
            return false;
        }

        if (period == 4) {
            WebAssetManager.INSTANCE.setCustomUpdateRequested(true);
            return false;
        }

        WebAssetManager.INSTANCE.setMode(period);
        notifyProfileChanged();
        // Posted because getEntry reflects the new value only after this listener returns true and
        // the value is stored.
        MainThreadHandler.post(() -> updatePref.setSummary(updatePref.getEntry()));
        return true;
    }

    @Override
    protected int getPreferenceXmlRes() {
        return R.xml.pref_radar_detector;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Saves only when the value actually changes.
     */
    private boolean onVibroChanged(Preference preference, Object newValue) {
        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
        boolean oldValue = drivenProfile.isVibro();
        boolean newV = (boolean) newValue;
        if (oldValue != newV) {
            drivenProfile.setVibro(newV);
            saveHazardProfile(profileType, drivenProfile, true);
        }
        return true;
    }

    /**
     * Turning the limit warning on stores 1, the first wheel entry (5 units). Turning it off
     * stores 0, the disabled marker, and sets the wheel to position 0 in its disabled state.
     */
    private void onSpeedLimitToggled(WheelPickerPreference preference, boolean isEnabled) {

        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
        if (isEnabled) {
            drivenProfile.setWarnSpeedLimit((int)1);
            preference.updateSummary("");
        } else {
            drivenProfile.setWarnSpeedLimit((int)0);
            preference.setInitialPosition(0);
            preference.setEnabledState(false);
        }
        saveHazardProfile(profileType, drivenProfile, true);
    }

    /**
     * Turning the excess warning on stores 5, which setupSpeedExcessPreference maps back to
     * position 0 (5 / 5 - 1). Turning it off stores 0, meaning disabled.
     */
    private void onSpeedExcessToggled(WheelPickerPreference preference, boolean isEnabled) {

        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
        if (isEnabled) {
            drivenProfile.setWarnSpeedExcess((int)5);
            preference.updateSummary("");
        } else {
            drivenProfile.setWarnSpeedExcess((int)0);
            preference.setInitialPosition(0);
            preference.setEnabledState(false);
        }
        saveHazardProfile(profileType, drivenProfile, true);
    }

    /**
     * Turning it on stores id 1, which setupSoundOffPreference shows at position 0 (1 - 1).
     * Turning it off stores 0, meaning disabled, and resets the wheel to 0.
     */
    private void onSoundOffToggled(WheelPickerPreference preference, boolean isEnabled) {

        if (isEnabled) {
            DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
            drivenProfile.setSoundOffId((int)1);
            preference.updateSummary("");

            saveHazardProfile(profileType, drivenProfile, true);
        } else {
            DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
            drivenProfile.setSoundOffId((int)0);
            preference.setInitialPosition(0);
            saveHazardProfile(profileType, drivenProfile, true);
        }
    }

    /**
     * Enabling writes only when sound was off, and it keeps the chosen sound id. Disabling clears
     * the flag but keeps getSoundId, and the wheel stays on that id, so re-enabling restores the
     * earlier choice.
     */
    private void onSoundToggled(WheelPickerPreference preference, boolean isEnabled) {

        if (isEnabled) {
            DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
            if (!drivenProfile.isSound()) {
                preference.updateSummary("");
                drivenProfile.setSound(true);
                saveHazardProfile(profileType, drivenProfile, true);
            }
        } else {
            DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
            drivenProfile.setSound(false);
            preference.setInitialPosition(drivenProfile.getSoundId());

            saveHazardProfile(profileType, drivenProfile, true);
        }
    }

    /**
     * Enabling from the off state selects beep id 5 and moves the wheel and summary to index 3.
     * These two agree only while the element at index 3 of R.array.beep_excess_values parses to 5.
     * Disabling clears the flag, keeps the beep id and resets the wheel to 0.
     */
    private void onBeepToggled(WheelPickerPreference preference, final List stringList, boolean isEnabled) {

        if (isEnabled) {
            DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);

            if (!drivenProfile.isBeeper()) {
                drivenProfile.setBeeper(true);
                drivenProfile.setBeepId((int) 5);
                preference.scrollToItem(3);
                preference.updateSummary((String) stringList.get(3));
                saveHazardProfile(profileType, drivenProfile, true);
            }
        } else {
            DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
            drivenProfile.setBeeper(false);
            preference.setInitialPosition(0);
            saveHazardProfile(profileType, drivenProfile, true);
        }
    }

    /**
     * Flips the stored flag instead of reading newValue. It therefore depends on the switch having
     * been initialised from the same stored value in setupShortVoice.
     */
    private boolean onShortVoiceChanged(Preference preference, Object newValue) {
        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
        drivenProfile.setShortVoice(!drivenProfile.isShortVoice());
        saveHazardProfile(profileType, drivenProfile, true);
        return true;
    }

    /**
     * Same flip-the-stored-flag approach for the radar-distance voice option.
     */
    private boolean onRadarDistanceVoiceChanged(Preference preference, Object newValue) {
        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
        drivenProfile.setRadarDistanceVoice(!drivenProfile.isRadarDistanceVoice());
        saveHazardProfile(profileType, drivenProfile, true);
        return true;
    }

    /**
     * The switch shows the inverse of isNoDistanceVoice (see setupNoDistanceVoice). Flipping the
     * stored flag keeps that inversion in step with the switch.
     */
    private boolean onNoDistanceVoiceChanged(Preference preference, Object newValue) {
        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
        drivenProfile.setNoDistanceVoice(!drivenProfile.isNoDistanceVoice());
        saveHazardProfile(profileType, drivenProfile, true);
        return true;
    }

    /**
     * Converts the profile with getInnerDrivenProfile and pushes it to the engine as the main
     * hazard profile for the given type. When notifyCapture is set, AppProfile also receives it,
     * with its first three arguments null. Every call in this class passes true.
     */
    private void saveHazardProfile(int profile, DrivenProfile drivenProfile, boolean notifyCapture) {
        //This is main hazard profile !!
        RadarDetectorEngine.nativeSetMainHazardProfile(profile, DrivenProfile.getInnerDrivenProfile(drivenProfile));

        if (notifyCapture)
            AppProfile.INSTANCE.updateHazardProfile(null, null, null, profile, drivenProfile);
    }

    /**
     * Re-adds the three voice sub-switches at orders 13, 14 and 15, creating any that are not
     * found by key.
     */
    void setupVoiceGroup(DrivenProfile drivenProfile) {
        setupShortVoice(drivenProfile);
        setupRadarDistanceVoice(drivenProfile);
        setupNoDistanceVoice(drivenProfile);
    }

    /**
     * Reuses the switch found by key or creates one, and inserts it into the first hazard
     * category. It then binds the title, order 13, the short-voice flag and its handler.
     */
    private void setupShortVoice(DrivenProfile drivenProfile) {
        if (!NavApplication.get().isCoreInitialized()) return;
        
        PreferenceCategory hazardOne = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_one));
        
        SwitchPreferenceCompat shortVoicePref = (SwitchPreferenceCompat) findPreference(getString(R.string.settings_hazard_short_voice_main));
        if (shortVoicePref == null) {
            shortVoicePref = new CommonSwitchPreference(hazardOne.getContext());
        }
        updatePreferenceInCategory(hazardOne, shortVoicePref, true);
        shortVoicePref.setKey(getString(R.string.settings_hazard_short_voice_main));
        shortVoicePref.setTitle(R.string.op_short_voice);
        shortVoicePref.setOrder(13);
        shortVoicePref.setIconSpaceReserved(false);
        shortVoicePref.setChecked(drivenProfile.isShortVoice());
        shortVoicePref.setOnPreferenceChangeListener(this::onShortVoiceChanged);
    }

    /**
     * Same pattern at order 14 for the radar-distance voice flag.
     */
    private void setupRadarDistanceVoice(DrivenProfile drivenProfile) {
        if (!NavApplication.get().isCoreInitialized()) return;

        PreferenceCategory hazardOne = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_one));

        SwitchPreferenceCompat reasonPref = (SwitchPreferenceCompat) findPreference(getString(R.string.settings_hazard_radar_zone_main));
        if (reasonPref == null) {
            reasonPref = new CommonSwitchPreference(hazardOne.getContext());
        }
        updatePreferenceInCategory(hazardOne, reasonPref, true);
        reasonPref.setKey(getString(R.string.settings_hazard_radar_zone_main));
        reasonPref.setTitle(R.string.op_radar_distance_voice);
        reasonPref.setOrder(14);
        reasonPref.setIconSpaceReserved(false);
        reasonPref.setChecked(drivenProfile.isRadarDistanceVoice());
        reasonPref.setOnPreferenceChangeListener(this::onRadarDistanceVoiceChanged);
    }

    /**
     * Same pattern at order 15. Here the check mark is the inverse of isNoDistanceVoice, so a
     * stored true shows the switch unchecked.
     */
    private void setupNoDistanceVoice(DrivenProfile drivenProfile) {
        if (!NavApplication.get().isCoreInitialized()) return;

        PreferenceCategory hazardOne = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_one));

        SwitchPreferenceCompat recommendedSpeedPref = (SwitchPreferenceCompat) findPreference(getString(R.string.settings_hazard_no_distance_main));
        if (recommendedSpeedPref == null) {
            recommendedSpeedPref = new CommonSwitchPreference(hazardOne.getContext());
        }
        updatePreferenceInCategory(hazardOne, recommendedSpeedPref, true);
        recommendedSpeedPref.setKey(getString(R.string.settings_hazard_no_distance_main));
        recommendedSpeedPref.setTitle(R.string.op_no_distance_voice);
        recommendedSpeedPref.setOrder(15);
        recommendedSpeedPref.setIconSpaceReserved(false);
        recommendedSpeedPref.setChecked(!drivenProfile.isNoDistanceVoice());
        recommendedSpeedPref.setOnPreferenceChangeListener(this::onNoDistanceVoiceChanged);
    }

    /**
     * Casts to TwoStatePreference to set the check, so the XML entry under this key must be a
     * two-state preference.
     */
    private void setupVibroPreference(DrivenProfile drivenProfile) {
        Preference vibroPref = findPreference(getString(R.string.settings_hazard_vibro_main));
        if (vibroPref != null && NavApplication.get().isCoreInitialized()) {
            ((TwoStatePreference) vibroPref).setChecked(drivenProfile.isVibro());
            vibroPref.setOnPreferenceChangeListener(this::onVibroChanged);
        }
    }

    /**
     * Same binding for the main voice switch. Its handler also shows or hides the voice
     * sub-switches.
     */
    private void setupVoicePreference(DrivenProfile drivenProfile) {
        Preference voicePref = findPreference(getString(R.string.settings_hazard_voice_main));
        if (voicePref != null && NavApplication.get().isCoreInitialized()) {
            ((TwoStatePreference) voicePref).setChecked(drivenProfile.isVoice());
            voicePref.setOnPreferenceChangeListener(this::handleVoiceChange);
        }
    }

    /**
     * Builds a 38-item wheel labelled with the lowercased short sound word followed by 1 to 38.
     * Wheel position p is stored directly as sound id p and previews sound p, so the "1" entry is
     * id 0.
     */
    private void setupSoundPreference(DrivenProfile drivenProfile) {

        WheelPickerPreference soundPref = (WheelPickerPreference) findPreference(getString(R.string.settings_hazard_sound_main));
        if (soundPref != null && NavApplication.get().isCoreInitialized()) {


            String shortHz = getResources().getString(R.string.global_sound_short).toLowerCase(Locale.UK);

            Map<Integer, Integer> beepIdPosition = new HashMap<>();
            List<String> stringList = new ArrayList<>();

            for (int i = 0; i < 38; i++) {
                stringList.add(String.format(Locale.UK, "%s %d", shortHz, i + 1));
            }

            soundPref.setPickerPosition((int) getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
            soundPref.setItems(stringList);
            soundPref.setDisplayedItems(40);
            soundPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener(){

                @Override
                public void onWheelScrolled(int offset) {
                }

                @Override
                public void onWheelSelected(int position) {

                    // Selecting a position previews that sound, sets the sound flag to true and
                    // stores the position as the sound id.
                    if(position >= 0 && position < stringList.size()){

                        soundPref.setInitialPosition(position);

                        AudioEngine.INSTANCE.playSound(position);

                        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
                        drivenProfile.setSound(true);
                        drivenProfile.setSoundId(position);
                        saveHazardProfile(profileType, drivenProfile, true);
                    }
                }

                @Override
                public void onWheelScrolledPosition(int i) {

                }

                @Override
                public void onWheelScrollStateChanged(int state) {

                }
            });

           soundPref.setSwitchChangeListener(isEnabled -> onSoundToggled(soundPref, isEnabled));

           // The wheel starts at the stored sound id whether sound is on or off, so the last
           // choice stays visible.
           boolean isEnabled = drivenProfile.isSound();

            soundPref.setChecked(isEnabled);
            if (isEnabled) {
                soundPref.setInitialPosition(drivenProfile.getSoundId());
            } else {
                soundPref.setInitialPosition(drivenProfile.getSoundId());
            }
        }
    }

    /**
     * Builds the beep wheel from R.array.beep_excess_values. Each value gets a summary label. 0
     * and -127 get the two "always" labels, positive values get the beep-excess label, and other
     * negatives get the gager-excess label with the sign removed, so -10 gives a label carrying
     * "10". beepIdPosition maps each value back to its index.
     */
    private void setupBeepPreference(DrivenProfile drivenProfile) {

        WheelPickerPreference beepPref = (WheelPickerPreference) findPreference(getString(R.string.settings_hazard_beep_main));
        if (beepPref != null && NavApplication.get().isCoreInitialized()) {

            String[] beepValues = getResources().getStringArray(R.array.beep_excess_values);
            Map<Integer, Integer> beepIdPosition = new HashMap<>();
            List<String> stringList = new ArrayList<>();

            for (int i = 0; i < beepValues.length; i++) {

                int value = Integer.parseInt(beepValues[i]);

                beepIdPosition.put(value, i);

                if (value == 0) {
                    stringList.add(getResources().getString(R.string.op_beep_excess_always));
                } else if (value == -127) {
                    stringList.add(getResources().getString(R.string.op_gager_excess_always));
                } else if (value > 0) {
                    stringList.add(getResources().getString(R.string.op_beep_excess, beepValues[i]));
                } else if (value < 0) {
                    stringList.add(getResources().getString(R.string.op_gager_excess, String.valueOf(value * (-1))));
                }
            }

            // The wheel items are plain numbers. -127, -128 and 0 show "0", and other values show
            // their magnitude, so 20 and -20 both show "20"; the summary line tells them apart.
            String[] strings = new String[beepValues.length];
            for (int i = 0; i < beepValues.length; i++) {
                if (Integer.parseInt(beepValues[i]) == -127 || Integer.parseInt(beepValues[i]) == -128 || Integer.parseInt(beepValues[i]) == 0)
                    strings[i] = "0";
                else if (Integer.parseInt(beepValues[i]) > 0) {
                    strings[i] = String.valueOf(beepValues[i]);
                } else if (Integer.parseInt(beepValues[i]) < 0)
                    strings[i] = String.valueOf(Integer.parseInt(beepValues[i]) * (-1));
            }

            List<String> displayStringVal = Stream.of(strings).map(s -> s.toString()).collect(Collectors.toCollection(ArrayList::new));

            beepPref.setItems(displayStringVal);
            beepPref.setPickerPosition((int) getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
            beepPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener() {

                @Override
                public void onWheelScrolled(int offset) {
                }

                // A selection updates the summary, emphasised for thresholds other than 0 and
                // -127, and plays a preview. Positive values play sound 255 and the rest play a
                // tone. The chosen array value itself is stored as the beep id, and the beeper is
                // turned on.
                @Override
                public void onWheelSelected(int position) {

                    if (position >= 0 && position < stringList.size()) {

                        beepPref.setInitialPosition(position);
                        int beepVal = Integer.parseInt(beepValues[position]);
                        if (beepVal == 0 || beepVal == -127) {
                            beepPref.updateSummary(stringList.get(position));
                        } else {
                            beepPref.updateSummary(UIHelper.emphasize(getContext(), stringList.get(position)));
                            if (beepVal > 0)
                                AudioEngine.INSTANCE.playSound(255);
                            else
                                ToneEngine.INSTANCE.playToneForValue(0.3);
                        }

                        int beepId = Integer.parseInt(beepValues[position]);

                        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
                        drivenProfile.setBeeper(true);
                        drivenProfile.setBeepId((int) beepId);
                        saveHazardProfile(profileType, drivenProfile, true);
                    }
                }

                // While scrolling, only the summary follows the wheel; nothing is saved or played.
                // Parse errors are ignored.
                @Override
                public void onWheelScrolledPosition(int position) {
                    if (position >= 0 && position < stringList.size()) {
                        try {
                            int beepVal = Integer.parseInt(beepValues[position]);
                            if (beepVal == 0 || beepVal == -127) {
                                beepPref.updateSummary(stringList.get(position));
                            } else {
                                beepPref.updateSummary(UIHelper.emphasize(getContext(), stringList.get(position)));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void onWheelScrollStateChanged(int state) {

                }
            });

            beepPref.setSwitchChangeListener(isEnabled -> onBeepToggled(beepPref, stringList, isEnabled));

            boolean isEnabled = drivenProfile.isBeeper();
            beepPref.setChecked(isEnabled);
            if (isEnabled) {

                // The stored beep id must be one of the array values. Otherwise get returns null,
                // and unboxing it into an int throws.
                int initPos = beepIdPosition.get(drivenProfile.getBeepId());

                beepPref.setInitialPosition(initPos);
                int beepVal = Integer.parseInt(beepValues[initPos]);
                if (beepVal == 0 || beepVal == -127)
                    beepPref.setSummaryText(stringList.get(initPos));
                else {
                    beepPref.setSummaryText(UIHelper.emphasize(getContext(), stringList.get(initPos)));
                }
            } else {
                // When the beeper is off, the summary is cleared and the wheel starts at 0.
                beepPref.setSummaryText("");
                beepPref.setInitialPosition(0);
            }
        }
    }

    /**
     * Builds the sound-off wheel at order 9 in the first hazard category. Its 40 items are the
     * voice label at position 0, the vibro label at position 1, then sounds 1 to 38 at positions 2
     * to 39.
     */
    private void setupSoundOffPreference(DrivenProfile drivenProfile) {

        if (!NavApplication.get().isCoreInitialized()) return;

        PreferenceCategory hazardOne = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_one));

        WheelPickerPreference soundOffPref;
        if (findPreference(getString(R.string.settings_hazard_sound_off_main)) == null) {
            soundOffPref = new WheelPickerPreference(hazardOne.getContext());
        } else {
            soundOffPref = (WheelPickerPreference) findPreference(getString(R.string.settings_hazard_sound_off_main));
        }


        updatePreferenceInCategory(hazardOne, soundOffPref, true);
        soundOffPref.setKey(getString(R.string.settings_hazard_sound_off_main));
        soundOffPref.setTitle(R.string.op_no_camera_voice);
        soundOffPref.setOrder(9);
        soundOffPref.setIconSpaceReserved(false);

        // Fill list
        String shortHz = getResources().getString(R.string.global_sound_short).toLowerCase(Locale.UK);

        List<String> stringList = new ArrayList<>();

        for (int i = 0; i < 40; i++) {
            if (i == 0) {
                stringList.add(getString(R.string.global_voice).toLowerCase(Locale.UK));
            } else if (i == 1) {
                stringList.add(getString(R.string.global_vibro).toLowerCase(Locale.UK));
            } else {
                stringList.add(String.format(Locale.UK, "%s %d", shortHz, i - 1));
            }
        }

        // A stored id of 0 means disabled. Any other id n is shown at wheel position n - 1.
        int initPos = drivenProfile.getSoundOffId();

        soundOffPref.setPickerPosition((int) getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
        soundOffPref.setItems(stringList);
        soundOffPref.setDisplayedItems(40);

        soundOffPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener() {

             @Override
             public void onWheelScrolled(int offset) {
             }

             @Override
             public void onWheelSelected(int position) {

                 if (position >= 0 && position < stringList.size()) {

                     soundOffPref.setInitialPosition(position);

                     // Positions 2 to 39 preview sounds 0 to 37, the same ids as the sound wheel,
                     // so position 2 (the "1" entry) plays sound 0.
                     AudioEngine.INSTANCE.playSound(position - 2);

                     // The stored id is the position plus 1. For example, picking position 3
                     // stores id 4, which reloads at position 3.
                     DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
                     // stored id is shifted by one, 0 means disabled
                     drivenProfile.setSoundOffId(position + 1);
                     saveHazardProfile(profileType, drivenProfile, true);
                 }
             }

             @Override
             public void onWheelScrolledPosition(int i) {

             }

             @Override
             public void onWheelScrollStateChanged(int state) {

             }
         });

        soundOffPref.setSwitchChangeListener(isEnabled -> onSoundOffToggled(soundOffPref, isEnabled));

        boolean isEnabled = initPos != 0;
        soundOffPref.setChecked(isEnabled);
        if (isEnabled) {

            soundOffPref.setInitialPosition(initPos - 1);

        } else {
            soundOffPref.setInitialPosition(0);
        }

    }

    /**
     * Speed-excess wheel at order 11 with eight entries, 5, 10, and so on up to 40, each followed
     * by the speed unit label. Position p stores (p + 1) * 5, and a stored value n is shown at n /
     * 5 - 1, so 25 maps to position 4. A stored 0 means disabled.
     */
    private void setupSpeedExcessPreference(DrivenProfile drivenProfile) {

        if (!NavApplication.get().isCoreInitialized()) return;

        PreferenceCategory hazardOne = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_one));

        WheelPickerPreference warnSpeedExceedPref;
        if (findPreference(getString(R.string.settings_hazard_speed_excess_main)) == null) {
            warnSpeedExceedPref = new WheelPickerPreference(hazardOne.getContext());
        } else {
            warnSpeedExceedPref = (WheelPickerPreference) findPreference(getString(R.string.settings_hazard_speed_excess_main));
        }

        updatePreferenceInCategory(hazardOne, warnSpeedExceedPref, true);
        warnSpeedExceedPref.setKey(getString(R.string.settings_hazard_speed_excess_main));
        warnSpeedExceedPref.setTitle(R.string.op_warn_excess);
        warnSpeedExceedPref.setOrder(11);
        warnSpeedExceedPref.setIconSpaceReserved(false);

        // Fill list
        List<String> stringList = new ArrayList<>();

        for (int i = 0; i < 8; i++) {
            stringList.add(String.format(Locale.UK, "%d %s", (i + 1) * 5, DistanceFormatter.getSpeedUnitLabel(getContext())));
        }

        int initPos = drivenProfile.getWarnSpeedExcess();

        warnSpeedExceedPref.setPickerPosition((int) getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
        warnSpeedExceedPref.setItems(stringList);
        warnSpeedExceedPref.setDisplayedItems(40);
        warnSpeedExceedPref.setSpacing(5);
        warnSpeedExceedPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener(){

             @Override
             public void onWheelScrolled(int offset) {
             }

             @Override
             public void onWheelSelected(int position) {

                 if(position >= 0 && position < stringList.size()){

                     warnSpeedExceedPref.setInitialPosition(position);

                     DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
                     drivenProfile.setWarnSpeedExcess( (position + 1) * 5);
                     saveHazardProfile(profileType, drivenProfile, true);
                 }
             }

             @Override
             public void onWheelScrolledPosition(int i) {

             }

             @Override
             public void onWheelScrollStateChanged(int state) {

             }
         });

        warnSpeedExceedPref.setSwitchChangeListener(isEnabled -> onSpeedExcessToggled(warnSpeedExceedPref, isEnabled));

        boolean isEnabled = initPos != 0;
        warnSpeedExceedPref.setChecked(isEnabled);
        if (isEnabled) {

            // This uses integer division, so a stored value that is not a multiple of 5 lands on
            // the lower entry: 27 gives position 4, the 25 entry.
            warnSpeedExceedPref.setInitialPosition(initPos / 5 - 1);
        } else {
            warnSpeedExceedPref.setInitialPosition(0);
        }

    }

    /**
     * Speed-limit wheel at order 10 with 13 entries: 5, 10, 15, then 20 to 110 in steps of 10,
     * since entry i from 3 on is (i - 1) * 10 (i = 3 gives 20, i = 12 gives 110). The profile
     * stores position + 1, which keeps 0 free to mean disabled, so a stored 4 shows position 3,
     * the 20 entry.
     */
    private void setupSpeedLimitPreference(DrivenProfile drivenProfile) {

        if (!NavApplication.get().isCoreInitialized()) return;

        PreferenceCategory hazardOne = (PreferenceCategory) findPreference(getString(R.string.settings_hazard_one));

        WheelPickerPreference warnSpeedLimitPref;
        if (findPreference(getString(R.string.settings_hazard_speed_limit_main)) == null) {
            warnSpeedLimitPref = new WheelPickerPreference(hazardOne.getContext());
        } else {
            warnSpeedLimitPref = (WheelPickerPreference) findPreference(getString(R.string.settings_hazard_speed_limit_main));
        }

        updatePreferenceInCategory(hazardOne, warnSpeedLimitPref, true);
        warnSpeedLimitPref.setKey(getString(R.string.settings_hazard_speed_limit_main));
        warnSpeedLimitPref.setTitle(R.string.op_warn_speed_limit);
        warnSpeedLimitPref.setOrder(10);
        warnSpeedLimitPref.setIconSpaceReserved(false);

        // Fill list
        List<String> stringList = new ArrayList<>();

        for (int i = 0; i < 13; i++) {
            int val = 0;
            if (i == 0)
                val = 5;
            else if (i == 1)
                val = 10;
            else if (i == 2)
                val = 15;
            else
                val = (i - 1) * 10;
            stringList.add(String.format(Locale.UK, "%d %s", val, DistanceFormatter.getSpeedUnitLabel(getContext())));
        }


        int initPos = drivenProfile.getWarnSpeedLimit();

        warnSpeedLimitPref.setPickerPosition((int) getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
        warnSpeedLimitPref.setItems(stringList);
        warnSpeedLimitPref.setDisplayedItems(40);
        warnSpeedLimitPref.setSpacing(5);
        warnSpeedLimitPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener(){

             @Override
             public void onWheelScrolled(int offset) {
             }

             @Override
             public void onWheelSelected(int position) {

                 if(position >= 0 && position < stringList.size()){

                     warnSpeedLimitPref.setInitialPosition(position);

                     DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
                     // Stores the 1-based position, not the speed value. For example, picking the
                     // 50 entry at position 6 stores 7.
                     drivenProfile.setWarnSpeedLimit(position + 1);
                     saveHazardProfile(profileType, drivenProfile, true);
                 }
             }

             @Override
             public void onWheelScrolledPosition(int i) {

             }

             @Override
             public void onWheelScrollStateChanged(int state) {

             }
         });

        warnSpeedLimitPref.setSwitchChangeListener(isEnabled -> onSpeedLimitToggled(warnSpeedLimitPref, isEnabled));

        boolean isEnabled = initPos != 0;
        warnSpeedLimitPref.setChecked(isEnabled);
        if (isEnabled) {

            warnSpeedLimitPref.setInitialPosition(initPos - 1 );

        } else {
            warnSpeedLimitPref.setInitialPosition(0);
        }
    }

    /**
     * Adds a preference to a category or removes it. A null category makes this a no-op, and any
     * exception from the group is swallowed, so removing a preference that is not there changes
     * nothing.
     */
    private void updatePreferenceInCategory(PreferenceCategory hazardOne, Preference pref, boolean isAdded) {
        if (hazardOne != null) {
            try {
                if (isAdded)
                    hazardOne.addPreference(pref);
                else
                    hazardOne.removePreference(pref);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Fills eight rows with the engine's enabled-category counts for the current profile, and
     * titles the item City or Highway. Any other profileType keeps the previous title.
     */
    private void updateHazardListSummary() {

        HazardListPreference hazardListPreference = (HazardListPreference) findPreference(getString(R.string.settings_hazard_list));
        if (hazardListPreference != null && NavApplication.get().isCoreInitialized()) {
            hazardListPreference.setRow1Text(String.valueOf(RadarDetectorEngine.nativeGetEnabledMainCategoriesCount(profileType)));
            hazardListPreference.setRow2Text(String.valueOf(RadarDetectorEngine.nativeGetEnabledSafeCategoriesCount(profileType)));
            hazardListPreference.setRow3Text(String.valueOf(RadarDetectorEngine.nativeGetEnabledPopularPlaceCategoriesCount(profileType)));
            hazardListPreference.setRow4Text(String.valueOf(RadarDetectorEngine.nativeGetEnabledLiveCategoriesCount(profileType)));
            hazardListPreference.setRow5Text(String.valueOf(RadarDetectorEngine.nativeGetEnabledTruckCategoriesCount(profileType)));
            hazardListPreference.setRow6Text(String.valueOf(RadarDetectorEngine.nativeGetEnabledFeatureSeqsCount(profileType)));
            hazardListPreference.setRow7Text(String.valueOf(RadarDetectorEngine.nativeGetEnabledFeaturesCount(profileType)));

            hazardListPreference.setRow8Text(String.valueOf(RadarDetectorEngine.nativeGetEnabledLowHazardsCategoriesCount(profileType)));
            hazardListPreference.setSummary(getString(R.string.op_hazard_list_city));

            if (profileType == 0) hazardListPreference.setTitle(getString(R.string.global_city));
            else if (profileType == 1)
                hazardListPreference.setTitle(getString(R.string.global_highway));
        }
    }

    /**
     * Distance wheel built from R.array.capture_distances_values. Index 0 is labelled auto
     * whatever its value, and the others show the value with the distance unit. Selecting a
     * position stores that array value as the capture distance.
     */
    private void setupDistancePreference(DrivenProfile drivenProfile) {

        WheelPickerPreference distancePref = (WheelPickerPreference) findPreference(getString(R.string.settings_hazard_distance_main));
        if (distancePref != null && NavApplication.get().isCoreInitialized()) {

            String[] distValues = getResources().getStringArray(R.array.capture_distances_values);

            List<String> stringList = new ArrayList<>();
            Map<Float, Integer> distancePosMap = new HashMap<>();
            for (int i = 0; i < distValues.length; i++) {

                distancePosMap.put(Float.parseFloat(distValues[i]), i);

                if (i == 0) {
                    stringList.add(getString(R.string.global_auto).toLowerCase(Locale.UK));
                } else {
                    stringList.add(String.format(Locale.UK, "%s %s", distValues[i], DistanceFormatter.getDistanceUnitLabel(getContext(), 0, true)));
                }
            }

            distancePref.setPickerPosition((int) getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
            distancePref.setItems(stringList);
            distancePref.setDisplayedItems(40);
            distancePref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener(){

                @Override
                public void onWheelScrolled(int offset) {
                }

                @Override
                public void onWheelSelected(int position) {
                    if(position >= 0 && position < stringList.size()){
                        distancePref.setInitialPosition(position);

                        DrivenProfile drivenProfile = RadarDetectorEngine.nativeGetHazardProfile(profileType);
                        drivenProfile.setCaptureDistance(Float.parseFloat(distValues[position]));
                        saveHazardProfile(profileType, drivenProfile, true);
                    }
                }

                @Override
                public void onWheelScrolledPosition(int i) {

                }

                @Override
                public void onWheelScrollStateChanged(int state) {

                }
            });

            // The stored capture distance, cast to float, must equal one of the array values
            // parsed as floats. A missing key makes get return null, and unboxing it throws.
            int initPos = distancePosMap.get((float) drivenProfile.getCaptureDistance());

            // The switch is forced on and hidden because the distance has no off state here.
            distancePref.setChecked(true);
            distancePref.setSwitchHidden(true);

            distancePref.setInitialPosition(initPos);
        }
    }

    /**
     * Shows the asset manager's current mode as the list value and its entry as the summary.
     * Unlike most setup steps, this one does not check whether the native core is initialized.
     */
    private void setupUpdatePeriod() {

        ListPreference updatePref = (ListPreference) findPreference(getString(R.string.settings_update_hazards_period));
        if (updatePref == null) return;

        updatePref.setValue(String.valueOf(WebAssetManager.INSTANCE.getMode()));
        updatePref.setSummary(updatePref.getEntry());

        updatePref.setOnPreferenceChangeListener((preference, newValue) -> onUpdatePeriodChanged(updatePref, preference, newValue));
    }

    /**
     * profileType is read from the arguments before reloadPreferences, so the first bind uses the
     * requested profile. Without arguments it stays 0, city. The black-list and fines counts are
     * set here, and onResume refreshes the black-list count again but not the fines.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle data = getArguments();
        if (data != null)
            profileType = data.getInt("profileType");

        updateBlackListCount();
        updateRegisteredFinesCount();
        reloadPreferences();
    }

    @Override
    public Fragment getCallbackFragment() {
        // Gives the base class this fragment as its callback target.
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the asset callback added in onResume, so status changes no longer refresh this
        // screen while it is paused.
        WebAssetManager.INSTANCE.removeCallback(assetCallback);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        // Each known key opens its own sub-screen. Keys are compared one by one after a null check
        // on getKey, and the click is then still passed to the base class.
        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.settings_hazard_list))) {
            Bundle data = new Bundle();
            int title_id = 0;
            // The hazard-list mode and title follow profileType: the city mode and title for 0,
            // the highway ones for 1.
            if (profileType == 0) {
                data.putInt("hazardListMode", PrefHazardVisualListAdapter.HazardListMode.HAZARD_MODE_CITY.getValue());
                title_id = R.string.roadProfileCity;
            } else if (profileType == 1) {
                data.putInt("hazardListMode", PrefHazardVisualListAdapter.HazardListMode.HAZAR_MODE_HIGHWAY.getValue());
                title_id = R.string.roadProfileHighway;
            }
            getSettingsActivity().showFragment(PrefHazardVisualListFragment.class, getString(title_id), data);
        }

        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.settings_hazard_black_list))) {
            Bundle data = new Bundle();
            data.putInt("hazardListMode", PrefHazardVisualListAdapter.HazardListMode.HAZAR_MODE_BLACK_LIST.getValue());
            getSettingsActivity().showFragment(PrefHazardBlackListFragment.class, getString(R.string.op_black_list), data);
        }

        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.settings_registered_fines_list))) {
            Bundle data = new Bundle();
            getSettingsActivity().showFragment(PrefRegisteredFinesListFragment.class, getString(R.string.op_registered_fines), data);
        }

        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.settings_vote))) {
            Bundle data = new Bundle();
            getSettingsActivity().showFragment(PrefVoteFragment.class, getString(R.string.vote_settings), data);
        }

        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.settings_object_models))) {
            Bundle data = new Bundle();
            getSettingsActivity().showFragment(PrefObjectModelsFragment.class, getString(R.string.op_object_models), data);
        }

        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.settings_warning_profile))) {
            Bundle data = new Bundle();
            getSettingsActivity().showFragment(WarningProfileFragment.class, getString(R.string.op_warning_profile), data);
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onResume() {
        // Every return to the foreground refreshes the hazard-list counts, the black-list count
        // and the vote summary, and re-attaches the asset callback.
        super.onResume();
        updateHazardListSummary();
        updateBlackListCount();
        WebAssetManager.INSTANCE.addCallback(assetCallback);
        updateVoteSummary();
    }

}
