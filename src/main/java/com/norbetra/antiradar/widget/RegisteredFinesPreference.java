/*
 * Settings row on the fines layout that shows a fines text in its path field. The field is shown
 * when the text is non-empty and hidden when it is empty. The row is clickable, and no value is
 * stored.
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
import com.norbetra.antiradar.util.UIHelper;

public class RegisteredFinesPreference extends Preference {

	private String fines;
	private TextView finesView;

	public RegisteredFinesPreference(Context context) {
		this(context, null);
	}

	public RegisteredFinesPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RegisteredFinesPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.widget_setting_fines);
	}

	/**
	 * Only stores the text; it shows on the next bind.
	 */
	public void setFines(String text) {
		fines = text;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		finesView = (TextView)holder.findViewById(R.id.path);
		// setFines must have been given a non-null string before the row is bound, because
		// length() is called on it directly; an empty string hides the field.
		if (fines.length() > 0)
		{
			UIHelper.show(finesView);
			finesView.setText(fines);
		}
		else
			UIHelper.hide(finesView);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, 0 when absent.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
