/*
 * Binds each navigation and track-recording preference on the screen to a value held by the native
 * engine, or by Setting for the zoom-button toggle. onCreate runs one setup method per preference.
 * Each looks up its preference by key, does nothing if it is absent, shows the current stored
 * value, and attaches a listener that writes user changes back. The shared last step of most
 * listeners is applyProfileChanges, which saves the profile. Two sliders convert between slider
 * positions and stored track-recording distances, and the night colour is edited through a picker
 * dialog whose result returns through colorChanged.
 */
package com.norbetra.antiradar.preference;

import unnamed.MainThreadHandler;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.core.TrackRecordingState;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.color.ColorPickerDialog;
import com.norbetra.antiradar.widget.ColorPreference;
import com.norbetra.antiradar.widget.SeekBarPreference;

public class PrefNavigationFragment extends PrefBaseFragment implements
		BackPressListener, ColorPickerDialog.OnColorChangedObserver {

  @Override
  protected int getPreferencesXml() {
    return 2132082697;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The setup calls are independent of each other. Each one loads its value before attaching its
    // listener, and androidx calls OnPreferenceChangeListener only for user changes, not for
    // setChecked/setValue. So this initial sync never writes back to the engine.
    setupBooleanSettingPref();

    setupAutoZoomPref();
    setupAutoZoomSimpleNavPref();
    setupMovingTypePref();
    setupLightingModePref();
    setupSimpleNavLightingModePref();
    setupRadarDetectorZonePref();
    setupContrastColorsPref();
    setupTransparentBuildingsPref();
    setupBookmarkNamesPref();
    setupSimpleNavNightColorPref();

    setupAutoStartTrackRecordingPref();
    setupTracksAutoDeletePref();
    setupCaptureToRoadPref();
    setupMinDistancePref();
    setupHorPrecisionPref();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity) ;

  }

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
  public boolean onBackPressed() {
    return true;
  }

  @Override
  public Fragment getCallbackFragment() {
    return this;
  }

  /**
   * Toggle pattern shared by the other TwoStatePreference setups. The checked state mirrors the
   * engine, and a user change is written to the engine first and then saved with the profile.
   * Returning true lets the preference accept and keep the new state.
   */
  private void setupAutoZoomPref() {
    TwoStatePreference twoStatePref = (TwoStatePreference) findPreference(
        getString(2131887443));
    if (twoStatePref == null) {
      return;
    }
    twoStatePref.setChecked(NavigationEngine.nativeIsAutoZoom());
    twoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A TwoStatePreference always delivers its new value as a Boolean, so the cast and
        // unboxing cannot fail here.
        NavigationEngine.nativeSetAutoZoom((Boolean) newValue);
        applyProfileChanges();
        return true;
      }
    });
  }

  private void setupAutoZoomSimpleNavPref() {
    TwoStatePreference twoStatePref = (TwoStatePreference) findPreference(
        getString(2131887562));
    if (twoStatePref == null) {
      return;
    }
    twoStatePref.setChecked(NavigationEngine.nativeIsAutoZoomSimpleNav());
    twoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        NavigationEngine.nativeSetAutoZoomSimpleNav((Boolean) newValue);
        applyProfileChanges();
        return true;
      }
    });
  }

  private void setupBookmarkNamesPref() {
    TwoStatePreference twoStatePref = (TwoStatePreference) findPreference(
        getString(2131887464));
    if (twoStatePref == null) {
      return;
    }
    twoStatePref.setChecked(NavigationEngine.nativeIsBookmarkNames());
    twoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        NavigationEngine.nativeSetBookmarkNames((Boolean) newValue);
        applyProfileChanges();
        return true;
      }
    });
  }

  /**
   * Has no change listener: edits arrive through the picker opened in onPreferenceTreeClick, and
   * colorChanged calls this method again to refresh the swatch.
   */
  private void setupSimpleNavNightColorPref() {
    ColorPreference colorPref = (ColorPreference) findPreference(
        getString(2131887563));
    if (colorPref == null) {
      return;
    }
    // The engine keeps the colour as a hex string, so it is converted to a colour int before
    // display.
    colorPref.setColor(SystemHelper.hexToColor(NavigationEngine.nativeGetSimpleNavNightColor()));
    colorPref.applyColor();
  }

  private void setupMovingTypePref() {
    TwoStatePreference twoStatePref = (TwoStatePreference) findPreference(
        getString(2131887565));
    if (twoStatePref == null) {
      return;
    }
    // The engine stores an int. Only the value 1 shows as checked, and any other value shows as
    // unchecked.
    twoStatePref.setChecked(NavigationEngine.nativeGetMovingType() == 1);
    twoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The toggle maps true to 1 and false to 0, so the first user change replaces any other
        // stored value with one of these two.
        if ((boolean) newValue) {
          NavigationEngine.nativeSetMovingType(1);
        } else {
          NavigationEngine.nativeSetMovingType(0);
        }
        applyProfileChanges();
        return true;
      }
    });
  }


  private void setupContrastColorsPref() {
    TwoStatePreference twoStatePref = (TwoStatePreference) findPreference(
        getString(2131887466));
    if (twoStatePref == null) {
      return;
    }
    twoStatePref.setChecked(NavigationEngine.nativeIsContrastColors());
    twoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        NavigationEngine.nativeSetContrastColors((Boolean) newValue, true);
        applyProfileChanges();
        return true;
      }
    });
  }

  private void setupTransparentBuildingsPref() {
    TwoStatePreference twoStatePref = (TwoStatePreference) findPreference(
        getString(2131887592));
    if (twoStatePref == null) {
      return;
    }
    twoStatePref.setChecked(NavigationEngine.nativeIsTransparentBuildings());
    twoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        NavigationEngine.nativeSetTransparentBuildings((Boolean) newValue, true);
        applyProfileChanges();
        return true;
      }
    });
  }

  private void setupLightingModePref() {
    ListPreference listPref = (ListPreference) findPreference(
        getString(2131887530));
    if (listPref == null) {
      return;
    }
    // ListPreference values are strings, so the engine's int is converted to text. If it matches
    // no entry value, getEntry returns null and the summary is blank.
    listPref.setValue(String.valueOf(NavigationEngine.nativeGetLightingMode()));
    listPref.setSummary(listPref.getEntry());
    listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning early when the value is unchanged avoids recreating the main activity for a
        // no-op selection.
        int lightingMode = NavigationEngine.nativeGetLightingMode();
        if (lightingMode == Integer.valueOf((String) newValue)) {
          return true;
        }
        NavigationEngine.nativeMarkLightingMode(Integer.valueOf((String) newValue));
        // Mode 3 only caches the lighting mode through ThemeManager. Every other mode recreates
        // the main activity.
        if (Integer.valueOf((String) newValue) == 3) {
          ThemeManager.cacheLightingMode();
        } else {
          ThemeManager.recreateMainActivity();
        }
        // The change listener runs before the preference stores newValue, so reading getEntry now
        // would give the old entry. Posting defers the summary update until the new value is in
        // place.
        MainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            listPref.setSummary(listPref.getEntry());
          }
        });
        applyProfileChanges();
        return true;
      }
    });
  }


  private void setupAutoStartTrackRecordingPref() {
    TwoStatePreference twoStatePref = (TwoStatePreference) findPreference(
        getString(2131887441));
    if (twoStatePref == null) {
      return;
    }
    twoStatePref.setChecked(NavigationEngine.nativeIsAutoStartTrackRecording());
    twoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        NavigationEngine.nativeSetAutoStartTrackRecording((Boolean) newValue);
        applyProfileChanges();
        return true;
      }
    });
  }

  private void setupTracksAutoDeletePref() {
    ListPreference listPref = (ListPreference) findPreference(
        getString(2131887440));
    if (listPref == null) {
      return;
    }
    listPref.setValue(String.valueOf(NavigationEngine.nativeGetTracksAutoDeletePeriod()));
    listPref.setSummary(listPref.getEntry());
    listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Unlike most listeners in this class, this one does not call applyProfileChanges.
        NavigationEngine.nativeSetTracksAutoDeletePeriod(Integer.valueOf((String) newValue));
        MainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            listPref.setSummary(listPref.getEntry());
          }
        });
        return true;
      }
    });
  }

  private void setupRadarDetectorZonePref() {
    TwoStatePreference twoStatePref = (TwoStatePreference) findPreference(
        getString(2131887546));
    if (twoStatePref == null) {
      return;
    }
    twoStatePref.setChecked(NavigationEngine.nativeIsRadarDetectorZone());
    twoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        NavigationEngine.nativeSetRadarDetectorZone((Boolean) newValue, false);
        applyProfileChanges();
        return true;
      }
    });
  }

  private void setupSimpleNavLightingModePref() {
    ListPreference lightingPref = (ListPreference) findPreference(
        getString(2131887564));
    if (lightingPref == null) {
      return;
    }
    lightingPref
        .setValue(String.valueOf(NavigationEngine.nativeGetSimpleNavLightingMode()));
    lightingPref.setSummary(lightingPref.getEntry());
    lightingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Unlike the main lighting mode, there is no unchanged-value check and no theme action
        // here.
        NavigationEngine.nativeMarkSimpleNavLightingMode(Integer.valueOf((String) newValue));
        MainThreadHandler.post(new Runnable() {
          @Override
          public void run() {
            lightingPref.setSummary(lightingPref.getEntry());
          }
        });
        applyProfileChanges();
        return true;
      }
    });
  }

  private void setupBooleanSettingPref() {
    TwoStatePreference twoStatePref = (TwoStatePreference) findPreference(
        getString(2131887559));
    if (twoStatePref == null) {
      return;
    }
    // Read from and written to Setting rather than the native engine.
    twoStatePref.setChecked(Setting.isShowZoomButtons());
    twoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Setting.setShowZoomButtons((Boolean) newValue);
        applyProfileChanges();
        return true;
      }
    });
  }

  private void setupCaptureToRoadPref() {
    TwoStatePreference twoStatePref = (TwoStatePreference) findPreference(
        getString(2131887590));
    if (twoStatePref == null) {
      return;
    }
    // The initial state comes from a TrackRecordingState snapshot, while changes go through a
    // dedicated engine setter.
    TrackRecordingState trackRecordingState = NavigationEngine.nativeGetTrackRecordingState();
    twoStatePref.setChecked(trackRecordingState.isCaptureToRoad());
    twoStatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        NavigationEngine.nativeSetTrackRecordingStateCaptureRoad((Boolean) newValue);
        applyProfileChanges();
        return true;
      }
    });
  }

  private void setupMinDistancePref() {
    final SeekBarPreference seekBarPref = (SeekBarPreference) findPreference(
        getString(2131887591));
    if (seekBarPref == null) {
      return;
    }
    // The engine's min distance is in miles. It is shown in metres when nativeIsISUnits is true
    // and in feet otherwise. The ISUnits and distance values are captured once, so the listener
    // keeps using the units active when the screen was built.
    TrackRecordingState trackRecordingState = NavigationEngine.nativeGetTrackRecordingState();
    boolean ISUnits = NavigationEngine.nativeIsISUnits();
    double minDistance = ISUnits
        ? DistanceFormatter.milesToMeters(trackRecordingState.getMinDistance())
        : DistanceFormatter.milesToFeet(trackRecordingState.getMinDistance());
    // the slider works on a logarithmic scale (base 1.21), three steps per unit
    double sliderValue = (minDistance != 0.0) ? (Math.log(minDistance) / Math.log(1.21)) : minDistance;
    // Slider position = 3 × log base 1.21 of the distance. For 10 m: ln 10 / ln 1.21 ≈ 12.08,
    // times 3 ≈ 36.2, stored as 36.
    seekBarPref.setValue((int) (sliderValue * 3));
    // The summary shows the distance truncated to a whole number with the metre or foot unit
    // string.
    String minDistanceText = String.valueOf((int) minDistance) + " " + (ISUnits
        ? getContext().getString(2131886968)
        : getContext().getString(2131886619));
    seekBarPref.setSummary(minDistanceText);
    seekBarPref.setText2(getString(2131887319));

    seekBarPref.setSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic progress changes are ignored, so only a user drag writes to the engine.
        if (!fromUser) {
          return;
        }
        // Keeps the preference's stored value in step with the bar.
        seekBarPref.setValue(progress);
        // Inverse of the mapping above. Progress 36 gives 1.21^12 ≈ 9.85, shown as 9. Progress 0
        // stays 0 instead of becoming 1.21^0 = 1. Around progress 90, 1.21^30 ≈ 304 is capped to
        // 300.
        double minDistance = progress / 3.0;
        minDistance = (minDistance != 0.0) ? java.lang.Math.pow(1.21, minDistance) : minDistance;
        minDistance = (minDistance > 300.0) ? 300.0 : minDistance;

        // Converts back to miles. Metres go through km (÷1000) and kmToMiles. Feet are divided by
        // 5280, so 300 ft becomes about 0.0568 mi.
        NavigationEngine.nativeSetTrackRecordingStateMinDistance(
            (ISUnits) ? DistanceFormatter.kmToMiles(minDistance / 1000.0) : minDistance / 5280.0);

        String minDistanceText =
            String.valueOf((int) minDistance) + " " + ((ISUnits) ? getContext()
                .getString(2131886968) : getContext()
                .getString(2131886619));
        seekBarPref.setSummary(minDistanceText);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        applyProfileChanges();
      }
    });
  }

  private void setupHorPrecisionPref() {
    final SeekBarPreference seekBarPref = (SeekBarPreference) findPreference(
        getString(2131887589));
    if (seekBarPref == null) {
      return;
    }
    // The engine holds horizontal precision in metres. It is converted to feet (×3.28084) when not
    // in IS units, so 30.48 m shows as 100 ft.
    TrackRecordingState trackRecordingState = NavigationEngine.nativeGetTrackRecordingState();
    boolean ISUnits = NavigationEngine.nativeIsISUnits();
    double horPrecision =
        (ISUnits) ? trackRecordingState.getHorPrecision() : trackRecordingState.getHorPrecision()
            * 3.28084;

    // The slider runs from 0 to 500, and its top position stands for the zero value.
    seekBarPref.setMax(500);
    // zero precision means no limit, shown at the slider's end
    if (horPrecision == 0.0) {
      String infinity = "\u221E";
      seekBarPref.setSummary(infinity);
      seekBarPref.setValue(500);
    } else {
      seekBarPref.setValue((int) horPrecision);
      String horPrecUnitText =
          String.valueOf((int) horPrecision) + " " + ((ISUnits) ? getContext()
              .getString(2131886968) : getContext()
              .getString(2131886619));
      seekBarPref.setSummary(horPrecUnitText);
    }
    seekBarPref.setText2(getString(2131887318));

    seekBarPref.setSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
          return;
        }
        // Positions below 10 snap to 10, so the smallest precision a user can pick is 10 units.
        progress = (progress <= 10) ? 10 : progress;
        seekBarPref.setValue(progress);

        // Position 500 sends 0 to the engine, the same value the initial load shows as ∞. Any
        // other position is sent as is, after converting feet back to metres: 100 ft becomes about
        // 30.48 m.
        double horPrecision = (progress >= 500.0) ? 0 : progress;
        NavigationEngine.nativeSetTrackRecordingStateHorPrecision(
            (ISUnits) ? horPrecision : horPrecision / 3.28084);

        if (horPrecision == 0) {
          String infinity = "\u221E";
          seekBarPref.setSummary(infinity);
        } else {
          String horPrecUnitText =
              String.valueOf((int) horPrecision) + " " + ((ISUnits) ? getContext()
                  .getString(2131886968) : getContext()
                  .getString(2131886619));
          seekBarPref.setSummary(horPrecUnitText);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        applyProfileChanges();
      }
    });
  }

  @Override
  public boolean onPreferenceTreeClick(Preference preference) {
    // Keys are compared null-safely. One key opens the hazard visual list with its list mode
    // passed in the bundle. The night-colour key opens a picker seeded with the engine's current
    // colour. super is still called for every click, so default preference handling also runs.
    if (preference.getKey() != null && preference.getKey()
        .equals(getString(2131887522))) {
      Bundle data = new Bundle();
      data.putInt("hazardListMode",
          PrefHazardVisualListAdapter.HazardListMode.HAZARD_MODE_VISUAL_VIEW.getValue());
      getSettingsActivity()
          .showFragment(PrefHazardVisualListFragment.class,
              getString(2131887168), data);
    } else if (preference.getKey() != null && preference.getKey()
        .equals(getString(2131887563))) {
      com.norbetra.antiradar.util.color.ColorPickerDialog dialog =
          new com.norbetra.antiradar.util.color.ColorPickerDialog(getSettingsActivity(), this,
              SystemHelper
                  .hexToColor(NavigationEngine.nativeGetSimpleNavNightColor()));
      dialog.show();
    }
    return super.onPreferenceTreeClick(preference);
  }

  @Override
  public void colorChanged(int color) {
    // The picker's int is stored as hex in the engine. The preference is then rebuilt from the
    // engine so the swatch shows the stored value, and finally the profile is saved.
    String colorHex = SystemHelper.colorToHex(color);
    NavigationEngine.nativeSetSimpleNavNightColor(colorHex);
    setupSimpleNavNightColorPref();
    applyProfileChanges();
  }

  /**
   * The common final step after a setting change. It persists the whole AppProfile singleton, not
   * just the changed value.
   */
  private void applyProfileChanges() {
    AppProfile.INSTANCE.save();
  }
}
