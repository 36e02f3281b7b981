/*
 * Settings row on the premium layout whose title is drawn in a caller-chosen color on each bind.
 * It has no dividers and stores no value.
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

public class PremiumPreference extends Preference {

	/**
	 * This is used directly as an ARGB color. Left at 0 it makes the title transparent, so set it
	 * before the row binds.
	 */
	private int textColor;

	public PremiumPreference(Context context) {
		this(context, null);
	}

	public PremiumPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PremiumPreference(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	/**
	 * Passes both the default style attribute and the default style resource to Preference; 0 for
	 * the resource means none is applied.
	 */
	public PremiumPreference(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
		super(context, attrs, defStyle, defStyle2);

		setLayoutResource(R.layout.widget_setting_premium);
	}	

	/**
	 * Takes a resolved ARGB color, unlike ColorTitlePreference.setTitleColor, which takes a
	 * resource id.
	 */
	public void setTextColor2(int color) {
		this.textColor = color;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		holder.setDividerAllowedAbove(false);
		holder.setDividerAllowedBelow(false);

		final TextView title = (TextView)holder.findViewById(android.R.id.title);

		// The title view comes from the layout's android.R.id.title and must exist, since it is
		// used with no null check.
		title.setTextColor(textColor);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
