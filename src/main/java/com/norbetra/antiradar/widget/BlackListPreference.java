/*
 * Settings row that shows a block of list text in the path field of the explorer layout, the same
 * layout AssetsPreference uses. Unlike that class it never hides the field and leaves the default
 * dividers, so an empty or null text just shows a blank line.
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

public class BlackListPreference extends Preference {

	private String listText;
	private TextView listView;

	public BlackListPreference(Context context) {
		this(context, null);
	}

	public BlackListPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BlackListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.widget_setting_explorer);
	}	

	/**
	 * Only stores the text; the row shows it on its next bind.
	 */
	public void setListText(String text) {
		listText = text;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		// Rebinding replaces the cached view with the one in the current holder.
		listView = (TextView)holder.findViewById(R.id.path);
		listView.setText(listText);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, 0 if not given.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
