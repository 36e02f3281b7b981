package unnamed;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.norbetra.antiradar.preference.PrefActivity;

/**
 * Base for settings screens shown by PrefActivity. A screen either names its preference XML in
 * getPreferenceXmlRes() or builds its own view in onCreateView (then the XML id stays 0).
 */
public abstract class BaseSettingsFragment extends PreferenceFragmentCompat
{
    protected int getPreferenceXmlRes()
    {
        return 0;
    }

    /** Requires the host activity to be a PrefActivity. */
    protected PrefActivity getSettingsActivity()
    {
        return (PrefActivity) getActivity();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // rootKey null inflates the whole file; a key makes that nested screen the root.
        if (getPreferenceXmlRes() != 0)
            setPreferencesFromResource(getPreferenceXmlRes(), rootKey);
    }
}
