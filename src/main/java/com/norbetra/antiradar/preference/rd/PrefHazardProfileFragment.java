/*
 * Shows and edits the alert profile for one hazard target, which is a hazard category, a feature
 * or a feature sequence, within one profile type, as a settings screen. onCreate reads the mode,
 * profile type and target id from the fragment arguments; every later read goes through
 * getDrivenProfile, and every write goes through saveProfile, which pushes the profile to the
 * native RadarDetectorEngine and then persists it through AppProfile. Apart from the enabled
 * switch, which the XML resource declares, the option rows are created or removed at run time
 * inside the single category keyed settings_hazard_profile_one. Their screen position comes from
 * fixed setOrder values rather than from call order. Each change handler fetches a fresh profile,
 * changes one field and saves it at once, so no profile object is kept between callbacks.
 */
package com.norbetra.antiradar.preference.rd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.TwoStatePreference;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.core.HazardCategory;
import com.norbetra.antiradar.core.HazardFeature;
import com.norbetra.antiradar.core.HazardFeatureSeq;
import com.norbetra.antiradar.preference.PrefIABFragment;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.CommonListPreference;
import com.norbetra.antiradar.widget.CommonSwitchPreference;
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

public class PrefHazardProfileFragment
  extends BaseSettingsFragment
  implements BackPressListener
{
  /**
   * Passed to every native profile call; isRegionEnabled treats 0 as the city flag and 1 as the
   * highway flag.
   */
  private int profileType;
  /**
   * Only the id that matches listMode is read from the arguments in onCreate; the other two stay 0
   * and are never used in that mode.
   */
  private int category;
  private int feature;
  private int featureSeq;
  /**
   * Given to UIHelper.showPurchaseDialog whenever onEnabledChanged rejects a switch for a
   * non-premium user.
   */
  DialogInterface.OnClickListener purchaseDialogListener = this::onPurchaseDialogClick;
  
  /**
   * Set once in onCreate; every is...Mode check, and so every read and write path, branches on it.
   */
  HazardProfileListMode listMode;
  
  /**
   * newValue is ignored: the status flips in toggleStatus, and returning true lets the switch keep
   * its new checked state.
   */
  private boolean toggleOwnSettings(Preference pref, Object newValue)
  {
    toggleStatus();
    return true;
  }
  
  /**
   * Flips the stored flag instead of reading newValue, which keeps the two in step only while the
   * switch was built from the same stored value in addRadarZonePref.
   */
  private boolean toggleRadarDistanceVoice(Preference pref, Object newValue)
  {
    DrivenProfile profile = getDrivenProfile();
    profile.setRadarDistanceVoice(!profile.isRadarDistanceVoice());
    saveProfile(profile);
    return true;
  }
  
  /**
   * Removal is skipped when the key is not found, so calling this when the row was never added,
   * for example outside camera mode, does nothing.
   */
  private void hideBackshotOnlyPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    TwoStatePreference backshotOnlyPref = (TwoStatePreference)findPreference(getString(R.string.settings_hazard_backshot_only));
    if (backshotOnlyPref != null) {
      setPreferenceVisible(prefCat, backshotOnlyPref, false);
    }
  }
  
  private boolean toggleShortVoice(Preference pref, Object newValue)
  {
    DrivenProfile profile = getDrivenProfile();
    profile.setShortVoice(!profile.isShortVoice());
    saveProfile(profile);
    return true;
  }
  
  /**
   * The beep row is a WheelPickerPreference, but removal only needs the base Preference type.
   */
  private void hideBeepPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    Preference beepPref = findPreference(getString(R.string.settings_hazard_beep));
    if (beepPref != null) {
      setPreferenceVisible(prefCat, beepPref, false);
    }
  }
  
  /**
   * Turning the switch on saves only if sound was off, which avoids a redundant native write.
   * Turning it off resets the wheel to the stored soundId, so re-enabling shows the last chosen
   * sound.
   */
  private void onSoundSwitched(WheelPickerPreference pref, boolean isChecked)
  {
    if (isChecked)
    {
      DrivenProfile profile = getDrivenProfile();
      if (!profile.isSound())
      {
        profile.setSound(true);
        saveProfile(profile);
      }
    }
    else
    {
      DrivenProfile profile = getDrivenProfile();
      profile.setSound(false);
      pref.setInitialPosition(profile.getSoundId());
      saveProfile(profile);
    }
  }
  
  private void hideChooseDistancePref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    Preference chooseDistPref = findPreference(getString(R.string.settings_hazard_choose_distance));
    if (chooseDistPref != null) {
      setPreferenceVisible(prefCat, chooseDistPref, false);
    }
  }
  
  /**
   * Stored soundOffId 0 means off. Turning on stores 1, which addSoundOffPref maps back to wheel
   * position 0 (1 - 1), the first entry.
   */
  private void onSoundOffSwitched(WheelPickerPreference pref, boolean isChecked)
  {
    if (isChecked)
    {
      DrivenProfile profile = getDrivenProfile();
      profile.setSoundOffId(1);
      saveProfile(profile);
    }
    else
    {
      DrivenProfile profile = getDrivenProfile();
      profile.setSoundOffId(0);
      pref.setInitialPosition(0);
      saveProfile(profile);
    }
  }
  
  private void hideAlertEnabledPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    TwoStatePreference alertEnabledPref = (TwoStatePreference)findPreference(getString(R.string.settings_hazard_alert_enabled));
    if (alertEnabledPref != null) {
      setPreferenceVisible(prefCat, alertEnabledPref, false);
    }
  }
  
  /**
   * Turning on stores 5, the value of wheel position 0 under the (i + 1) * 5 rule in
   * addSpeedExcessPref. Turning off stores 0, meaning disabled, and greys out the wheel.
   */
  private void onSpeedExcessSwitched(WheelPickerPreference pref, boolean isChecked)
  {
    if (isChecked)
    {
      DrivenProfile profile = getDrivenProfile();
      profile.setWarnSpeedExcess(5);
      saveProfile(profile);
    }
    else
    {
      DrivenProfile profile = getDrivenProfile();
      profile.setWarnSpeedExcess(0);
      pref.setInitialPosition(0);
      pref.setEnabledState(isChecked);
      saveProfile(profile);
    }
  }
  
  private void hideNoDistanceVoicePref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    TwoStatePreference noDistanceVoicePref = (TwoStatePreference)findPreference(getString(R.string.settings_no_distance_voice));
    if (noDistanceVoicePref != null) {
      setPreferenceVisible(prefCat, noDistanceVoicePref, false);
    }
  }
  
  /**
   * Stored values are the wheel position plus 1, so 1 selects the first entry. Unlike the sibling
   * handlers, this one saves once after either branch.
   */
  private void onSpeedLimitSwitched(WheelPickerPreference pref, boolean isChecked)
  {
    DrivenProfile profile = getDrivenProfile();
    if (isChecked)
    {
      profile.setWarnSpeedLimit(1);
    }
    else
    {
      profile.setWarnSpeedLimit(0);
      pref.setInitialPosition(0);
      pref.setEnabledState(isChecked);
    }
    saveProfile(profile);
  }
  
  private void hideOwnSettingsPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    TwoStatePreference ownSettingsPref = (TwoStatePreference)findPreference(getString(R.string.settings_hazard_own_settings));
    if (ownSettingsPref != null) {
      setPreferenceVisible(prefCat, ownSettingsPref, false);
    }
  }
  
  private boolean toggleUncontrolledOnly(Preference pref, Object newValue)
  {
    DrivenProfile profile = getDrivenProfile();
    profile.setUncontrolledOnly(!profile.isUncontrolledOnly());
    saveProfile(profile);
    return true;
  }
  
  /**
   * Removes the switch created by addRadarZonePref; its key is settings_hazard_radar_zone although
   * it edits the radar distance voice flag.
   */
  private void hideRadarZonePref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    TwoStatePreference radarZonePref = (TwoStatePreference)findPreference(getString(R.string.settings_hazard_radar_zone));
    if (radarZonePref != null) {
      setPreferenceVisible(prefCat, radarZonePref, false);
    }
  }
  
  private boolean toggleVibro(Preference pref, Object newValue)
  {
    DrivenProfile profile = getDrivenProfile();
    profile.setVibro(!profile.isVibro());
    saveProfile(profile);
    return true;
  }
  
  /**
   * After saving, the three voice detail rows follow the new flag: they are added when voice
   * becomes on and removed when it becomes off.
   */
  private boolean toggleVoice(Preference pref, Object newValue)
  {
    DrivenProfile profile = getDrivenProfile();
    profile.setVoice(!profile.isVoice());
    saveProfile(profile);
    if (profile.isVoice()) {
      addVoiceDetailPrefs(profile);
    } else {
      hideVoiceDetailPrefs();
    }
    return true;
  }
  
  private void hideShortVoicePref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    TwoStatePreference shortVoicePref = (TwoStatePreference)findPreference(getString(R.string.settings_hazard_short_voice));
    if (shortVoicePref != null) {
      setPreferenceVisible(prefCat, shortVoicePref, false);
    }
  }
  
  /**
   * newValue is the entry value string from warn_time_array_values and is parsed as an integer. A
   * non-numeric value would throw NumberFormatException before anything is saved.
   */
  private boolean onWarnTimeChanged(ListPreference warntimepref, Preference pref, Object newValue)
  {
    String value = (String)newValue;
    DrivenProfile profile = getDrivenProfile();
    profile.setWarnTime(Integer.valueOf(value));
    saveProfile(profile);
    
    // The listener runs before ListPreference stores the new value, so getEntry would still return
    // the old label here. Posting to the main thread defers the summary update until after the
    // value has been applied.
    MainThreadHandler.post(() -> warntimepref.setSummary(warntimepref.getEntry()));
    return true;
  }
  
  private void hideSoundPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    Preference soundPref = findPreference(getString(R.string.settings_hazard_sound));
    if (soundPref != null) {
      setPreferenceVisible(prefCat, soundPref, false);
    }
  }
  
  /**
   * Only which == 0 opens the purchase screen; any other button closes the dialog without action.
   */
  private void onPurchaseDialogClick(DialogInterface dialog, int which)
  {
    if (which == 0) {
      getSettingsActivity().showFragment(PrefIABFragment.class, "", null);
    }
  }
  
  private void hideSoundOffPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    Preference soundOffPref = findPreference(getString(R.string.settings_hazard_sound_off));
    if (soundOffPref != null) {
      setPreferenceVisible(prefCat, soundOffPref, false);
    }
  }
  
  /**
   * The native engine receives the profile first, through its inner form, and AppProfile then
   * persists it. Exactly one target argument is non-null, matching the mode. In
   * HAZARD_PROFILE_NONE mode nothing is written.
   */
  private void saveProfile(DrivenProfile profile)
  {
    if (isCategoryMode())
    {
      RadarDetectorEngine.nativeSetHazardCategoryProfile(profileType, category, DrivenProfile.getInnerDrivenProfile(profile));
      
      AppProfile.INSTANCE.saveHazardProfile(getHazardCategory(), null, null, profileType, profile);
    }
    else if (isFeatureMode())
    {
      RadarDetectorEngine.nativeSetHazardFeatureProfile(profileType, feature, DrivenProfile.getInnerDrivenProfile(profile));
      
      AppProfile.INSTANCE.saveHazardProfile(null, getHazardFeature(), null, profileType, profile);
    }
    else if (isFeatureSeqMode())
    {
      RadarDetectorEngine.nativeSetHazardFeatureSeqProfile(profileType, featureSeq, DrivenProfile.getInnerDrivenProfile(profile));
      
      AppProfile.INSTANCE.saveHazardProfile(null, null, getHazardFeatureSeq(), profileType, profile);
    }
  }
  
  private void hideSpeedExcessPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    Preference speedExcessPref = findPreference(getString(R.string.settings_hazard_speed_excess));
    if (speedExcessPref != null) {
      setPreferenceVisible(prefCat, speedExcessPref, false);
    }
  }
  
  /**
   * A null category makes this a no-op. Any exception from adding or removing the row is
   * discarded, so callers get no sign of failure.
   */
  private void setPreferenceVisible(PreferenceCategory prefCat, Preference pref, boolean isVisible)
  {
    if (prefCat == null) {
      return;
    }
    try
    {
      if (isVisible) {
        prefCat.addPreference(pref);
      } else {
        prefCat.removePreference(pref);
      }
    }
    catch (Exception e) {}
  }
  
  private void hideSpeedLimitPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    Preference speedLimitPref = findPreference(getString(R.string.settings_hazard_speed_limit));
    if (speedLimitPref != null) {
      setPreferenceVisible(prefCat, speedLimitPref, false);
    }
  }
  
  private void hideUncontrolledOnlyPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    Preference uncontrolledOnlyPref = findPreference(getString(R.string.settings_uncontrolled_only));
    if (uncontrolledOnlyPref != null) {
      setPreferenceVisible(prefCat, uncontrolledOnlyPref, false);
    }
  }
  
  /**
   * ownSettings is the region-enabled flag from isRegionEnabled. When it is on, the own-settings
   * switch shows profileEnabled and the option rows appear only if the profile is enabled; when it
   * is off, every row is removed.
   */
  private void refreshPreferences(boolean ownSettings, boolean profileEnabled)
  {
    if (ownSettings)
    {
      addOwnSettingsPref(profileEnabled);
      if (profileEnabled)
      {
        addOptionalPrefs();
      }
      else
      {
        hideOptionalPrefs();
      }
    }
    else
    {
      hideOwnSettingsPref();
      hideOptionalPrefs();
    }
  }
  
  private void hideVibroPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    TwoStatePreference vibroPref = (TwoStatePreference)findPreference(getString(R.string.settings_hazard_vibro));
    if (vibroPref != null) {
      setPreferenceVisible(prefCat, vibroPref, false);
    }
  }
  
  /**
   * Despite the local variable name, this removes the voice-enabled switch that
   * addVoiceEnabledPref adds at order 8.
   */
  private void hideVoiceEnabledPref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    TwoStatePreference shortVoicePref = (TwoStatePreference)findPreference(getString(R.string.settings_hazard_voice_enabled));
    if (shortVoicePref != null) {
      setPreferenceVisible(prefCat, shortVoicePref, false);
    }
  }
  
  private void hideWarnTimePref()
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    Preference warnTimePref = findPreference(getString(R.string.settings_warn_time));
    if (warnTimePref != null) {
      setPreferenceVisible(prefCat, warnTimePref, false);
    }
  }
  
  /**
   * Each call builds a new switch and adds it before setting its key and order. If the base
   * profile for this profileType already has backshot-only set, the switch is forced on and
   * disabled, so the per-target value cannot be changed.
   */
  private void addBackshotOnlyPref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    CommonSwitchPreference backshotOnlyPref = new CommonSwitchPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, backshotOnlyPref, true);
    backshotOnlyPref.setKey(getString(R.string.settings_hazard_backshot_only));
    backshotOnlyPref.setTitle(R.string.op_warn_backshot_only);
    backshotOnlyPref.setOrder(14);
    backshotOnlyPref.setIconSpaceReserved(false);
    boolean disabled = RadarDetectorEngine.nativeGetHazardProfile(profileType).isBackshotOnly();
    if (disabled)
    {
      backshotOnlyPref.setChecked(true);
      backshotOnlyPref.setEnabled(false);
    }
    else
    {
      backshotOnlyPref.setChecked(profile.isBackshotOnly());
    }
    backshotOnlyPref.setOnPreferenceChangeListener((pref, newValue) -> toggleBackshotOnly(pref, newValue));
  }
  
  private boolean toggleBackshotOnly(Preference pref, Object newValue)
  {
    DrivenProfile profile = getDrivenProfile();
    profile.setBackshotOnly(!profile.isBackshotOnly());
    saveProfile(profile);
    return true;
  }
  
  /**
   * Builds a wheel from the signed values in beep_excess_values. beepExcessMap maps a stored
   * beepId back to its wheel index. items holds the summary labels: 0 and -127 get their own
   * "always" strings, positive values a beep label, and negative values a gager label showing the
   * magnitude.
   */
  private void addBeepPref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    WheelPickerPreference beepPref = new WheelPickerPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, beepPref, true);
    beepPref.setKey(getString(R.string.settings_hazard_beep));
    beepPref.setOrder(4);
    beepPref.setIconSpaceReserved(false);
    beepPref.setTitle(R.string.op_beep);
    String[] beepArray = getResources().getStringArray(R.array.beep_excess_values);
    Map<Integer, Integer> beepExcessMap = new HashMap<>();
    
    List<String> items = new ArrayList<>();
    for (int i = 0; i < beepArray.length; i++)
    {
      int value = Integer.parseInt(beepArray[i]);
      beepExcessMap.put(value, i);
      if (value == 0) {
        items.add(getResources().getString(R.string.op_beep_excess_always));
      } else if (value == -127) {
        items.add(getResources().getString(R.string.op_gager_excess_always));
      } else if (value > 0) {
        items.add(getResources().getString(R.string.op_beep_excess, new Object[] { beepArray[i] }));
      } else if (value < 0) {
        items.add(getResources().getString(R.string.op_gager_excess, new Object[] { String.valueOf(value * -1) }));
      }
    }
    // The wheel itself shows only magnitudes, and 0, -127 and -128 all display as "0". For
    // example, a value of "-10" would appear as "10" on the wheel, with its summary taken from the
    // gager-excess label.
    CharSequence[] beeperArray = new CharSequence[beepArray.length];
    for (int i = 0; i < beepArray.length; i++) {
      if (Integer.parseInt(beepArray[i]) != -127)
      {
        if (Integer.parseInt(beepArray[i]) != -128)
        {
          if (Integer.parseInt(beepArray[i]) != 0)
          {
            if (Integer.parseInt(beepArray[i]) > 0) {
              beeperArray[i] = String.valueOf(beepArray[i]);
            } else if (Integer.parseInt(beepArray[i]) < 0) {
              beeperArray[i] = String.valueOf(Integer.parseInt(beepArray[i]) * -1);
            }
          }
          else {
            beeperArray[i] = "0";
          }
        }
        else {
          beeperArray[i] = "0";
        }
      }
      else {
        beeperArray[i] = "0";
      }
    }
    ArrayList<String> beeperList = (ArrayList)Stream.of(beeperArray).map(CharSequence::toString).collect(Collectors.toCollection(ArrayList::new));
    
    beepPref.setItems(beeperList);
    beepPref.setPickerPosition((int)getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
    beepPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener()
    {
      // Scrolling only refreshes the summary; nothing is saved until onWheelSelected. Numeric
      // entries go through UIHelper.formatValueText, while the two "always" entries are shown as
      // plain text.
      public void onWheelScrolledPosition(int i)
      {
        int value = Integer.parseInt(beepArray[i]);
        if ((value != 0) && (value != -127)) {
          beepPref.updateSummary(UIHelper.formatValueText(getContext(), (CharSequence)items.get(i)));
        } else {
          beepPref.updateSummary((String)items.get(i));
        }
      }
      
      public void onWheelScrollStateChanged(int state) {}
      
      public void onWheelScrolled(int state) {}
      
      public void onWheelSelected(int i)
      {
        int value = Integer.parseInt(beepArray[i]);
        if ((value != 0) && (value != -127)) {
          beepPref.updateSummary(UIHelper.formatValueText(getContext(), (CharSequence)items.get(i)));
        } else {
          beepPref.updateSummary((String)items.get(i));
        }
        // A selection always turns the beeper on and stores the raw signed array value as beepId,
        // not the wheel index.
        DrivenProfile selectedDrivenProfile = getDrivenProfile();
        selectedDrivenProfile.setBeeper(true);
        selectedDrivenProfile.setBeepId(Integer.parseInt(beepArray[i]));
        
        saveProfile(selectedDrivenProfile);
      }
    });
    beepPref.setSwitchChangeListener(isChecked -> onBeepSwitched(beepPref, items, isChecked));
    
    boolean beeper = profile.isBeeper();
    beepPref.setChecked(beeper);
    if (beeper)
    {
      // Precondition: while the beeper is on, the stored beepId must be one of the array values.
      // Otherwise the map lookup returns null and unboxing throws NullPointerException.
      int beepPos = ((Integer)beepExcessMap.get(Integer.valueOf(profile.getBeepId()))).intValue();
      beepPref.setInitialPosition(beepPos);
      int value = Integer.parseInt(beepArray[beepPos]);
      if ((value != 0) && (value != -127)) {
        beepPref.setSummaryText(UIHelper.formatValueText(getContext(), (CharSequence)items.get(beepPos)));
      } else {
        beepPref.setSummaryText((String)items.get(beepPos));
      }
    }
    else
    {
      beepPref.setSummaryText("");
      beepPref.setInitialPosition(0);
    }
  }
  
  /**
   * Turning on from off stores beepId 5 and moves the wheel to index 3. The two are set
   * separately, so the display agrees with the stored value only while index 3 of
   * beep_excess_values holds 5. Turning off clears the summary and rewinds the wheel.
   */
  private void onBeepSwitched(WheelPickerPreference pref, List<String> items, boolean isChecked)
  {
    if (isChecked)
    {
      DrivenProfile profile = getDrivenProfile();
      if (!profile.isBeeper())
      {
        profile.setBeeper(true);
        profile.setBeepId(5);
        pref.selectItem(3);
        pref.updateSummary((String)items.get(3));
        saveProfile(profile);
      }
    }
    else
    {
      DrivenProfile profile = getDrivenProfile();
      profile.setBeeper(false);
      pref.updateSummary("");
      pref.setInitialPosition(0);
      saveProfile(profile);
    }
  }
  
  /**
   * Builds a distance wheel from capture_distances_values. Index 0 is labelled as the lowercased
   * "auto" string, and the other entries show the number plus a distance unit. captureDistanceMap
   * maps each parsed float back to its index for the initial position.
   */
  private void addChooseDistancePref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    WheelPickerPreference chooseDistPref = new WheelPickerPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, chooseDistPref, true);
    chooseDistPref.setKey(getString(R.string.settings_hazard_choose_distance));
    chooseDistPref.setTitle(R.string.op_camera_distance);
    chooseDistPref.setOrder(2);
    chooseDistPref.setIconSpaceReserved(false);
    
    String[] distArray = getResources().getStringArray(R.array.capture_distances_values);
    List<String> distValuesList = new ArrayList<>();
    Map<Float, Integer> captureDistanceMap = new HashMap<>();
    for (int i = 0; i < distArray.length; i++)
    {
      captureDistanceMap.put(Float.parseFloat(distArray[i]), Integer.valueOf(i));
      if (i == 0) {
        // Locale.UK fixes the lowercasing and formatting rules so that the labels do not change
        // with the device locale.
        distValuesList.add(getString(R.string.global_auto).toLowerCase(Locale.UK));
      } else {
        distValuesList.add(String.format(Locale.UK, "%s %s", new Object[] { distArray[i], DistanceFormatter.getDistanceUnitLabel(getContext(), 0, true) }));
      }
    }
    chooseDistPref.setPickerPosition((int)getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
    chooseDistPref.setItems(distValuesList);
    chooseDistPref.setDisplayedItems(40);
    chooseDistPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener()
    {
      public void onWheelScrollStateChanged(int state) {}
      
      public void onWheelScrolledPosition(int i) {}
      
      public void onWheelScrolled(int i) {}
      
      public void onWheelSelected(int i)
      {
        // The bounds check ignores wheel indexes outside the label list, so distArray is never
        // read out of range.
        if ((i >= 0) && (i < distValuesList.size()))
        {
          DrivenProfile selectedDrivenProfile = getDrivenProfile();
          selectedDrivenProfile.setCaptureDistance(Float.parseFloat(distArray[i]));
          
          saveProfile(selectedDrivenProfile);
        }
      }
    });
    // The stored distance is cast to float before the lookup, so it must match an array value
    // exactly. A value not in the array gives null and a NullPointerException on unboxing.
    int distPos = ((Integer)captureDistanceMap.get(Float.valueOf((float)profile.getCaptureDistance()))).intValue();
    // The switch is hidden and forced on because a capture distance always applies; only the value
    // can change.
    chooseDistPref.setChecked(true);
    chooseDistPref.setSwitchHidden(true);
    chooseDistPref.setInitialPosition(distPos);
  }
  
  /**
   * Works on the enabled switch declared in the XML, not a runtime row, and returns early if that
   * key is absent. Its listener can veto a change by returning false from onEnabledChanged.
   */
  private void updateEnabledPref(boolean enabled)
  {
    TwoStatePreference preference = (TwoStatePreference)findPreference(getString(R.string.settings_hazard_enabled));
    if (preference == null) {
      return;
    }
    preference.setChecked(enabled);
    preference.setOnPreferenceChangeListener((pref, newValue) -> onEnabledChanged(pref, newValue));
  }
  
  private void addAlertEnabledPref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    CommonSwitchPreference alertEnabledPref = new CommonSwitchPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, alertEnabledPref, true);
    alertEnabledPref.setKey(getString(R.string.settings_hazard_alert_enabled));
    alertEnabledPref.setTitle(R.string.op_background_notifications_title);
    alertEnabledPref.setOrder(13);
    alertEnabledPref.setIconSpaceReserved(false);
    alertEnabledPref.setChecked(profile.isLocalNotifications());
    alertEnabledPref.setOnPreferenceChangeListener((pref, newValue) -> toggleLocalNotifications(pref, newValue));
  }
  
  /**
   * Turning the per-target flag on also turns on the global background notification setting.
   * Turning it off leaves the global setting unchanged.
   */
  private boolean toggleLocalNotifications(Preference pref, Object newValue)
  {
    DrivenProfile profile = getDrivenProfile();
    if (!profile.isLocalNotifications()) {
      Setting.setBackgroundNotifications(true);
    }
    profile.setLocalNotifications(!profile.isLocalNotifications());
    saveProfile(profile);
    return true;
  }
  
  private void addNoDistanceVoicePref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    CommonSwitchPreference noDistanceVoicePref = new CommonSwitchPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, noDistanceVoicePref, true);
    noDistanceVoicePref.setKey(getString(R.string.settings_no_distance_voice));
    noDistanceVoicePref.setTitle(R.string.op_no_distance_voice);
    noDistanceVoicePref.setOrder(11);
    noDistanceVoicePref.setIconSpaceReserved(false);
    // The switch shows the inverse of the stored noDistanceVoice flag, so checked means distance
    // is spoken. The handler flips the stored flag, which keeps the inversion.
    noDistanceVoicePref.setChecked(!profile.isNoDistanceVoice());
    noDistanceVoicePref.setOnPreferenceChangeListener((pref, newValue) -> toggleNoDistanceVoice(pref, newValue));
  }
  
  private boolean toggleNoDistanceVoice(Preference pref, Object newValue)
  {
    DrivenProfile profile = getDrivenProfile();
    profile.setNoDistanceVoice(!profile.isNoDistanceVoice());
    saveProfile(profile);
    return true;
  }
  
  /**
   * The profileEnabled flag passed in from refreshPreferences sets the checked state, so this
   * switch mirrors whether the target's own profile is active.
   */
  private void addOwnSettingsPref(boolean enabled)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    CommonSwitchPreference ownSettingsPref = new CommonSwitchPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, ownSettingsPref, true);
    ownSettingsPref.setKey(getString(R.string.settings_hazard_own_settings));
    ownSettingsPref.setTitle(R.string.op_hazard_profile);
    ownSettingsPref.setOrder(1);
    ownSettingsPref.setIconSpaceReserved(false);
    ownSettingsPref.setChecked(enabled);
    ownSettingsPref.setOnPreferenceChangeListener((pref, newValue) -> toggleOwnSettings(pref, newValue));
  }
  
  private void addRadarZonePref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    CommonSwitchPreference radarZonePref = new CommonSwitchPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, radarZonePref, true);
    radarZonePref.setKey(getString(R.string.settings_hazard_radar_zone));
    radarZonePref.setTitle(R.string.op_radar_distance_voice);
    radarZonePref.setOrder(10);
    radarZonePref.setIconSpaceReserved(false);
    radarZonePref.setChecked(profile.isRadarDistanceVoice());
    radarZonePref.setOnPreferenceChangeListener((pref, newValue) -> toggleRadarDistanceVoice(pref, newValue));
  }
  
  private void addShortVoicePref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    CommonSwitchPreference shortVoicePref = new CommonSwitchPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, shortVoicePref, true);
    shortVoicePref.setKey(getString(R.string.settings_hazard_short_voice));
    shortVoicePref.setTitle(R.string.op_short_voice);
    shortVoicePref.setOrder(9);
    shortVoicePref.setIconSpaceReserved(false);
    shortVoicePref.setChecked(profile.isShortVoice());
    shortVoicePref.setOnPreferenceChangeListener((pref, newValue) -> toggleShortVoice(pref, newValue));
  }
  
  /**
   * Offers 38 sounds labelled from 1 to 38. Wheel position i is stored directly as soundId i,
   * which is 0-based, and the same index is played as a preview.
   */
  private void addSoundPref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    WheelPickerPreference soundPref = new WheelPickerPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, soundPref, true);
    soundPref.setKey(getString(R.string.settings_hazard_sound));
    soundPref.setTitle(R.string.op_sound);
    soundPref.setIconSpaceReserved(false);
    soundPref.setOrder(3);
    soundPref.setIconSpaceReserved(false);
    List<String> items = new ArrayList<>();
    String sound = getResources().getString(R.string.global_sound_short).toLowerCase(Locale.UK);
    for (int i = 0; i < 38; i++) {
      items.add(String.format(Locale.UK, "%s %d", new Object[] { sound, Integer.valueOf(i + 1) }));
    }
    soundPref.setPickerPosition((int)getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
    soundPref.setItems(items);
    soundPref.setDisplayedItems(40);
    soundPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener()
    {
      public void onWheelScrolledPosition(int i) {}
      
      public void onWheelScrollStateChanged(int state) {}
      
      public void onWheelScrolled(int i) {}
      
      public void onWheelSelected(int i)
      {
        // The range check keeps a stray wheel index from reaching playSound or being stored.
        if ((i >= 0) && (i < items.size()))
        {
          AudioEngine.INSTANCE.playSound(i);
          DrivenProfile selectedDrivenProfile = getDrivenProfile();
          selectedDrivenProfile.setSound(true);
          selectedDrivenProfile.setSoundId(i);
          
          saveProfile(selectedDrivenProfile);
        }
      }
    });
    soundPref.setSwitchChangeListener(isChecked -> onSoundSwitched(soundPref, isChecked));
    boolean sound_enabled = profile.isSound();
    soundPref.setChecked(sound_enabled);
    // Both branches set the wheel to the stored soundId, so a disabled sound still shows its last
    // choice under the off switch.
    if (sound_enabled)
    {
      soundPref.setInitialPosition(profile.getSoundId());
    }
    else
    {
      soundPref.setInitialPosition(profile.getSoundId());
    }
  }
  
  /**
   * Reuses the row if its key is already on screen, otherwise creates one. There are 40 positions:
   * 0 is voice, 1 is vibro, and 2 to 39 are sounds 1 to 38.
   */
  private void addSoundOffPref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    WheelPickerPreference soundOffPref;
    if (findPreference(getString(R.string.settings_hazard_sound_off)) == null) {
      soundOffPref = new WheelPickerPreference(prefCat.getContext());
    } else {
      soundOffPref = (WheelPickerPreference)findPreference(getString(R.string.settings_hazard_sound_off));
    }
    setPreferenceVisible(prefCat, soundOffPref, true);
    soundOffPref.setKey(getString(R.string.settings_hazard_sound_off));
    soundOffPref.setTitle(R.string.op_no_camera_voice);
    soundOffPref.setOrder(5);
    soundOffPref.setIconSpaceReserved(false);
    // first two positions are voice and vibro, sounds follow
    List<String> items = new ArrayList<>();
    String sound = getResources().getString(R.string.global_sound_short).toLowerCase(Locale.UK);
    for (int i = 0; i < 40; i++) {
      if (i == 0) {
        items.add(getString(R.string.global_voice).toLowerCase(Locale.UK));
      } else if (i == 1) {
        items.add(getString(R.string.global_vibro).toLowerCase(Locale.UK));
      } else {
        items.add(String.format(Locale.UK, "%s %d", new Object[] { sound, Integer.valueOf(i - 1) }));
      }
    }
    int initSoundOffPos = profile.getSoundOffId();
    
    soundOffPref.setPickerPosition((int)getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
    soundOffPref.setItems(items);
    soundOffPref.setDisplayedItems(40);
    soundOffPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener()
    {
      public void onWheelScrolledPosition(int i) {}
      
      public void onWheelScrollStateChanged(int state) {}
      
      public void onWheelScrolled(int i) {}
      
      // The stored id is the position plus 1, so that 0 can mean off, and the preview index is the
      // position minus 2. For example, position 2 ("sound 1") stores 3 and plays sound 0, and on
      // reopening 3 - 1 puts the wheel back at position 2.
      public void onWheelSelected(int i)
      {
        if ((i >= 0) && (i < items.size()))
        {
          AudioEngine.INSTANCE.playSound(i - 2);
          DrivenProfile selectedDrivenProfile = getDrivenProfile();
          selectedDrivenProfile.setSoundOffId(i + 1);
          
          saveProfile(selectedDrivenProfile);
        }
      }
    });
    soundOffPref.setSwitchChangeListener(isChecked -> onSoundOffSwitched(soundOffPref, isChecked));
    
    boolean soundOff_enabled = initSoundOffPos != 0;
    soundOffPref.setChecked(soundOff_enabled);
    if (soundOff_enabled) {
      soundOffPref.setInitialPosition(initSoundOffPos - 1);
    } else {
      soundOffPref.setInitialPosition(0);
    }
  }
  
  /**
   * Offers 8 thresholds from 5 to 40 speed units in steps of 5. A stored value of 0 means off.
   */
  private void addSpeedExcessPref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    WheelPickerPreference speedExcessPref;
    if (findPreference(getString(R.string.settings_hazard_speed_excess)) == null) {
      speedExcessPref = new WheelPickerPreference(prefCat.getContext());
    } else {
      speedExcessPref = (WheelPickerPreference)findPreference(getString(R.string.settings_hazard_speed_excess));
    }
    setPreferenceVisible(prefCat, speedExcessPref, true);
    speedExcessPref.setKey(getString(R.string.settings_hazard_speed_excess));
    speedExcessPref.setTitle(R.string.op_warn_excess);
    speedExcessPref.setOrder(7);
    speedExcessPref.setIconSpaceReserved(false);
    List<String> items = new ArrayList<>();
    
    int count = 8;
    for (int i = 0; i < count; i++) {
      items.add(String.format(Locale.UK, "%d %s", new Object[] { Integer.valueOf(5 * (i + 1)), DistanceFormatter.getSpeedUnitLabel(getContext()) }));
    }
    speedExcessPref.setPickerPosition((int)getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
    speedExcessPref.setItems(items);
    speedExcessPref.setDisplayedItems(40);
    speedExcessPref.setSpacing(5);
    speedExcessPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener()
    {
      public void onWheelScrolledPosition(int i) {}
      
      public void onWheelScrollStateChanged(int state) {}
      
      public void onWheelScrolled(int i) {}
      
      public void onWheelSelected(int i)
      {
        if ((i >= 0) && (i < items.size()))
        {
          DrivenProfile selectedDrivenProfile = getDrivenProfile();
          // Position i stores (i + 1) * 5, and the initial position reverses this: a stored 15
          // gives 15 / 5 - 1 = 2, the "15" entry. A stored value that is not a multiple of 5 would
          // be truncated by the integer division.
          selectedDrivenProfile.setWarnSpeedExcess((i + 1) * 5);
          
          saveProfile(selectedDrivenProfile);
        }
      }
    });
    speedExcessPref.setSwitchChangeListener(isChecked -> onSpeedExcessSwitched(speedExcessPref, isChecked));
    
    int warnSpeedExcess = profile.getWarnSpeedExcess();
    boolean warnSpeedExcessEnabled = warnSpeedExcess != 0;
    speedExcessPref.setChecked(warnSpeedExcessEnabled);
    if (warnSpeedExcessEnabled) {
      speedExcessPref.setInitialPosition(warnSpeedExcess / 5 - 1);
    } else {
      speedExcessPref.setInitialPosition(0);
    }
  }
  
  /**
   * Returns before building anything while the native core is not initialized, so the speed-limit
   * row is then absent until the option rows are rebuilt.
   */
  private void addSpeedLimitPref(DrivenProfile profile)
  {
    if (!NavApplication.get().isCoreInitialized()) {
      return;
    }
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    WheelPickerPreference speedLimitPref;
    if (findPreference(getString(R.string.settings_hazard_speed_limit)) == null) {
      speedLimitPref = new WheelPickerPreference(prefCat.getContext());
    } else {
      speedLimitPref = (WheelPickerPreference)findPreference(getString(R.string.settings_hazard_speed_limit));
    }
    setPreferenceVisible(prefCat, speedLimitPref, true);
    speedLimitPref.setKey(getString(R.string.settings_hazard_speed_limit));
    speedLimitPref.setTitle(R.string.op_warn_speed_limit);
    speedLimitPref.setOrder(6);
    speedLimitPref.setIconSpaceReserved(false);
    List<String> items = new ArrayList<>();
    
    int count = 13;
    // Builds 13 labels: 5, 10 and 15, then 10 * (i - 1) for i from 3 to 12, which gives 20 to 110.
    // For example, position 4 shows 30.
    for (int i = 0; i < count; i++)
    {
      int val = 5;
      if (i == 0) {
        val = 5;
      } else if (i == 1) {
        val = 10;
      } else if (i == 2) {
        val = 15;
      } else {
        val = 10 * (i - 1);
      }
      items.add(String.format(Locale.UK, "%d %s", new Object[] { Integer.valueOf(val), DistanceFormatter.getSpeedUnitLabel(getContext()) }));
    }
    speedLimitPref.setPickerPosition((int)getResources().getDimension(R.dimen.wheel_picker_hor_text_size));
    speedLimitPref.setItems(items);
    speedLimitPref.setDisplayedItems(40);
    speedLimitPref.setSpacing(5);
    speedLimitPref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener()
    {
      public void onWheelScrolledPosition(int i) {}
      
      public void onWheelScrollStateChanged(int state) {}
      
      public void onWheelScrolled(int i) {}
      
      public void onWheelSelected(int i)
      {
        if ((i >= 0) && (i < items.size()))
        {
          DrivenProfile selectedDrivenProfile = getDrivenProfile();
          // Stores the position plus 1, so the stored range is 1 to 13 with 0 kept for off. The
          // initial position subtracts 1 again.
          selectedDrivenProfile.setWarnSpeedLimit(i + 1);
          
          saveProfile(selectedDrivenProfile);
        }
      }
    });
    speedLimitPref.setSwitchChangeListener(isChecked -> onSpeedLimitSwitched(speedLimitPref, isChecked));
    
    int warnSpeedLimit = profile.getWarnSpeedLimit();
    boolean warnSpeedLimitEnabled = warnSpeedLimit != 0;
    speedLimitPref.setChecked(warnSpeedLimitEnabled);
    if (warnSpeedLimitEnabled) {
      speedLimitPref.setInitialPosition(warnSpeedLimit - 1);
    } else {
      speedLimitPref.setInitialPosition(0);
    }
  }
  
  private void addUncontrolledOnlyPref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    CommonSwitchPreference uncontrolledOnlyPref = new CommonSwitchPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, uncontrolledOnlyPref, true);
    uncontrolledOnlyPref.setKey(getString(R.string.settings_uncontrolled_only));
    uncontrolledOnlyPref.setTitle(R.string.uncontrolled_only);
    uncontrolledOnlyPref.setSummary(R.string.uncontrolled_only_summary);
    uncontrolledOnlyPref.setOrder(16);
    uncontrolledOnlyPref.setIconSpaceReserved(false);
    uncontrolledOnlyPref.setChecked(profile.isUncontrolledOnly());
    uncontrolledOnlyPref.setOnPreferenceChangeListener((pref, newValue) -> toggleUncontrolledOnly(pref, newValue));
  }
  
  private void addVibroPref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    CommonSwitchPreference vibroPref = new CommonSwitchPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, vibroPref, true);
    vibroPref.setKey(getString(R.string.settings_hazard_vibro));
    vibroPref.setTitle(R.string.op_vibro);
    vibroPref.setOrder(12);
    vibroPref.setIconSpaceReserved(false);
    vibroPref.setChecked(profile.isVibro());
    vibroPref.setOnPreferenceChangeListener((pref, newValue) -> toggleVibro(pref, newValue));
  }
  
  private void addVoiceEnabledPref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    CommonSwitchPreference voicePref = new CommonSwitchPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, voicePref, true);
    voicePref.setKey(getString(R.string.settings_hazard_voice_enabled));
    voicePref.setTitle(R.string.op_voice);
    voicePref.setOrder(8);
    voicePref.setIconSpaceReserved(false);
    voicePref.setChecked(profile.isVoice());
    voicePref.setOnPreferenceChangeListener((pref, newValue) -> toggleVoice(pref, newValue));
  }
  
  /**
   * The stored warn time is matched as a string against warn_time_array_values. If no entry
   * matches, getEntry returns null and the summary is left empty.
   */
  private void addWarnTimePref(DrivenProfile profile)
  {
    PreferenceCategory prefCat = (PreferenceCategory)findPreference(getString(R.string.settings_hazard_profile_one));
    
    ListPreference warningTimePref = new CommonListPreference(prefCat.getContext());
    setPreferenceVisible(prefCat, warningTimePref, true);
    warningTimePref.setKey(getString(R.string.settings_warn_time));
    warningTimePref.setTitle(R.string.android_warn_time);
    warningTimePref.setEntries(R.array.warn_time_array);
    warningTimePref.setEntryValues(R.array.warn_time_array_values);
    warningTimePref.setIconSpaceReserved(false);
    warningTimePref.setOrder(15);
    warningTimePref.setIconSpaceReserved(false);
    
    warningTimePref.setValue(String.valueOf(profile.getWarnTime()));
    warningTimePref.setSummary(warningTimePref.getEntry());
    warningTimePref.setOnPreferenceChangeListener((pref, newValue) -> onWarnTimeChanged(warningTimePref, pref, newValue));
  }
  
  private boolean isCameraMode()
  {
    return listMode == HazardProfileListMode.HAZARD_PROFILE_CAMERA;
  }
  
  /**
   * Camera and no-camera modes both edit a hazard category; only camera mode also gets the
   * backshot-only row.
   */
  private boolean isCategoryMode()
  {
    return (listMode == HazardProfileListMode.HAZARD_PROFILE_CAMERA) || (listMode == HazardProfileListMode.HAZARD_PROFILE_NO_CAMERA);
  }
  
  private boolean isFeatureMode()
  {
    return listMode == HazardProfileListMode.HAZARD_PROFILE_FEATURE;
  }
  
  private boolean isFeatureSeqMode()
  {
    return listMode == HazardProfileListMode.HAZARD_PROFILE_FEATURE_SEQ;
  }
  
  /**
   * Category 22 is the only one that gets the uncontrolled-only row.
   */
  private boolean isSpecialCategory()
  {
    return category == 22;
  }
  
  /**
   * Returns true for every category except the nine listed ids. In feature and feature-sequence
   * modes the category field stays 0, so this returns false there.
   */
  private boolean supportsWarnTime()
  {
    return (category != 0) && (category != 1) && (category != 2) && (category != 4) && (category != 5) && (category != 25) && (category != 10) && (category != 11) && (category != 12);
  }
  
  /**
   * onCreate turns the argument into a constant by indexing values(), so the constant order must
   * stay aligned with the numbers given here. An argument outside 0 to 4 throws
   * ArrayIndexOutOfBoundsException.
   */
  public enum HazardProfileListMode
  {
    HAZARD_PROFILE_NONE(0),  HAZARD_PROFILE_CAMERA(1),  HAZARD_PROFILE_NO_CAMERA(2),  HAZARD_PROFILE_FEATURE(3),  HAZARD_PROFILE_FEATURE_SEQ(4);
    
    private final int value;
    
    private HazardProfileListMode(int ordinal)
    {
      value = ordinal;
    }
    
    public int getValue()
    {
      return value;
    }
  }
  
  /**
   * getArguments must be non-null and carry hazardProfileMode. The mode is read first because
   * every later lookup, including isRegionEnabled and isProfileEnabled, branches on it.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    Bundle args = getArguments();
    int hazardProfileMode = args.getInt("hazardProfileMode");
    listMode = HazardProfileListMode.values()[hazardProfileMode];
    profileType = args.getInt("hazardProfileType");
    if (isCategoryMode()) {
      category = args.getInt("hazardProfileCategory");
    } else if (isFeatureMode()) {
      feature = args.getInt("hazardProfileFeature");
    } else if (isFeatureSeqMode()) {
      featureSeq = args.getInt("hazardProfileFeatureSeq");
    }
    boolean isRegionEnabled = isRegionEnabled();
    boolean isProfileEnabled = isProfileEnabled();
    // The enabled switch is set and wired before the option rows are built from the same two
    // flags.
    updateEnabledPref(isRegionEnabled);
    refreshPreferences(isRegionEnabled, isProfileEnabled);
  }
  
  public void onResume()
  {
    super.onResume();
  }
  
  public void onDetach()
  {
    super.onDetach();
  }
  
  public void onAttach(Context ctx)
  {
    super.onAttach(ctx);
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  public boolean onPreferenceTreeClick(Preference preference)
  {
    return super.onPreferenceTreeClick(preference);
  }
  
  @Override
  protected int getPreferenceXmlRes()
  {
    return R.xml.pref_hazard_profile;
  }
  
  public Fragment getCallbackFragment()
  {
    return this;
  }
  
  public boolean onBackPressed()
  {
    return true;
  }
  
  /**
   * Returning false rejects the switch change, so it keeps its previous state. In category mode,
   * ids 15, 2 and 8 need premium; in feature mode, every feature except 1 does; every feature
   * sequence does.
   */
  private boolean onEnabledChanged(Preference pref, Object newValue)
  {
    int i;
    if (isCategoryMode())
    {
      i = category;
      if (((i == 15) || (i == 2) || (i == 8)) && (!UserSession.isPremium()))
      {
        UIHelper.showPurchaseDialog(getActivity(), purchaseDialogListener);
        return false;
      }
      // The native toggle flips the enabled state and is not given newValue, so it depends on the
      // switch and the engine being in step. The current profile is then persisted alongside the
      // updated target.
      RadarDetectorEngine.nativeToggleHazardCategory(profileType, category);
      
      AppProfile.INSTANCE.saveHazardProfile(getHazardCategory(), null, null, profileType, getDrivenProfile());
      i = category;
      // Turning on category 3 or 10 also shows an alert; turning them off shows nothing.
      if (((i == 3) || (i == 10)) && (((Boolean)newValue).booleanValue())) {
        UIHelper.showAlert(getActivity(), R.string.alert_mobile_post_fake_alerts, "");
      }
    }
    else if (isFeatureMode())
    {
      if ((feature != 1) && (!UserSession.isPremium()))
      {
        UIHelper.showPurchaseDialog(getActivity(), purchaseDialogListener);
        
        return false;
      }
      RadarDetectorEngine.nativeToggleHazardFeature(profileType, feature);
      
      AppProfile.INSTANCE.saveHazardProfile(null, getHazardFeature(), null, profileType, getDrivenProfile());
    }
    else if (isFeatureSeqMode())
    {
      if (!UserSession.isPremium())
      {
        UIHelper.showPurchaseDialog(getActivity(), purchaseDialogListener);
        
        return false;
      }
      RadarDetectorEngine.nativeToggleHazardFeatureSeq(profileType, featureSeq);
      
      AppProfile.INSTANCE.saveHazardProfile(null, null, getHazardFeatureSeq(), profileType, getDrivenProfile());
    }
    // The flags are read back from the engine after the toggle, so the rows reflect the stored
    // state rather than newValue.
    refreshPreferences(isRegionEnabled(), isProfileEnabled());
    return true;
  }
  
  HazardFeature getHazardFeature()
  {
    return RadarDetectorEngine.nativeGetHazardFeature(feature);
  }
  
  HazardFeatureSeq getHazardFeatureSeq()
  {
    return RadarDetectorEngine.nativeGetHazardFeatureSeq(featureSeq);
  }
  
  /**
   * Uses the same conditions as addOptionalPrefs so that only rows that could have been added are
   * looked up. Voice detail rows are removed only while voice is on, because only then were they
   * added.
   */
  void hideOptionalPrefs()
  {
    DrivenProfile profile = getDrivenProfile();
    hideChooseDistancePref();
    hideSoundPref();
    hideVibroPref();
    hideBeepPref();
    hideVoiceEnabledPref();
    hideSoundOffPref();
    hideSpeedLimitPref();
    hideSpeedExcessPref();
    if (profile.isVoice()) {
      hideVoiceDetailPrefs();
    }
    hideAlertEnabledPref();
    if (isCameraMode()) {
      hideBackshotOnlyPref();
    }
    if (supportsWarnTime()) {
      hideWarnTimePref();
    }
    if (isSpecialCategory()) {
      hideUncontrolledOnlyPref();
    }
  }
  
  /**
   * Flips status between 0 and 1; any other value is saved unchanged. The rows are then shown only
   * if the resulting status is 1.
   */
  void toggleStatus()
  {
    DrivenProfile profile = getDrivenProfile();
    if (profile.getStatus() == 0) {
      profile.setStatus(1);
    } else if (profile.getStatus() == 1) {
      profile.setStatus(0);
    }
    saveProfile(profile);
    if (profile.getStatus() == 1) {
      addOptionalPrefs();
    } else {
      hideOptionalPrefs();
    }
  }
  
  void hideVoiceDetailPrefs()
  {
    hideShortVoicePref();
    hideRadarZonePref();
    hideNoDistanceVoicePref();
  }
  
  /**
   * Reads one fresh profile and builds every row from it. Calling this again replaces switch and
   * list rows with new instances, while the sound-off, speed-limit and speed-excess wheels are
   * reused. Display order comes from each row's setOrder, from 1 to 16, not from the order of
   * these calls.
   */
  void addOptionalPrefs()
  {
    DrivenProfile profile = getDrivenProfile();
    addChooseDistancePref(profile);
    addSoundPref(profile);
    addBeepPref(profile);
    addSoundOffPref(profile);
    addSpeedLimitPref(profile);
    addSpeedExcessPref(profile);
    addVoiceEnabledPref(profile);
    if (profile.isVoice()) {
      addVoiceDetailPrefs(profile);
    }
    addVibroPref(profile);
    addAlertEnabledPref(profile);
    if (isCameraMode()) {
      addBackshotOnlyPref(profile);
    }
    if (supportsWarnTime()) {
      addWarnTimePref(profile);
    }
    if (isSpecialCategory()) {
      addUncontrolledOnlyPref(profile);
    }
  }
  
  void addVoiceDetailPrefs(DrivenProfile profile)
  {
    addShortVoicePref(profile);
    addRadarZonePref(profile);
    addNoDistanceVoicePref(profile);
  }
  
  /**
   * profileType 0 reads the target's city flag and 1 its highway flag. Any other profile type, or
   * HAZARD_PROFILE_NONE mode, returns false.
   */
  boolean isRegionEnabled()
  {
    if (isCategoryMode())
    {
      if (profileType == 0) {
        return getHazardCategory().isEnabledCity();
      }
      if (profileType == 1) {
        return getHazardCategory().isEnabledHighway();
      }
    }
    else if (isFeatureMode())
    {
      if (profileType == 0) {
        return getHazardFeature().isEnabledCity();
      }
      if (profileType == 1) {
        return getHazardFeature().isEnabledHighway();
      }
    }
    else if (isFeatureSeqMode())
    {
      if (profileType == 0) {
        return getHazardFeatureSeq().isEnabledCity();
      }
      if (profileType == 1) {
        return getHazardFeatureSeq().isEnabledHighway();
      }
    }
    return false;
  }
  
  boolean isProfileEnabled()
  {
    if (isCategoryMode()) {
      return RadarDetectorEngine.nativeIsHazardCategoryProfileEnabled(profileType, category);
    }
    if (isFeatureMode()) {
      return RadarDetectorEngine.nativeIsHazardFeatureProfileEnabled(profileType, feature);
    }
    if (isFeatureSeqMode()) {
      return RadarDetectorEngine.nativeIsHazardFeatureSeqProfileEnabled(profileType, featureSeq);
    }
    return false;
  }
  
  HazardCategory getHazardCategory()
  {
    return RadarDetectorEngine.nativeGetHazardCategory(category);
  }
  
  /**
   * Returns null in HAZARD_PROFILE_NONE mode, and callers dereference the result without a check,
   * so every handler assumes one of the three target modes.
   */
  DrivenProfile getDrivenProfile()
  {
    if (isCategoryMode()) {
      return RadarDetectorEngine.nativeGetHazardCategoryProfile(profileType, category);
    }
    if (isFeatureMode()) {
      return RadarDetectorEngine.nativeGetHazardFeatureProfile(profileType, feature);
    }
    if (isFeatureSeqMode()) {
      return RadarDetectorEngine.nativeGetHazardFeatureSeqProfile(profileType, featureSeq);
    }
    return null;
  }
}
