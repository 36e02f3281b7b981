/*
 * A list preference that only swaps in the common list row layout and keeps all choice and value
 * handling from ListPreference.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;

public class CommonListPreference extends ListPreference {

    /**
     * Each constructor calls its matching super constructor directly instead of chaining, so all
     * three must set the layout.
     */
    public CommonListPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.lay_pref_list_common);
    }

    public CommonListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.lay_pref_list_common);
    }

    public CommonListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_list_common);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Only delegates, so binding is the same as in the base class.
        super.onBindViewHolder(holder);
    }
}
