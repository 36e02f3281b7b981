/*
 * Settings row that shows eight text rows. Each setRowNText stores one string, and on bind each
 * string is written into the matching row_textN view. Setters change nothing on screen until the
 * row is bound again. The views are filled one by one and do not depend on each other, so the
 * order of the bind steps does not matter.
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

public class HazardListPreference extends Preference {

	/**
	 * row1Text to row8Text pair one-to-one with row1View to row8View and with the ids row_text1 to
	 * row_text8.
	 */
	private String row1Text;
	private String row2Text;
	private String row3Text;
	private String row4Text;
	private String row5Text;
	private String row6Text;
	private String row7Text;
	private String row8Text;

	/**
	 * These references are reassigned on every bind, so they always point at the most recently
	 * bound views.
	 */
	private TextView row1View;
	private TextView row2View;
	private TextView row3View;
	private TextView row4View;
	private TextView row5View;
	private TextView row6View;
	private TextView row7View;
	private TextView row8View;

	public HazardListPreference(Context context) {
		this(context, null);
	}

	public HazardListPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HazardListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// This layout must contain all eight row_text TextViews, since each one is used without a
		// null check.
		setLayoutResource(R.layout.widget_setting_hazards_list_item);		
	}

	/**
	 * All eight setters only store text; call them before the row binds, or rebind afterwards.
	 */
	public void setRow1Text(String text) {
		row1Text = text;
	}

	public void setRow2Text(String text) {
		row2Text = text;
	}

	public void setRow3Text(String text) {
		row3Text = text;
	}

	public void setRow4Text(String text) {
		row4Text = text;
	}

	public void setRow5Text(String text) {
		row5Text = text;
	}

	public void setRow6Text(String text) {
		row6Text = text;
	}

	public void setRow7Text(String text) {
		row7Text = text;
	}

	public void setRow8Text(String text) {
		row8Text = text;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		// Each view is looked up and filled on its own, so this order does not matter; a null text
		// just leaves that row empty.
		row5View = (TextView)holder.findViewById(R.id.row_text5);
		row5View.setText(row5Text);

		row7View = (TextView)holder.findViewById(R.id.row_text7);
		row7View.setText(row7Text);

		row6View = (TextView)holder.findViewById(R.id.row_text6);
		row6View.setText(row6Text);

		row3View = (TextView)holder.findViewById(R.id.row_text3);
		row3View.setText(row3Text);

		row8View = (TextView)holder.findViewById(R.id.row_text8);
		row8View.setText(row8Text);

		row1View = (TextView)holder.findViewById(R.id.row_text1);
		row1View.setText(row1Text);

		row2View = (TextView)holder.findViewById(R.id.row_text2);
		row2View.setText(row2Text);

		row4View = (TextView)holder.findViewById(R.id.row_text4);
		row4View.setText(row4Text);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, falling back to 0.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
