/*
 * Builds the radar model alert settings screen from R.xml.pref_object_models and binds four
 * controls to native engine values: voice and name switches, a notification type picker and a map
 * display picker. Each control is initialized from a native getter when the fragment is created
 * and writes back through the matching native setter. After each write, applyProfile calls
 * AppProfile.INSTANCE.updateSettings so the profile picks up the change. The pickers store 0 for
 * off and the selected position plus one for on, and they are left unconfigured while the core is
 * not initialized.
 */
package com.norbetra.antiradar.preference.rd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.widget.CommonSwitchPreference;
import com.norbetra.antiradar.widget.WheelPickerPreference;
import com.norbetra.antiradar.widget.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.BaseSettingsFragment;
import com.norbetra.antiradar.common.BackPressListener;

/**
 * фрагмент настроек голосовых и визуальных оповещений
 */
public class PrefObjectModelsFragment extends BaseSettingsFragment implements BackPressListener {

  public PrefObjectModelsFragment() {
  }

  @Override protected int getPreferenceXmlRes() {
    return R.xml.pref_object_models;
  }

  @Override public Fragment getCallbackFragment() {
    return this;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public boolean onPreferenceTreeClick(final Preference preference) {
    return super.onPreferenceTreeClick(preference);
  }

  @Override public void onAttach(Context aContext) {
    super.onAttach(aContext);
  }

  @Override public boolean onBackPressed() {
    return true;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate so the lookups happen after the base setup; each setup method
    // returns early when its preference is absent.
    initPreferences();
  }

  @Override public void onDetach() {
    super.onDetach();
  }

  @Override public void onResume() {
    super.onResume();
  }

  private void initPreferences() {
    setupVoiceSwitch();
    setupNameSwitch();
    setupNotificationPicker();
    setupMapPicker();
  }

  private void setupNameSwitch() {
    final CommonSwitchPreference namePref = (CommonSwitchPreference) findPreference(getString(R.string.settings_object_models_name));
    if (namePref == null) return;
    namePref.setIconSpaceReserved(false);
    // A native value of 0 means off; any other value means on.
    namePref.setChecked(RadarDetectorEngine.nativeGetRadarModelName() != 0);
    namePref.setOnPreferenceChangeListener(this::onNameChanged);
  }

  private void setupVoiceSwitch() {
    final CommonSwitchPreference voicePref = (CommonSwitchPreference) findPreference(getString(R.string.settings_object_models_voice));
    if (voicePref == null) return;
    voicePref.setIconSpaceReserved(false);
    voicePref.setChecked(RadarDetectorEngine.nativeGetRadarModelVoice() != 0);
    voicePref.setOnPreferenceChangeListener(this::onVoiceChanged);
  }

  private boolean onNameChanged(Preference p, Object newValue) {
    // newValue must be a Boolean as sent by the switch; true is stored as 1 and false as 0, then
    // the profile is refreshed. Returning true lets the switch keep its new state.
    RadarDetectorEngine.nativeSetRadarModelName((Boolean) newValue ? 1 : 0);
    applyProfile();
    return true;
  }

  private boolean onVoiceChanged(Preference p, Object newValue) {
    RadarDetectorEngine.nativeSetRadarModelVoice((Boolean) newValue ? 1 : 0);
    applyProfile();
    return true;
  }

  /**
   * Turning the switch on stores 1, which under the picker encoding means the first item, and
   * moves the wheel to position 0 to match. Turning it off stores 0 and leaves the wheel where it
   * is, so re-enabling always restarts at the first item.
   */
  private void onMapChanged(WheelPickerPreference aWheelPickerPref, boolean aSwitchState) {
    if (aSwitchState) {
      RadarDetectorEngine.nativeSetRadarModelMap(1);
      aWheelPickerPref.setInitialPosition(0);
      aWheelPickerPref.selectItem(0);
      applyProfile();
    } else {
      RadarDetectorEngine.nativeSetRadarModelMap(0);
      applyProfile();
    }
  }

  /**
   * Same rules as onMapChanged, but for the notification type value set through
   * nativeSetRadarModel.
   */
  private void onModelChanged(WheelPickerPreference aWheelPickerPref, boolean aSwitchState) {
    if (aSwitchState) {
      RadarDetectorEngine.nativeSetRadarModel(1);
      aWheelPickerPref.setInitialPosition(0);
      aWheelPickerPref.selectItem(0);

      applyProfile();
    } else {
      RadarDetectorEngine.nativeSetRadarModel(0);
      applyProfile();
    }
  }

  private void applyProfile() {
    AppProfile.INSTANCE.updateSettings();
  }

  void setupMapPicker() {
    final WheelPickerPreference pref = (WheelPickerPreference) findPreference(
        getString(R.string.settings_object_models_maps));

    if (pref == null)
      return;
    // Without an initialized core the picker gets no items, listeners or native state.
    if (!NavApplication.get().isCoreInitialized())
      return;

    final String[] arr = getResources().getStringArray(R.array.object_models_maps_types);
    final List<String> values = new ArrayList<>();
    Collections.addAll(values, arr);

    // Visual setup of the wheel; the vertical text size in pixels, truncated to int, becomes the
    // picker position.
    pref.setVisibleScale(0.f);
    pref.setCompact(true);
    pref.setSpacing(3);
    pref.setCyclic(false);
    float verTextSize = getResources().getDimension(R.dimen.wheel_picker_ver_text_size);
    pref.setPickerPosition((int) verTextSize);
    pref.setItems(values);
    pref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
      @Override public void onWheelScrolled(int offset) {}

      @Override public void onWheelScrollStateChanged(int state) {}

      @Override public void onWheelSelected(int position) {
        // Ignores positions outside the items list, so no out-of-range value reaches the engine.
        if (position < 0 || position >= values.size())
          return;
        pref.setInitialPosition(position);
        // Example: picking the third item (position 2) stores 3, keeping 0 reserved for disabled.
        RadarDetectorEngine.nativeSetRadarModelMap(position + 1);
        notifyProfileChanged(PrefObjectModelsFragment.this);
      }

      @Override public void onWheelScrolledPosition(int position) {}
    });

