/*
 * A clickable preference row that, on every bind, writes the type string into its
 * object_models_type text view and stores no value of its own.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;

public class ObjectModelsPreference extends Preference {

    /**
     * Text for the type label; it is only read in onBindViewHolder.
     */
    private String type;


    public ObjectModelsPreference(Context context) {
        this(context, null);
    }

    public ObjectModelsPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObjectModelsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_object_models);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Set on every bind because item views are reused between rows.
        holder.itemView.setClickable(true);

        TextView textView = (TextView) holder.findViewById(R.id.object_models_type);
        // Rewritten on each bind, so a reused view shows this preference's type and not the one
        // from the row it was last bound to.
        textView.setText(type);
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
