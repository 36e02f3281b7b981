/*
 * Settings row on the background-notifications layout. On each bind it makes the row clickable and
 * puts the message field into its message TextView. It keeps no preference value, since
 * onSetInitialValue is empty and nothing is persisted here.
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

public class BackgroundNotificationsPreference extends Preference {

	private TextView messageView;
	private String message;

	public BackgroundNotificationsPreference(Context context) {
		this(context, null);
	}

	public BackgroundNotificationsPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BackgroundNotificationsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.widget_setting_background);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		// The layout must contain a TextView with id message; the result is cast and used without
		// a null check.
		messageView = (TextView)holder.findViewById(R.id.message);
		messageView.setText(getSummary());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, or 0 when the attribute is missing.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
