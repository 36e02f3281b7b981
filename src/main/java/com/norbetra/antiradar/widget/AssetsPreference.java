/*
 * Settings row on the explorer layout with an optional summary line. Text given to setSummaryText
 * is applied on each bind, and the summary view is hidden when that text is null or empty. The row
 * is clickable and draws no dividers, and it stores no value because onSetInitialValue does
 * nothing.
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

public class AssetsPreference extends Preference {

	private TextView summaryView;
	private String summary;

	public AssetsPreference(Context context) {
		this(context, null);
	}

	public AssetsPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AssetsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.widget_setting_explorer);
	}

	/**
	 * Only stores the text; it appears the next time the row is bound.
	 */
	public void setSummaryText(String text) {
		summary = text;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		holder.setDividerAllowedAbove(false);
		holder.setDividerAllowedBelow(false);

		// Must find a TextView with id path in the layout, since it is dereferenced below.
		summaryView = (TextView)holder.findViewById(R.id.path);
		if (summary == null || summary.isEmpty())
			UIHelper.hide(summaryView);
		else {
			UIHelper.show(summaryView);
			summaryView.setText(summary);
		}

	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, falling back to 0 when absent.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
