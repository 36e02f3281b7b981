package com.norbetra.antiradar.widget.menu;

import android.view.View;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;

/**
 * The main screen's start menu: its title toggles it open and closed, and the settings item opens
 * the settings. The frame is the outline drawn around the menu while a side panel is shown.
 */
public class StartMenu extends CommonMenu {
	public enum Item implements CommonMenu.Item {
		TOGGLE(R.id.menu_toggle),
		SETTINGS(R.id.menu_settings);

		private final int mViewId;

		Item(int viewId) {
			mViewId = viewId;
		}

		public int getViewId() {
			return mViewId;
		}
	}

	private final View frame;

	public StartMenu(View root, ItemClickListener<Item> listener) {
		super(root, listener);

		frame = root.findViewById(R.id.menu_frame);

		bindItem(Item.TOGGLE, titleView);
		bindItem(Item.SETTINGS, root);
	}

	public View getView() {
		return root;
	}

	/**
	 * Closes the menu at once, without animation.
	 */
	public void resetState() {
		close(false);
	}

	/**
	 * The listener runs when the menu is closed, also when it was closed already.
	 */
	public void close(boolean animated, Runnable onCloseListener) {
		closeWithCallback(animated, onCloseListener);
	}

	/**
	 * Shows or hides the frame; the listener runs once it is done.
	 */
	public void setFrameVisible(boolean visible, Runnable finishListener) {
		if (frame != null) {
			UIHelper.setVisibleOrGone(visible, frame);
		}
		runIfNotNull(finishListener);
	}

	@Override
	protected void onStateChanged(boolean opened, boolean animated) {
	}

	@Override
	protected void updateView() {
	}
}
