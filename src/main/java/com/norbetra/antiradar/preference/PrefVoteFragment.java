/*
 * Vote settings screen. A vote-type list backed by the native radar engine decides whether three
 * dependent preferences (the vote mode list, the mobile-only switch and the query switch) sit in
 * the vote category. Setup runs once from onCreate. Each later change goes through a change
 * listener that writes the value to the native engine or to Setting and then notifies AppProfile.
 * When the type is 0 the dependent preferences are removed; when it is non-zero they are
 * configured again, and any that are not found are created anew.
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
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;
import unnamed.MainThreadHandler;

public class PrefVoteFragment extends PrefBaseFragment implements BackPressListener
{
    //--------------------------------------------------------------------------------------------------------------
    @Override
    protected int getPreferencesXml()
    {
        return R.xml.pref_vote;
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

        if (context instanceof Activity)
        {
        }
    }

    // -------------------------------------------------------------------------------------------
    @Override
    public boolean onBackPressed()
    {
        return true;
    }

    // ---------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the XML is already inflated and the vote preferences can
        // be looked up.
        setupVotePreferences();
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
        return super.onPreferenceTreeClick(preference);
    }

    // ---------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
    }

    //---------------------------------------------------------------------------------

    // Setup vote type preference
    private void setupVoteTypePreference()
    {
        final String key = getString(R.string.PREF_APP_VOTE_TYPE);
        final ListPreference pref = (ListPreference)findPreference(key);

        if (pref == null) return;

        // The native vote type overrides the list's stored value, and a type of 0 hides the
        // dependent entries.
        int voteType = RadarDetectorEngine.nativeGetRadarDetectorVoteType();

        setVotePreferencesVisible(voteType != 0);

        // The value is set before getEntry is read, so the summary shows the label matching
        // voteType.
        pref.setValue(String.valueOf(voteType));
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Entry values are strings, so the new value is parsed; for example, "2" gives 2,
                // which shows the dependent entries.
                int voteType = Integer.parseInt((String)newValue);
                setVotePreferencesVisible(voteType != 0);

                RadarDetectorEngine.nativeSetRadarDetectorVoteType(voteType);
                applyVoteSettings();

                // The summary is updated later on the main thread because the ListPreference
                // stores newValue only after this listener returns true. Reading getEntry here
                // would still give the old label.
                MainThreadHandler.post(new Runnable()
                {
                    public void run()
                    {
                        pref.setSummary(pref.getEntry());
                    }
                });

                return true;
            }
        });
    }

    // Show/hide vote preferences
    private void setVotePreferencesVisible(boolean visible)
    {
        // Showing first configures each dependent preference, creating it if it is not found, and
        // attaches it; hiding only removes them.
        if (visible)
        {
            setupVoteListPreference();
            setupMobileOnlyPreference();
            setupCheckPreference();
        }

        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.PREF_APP_VOTE_KEY));

        if (category == null)
            return;

        // The three dependent keys are toggled together; a repeated attach while visible and a
        // removal of an entry already gone both pass through the catch-all in attachPreference.
        attachPreference(category, (ListPreference)findPreference(getString(R.string.PREF_APP_VOTE_MODE)), visible);
        attachPreference(category, (SwitchPreferenceCompat)findPreference(getString(R.string.PREF_APP_VOTE_MOBILE_ONLY)), visible);
        attachPreference(category, (SwitchPreferenceCompat)findPreference(getString(R.string.PREF_APP_VOTE_QUERY)), visible);
    }

    // Attach preference to group or detach it
    private void attachPreference(PreferenceCategory category, Preference pref, boolean isAttach)
    {
        if (category == null)
            return;

        // Any exception from adding or removing is caught and ignored, so the toggle carries on
        // with the next preference.
        try
        {
            if (isAttach)
                category.addPreference(pref);
            else
                category.removePreference(pref);
        }
        catch (Exception x)
        {
            // ignore
        }
    }

    //----------------------------------------------
    private void setupMobileOnlyPreference()
    {
        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.PREF_APP_VOTE_KEY));

        TwoStatePreference pref = (TwoStatePreference)findPreference(getString(R.string.PREF_APP_VOTE_MOBILE_ONLY));

        // A preference that was removed from the category is no longer found, so a new switch is
        // built from the category's context and given its key, texts and order here.
        if (pref == null)
        {
            pref = new SwitchPreferenceCompat(category.getContext());
        }

        pref.setKey(getString(R.string.PREF_APP_VOTE_MOBILE_ONLY));
        pref.setTitle(R.string.str_pref_vote_onlymobile_title);
        pref.setSummary(R.string.str_pref_vote_onlymobile_summary);
        // Orders 2, 3 and 4 keep the vote list, the mobile-only switch and the query switch in a
        // fixed sequence, however often they are removed and added again.
        pref.setOrder(3);
        pref.setIconSpaceReserved(false);

        attachPreference(category, pref, true);

        // The checked state is taken from the native engine on every setup, not from the switch's
        // own stored value.
        pref.setChecked(RadarDetectorEngine.nativeIsRadarDetectorVoteMobileOnly());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                RadarDetectorEngine.nativeSetRadarDetectorVoteMobileOnly((boolean)newValue);
                applyVoteSettings();
                return true;
            }
        });
    }

    //----------------------------------------------
    private void setupVoteListPreference()
    {
        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.PREF_APP_VOTE_KEY));

        ListPreference pref = (ListPreference)findPreference(getString(R.string.PREF_APP_VOTE_MODE));

        if (pref == null)
        {
            pref = new ListPreference(category.getContext());
        }

        pref.setKey(getString(R.string.PREF_APP_VOTE_MODE));
        pref.setTitle(R.string.str_menu_vote_list);
        pref.setEntries(R.array.vote_names);
        pref.setEntryValues(R.array.vote_modes);
        pref.setOrder(2);
        pref.setIconSpaceReserved(false);
        
        attachPreference(category, pref, true);

        pref.setValue(String.valueOf(Setting.getVoteMode()));
        pref.setSummary(pref.getEntry());

        // A final copy, so the anonymous listener and the posted Runnable can refer to the list,
        // which may have just been created.
        final ListPreference pref2 = pref;
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Stored through Setting rather than the native engine; the summary is again
                // refreshed after the listener returns, so it shows the new label.
                Setting.setVoteMode(Integer.parseInt((String)newValue));
                applyVoteSettings();

                MainThreadHandler.post(new Runnable()
                {
                    public void run()
                    {
                        pref2.setSummary(pref2.getEntry());
                    }
                });

                return true;
            }
        });
    }

    //----------------------------------------------
    private void setupCheckPreference()
    {
        PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.PREF_APP_VOTE_KEY));

        TwoStatePreference pref = (TwoStatePreference)findPreference(getString(R.string.PREF_APP_VOTE_QUERY));

        if (pref == null)
        {
            pref = new SwitchPreferenceCompat(category.getContext());
        }

        pref.setKey(getString(R.string.PREF_APP_VOTE_QUERY));
        pref.setTitle(R.string.str_pref_app_vote_query_title);
        pref.setSummary(R.string.str_pref_app_vote_query_summary);
        pref.setOrder(4);
        pref.setIconSpaceReserved(false);

        attachPreference(category, pref, true);

        // Read and written through the Setting getter and setter pair, whereas the mobile-only
        // switch uses the native engine.
        pref.setChecked(Setting.isVoteMobileOnBackgroundWidget());

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                Setting.setVoteMobileOnBackgroundWidget((boolean)newValue);
                applyVoteSettings();
                return true;
            }
        });
    }

    //----------------------------------------------
    private void setupVotePreferences()
    {
        setupVoteTypePreference();
    }

    /**
     * Runs after every stored change, so AppProfile is notified of each new vote setting.
     */
    private void applyVoteSettings()
    {
        AppProfile.INSTANCE.notifyProfileChanged();
    }
}
