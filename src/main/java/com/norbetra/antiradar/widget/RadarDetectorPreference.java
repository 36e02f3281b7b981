/*
 * Settings row with a status badge for the radar detector. The status text and an active flag are
 * set together; on bind the badge is shown only when the text is non-empty, and its background
 * uses the active or inactive drawable. It has no dividers and stores no value.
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

public class RadarDetectorPreference extends Preference {

	private String status;
	private TextView statusView;
	private boolean active = false;

	public RadarDetectorPreference(Context context) {
		this(context, null);
	}

	public RadarDetectorPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RadarDetectorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.widget_setting_radar_detector);
	}

	/**
	 * Setting both values in one call keeps the text and the badge color in step for the next
	 * bind.
	 */
	public void setStatusAndActive(String text, boolean active) {
		status = text;
		this.active = active;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder){
		super.onBindViewHolder(holder);

		final View itemView = holder.itemView;
		itemView.setClickable(true);

		holder.setDividerAllowedAbove(false);
		holder.setDividerAllowedBelow(false);

		statusView = (TextView)holder.findViewById(R.id.radar_detector_status);
		// This uses the same non-empty test as the setText below, so a null or empty status hides
		// the badge and leaves its text unchanged.
		UIHelper.showIf(status != null && status.length() > 0, statusView);
		// The background is chosen even while the badge is hidden, so it is already right if a
		// later bind shows it.
		statusView.setBackgroundResource(active ? 
			R.drawable.settings_radar_detector_active : R.drawable.settings_radar_detector_inactive);
		if (status != null && status.length() > 0)
			statusView.setText(status);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, 0 if missing.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
	}
}
