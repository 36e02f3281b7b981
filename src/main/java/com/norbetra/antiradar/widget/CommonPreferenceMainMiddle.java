/*
 * A preference row with no value of its own, using the shared main layout with the middle-item
 * background. The background is set after the base binding, so it replaces any background the
 * layout gives. Dividers are turned off so adjacent group pieces meet directly.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;

public class CommonPreferenceMainMiddle extends Preference {

    public CommonPreferenceMainMiddle(Context context) {
        this(context, null);
    }

    public CommonPreferenceMainMiddle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonPreferenceMainMiddle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_common_main);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setClickable(true);
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);
        // Applied on each bind. This drawable is the only difference from
        // CommonPreferenceMainBottom, which uses the same layout.
        holder.itemView.setBackgroundResource(R.drawable.bg_pref_item_middle);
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
