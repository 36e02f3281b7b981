/*
 * Shows a device name in a clickable preference row with its own layout and no dividers. On each
 * bind the deviceName field is copied into the device_name text view, and that view is kept in
 * deviceNameView. No value is persisted or restored.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;

public class WatchPreference extends Preference {

    private String deviceName;
    private TextView deviceNameView;

    public WatchPreference(Context context) {
        this(context, null);
    }

    public WatchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_watch);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setClickable(true);
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);
        // The reference points at the most recently bound row's view.
        deviceNameView = (TextView) holder.findViewById(R.id.device_name);
        deviceNameView.setText(deviceName);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {}

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // Reads the XML default as an int, or 0; onSetInitialValue does not use it.
        return typedArray.getInt(index, 0);
    }
}
