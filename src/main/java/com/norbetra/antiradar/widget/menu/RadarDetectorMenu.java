/*
 * A single-item menu whose title view, when clicked, reports TOGGLE. Its badge is visible when
 * WebAssetManager reports a positive ready count. It keeps the background as it is, and after each
 * visibility change it requests measurement without a callback.
 */
package com.norbetra.antiradar.widget.menu;

import android.view.View;

import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.util.UIHelper;

public class RadarDetectorMenu extends CommonMenu {
	public enum Item implements CommonMenu.Item {
		TOGGLE(2131297219);

		private final int mViewId;

		Item(int viewId) {
			mViewId = viewId;
		}

		public int getViewId() {
			return mViewId;
		}
	}

	private final View alertBadge;

	public RadarDetectorMenu(View root, ItemClickListener listener) {
		super(root, listener);

		alertBadge = root.findViewById(2131296770);

		onStateChanged(false, false);
		// Clicks on the title report the TOGGLE item.
		bindItem(Item.TOGGLE, titleView);
	}

	@Override protected void applyBackground() {
		// The background is left unchanged.
	}

	public void refreshDetector() {
		
	}

	@Override
	public void updateAfterMeasure(final Runnable procAfterMeasurement) {
		super.updateAfterMeasure(procAfterMeasurement);
		refreshDetector();
	}

	@Override protected void onStateChanged(boolean opened, boolean animated) {
	}

	@Override public void setContentVisible(boolean visible) {
		super.setContentVisible(visible);
		// Does nothing more once the content height has been measured.
		measureThen(null);
	}

	@Override protected void updateView() {
		// The badge is visible when the asset manager reports a positive count.
		UIHelper.setVisibleOrGone(WebAssetManager.INSTANCE.getReadyCount() > 0, alertBadge);
	}
}
