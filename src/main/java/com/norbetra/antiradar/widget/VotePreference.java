/*
 * A clickable preference row with its own layout that copies the preference's summary into the
 * layout's text2 view on each bind. It reads an int default from XML but does nothing with the
 * initial value.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;

public class VotePreference extends Preference
{
    private String text;

    public VotePreference(Context context)
    {
        this(context, null);
    }

    public VotePreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public VotePreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.preference_vote);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // Unlike the seek-bar row, the whole item stays clickable, so taps reach the Preference's
        // normal click handling.
        holder.itemView.setClickable(true);

        TextView text2 = (TextView)holder.findViewById(R.id.text2);
        // The summary is read at bind time, so a new summary appears only after the row is bound
        // again.
        text2.setText(getSummary());
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
    }
}
