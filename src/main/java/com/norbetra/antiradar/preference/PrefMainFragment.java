/*
 * Root settings menu. A tap on a known preference key opens its sub-screen in the host
 * PrefActivity, sometimes with a Bundle argument. Several entry summaries are refreshed from asset
 * counts, account state, purchase support and the radar detector's native profile. The refresh
 * runs on every resume, so values changed in a sub-screen show on return; the map summary and the
 * purchase-entry removal also run in onCreate. Every lookup tolerates a missing preference, so the
 * XML may leave out any of these entries.
 */
package com.norbetra.antiradar.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.downloader.AssetType;
import com.norbetra.antiradar.downloader.WebAssetFragment;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.preference.database.PrefCorrectRadarBase;
import com.norbetra.antiradar.profile.AppProfileFragment;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.widget.AssetsPreference;
import com.norbetra.antiradar.widget.MyProfilePreference;
import com.norbetra.antiradar.widget.PremiumPreference;
import com.norbetra.antiradar.widget.RadarDetectorPreference;

public class PrefMainFragment extends PrefBaseFragment implements BackPressListener
{
    @Override
    protected int getPreferencesXml()
    {
        return R.xml.pref_main;
    }

    // ---------------------------------------------------------------------------------
    @Override
    public Fragment getCallbackFragment()
    {
        return this;
    }

    // ---------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ----------------------------------------------------------------------
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    // -------------------------------------------------------------------------------------------
    @Override
    public boolean onBackPressed()
    {
        // Returns true unconditionally and does nothing else on back press.
        return true;
    }

    // ---------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // super.onCreate has already inflated the XML, because PreferenceFragmentCompat calls
        // onCreatePreferences there, so findPreference can see the entries. The remaining
        // summaries wait for onResume.
        updateMapAssetsSummary();

