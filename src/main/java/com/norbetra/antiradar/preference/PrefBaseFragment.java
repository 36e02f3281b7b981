/*
 * Base for the settings screens hosted in PrefActivity. Each subclass supplies only a preference
 * XML resource, which is inflated when the fragment creates its preferences. Once the view exists,
 * its background is painted from the current theme and, for night themes, from the native engine's
 * night state. Subclasses reach the host through getSettingsActivity to open further screens.
 */
package com.norbetra.antiradar.preference;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.ThemeManager;

public abstract class PrefBaseFragment extends PreferenceFragmentCompat
{
    /**
     * Resource id of the preference hierarchy to inflate; it is read once in each
     * onCreatePreferences call.
     */
    protected abstract int getPreferencesXml();
    //--------------------------------------------------------------------------------------------------------------
    protected PrefActivity getSettingsActivity()
    {
        // The cast throws ClassCastException if any other activity hosts the fragment, and
        // getActivity gives null before attach or after detach.
        return (PrefActivity)getActivity();
    }

    //---------------------------------------------------------------
    @Override
    public void onCreatePreferences(Bundle bundle, String s)
    {
        // The root key is passed through unchanged, so a non-null key inflates only that
        // sub-screen of the XML.
        setPreferencesFromResource(getPreferencesXml(), s);
    }

    //---------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
    }

    //---------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
    }

    //---------------------------------------------------------------
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        final String themeName = ThemeManager.getThemeName();

        // A night theme gets the light background unless the core is initialized and the engine
        // reports night. For example, a night theme with the core not yet up still gets the light
        // colour. The isCoreInitialized check comes first, so nativeIsNight is only called once
        // the core is initialized.
        if (ThemeManager.isNightThemeName(themeName))
        {
            if (!NavApplication.get().isCoreInitialized() || !NavigationEngine.nativeIsNight())
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pref_window_background));
            else
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pref_window_background_dark));
        }
        else
        {
            // Check if we are using the default theme
            if (ThemeManager.isDefaultThemeName(themeName))
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pref_window_background));
            else
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pref_window_background_dark));
        }
    }

    //--------------------------------------------------------------------------------------------------------------
}
