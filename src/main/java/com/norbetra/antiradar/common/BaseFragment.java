package com.norbetra.antiradar.common;

import androidx.fragment.app.Fragment;

import com.norbetra.antiradar.preference.PrefActivity;

/**
 * Base of the fragments shown in the settings activity.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The host activity; the fragment must be shown in a PrefActivity.
     */
    protected PrefActivity getSettingsActivity() {
        return (PrefActivity) getActivity();
    }
}
