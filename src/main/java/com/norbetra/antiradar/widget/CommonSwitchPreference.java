/*
 * A switch preference that keeps the on/off handling of SwitchPreferenceCompat and only uses the
 * common switch row layout.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.norbetra.antiradar.R;

public class CommonSwitchPreference extends SwitchPreferenceCompat {

    /**
     * Each constructor calls its matching super constructor directly instead of chaining, so all
     * three must set the layout.
     */
    public CommonSwitchPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.lay_pref_switch_common);
    }

    public CommonSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.lay_pref_switch_common);
    }

    public CommonSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_switch_common);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // Only delegates, so binding is the same as in the base class.
        super.onBindViewHolder(holder);
    }
}
