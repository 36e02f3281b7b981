/*
 * Shows one warning profile as a preference row with an icon, a title, an optional checkmark and a
 * linked Bluetooth device line. A caller hands over all state through setProfile, which stores the
 * profile number, the checked flag, the device name and the arrow click listener, then asks the
 * list to rebind the row. onBindViewHolder reads those fields to fill the views, mapping profile
 * numbers 0 to 3 to the default, car, truck and moto artwork and title. No value is persisted for
 * this row.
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

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;

public class PreferenceWarningProfileChoose extends Preference {

    private int profileType;
    private boolean checked;
    private View.OnClickListener listener = null;
    private String bluetoothName;

    public PreferenceWarningProfileChoose(Context context) {
        this(context, null);
    }

    public PreferenceWarningProfileChoose(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceWarningProfileChoose(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_warning_profile_choose);
    }

    /**
     * devName must be non-null because isEmpty is called on it. An empty name is replaced by the
     * global_none string, so after this call the device line is always written on bind.
     * notifyChanged makes the list rebind the row with the new fields.
     */
    public void setProfile(int profile, boolean checked, String devName, View.OnClickListener clickListener) {
        profileType = profile;
        this.checked = checked;
        bluetoothName = devName.isEmpty() ? getContext().getString(R.string.global_none) : devName;
        listener = clickListener;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The whole row is clickable, but the supplied listener is attached only to the arrow
        // view.
        holder.itemView.setClickable(true);
        TextView title   = (TextView) holder.findViewById(R.id.title);
        ImageView profileView = (ImageView) holder.findViewById(R.id.image_profile);
        ImageView checkbox = (ImageView)holder.findViewById(R.id.image_checkmark);
        UIHelper.setVisible(checked, checkbox);
        ImageView arrow = (ImageView)holder.findViewById(R.id.arrow_sign);
        // With no listener the arrow keeps any listener already set on its view.
        if (listener != null) {
            arrow.setOnClickListener(listener);
        }

        // Numbers other than 0 to 3 match no case, so the icon and title keep whatever the view
        // already shows.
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

        TextView bluetooth = (TextView) holder.findViewById(R.id.bluetooth_name);
        // Before setProfile is first called the name is null and the device text is left as the
        // layout has it. Otherwise it reads like "<activate label>: Headset".
        if (bluetoothName != null && bluetoothName.length() > 0) {
            bluetooth.setText(String.format("%s: %s",
                    getContext().getString(R.string.android_op_bluetooth_activate),
                    bluetoothName));
        }
    }

    /**
     * Nothing is restored from storage; the row's state comes only from setProfile.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {}

    /**
     * Reads the XML default as an int, or 0 when absent; onSetInitialValue ignores it.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getInt(index, 0);
    }
}
