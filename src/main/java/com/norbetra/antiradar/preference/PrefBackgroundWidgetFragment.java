/*
 * Runs the background-widget settings screen from a widget-type list. A nonzero stored type shows
 * a hazards switch and a default-colors switch, and turning default colors off shows an alpha seek
 * bar and three color swatches. Visibility is nested: setupWidgetModeList calls
 * setWidgetControlsVisible, which calls setupDefaultColorsSwitch, which calls
 * setColorControlsVisible, and hiding an outer level hides everything under it. Each control reads
 * and writes its value through Setting and then calls refreshProfile. For the swatches,
 * onPreferenceTreeClick records the tapped one in pickedColorIndex before opening
 * ColorPickerDialog, and colorChanged uses that index to store the picked color and redraw the
 * swatch.
 */
package com.norbetra.antiradar.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.service.MainServiceTrigger;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.color.ColorPickerDialog;
import com.norbetra.antiradar.widget.ColorPreference;
import com.norbetra.antiradar.widget.SeekBarPreference;

import unnamed.MainThreadHandler;

public class PrefBackgroundWidgetFragment extends PrefBaseFragment implements BackPressListener, ColorPickerDialog.OnColorChangedObserver
{
    /**
     * Set to 0 (text), 1 (gradient start) or 2 (gradient end) just before the dialog opens;
     * colorChanged reads it to choose which Setting to write. It starts at 0, and colorChanged
     * does nothing for any other value.
     */
    private int pickedColorIndex;

    private void initPreferences()
    {
        setupWidgetModeList();
    }

