/*
 * Settings row on the profile layout that writes the profile field into the profile_type TextView
 * on each bind. The row is clickable and has no dividers. No value is stored, because
 * onSetInitialValue does nothing.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;

public class MyProfilePreference extends Preference {

	private String profile;
	private TextView profileView;

	public MyProfilePreference(Context context) {
		this(context, null);
	}

	public MyProfilePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyProfilePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.widget_setting_profile);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		holder.setDividerAllowedAbove(false);
		holder.setDividerAllowedBelow(false);

		// The layout must provide profile_type as a TextView, since it is used without a null
		// check.
		profileView = (TextView)holder.findViewById(R.id.profile_type);
		profileView.setText(getSummary());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, defaulting to 0.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
