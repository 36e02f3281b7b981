package com.norbetra.antiradar.widget.menu;

import android.view.View;
import android.widget.ImageView;

/**
 * The button that brings the map back to the current position. Its icon shows the navigation
 * mode (the drawable's level); while not interactive it is faded and ignores taps.
 */
public class ButtonInPosition {

	/**
	 * A map control that fades out while the map follows the position and comes back after.
	 */
	public interface OnFadeControlObserver {
		void onAppear();

		void onFade();
	}

	public static final long ANIMATION_DURATION = 300;
	public static final long FADE_DURATION = ANIMATION_DURATION;
	public static final float FADE_ALPHA = 0.3f;
	public static final float FADED_ALPHA = FADE_ALPHA;

	private final ImageView icon;

	/**
	 * The view must be an ImageView, or the cast throws.
	 */
	public ButtonInPosition(View view, View.OnClickListener onClickListener) {
		icon = (ImageView) view;
		icon.setOnClickListener(onClickListener);
		setInteractive(true);
	}

	public void setInteractive(boolean interactive) {
		icon.setEnabled(interactive);
		icon.animate().alpha(interactive ? 1f : FADE_ALPHA).setDuration(ANIMATION_DURATION).start();
	}

	/**
	 * Shows the navigation mode; the button becomes interactive again.
	 */
	public void setPosition(int position) {
		icon.setImageLevel(position);
		setInteractive(true);
	}
}