    /**
     * Hazards switch at order 2. Setting keeps it as an int, so any nonzero value shows as checked
     * and the listener writes back 1 or 0; with no old-value guard, every toggle refreshes the
     * profile.
     */
    private void setupWidgetSwitch()
    {
        PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.settingsWidgetCategory));
        TwoStatePreference pref = (TwoStatePreference)findPreference(getString(R.string.settingsWidgetHazards));
        if (pref == null) {
            pref = new SwitchPreferenceCompat(category.getContext());
        }
        pref.setKey(getString(R.string.settingsWidgetHazards));
        pref.setTitle(2131886331);
        pref.setOrder(2);
        pref.setIconSpaceReserved(false);

        addOrRemovePreference(category, pref, true);

        pref.setChecked((Setting.getBackgroundWidgetAllowHazards() != 0));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean newBooleanValueS = (boolean) newValue;
                int newIntValue = newBooleanValueS ? 1 : 0;

                Setting.setBackgroundWidgetAllowHazards(newIntValue);
                refreshProfile();

                return true;
            }
        });
    }

    /**
     * The widget-type list must already be in the hierarchy; without it nothing on this screen is
     * set up. Type 0 hides the widget controls and any other type shows them.
     */
    private void setupWidgetModeList()
    {
        final ListPreference pref = (ListPreference)findPreference(getString(R.string.settingsWidgetType));
        if (pref == null) return;

        int oldValue = Setting.getBackgroundWidgetSizeType();
        setWidgetControlsVisible(oldValue != 0);

        pref.setValue(String.valueOf(oldValue));
        pref.setSummary(pref.getEntry());
        final ListPreference finalPref = pref;
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newStringValue = (String)newValue;
                int newIntegerValue = Integer.parseInt(newStringValue);

                // The new value must parse as int, since Integer.parseInt throws
                // NumberFormatException otherwise.
                Setting.setBackgroundWidgetSizeType(Integer.parseInt(newStringValue));
                setWidgetControlsVisible(newIntegerValue != 0);
                refreshProfile();

                // For any nonzero type, the permission-ask flag is raised and
                // MainServiceTrigger.destroyWidget is called after refreshProfile. Example:
                // choosing "0" stores 0, hides every control and skips both calls.
                if(Integer.parseInt(newStringValue)!=0) {
                    Setting.setOverlapWindowsPermissionAsk(true);
                    MainServiceTrigger.destroyWidget();
                }
                // the summary is updated once the new value has been stored
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Deferred so getEntry reflects the value the ListPreference takes once
                        // this listener has returned true.
                        finalPref.setSummary(finalPref.getEntry());
                    }
                });

                return true;
            }
        });
    }

    private void setupDefaultColorsSwitch()
    {
        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.settingsWidgetCategory));
        TwoStatePreference pref = (TwoStatePreference)findPreference(getString(R.string.settingsWidgetDefaultColors));
        if (pref == null) {
            pref = new SwitchPreferenceCompat(category.getContext());
        }
        pref.setKey(getString(R.string.settingsWidgetDefaultColors));
        pref.setTitle(2131886332);
        pref.setOrder(3);
        pref.setIconSpaceReserved(false);

        addOrRemovePreference(category, pref, true);

        // The defaults come from color resources and are turned into hex strings so they can be
        // compared with, and stored as, the hex values kept in Setting.
        final String targetTextColor = SystemHelper.colorToHex(ContextCompat.getColor(getActivity(), R.color.text_widget_default_color));
        final String targetStartBackgroundColor = SystemHelper.colorToHex(ContextCompat.getColor(getActivity(), R.color.bg_cover_widget_default_color_start));
        final String targetEndBackgroundColor = SystemHelper.colorToHex(ContextCompat.getColor(getActivity(), R.color.bg_cover_widget_default_color_end));
        int targetAlpha = Setting.getBackgroundWidgetTransparency();

        // The switch starts checked when the stored main color equals "" or when alpha is 100 and
        // all three stored colors match the defaults, ignoring case. Example: default colors with
        // a stored alpha of 80 give unchecked, so the color controls are shown.
        boolean checked = true;
        if (!Setting.getBackgroundWidgetMainColor().equalsIgnoreCase("")) {
            if (targetAlpha != 100 ||
                !targetTextColor.equalsIgnoreCase(Setting.getBackgroundWidgetMainColor()) ||
                !targetStartBackgroundColor.equalsIgnoreCase(Setting.getBackgroundWidgetMainStartColor()) ||
                !targetEndBackgroundColor.equalsIgnoreCase(Setting.getBackgroundWidgetMainEndColor())
            ) {
                checked = false;
            }
        }
        setColorControlsVisible(!checked);
        pref.setChecked(checked);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean newBooleanValueS = (Boolean)newValue;

                // Turning defaults on resets alpha to 100 and all three colors to the resource
                // defaults, which makes the check above come out checked on the next setup.
                if (newBooleanValueS) {
                    Setting.setBackgroundWidgetTransparency(100);

                    Setting.setBackgroundWidgetMainColor(targetTextColor);
                    Setting.setBackgroundWidgetMainStartColor(targetStartBackgroundColor);
                    Setting.setBackgroundWidgetMainEndColor(targetEndBackgroundColor);
                } else {
                    // Turning defaults off seeds the defaults only while the main color is still
                    // "", so the revealed controls start from real values and stored custom colors
                    // are kept.
                    if (Setting.getBackgroundWidgetMainColor().equalsIgnoreCase("")) {
                        Setting.setBackgroundWidgetTransparency(100);

                        Setting.setBackgroundWidgetMainColor(targetTextColor);
                        Setting.setBackgroundWidgetMainStartColor(targetStartBackgroundColor);
                        Setting.setBackgroundWidgetMainEndColor(targetEndBackgroundColor);
                    }
                }

                // The color controls are shown exactly when defaults are off.
                setColorControlsVisible(!newBooleanValueS);
                refreshProfile();

                return true;
            }
        });
    }

    /**
     * End swatch at order 7, after the text (5) and start (6) swatches, filled from the stored end
     * color.
     */
    private void setupEndColorPreference()
    {
        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.settingsWidgetCategory));
        ColorPreference pref = (ColorPreference) findPreference(getString(R.string.settingsWidgetGradientEnd));
        if (pref == null) {
            pref = new ColorPreference(getContext());
        }
        pref.setKey(getString(R.string.settingsWidgetGradientEnd));
        pref.setOrder(7);
        pref.setIconSpaceReserved(false);
        pref.setTitle(R.string.settingsBarComplexionBar);
        // The swatch color is set before the preference is attached, and applyColor runs afterwards
        // so it is redrawn. Order 7 puts it after the start color (6) and text color (5).
        pref.setColor(SystemHelper.hexToColor(Setting.getBackgroundWidgetMainEndColor()));

        addOrRemovePreference(category, pref, true);

        pref.applyColor();
    }

    /**
     * Start swatch at order 6, filled from the stored start color; colorChanged calls this again
     * after a pick so the swatch shows the new color.
     */
    private void setupStartColorPreference()
    {
        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.settingsWidgetCategory));
        ColorPreference pref = (ColorPreference) findPreference(getString(R.string.settingsWidgetGradientStart));
        if (pref == null) {
            pref = new ColorPreference(getContext());
        }
        pref.setKey(getString(R.string.settingsWidgetGradientStart));
        pref.setOrder(6);
        pref.setIconSpaceReserved(false);
        pref.setTitle(R.string.settingsBarComplexionFull);
        pref.setColor(SystemHelper.hexToColor(Setting.getBackgroundWidgetMainStartColor()));

        addOrRemovePreference(category, pref, true);

        pref.applyColor();
    }

    /**
     * Text swatch at order 5, filled from the stored main color; colorChanged calls this again
     * after a pick.
     */
    private void setupTextColorPreference()
    {
        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.settingsWidgetCategory));
        ColorPreference pref = (ColorPreference) findPreference(getString(R.string.settingsWidgetText));
        if (pref == null) {
            pref = new ColorPreference(getContext());
        }
        pref.setKey(getString(R.string.settingsWidgetText));
        pref.setOrder(5);
        pref.setIconSpaceReserved(false);
        pref.setTitle(R.string.settingsWidgetTextColor);
        pref.setColor(SystemHelper.hexToColor(Setting.getBackgroundWidgetMainColor()));

        addOrRemovePreference(category, pref, true);

        pref.applyColor();
    }

    /**
     * Alpha seek bar at order 4, started from the stored transparency.
     */
    private void setupAlphaSeekBar() {
        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.settingsWidgetCategory));
        SeekBarPreference pref;

        if (findPreference(getString(R.string.settingsWidgetAlpha)) == null) {
            pref = new SeekBarPreference(category.getContext());
        } else {
            pref = (SeekBarPreference) findPreference(getString(R.string.settingsWidgetAlpha));
        }
        pref.setKey(getString(R.string.settingsWidgetAlpha));
        pref.setValue(Setting.getBackgroundWidgetTransparency());
        pref.setOrder(4);
        pref.setIconSpaceReserved(false);
        pref.setSummary(2131886691);

        addOrRemovePreference(category, pref, true);

        final SeekBarPreference finalPref = pref;
        pref.setSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress changes made by code, such as setValue, are ignored; only user drags
                // update the value and Setting.
                if (!fromUser) {
                    return;
                }

                finalPref.setValue(progress);

                // Setting is written on every step of a drag, while refreshProfile waits for
                // onStopTrackingTouch, so the profile is refreshed once per gesture.
                Setting.setBackgroundWidgetTransparency(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                refreshProfile();
            }
        });
    }

    /**
     * Hiding calls setColorControlsVisible(false) first, so the alpha and color controls go along
     * with the two switches. Showing goes through setupDefaultColorsSwitch, which itself decides
     * whether the color controls are visible from the stored colors.
     */
    private void setWidgetControlsVisible(boolean visibility)
    {
        if (visibility) {
            setupWidgetSwitch();
            setupDefaultColorsSwitch();
        } else {
            setColorControlsVisible(false);
        }

        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.settingsWidgetCategory));
        if (category == null) {
            return;
        }
        SwitchPreferenceCompat pref = (SwitchPreferenceCompat)findPreference(getString(R.string.settingsWidgetHazards));
        addOrRemovePreference(category, pref, visibility);

        pref = (SwitchPreferenceCompat)findPreference(getString(R.string.settingsWidgetDefaultColors));
        addOrRemovePreference(category, pref, visibility);
    }

    /**
     * Same two-phase pattern: when visible, every color control is set up and attached; then each
     * key that findPreference finds is attached or removed according to the flag.
     */
    private void setColorControlsVisible(boolean visibility)
    {
        if (visibility) {
            setupAlphaSeekBar();
            setupTextColorPreference();
            setupStartColorPreference();
            setupEndColorPreference();
        }

        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.settingsWidgetCategory));
        if (category == null) {
            return;
        }
        SeekBarPreference pref1 = (SeekBarPreference)findPreference(getString(R.string.settingsWidgetAlpha));
        if (pref1 != null) {
            addOrRemovePreference(category, pref1, visibility);
        }

        ColorPreference pref2 = (ColorPreference) findPreference(getString(R.string.settingsWidgetText));
        if (pref2 != null) {
            addOrRemovePreference(category, pref2, visibility);
        }

        ColorPreference pref3 = (ColorPreference) findPreference(getString(R.string.settingsWidgetGradientStart));
        if (pref3 != null) {
            addOrRemovePreference(category, pref3, visibility);
        }

        ColorPreference pref4 = (ColorPreference) findPreference(getString(R.string.settingsWidgetGradientEnd));
        if (pref4 != null) {
            addOrRemovePreference(category, pref4, visibility);
        }
    }

    /**
     * A null category does nothing, and any exception from addPreference or removePreference is
     * caught and ignored.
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

    private void refreshProfile() {
        AppProfile.INSTANCE.refreshBackgroundSettings();
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.pref_background_widget;
    }

    /**
     * Stores the picked color as hex, re-runs that swatch's setup so it shows the new color, then
     * refreshes the profile.
     */
    @Override
    public void colorChanged(int color) {
        if (pickedColorIndex == 0) { // text color
            Setting.setBackgroundWidgetMainColor(SystemHelper.colorToHex(color));
            setupTextColorPreference();
            refreshProfile();
        } else if (pickedColorIndex == 1) { // start background color
            Setting.setBackgroundWidgetMainStartColor(SystemHelper.colorToHex(color));
            setupStartColorPreference();
            refreshProfile();
        } else if (pickedColorIndex == 2) { // end background color
            Setting.setBackgroundWidgetMainEndColor(SystemHelper.colorToHex(color));
            setupEndColorPreference();
            refreshProfile();
        }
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
        // Always returns true.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPreferences();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // A preference without a key goes straight to the base handling. A tapped swatch opens a
        // ColorPickerDialog seeded with its stored color, with this fragment as the observer, and
        // super is called in every case.
        if (preference.getKey() != null) {
            if (preference.getKey().equals(getString(R.string.settingsWidgetText))) { // text color
                pickedColorIndex = 0;
                new ColorPickerDialog(getSettingsActivity(), this, SystemHelper.hexToColor(Setting.getBackgroundWidgetMainColor())).show();
            } else if (preference.getKey().equals(getString(R.string.settingsWidgetGradientStart))) { // start background color
                pickedColorIndex = 1;
                new ColorPickerDialog(getSettingsActivity(), this, SystemHelper.hexToColor(Setting.getBackgroundWidgetMainStartColor())).show();
            } else if (preference.getKey().equals(getString(R.string.settingsWidgetGradientEnd))) { // end background color
                pickedColorIndex = 2;
                new ColorPickerDialog(getSettingsActivity(), this, SystemHelper.hexToColor(Setting.getBackgroundWidgetMainEndColor())).show();
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
