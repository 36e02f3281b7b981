/*
 * Settings row that shows a rounded color swatch. The color lives in a field, and applyColor
 * paints it onto the swatch view captured at bind. A caller can call setColor and then applyColor
 * to repaint a row that is already bound, without rebinding it.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.SystemHelper;

public class ColorPreference extends Preference {

	/**
	 * As an ARGB int, 0 is fully transparent, so a swatch whose color was never set shows no fill.
	 */
	private int color = 0;
	private View swatchView;

	public ColorPreference(Context context) {
		this(context, null);
	}

	public ColorPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.widget_setting_color);
	}

	public void setColor(int color) {
		this.color = color;
	}	

	/**
	 * Before the first bind swatchView is null, so this returns early and onBindViewHolder paints
	 * the color later.
	 */
	public void applyColor() {
		if (swatchView == null)
			return;

		final GradientDrawable res = new GradientDrawable();
		// The 10 dp radius is converted to pixels so the rounding looks the same on every screen
		// density.
		res.setCornerRadius(SystemHelper.dpToPx(getContext().getResources(), 10));
		res.setColor(color);

		swatchView.setBackgroundDrawable(res);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		holder.setDividerAllowedAbove(false);
		holder.setDividerAllowedBelow(false);

		swatchView = holder.findViewById(R.id.swatch);
		applyColor();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
