/*
 * Renders a warning profile row with an icon, a title and a device-name line. setProfileType only
 * stores the number, so it shows up the next time the row is bound. On bind the number selects
 * default, car, truck or moto resources for 0 to 3, and the icon is then tinted with a theme
 * color.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;

import unnamed.ThemeAttrResolver;

public class PreferenceWarningProfiles extends Preference {

    private int profileType;
    private String bluetoothName;

    public PreferenceWarningProfiles(Context context) {
        this(context, null);
    }

    public PreferenceWarningProfiles(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceWarningProfiles(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_warning_profiles);
    }

    /**
     * No notifyChanged here, so an already shown row keeps its old profile until it is bound
     * again.
     */
    public void setProfileType(int profileType) {
        this.profileType = profileType;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setClickable(true);
        TextView title   = (TextView) holder.findViewById(R.id.text_title);
        ImageView profileView = (ImageView) holder.findViewById(R.id.image_profile);

        // Numbers outside 0 to 3 leave the icon and title as they were.
        switch (profileType) {
            case 0:
                profileView.setImageResource(R.drawable.ivc_common_transport);
                title.setText(R.string.op_warning_profile_default);
                break;
            case 1:
                profileView.setImageResource(R.drawable.ivc_car);
                title.setText(R.string.op_warning_profile_car);
                break;
            case 2:
                profileView.setImageResource(R.drawable.ivc_truck);
                title.setText(R.string.op_warning_profile_truck);
                break;
            case 3:
                profileView.setImageResource(R.drawable.ivc_moto);
                title.setText(R.string.op_warning_profile_moto);
                break;
        }

        // The tint is resolved through ThemeAttrResolver with the preference's context, not from
        // the view's theme.
        profileView.setColorFilter(ThemeAttrResolver.resolve(getContext(), R.attr.textMenuSecondary));

        TextView bluetooth = (TextView) holder.findViewById(R.id.bluetooth_name);
        // A null or empty name leaves the device text as the layout defines it.
        if (bluetoothName != null && bluetoothName.length() > 0) {
            bluetooth.setText(bluetoothName);
        }
    }

    /**
     * Nothing is persisted or restored for this row.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {}

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // Reads the XML default as an int, or 0 when absent.
        return typedArray.getInt(index, 0);
    }
}
