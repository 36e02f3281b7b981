package com.norbetra.antiradar;

import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.preference.PrefHazardVisualListFragment;

/**
 * The road object list opened from the map's road object buttons. It is a settings screen whose
 * root is the hazard list; the intent's extras (hazardListMode) become the list's arguments.
 */
public class RoadObjectsActivity extends PrefActivity {

    @Override
    protected Class getFragmentClass() {
        return PrefHazardVisualListFragment.class;
    }
}
