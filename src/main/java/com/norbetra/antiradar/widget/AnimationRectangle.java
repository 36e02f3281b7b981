/*
 * Slides the left panel container in and out horizontally, fading it in step with its offset, and
 * tells registered track listeners about every frame, start and end. hideWithAnimation animates
 * the offset from 0 to -trackWidth and then hides the view. showFragment swaps in the requested
 * fragment, shows the view and animates back to 0; if the panel is open on a different fragment,
 * it hides it first. Both paths drive applyAnimatedValue, so translation, alpha and the reported
 * drawer position always move together.
 */
package com.norbetra.antiradar.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.ObserverList;
import com.norbetra.antiradar.util.UIHelper;

/**
 * Provides animation for left rectangle panel
 */
public class AnimationRectangle {

	/**
	 * Both static values are read when the class loads, so NavApplication and its resources must
	 * already be available by then.
	 */
	private static final int animationDuration = NavApplication.get().getResources().getInteger(R.integer.anim_short);
	private static final int trackWidth = UIHelper.getDimen(R.dimen.main_left_panel_width);

	private final MainActivity activity;
	private boolean animating = false;
	private final View panelView;
	/**
	 * Each loop over these listeners below is closed with finishIterate.
	 */
	private final ObserverList<MainActivity.LeftAnimationTrackListener> trackListeners = new ObserverList<>();

	public AnimationRectangle(MainActivity activity) {
		this.activity = activity;
		this.panelView = activity.findViewById(R.id.left_pane_fragment_container);
	}

	/**
	 * Maps the animated offset to translation, alpha and drawer position. With trackWidth 300 and
	 * a value of -150, alpha is 1 + (-150/300) = 0.5 and listeners get 150. At 0 the panel is
	 * opaque and fully in; at -300 it is transparent and fully out.
	 */
	private void applyAnimatedValue(ValueAnimator animator) {
		float value = (float)animator.getAnimatedValue();
		panelView.setTranslationX(value);
		panelView.setAlpha(1.f + value / trackWidth);

		float drawerPos = trackWidth + value;
		for (MainActivity.LeftAnimationTrackListener listener : trackListeners)
			listener.onTrackLeftAnimation(drawerPos);
		trackListeners.compact();
	}

	public void hideWithAnimation(final Runnable runAfter) {
		// An already hidden panel is not animated, but runAfter still runs at once so callers can
		// chain on it either way.
		if (!isPanelVisible()) {
			if (runAfter != null) runAfter.run();
			return;
		}

		// Hide reports onTrackStarted(true) at its start and onTrackFinished(false) at its end.
		for (MainActivity.LeftAnimationTrackListener listener : trackListeners)
			listener.onTrackStarted(true);
		trackListeners.compact();

		animating = true;
		ValueAnimator animator = ValueAnimator.ofFloat(0, -trackWidth);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				applyAnimatedValue(animator);
			}
		});
		animator.addListener(new UIHelper.SimpleAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The view is hidden only after the slide ends, so it stays on screen while
				// moving.
				UIHelper.hide(panelView);
				animating = false;

				for (MainActivity.LeftAnimationTrackListener listener : trackListeners)
					listener.onTrackFinished(false);

				trackListeners.compact();

				if (runAfter != null)
					runAfter.run();
			}
		});
		animator.setDuration(animationDuration);
		animator.setInterpolator(new AccelerateInterpolator());
		animator.start();
	}

	public boolean isPanelVisible() {
		return UIHelper.isVisible(panelView);
	}

	public void add(MainActivity.LeftAnimationTrackListener listener) {
		trackListeners.add(listener);
	}

	/**
	 * The view's left margin follows the panel's right edge while the panel slides. The view's
	 * layout params must be MarginLayoutParams.
	 */
	public void add(final View view) {
		add(new MainActivity.LeftAnimationTrackListener() {
			@Override
			public void onTrackFinished(boolean toLeftSide) {}

			@Override
			public void onTrackLeftAnimation(float offsetPx) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				params.leftMargin = (int) offsetPx;
				view.setLayoutParams(params);
			}

			@Override
			public void onTrackStarted(boolean toLeftSide) {}
		});
	}

	/**
	 * True while the panel slides in or out.
	 */
	public boolean isAnimating() {
		return animating;
	}

	public void showFragment(final Class fragmentName, final Bundle fragmentArguments, final Runnable runAfter) {
		if (isPanelVisible()) {
			// The panel already holds this fragment, so there is nothing to swap or animate.
			if (activity.getFragment(fragmentName) != null) {
				if (runAfter != null)
					runAfter.run();
			}
			else {
				// A different fragment is open: slide it out first, then re-enter. By then the
				// panel is hidden, so the second call takes the show branch.
				hideWithAnimation(new Runnable() {
					@Override
					public void run() {
						showFragment(fragmentName, fragmentArguments, runAfter);
					}
				});
			}
		}
		else {
			// runAfter runs right after the fragment swap, before the slide-in starts, not when it
			// ends.
			activity.replaceFragmentInternal(fragmentName, fragmentArguments);
			if (runAfter != null) runAfter.run();

			UIHelper.show(panelView);

			// Show reports onTrackStarted(false) at its start and onTrackFinished(true) at its end,
			// the reverse of hide.
			for (MainActivity.LeftAnimationTrackListener listener : trackListeners)
				listener.onTrackStarted(false);

			trackListeners.compact();

			animating = true;
			ValueAnimator animator = ValueAnimator.ofFloat(-trackWidth, 0);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(final ValueAnimator animator) {
					applyAnimatedValue(animator);
				}
			});
			animator.addListener(new UIHelper.SimpleAnimatorListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					animating = false;
					for (MainActivity.LeftAnimationTrackListener listener : trackListeners)
						listener.onTrackFinished(true);
					trackListeners.compact();
				}
			});
			animator.setDuration(animationDuration);
			animator.setInterpolator(new AccelerateInterpolator());
			animator.start();
		}
	}
}
