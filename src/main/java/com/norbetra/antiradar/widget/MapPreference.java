/*
 * A settings row with its own layout that shows a caller-set summary string in a separate text
 * view and is made clickable on each bind; it reads an integer default from XML but applies no
 * persisted or default value.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norbetra.antiradar.R;

public class MapPreference extends Preference {
    private String summary;
    private TextView summaryView;

    public MapPreference(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout must contain the summary text view id, or the lookup during binding returns
        // null.
        setLayoutResource(R.layout.preference_map);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {}

    /**
     * Only stores the text, so it appears on screen at the next bind.
     */
    public void setSummaryText(String summary) {
        this.summary = summary;
    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        holder.itemView.setClickable(true);

        summaryView = (TextView) holder.findViewById(R.id.midlet_prefs_title_current);
        summaryView.setText(summary);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default value as an integer, using 0 when it is absent.
        return a.getInt(index, 0);
    }

}