        hideIabPreference();
    }

    /**
     * Removes pref from the category whose key is groupKey, and does nothing when no such category
     * exists; it is used to take the purchase entry out of its group.
     */
    private void removeFromGroup(String groupKey, Preference pref)
    {
        PreferenceCategory category = (PreferenceCategory)findPreference(groupKey);

        if (category == null)
            return;

        category.removePreference(pref);
    }

    // -------------------------------------------------------------------------------------------
    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    //---------------------------------------------------------------------------------
    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        // The key comparisons are chained in order, so at most one branch navigates. A preference
        // with no key, or with an unlisted key, opens nothing. Every path still falls through to
        // super, so the base class handling runs as well.
        if (preference.getKey() != null && preference.getKey().equals(getString(R.string.PREF_USER)))
        {
            getSettingsActivity().showFragment(AppProfileFragment.class, getString(R.string.str_pref_cat_profile), null);
        }
        else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.PREF_APP_KEY_VOICE_FILES)))
        {
            getSettingsActivity().showFragment(PrefGeneralFragment.class, getString(R.string.str_pref_cat_general), null);
        }
        else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.PREF_NAV_KEY_DASHBOARD)))
        {
            getSettingsActivity().showFragment(PrefSpeedometerFragment.class, getString(R.string.str_pref_cat_gui), null);
        }
        else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.PREF_NAV_KEY)))
        {
            getSettingsActivity().showFragment(PrefNavigationFragment.class, getString(R.string.str_pref_cat_navigation), null);
        }
        else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.PREF_TABLET_KEY_TABLET)))
        {
            getSettingsActivity().showFragment(PrefRadarDetectorFragment.class, getString(R.string.str_radar_detector), null);
        }
        else if (preference.getKey() != null && (preference.getKey().equals(getString(R.string.PREF_APP_KEY_BUY)) || preference.getKey().equals(getString(R.string.PREF_APP_KEY_PREMIUM))))
        {
            // Both the buy entry and the premium entry lead to the same purchase screen.
            getSettingsActivity().showFragment(PrefIABFragment.class, getString(R.string.app_name_pro), null);
        }
        else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.PREF_APP_KEY_ASSET_MAP)))
        {
            Bundle arg = new Bundle();

            // The asset screen learns which asset kind to list from the webAssetType string, here
            // the toString value of the map type.
            arg.putString("webAssetType", AssetType.assetMap.toString());

            getSettingsActivity().showFragment(WebAssetFragment.class, getString(R.string.str_map), arg);
        }
        else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.PREF_APP_KEY_USERDATA)))
        {
            Bundle arg = new Bundle();

            // User data opens in folder mode, passed as the enum's int value under the
            // userDataMode key.
            arg.putInt("userDataMode", PrefUserDataAdapter.UserDataMode.USER_DATA_MODE_FOLDERS.getValue());

            getSettingsActivity().showFragment(PrefUserDataFragment.class, getString(R.string.str_userdata), arg);
        }
        else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.PREF_KEY_ABOUT)))
        {
            getSettingsActivity().showFragment(PrefAboutProgram.class, getString(R.string.str_pref_about_about_title), null);
        }
        else if (preference.getKey() != null && preference.getKey().equals(getString(R.string.PREF_NAV_KEY_CORRECTBASELIST)))
        {
            getSettingsActivity().showFragment(PrefCorrectRadarBase.class, getString(R.string.str_pref_correct_base), null);
        }
        return super.onPreferenceTreeClick(preference);
    }

    // ---------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();

        // All five refreshes run on each resume, so counts, login name, purchase state and radar
        // profile reflect changes made in sub-screens.
        updateVoiceAssetsSummary();
        updatePremiumPreference();
        updateProfileSummary();
        updateRadarDetectorSummary();
        updateMapAssetsSummary();

        // Repeated on every resume. Once the buy entry has been removed, findPreference no longer
        // finds it, so later calls return early.
        hideIabPreference();
    }

    //---------------------------------------------------------------------------------
    private void updateVoiceAssetsSummary()
    {
        AssetsPreference preference = (AssetsPreference)findPreference(getString(R.string.PREF_APP_KEY_VOICE_FILES));

        if (preference == null)
            return;

        // Zero ready voice assets clears the summary instead of showing 0; for example, 3 ready
        // voices show "3".
        int counter = WebAssetManager.INSTANCE.countReadyUnits(AssetType.assetVoice);

        preference.setSummaryText(counter > 0 ? String.valueOf(counter) : "");
    }

    //---------------------------------------------------------------------------------
    private void updateMapAssetsSummary()
    {
        AssetsPreference preference = (AssetsPreference)findPreference(getString(R.string.PREF_APP_KEY_ASSET_MAP));

        if (preference == null)
            return;

        // Same rule as the voice count, applied to ready map assets.
        int counter = WebAssetManager.INSTANCE.countReadyUnits(AssetType.assetMap);

        preference.setSummaryText(counter > 0 ? String.valueOf(counter) : "");
    }

    //---------------------------------------------------------------------------------
    private void updatePremiumPreference()
    {
        PremiumPreference preference = (PremiumPreference)findPreference(getString(R.string.PREF_APP_KEY_PREMIUM));

        if (preference == null)
            return;

        // Purchase support decides both the title and its colour: when supported, the in-app title
        // shows in the ok colour, otherwise the purchase label shows in grey.
        if (AppPreferences.isSupportedOnDevice())
        {
            preference.setTitle(getString(R.string.str_iab_title));
            preference.setTextColor2(getResources().getColor(R.color.button_ok));
        }
        else
        {
            preference.setTitle(getString(R.string.btn_purchase));
            preference.setTextColor2(getResources().getColor(R.color.main_list_front_grey));
        }
    }

    //---------------------------------------------------------------------------------
    private void updateProfileSummary()
    {
        MyProfilePreference preference = (MyProfilePreference)findPreference(getString(R.string.PREF_USER));

        if (preference == null)
            return;

        // Shows the stored username when credentials exist, otherwise the guest label.
        if (AppPreferences.hasAppCredentials())
            preference.setSummary(AppPreferences.getAppUsername());
        else
            preference.setSummary(getString(R.string.str_guest));
    }

    //---------------------------------------------------------------------------------
    private void updateRadarDetectorSummary()
    {
        RadarDetectorPreference preference = (RadarDetectorPreference)findPreference(getString(R.string.PREF_TABLET_KEY_TABLET));

        if (preference == null)
            return;

        // An auto profile value of 0 makes the summary show the fixed road profile; any other
        // value shows whether the auto profile is voice or silent. For example, auto 0 with road 0
        // gives "<road title>: cruiser" in lower case. Auto 0 with road 1 gives highway, because
        // every non-zero road value maps to highway.
        if (RadarDetectorEngine.nativeGetRadarDetectorAutoProfile() == 0)
        {
            int road = RadarDetectorEngine.nativeGetRadarDetectorRoadProfile();

            preference.setSummary(
                    String.format("%s: %s", getString(R.string.str_road_profile_title), (road == 0 ? getString(R.string.str_cruiser).toLowerCase() : getString(R.string.str_highway).toLowerCase())));
        }
        else
        {
            boolean isAutoProfileSoundOnly = RadarDetectorEngine.nativeIsAutoProfileSoundOnly(1);

            preference.setSummary(
                    String.format("%s: %s", getString(R.string.str_road_profile_title), (isAutoProfileSoundOnly ? getString(R.string.str_voice).toLowerCase() : getString(R.string.str_silent).toLowerCase())));
        }

    }

    //---------------------------------------------------------------------------------
    private void hideIabPreference()
    {
        // The buy entry is removed from the premium group only when purchases are supported;
        // otherwise it stays. Nothing here adds it back once it is removed.
        if (AppPreferences.isSupportedOnDevice())
        {
            Preference preference = findPreference(getString(R.string.PREF_APP_KEY_BUY));

            if (preference == null)
                return;

            removeFromGroup(getString(R.string.PREF_APP_KEY_PREMIUM_KEY), preference);
        }
    }

    //--------------------------------------------------------------------------------------------------------------
}
