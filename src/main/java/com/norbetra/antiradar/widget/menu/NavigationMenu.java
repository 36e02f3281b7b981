package com.norbetra.antiradar.widget.menu;

import android.view.View;

import com.norbetra.antiradar.R;

public abstract class NavigationMenu extends CommonMenu {
	/**
	 * View ids of the menu items. STOP takes its id from the R class.
	 */
	public enum Item implements CommonMenu.Item {
		TOGGLE(2131297219),
		TTS_VOLUME(2131297253),
		STOP(R.id.stop),
		SETTINGS(2131297074),
		TRAFFIC(2131297244);

		private final int mViewId;

		Item(int viewId) {
			mViewId = viewId;
		}

		public int getViewId() {
			return mViewId;
		}
	}

	protected NavigationMenu(View root, ItemClickListener<Item> listener) {
		super(root, listener);
	}
}
