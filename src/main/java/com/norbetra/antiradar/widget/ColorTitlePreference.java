/*
 * Settings row whose title text is recolored on each bind from titleColor. There are no dividers,
 * and no value is stored.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;

public class ColorTitlePreference extends Preference {

	private int titleColor;

	public ColorTitlePreference(Context context) {
		this(context, null);
	}

	public ColorTitlePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorTitlePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.widget_setting_color_title);
	}

	/**
	 * The value is used as a color resource id, not an ARGB color, because it is passed to
	 * Context.getColor.
	 */
	public void setTitleColor(int color) {
		this.titleColor = color;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		holder.setDividerAllowedAbove(false);
		holder.setDividerAllowedBelow(false);

		final TextView title = (TextView)holder.findViewById(android.R.id.title);
		
		try {
			// Context.getColor needs API 23 (M); older devices keep the default title color.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				title.setTextColor(getContext().getColor(titleColor));
			}
		}
		catch(Exception e) {
			
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
