/*
 * Settings row on the widget-background layout. On each bind it makes the row clickable and writes
 * the message field into the widget_message TextView. No value is loaded or persisted, because
 * onSetInitialValue is left empty.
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

public class BackgroundWidgetPreference extends Preference {

	private TextView messageView;
	private String message;

	public BackgroundWidgetPreference(Context context) {
		this(context, null);
	}

	public BackgroundWidgetPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BackgroundWidgetPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.widget_setting_widget_background);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		// The layout must provide widget_message as a TextView; it is used with no null check.
		messageView = (TextView)holder.findViewById(R.id.widget_message);
		messageView.setText(getSummary());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, defaulting to 0 when absent.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
