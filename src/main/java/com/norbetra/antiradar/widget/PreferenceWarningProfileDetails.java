/*
 * Displays a warning profile as a row with a tinted icon, a title and a longer summary text.
 * setProfileType stores the profile number and calls notifyChanged, so the list rebinds the row.
 * onBindViewHolder then picks the artwork, title and summary for numbers 0 to 3 (default, car,
 * truck, moto). The row holds no persisted value.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.color.MaterialColors;
import com.norbetra.antiradar.R;

public class PreferenceWarningProfileDetails extends Preference {

    private int profileType;
    private View.OnClickListener listener = null;

    public PreferenceWarningProfileDetails(Context context) {
        this(context, null);
    }

    public PreferenceWarningProfileDetails(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceWarningProfileDetails(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_warning_profile_details);
    }

    /**
     * Takes effect right away, because notifyChanged triggers a new onBindViewHolder.
     */
    public void setProfileType(int profileType) {
        this.profileType = profileType;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setClickable(true);
        TextView title   = (TextView) holder.findViewById(R.id.text_title);
        TextView summary = (TextView) holder.findViewById(R.id.text_summary);
        ImageView profileView = (ImageView) holder.findViewById(R.id.image_profile);
        // The tint is resolved from the icon view's own theme and set before the drawable. An
        // ImageView color filter stays applied when its image is replaced below, so the order does
        // not matter.
        profileView.setColorFilter(MaterialColors.getColor(profileView, R.attr.textMenuSecondary));

        // Numbers outside 0 to 3 leave the icon, title and summary unchanged.
        switch (profileType) {
            case 0:
                profileView.setImageResource(R.drawable.ivc_common_transport);
                title.setText(R.string.op_warning_profile_default);
                summary.setText(R.string.op_warning_profile_default_summary);
                break;
            case 1:
                profileView.setImageResource(R.drawable.ivc_car);
                title.setText(R.string.op_warning_profile_car);
                summary.setText(R.string.op_warning_profile_car_summary);
                break;
            case 2:
                profileView.setImageResource(R.drawable.ivc_truck);
                title.setText(R.string.op_warning_profile_truck);
                summary.setText(R.string.op_warning_profile_truck_summary);
                break;
            case 3:
                profileView.setImageResource(R.drawable.ivc_moto);
                title.setText(R.string.op_warning_profile_moto);
                summary.setText(R.string.op_warning_profile_moto_summary);
                break;
        }
    }

    /**
     * Nothing is persisted or restored; only setProfileType drives what is shown.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {}

    /**
     * Reads the XML default as an int, falling back to 0.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getInt(index, 0);
    }
}
