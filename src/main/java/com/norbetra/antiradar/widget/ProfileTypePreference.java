/*
 * Settings row holding a two-button toggle group that picks the profile type. selectedIndex
 * chooses which button to check on bind, and the caller's listener is added to the group on each
 * bind so the caller hears changes. This class does not store a value itself.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.norbetra.antiradar.R;

public class ProfileTypePreference extends Preference {

	/**
	 * 0 checks selector_normal and 1 checks selector_advanced; any other value checks neither
	 * button.
	 */
	private int selectedIndex = 0;
	private MaterialButtonToggleGroup toggleGroup;
	MaterialButtonToggleGroup.OnButtonCheckedListener checkedListener;

	public ProfileTypePreference(Context context) {
		this(context, null);
	}

	public ProfileTypePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProfileTypePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.widget_setting_profile_type_selector);
	}

	/**
	 * Only stores the index; it takes effect on the next bind.
	 */
	public void setSelectedIndex(int value) {
		selectedIndex = value;
	}

	public void setCheckedListener(MaterialButtonToggleGroup.OnButtonCheckedListener listener) {
		checkedListener = listener;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		toggleGroup = (MaterialButtonToggleGroup)holder.findViewById(R.id.profile_selector);
		// The listener is added before the check call below, so it also hears the selection made
		// there.
		toggleGroup.addOnButtonCheckedListener(checkedListener);

		// For example, selectedIndex 1 checks selector_advanced and selectedIndex 2 leaves both
		// buttons as they were.
		if (selectedIndex == 0)
			toggleGroup.check(R.id.selector_normal);
		else if (selectedIndex == 1)
			toggleGroup.check(R.id.selector_advanced);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
