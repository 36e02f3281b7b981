/*
 * Binds one hazard sign layout to a HazardState. The constructor looks up the main sign image with
 * its speed and average labels, plus a secondary icon with its own speed text, and undoes the
 * system font scale on both speed texts. update draws the sign, writes the speed only when it lies
 * in a fixed range, and decides whether the secondary sign shows the next speed. setVisible hides
 * both images and blanks both speed texts.
 */
package com.norbetra.antiradar.display;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.util.UIHelper;

public class HazardSignView {

	private final ImageView signImage;
	private final TextView speedText;
	private final TextView averageText;
	private ImageView secondaryIcon;
	private TextView secondaryText;
	/**
	 * Read once when the object is built, so a later change to the system font scale is not picked
	 * up by scaleText.
	 */
	private float fontScale = NavApplication.get().getResources().getConfiguration().fontScale;

	public HazardSignView(View parent, View.OnClickListener signClickListener) {
		this.signImage = parent.findViewById(R.id.hazard_image);
		if (signClickListener != null) {
			this.signImage.setOnClickListener(signClickListener);
		}

		this.speedText = parent.findViewById(R.id.hazard_max_speed);
		speedText.setTextColor(NavApplication.get().getResources().getColor(R.color.hazard_text));
		this.scaleText(this.speedText);

		this.averageText = parent.findViewById(R.id.hazard_average_lable);

		this.secondaryIcon = parent.findViewById(R.id.hazard_next_image);
		this.secondaryText = parent.findViewById(R.id.hazard_next_max_speed);
		this.secondaryText.setTextColor(NavApplication.get().getResources().getColor(R.color.hazard_text));
		this.scaleText(this.secondaryText);
	}

	/**
	 * Divides the current pixel size by the font scale so the text keeps its layout size whatever
	 * the user's font setting: with a scale of 1.3, 39px becomes 30px. Each call divides again, so
	 * it runs once per view, in the constructor.
	 */
	void scaleText(TextView tv) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				tv.getTextSize() / fontScale);
	}

	public void setSignImage(int resourceId) {
		this.signImage.setImageResource(resourceId);
	}

	/**
	 * Only the two images are hidden or shown; the text views stay visible but are emptied when
	 * hiding.
	 */
	public void setVisible(boolean visible) {
		UIHelper.setVisibleOrGone(visible, this.signImage);
		UIHelper.setVisibleOrGone(visible, this.secondaryIcon);
		if (!visible) {
			this.speedText.setText("");
			this.secondaryText.setText("");
		}
	}

	/**
	 * Nothing changes if the state or a needed view is missing. The "AVG" label appears only when
	 * sign is non-zero and signType is 1.
	 */
	public void update(HazardState hazardState, boolean showAudioActive) {
		if (this.signImage == null || hazardState == null ||
				this.averageText == null || this.speedText == null) {
			return;
		}

		hazardState.hazardSign.setHazardDrawable(this.signImage,
				showAudioActive && hazardState.muted);

		this.averageText.setText(hazardState.sign != 0 && hazardState.signType == 1 ?
				"AVG" : "");
		// Speeds from 5 to 180 inclusive are written; 0 or 250 leaves the text blank.
		this.speedText.setText(isSpeedInRange(hazardState.sign) ? String.valueOf(hazardState.sign) : "");

		// The cast to int drops any fraction of max_speed before the range check in
		// updateSecondary.
		this.updateSecondary(hazardState.sign, (int) hazardState.max_speed, hazardState.type);
	}

	private boolean isSpeedInRange(int speed) {
		return speed >= 5 && speed <= 180;
	}

	private void updateSecondary(int speed, int nextSpeed, int markType) {
		if (this.secondaryIcon == null ||  this.secondaryText == null) {
			return;
		}

		// All three conditions must hold: one of the listed mark types, the current speed outside
		// 5..180, and the next speed inside it. For example, sign 0 with max_speed 90 shows the
		// secondary icon with "90".
		if (((markType == 169) || markType == 232 || markType == 233) &&
				(!isSpeedInRange(speed)) && isSpeedInRange(nextSpeed)) {

			this.secondaryIcon.setVisibility(View.VISIBLE);
			this.secondaryIcon.setImageResource(R.drawable.segnale_rosso_con_bordo_e_velocita);
			this.secondaryText.setVisibility(View.VISIBLE);
			this.secondaryText.setText(String.valueOf(nextSpeed));
		} else {
			// INVISIBLE rather than GONE keeps the secondary views' space in the layout; resource
			// 0 clears the icon.
			this.secondaryIcon.setImageResource(0);
			this.secondaryIcon.setVisibility(View.INVISIBLE);

			this.secondaryText.setText("");
			this.secondaryText.setVisibility(View.INVISIBLE);
		}
	}
}
