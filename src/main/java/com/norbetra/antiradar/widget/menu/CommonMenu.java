/*
 * Base class for a menu whose root view slides vertically as it opens and closes. It finds a title
 * view and a content view inside the root, and it tracks two flags: opened, and animating, which
 * AnimationListener sets while an animation runs. Opening shows the content and slides the root
 * from hiddenOffset up to 0. Closing slides it down to hiddenOffset, resets the translation and
 * hides the content. hiddenOffset is the content height, measured once by measureThen. Subclasses
 * supply onStateChanged and updateView, and may override onOpening and applyBackground.
 */
package com.norbetra.antiradar.widget.menu;

import android.animation.Animator;
import android.view.View;

import androidx.annotation.IdRes;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.UIHelper;

abstract public class CommonMenu {
	public interface Item {
		@IdRes
		int getViewId();
	}

	public interface ItemClickListener<T extends Item> {
		void onItemClick(T item);
	}

	final View root;
	final View titleView;
	final View menuContent;

	private final ItemClickListener itemClickListener;

	/**
	 * Read once from an integer resource when the class is initialized, and used for both
	 * directions.
	 */
	public static final int animationDuration =
			NavApplication.get().getResources().getInteger(2131361797);

	int hiddenOffset;
	private boolean opened;
	private boolean animating;
	boolean measured;

	CommonMenu(View root, ItemClickListener listener) {
		this.root = root;
		this.itemClickListener = listener;

		titleView = root.findViewById(2131296746);
		menuContent = root.findViewById(2131296519);

		applyBackground();
	}

	protected void applyBackground() {
		// The root background color depends on whether the menu is open.
		root.setBackgroundColor(ThemeManager.resolveThemeColor(
				root.getContext(), isOpen() ? R.attr.menuBackgroundOpened : R.attr.menuBackground));
	}

	/**
	 * Returns null and binds nothing when no view has the item's id; a click passes the item
	 * itself to the listener.
	 */
	View bindItem(final Item item, View root) {
		final View view = root.findViewById(item.getViewId());
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					itemClickListener.onItemClick(item);
				}
			});
		}
		return view;
	}

	/**
	 * Once measured, it returns without running the callback. A zero height leaves measured false
	 * but still runs the callback, so a later call measures again.
	 */
	void measureThen(final Runnable procAfterMeasurement) {
		if (measured) {
			return;
		}

		UIHelper.whenViewMeasured(menuContent, new UIHelper.OnViewMeasuredListener() {
			@Override
			public void onViewMeasured(int width, int height) {
				if (height != 0) {
					hiddenOffset = height;
					measured = true;

					UIHelper.hide(menuContent);
				}

				runIfNotNull(procAfterMeasurement);
			}
		});
	}

	public void updateAfterMeasure(final Runnable procAfterMeasurement) {
		measureThen(procAfterMeasurement);
		updateView();
	}

	void runIfNotNull(Runnable runnable) {
		if (runnable != null) {
			runnable.run();
		}
	}

	public boolean close(boolean animated) {
		return closeWithCallback(animated, null);
	}

	public boolean closeWithCallback(final boolean animated, final Runnable onCloseListener) {
		// A busy or already closed menu still runs the callback but returns false.
		if (animating || !isOpen()) {
			runIfNotNull(onCloseListener);

			return false;
		}

		opened = false;

		onOpening();
		onStateChanged(opened, animated);

		if (!animated) {
			UIHelper.hide(menuContent);

			applyBackground();
			updateView();

			runIfNotNull(onCloseListener);

			return true;
		}

		// The root slides down by the content height, then its translation is reset to 0 only
		// after the content is hidden, so the menu ends closed at its rest position.
		root.animate()
				.setDuration(animationDuration)
				.translationY(hiddenOffset)
				.setListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The super call clears animating; the inherited onAnimationStart set it.
						super.onAnimationEnd(animation);

						root.setTranslationY(0);

						UIHelper.hide(menuContent);

						applyBackground();
						updateView();

						runIfNotNull(onCloseListener);
					}
				}).start();

		return true;
	}

	public boolean isOpen() {
		return opened;
	}

	public boolean open(final boolean animated) {
		// Precedence groups this as (animated && animating) || isOpen(), so a non-animated open
		// goes ahead during a running animation.
		if (animated && animating || isOpen()) {
			return false;
		}

		opened = true;
		UIHelper.show2(menuContent);

		onOpening();
		applyBackground();
		updateView();
		onStateChanged(opened, animated);

		if (!animated) {
			return true;
		}

		// Starts the root shifted down by the content height so that it slides up into place.
		root.setTranslationY(hiddenOffset);
		root.animate()
				.setDuration(animationDuration)
				.translationY(0)
				.setListener(new AnimationListener()).start();

		return true;
	}

	protected void onOpening() {

	}

	protected abstract void onStateChanged(boolean opened, boolean animated);

	public void setContentVisible(boolean visible) {
		// A request to show a root that is already shown does nothing.
		if (visible && root.isShown()) {
			return;
		}
		UIHelper.setVisibleOrGone(visible, root);
	}

	public void toggle(final boolean animated) {
		// Toggle requests are ignored while an animation runs.
		if (animating) {
			return;
		}

		if (!isOpen()) {
			open(animated);
		} else {
			close(animated);
		}
	}

	protected abstract void updateView();


	private class AnimationListener extends UIHelper.SimpleAnimatorListener {
		@Override public void onAnimationEnd(Animator animation) {
			animating = false;
		}

		@Override public void onAnimationStart(Animator animation) {
			animating = true;
		}
	}
}
