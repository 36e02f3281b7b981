/*
 * A plain preference row drawn with the arrow layout that stores no value of its own. Its shorter
 * constructors chain to the three-argument one with a style attribute of 0, so the layout is set
 * in one place.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;

public class ArrowPreference extends Preference {

    public ArrowPreference(Context context) {
        this(context, null);
    }

    public ArrowPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_arrow);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Set on every bind because item views are reused between rows.
        holder.itemView.setClickable(true);
    }

    /**
     * Left empty, so no saved or default value is applied when the preference is attached.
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