    pref.setSwitchChangeListener(aSwitchEnabled -> onMapChanged(pref, aSwitchEnabled));
    // the native value is 0 when disabled, otherwise the selected position + 1
    final int nativeRadarModelMapState = RadarDetectorEngine.nativeGetRadarModelMap();
    final boolean enabled = nativeRadarModelMapState != 0;
    pref.setChecked(enabled);
    if (enabled) {
      // Example: a native value of 3 checks the switch and puts the wheel on position 2.
      pref.setInitialPosition(nativeRadarModelMapState - 1);
    } else {
      // When disabled, the wheel is parked on the first item.
      pref.setInitialPosition(0);
    }
  }

  void setupNotificationPicker() {
    final WheelPickerPreference pref = (WheelPickerPreference) findPreference(
        getString(R.string.settings_object_models_notifications));

    if (pref == null)
      return;
    if (!NavApplication.get().isCoreInitialized())
      return;

    final String[] arr = getResources().getStringArray(R.array.object_models_notifications_types);
    final List<String> values = new ArrayList<>();
    Collections.addAll(values, arr);

    pref.setVisibleScale(0.f);
    pref.setCompact(true);
    pref.setSpacing(3);
    pref.setCyclic(false);
    float verTextSize = getResources().getDimension(R.dimen.wheel_picker_ver_text_size);
    pref.setPickerPosition((int) verTextSize);
    pref.setItems(values);
    pref.setWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
      @Override public void onWheelScrolled(int offset) {}

      @Override public void onWheelScrollStateChanged(int state) {}

      @Override public void onWheelSelected(int position) {
        if (position < 0 || position >= values.size())
          return;
        pref.setInitialPosition(position);
        // Stores position plus one so that 0 can still mean disabled, then refreshes the profile.
        RadarDetectorEngine.nativeSetRadarModel(position + 1);
        notifyProfileChanged(PrefObjectModelsFragment.this);
      }

      @Override public void onWheelScrolledPosition(int position) {}
    });

    pref.setSwitchChangeListener(aSwitchEnabled -> onModelChanged(pref, aSwitchEnabled));
    // the native value is 0 when disabled, otherwise the selected position + 1
    final int nativeRadarModelMapState = RadarDetectorEngine.nativeGetRadarModel();
    final boolean enabled = nativeRadarModelMapState != 0;
    pref.setChecked(enabled);
    if (enabled) {
      pref.setInitialPosition(nativeRadarModelMapState - 1);
    } else {
      pref.setInitialPosition(0);
    }
  }

  /**
   * Static bridge used by the anonymous wheel listeners; it forwards to applyProfile on the given
   * fragment.
   */
  private static void notifyProfileChanged(PrefObjectModelsFragment aModelsFragment) {
    aModelsFragment.applyProfile();
  }
}
