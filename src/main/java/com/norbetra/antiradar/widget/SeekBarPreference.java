/*
 * A preference row that shows a seek bar and a caption and holds an int value, persisted whenever
 * the preference allows it. Max, caption and seek-bar listener are only kept in fields and are
 * pushed into the views on each bind, so setMax and setText2 show the next time the row is bound.
 * setValue triggers a rebind through notifyChanged when the value changes. Moving the bar does not
 * change the stored value; only setValue does.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.legacy.preference.R;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class SeekBarPreference extends Preference
{
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    private SeekBar seekBar;
    private TextView valueText;

    private String text;
    private int value;
    private int max = 100;

    public SeekBarPreference(Context context)
    {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setLayoutResource(com.norbetra.antiradar.R.layout.preference_seekbar);
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener seekBarListener)
    {
        this.seekBarListener = seekBarListener;
    }

    public void setText2(String text)
    {
        this.text = text;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // The row itself takes no clicks and draws no dividers, so only the seek bar reacts to
        // touch.
        holder.itemView.setClickable(false);
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);

        // The seek-bar id comes from the preference library's R and the caption id from the app's
        // R; the layout set in the constructor has to contain both views.
        seekBar = (SeekBar)holder.findViewById(R.id.seekbar);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        valueText = (TextView)holder.findViewById(com.norbetra.antiradar.R.id.text2);
        valueText.setText(text);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // When restoring, the current field (0 unless set earlier) is the fallback for a missing
        // stored int; otherwise the default read by onGetDefaultValue is used.
        setValue(restoreValue ? getPersistedInt(value) : (Integer)defaultValue);
    }

    public void setMax(int max)
    {
        this.max = max;
    }

    public void setValue(int value)
    {
        // Writing happens even for an unchanged value, but notifying only on a change, e.g.
        // setValue(5) twice persists twice and rebinds once.
        if (shouldPersist())
        {
            persistInt(value);
        }

        if (value != this.value)
        {
            this.value = value;
            notifyChanged();
        }
    }
}
