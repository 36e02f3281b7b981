/*
 * A preference row with the common layout that holds no value, with dividers turned off above and
 * below it so neighbouring rows sit directly against each other.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;

public class CommonPreference extends Preference {

    public CommonPreference(Context context) {
        this(context, null);
    }

    public CommonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_common);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Set on every bind because item views are reused between rows.
        holder.itemView.setClickable(true);
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);
    }

    /**
     * Left empty, so no saved or default value is applied on attach.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // Reads android:defaultValue as an int, giving 0 if it is absent.
        return array.getInt(index, 0);
    }

}
