package com.norbetra.antiradar.util;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.norbetra.antiradar.NavApplication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Static view animations built on ViewPropertyAnimator.
 */
public abstract class AnimationHelper {
	@Retention(RetentionPolicy.SOURCE)
	public @interface AnimationDirection {
	}

	/**
	 * The duration used by slideIn and slideOut, in milliseconds.
	 */
	private static long defaultDuration = 2000;
	static public long shortDuration = 400;

	// integer resources read once when the class is loaded
	private static final int cachedIntegerOne = NavApplication.get().getResources().getInteger(2131361794);
	private static final int cachedIntegerTwo = NavApplication.get().getResources().getInteger(2131361797);

    /**
     * Animate in appearing view
     */
	public static void animateIn(final View view, float translationX, float translationY, float scaleX, float scaleY, final Runnable completionListener, long duration)
	{
		// A view that is already shown is not animated, and the callback runs at once.
		if(UIHelper.isVisible(view)) {
			if(completionListener != null) {
				completionListener.run();
			}
		}
		else {
			ViewPropertyAnimator animator = view.animate().
				setDuration(duration).alpha(1.0f).
				setListener(new UIHelper.SimpleAnimatorListener(){
						@Override
						public void onAnimationEnd(Animator animation)
						{
							if(completionListener != null) {
								completionListener.run();
							}
						}
					});

			// -1 is a sentinel meaning the axis is left alone, so -1 itself can never be a target.
			if(translationX != -1) {
				animator.translationX(translationX);
			}
			if(translationY != -1) {
				animator.translationY(translationY);
			}
			animator.scaleX(scaleX);
			animator.scaleY(scaleY);
		// The view is made visible after the animator is set up. Alpha animates from its current
		// value to 1.
		UIHelper.show(view);
		}
	}

    /**
     * Slide in view specified by direction
     */
    public static void slideIn(final View view, @AnimationDirection int direction, final Runnable completionListener)
    {
        // Every direction brings its axis back to 0, the resting position. An unknown direction
        // animates only alpha and scale.
        float translationX = -1;
        float translationY = -1;
        float scaleX = 1.f;
        float scaleY = 1.f;
        // directions 0 and 1 are horizontal, 2 and 3 vertical
        switch (direction)
        {
            case 0:
                translationX = 0;
                break;
            case 1:
                translationX = 0;
                break;
            case 2:
                translationY = 0;
                break;
            case 3:
                translationY = 0;
                break;
        }

        animateIn(view, translationX, translationY, scaleX, scaleY, completionListener, defaultDuration);
    }

    /**
     * Animate out appearing view
     */
	public static void animateOut(final View view, float translationX, float translationY
								, float scaleX, float scaleY, final Runnable completionListener
								, long duration, float alpha)
	{
		// A view that is already hidden is not animated, and the callback runs at once.
		if(!UIHelper.isVisible(view)) {
			if(completionListener != null) {
				completionListener.run();
			}
		}
		else {
			ViewPropertyAnimator animator = view.animate().
				setDuration(duration).alpha(alpha).
				setListener(new UIHelper.SimpleAnimatorListener(){
						@Override
						public void onAnimationEnd(Animator animation)
						{
							// The view is hidden before the callback, so the callback sees it
							// gone.
							UIHelper.hide(view);

							if(completionListener != null) {
								completionListener.run();
							}
						}
					});

			if(translationX != -1) {
				animator.translationX(translationX);
			}
			if(translationY != -1) {
				animator.translationY(translationY);
			}
			animator.scaleX(scaleX);
			animator.scaleY(scaleY);
		}
	}

    /**
     * Slide out view specified by direction
     */
    public static void slideOut(final View view, @AnimationDirection int direction, final Runnable completionListener)
    {
        float translationX = -1;
        float translationY = -1;
        float scaleX = 1.f;
        float scaleY = 1.f;
        switch (direction)
        {
            case 0:
                // out to the left
                translationX = -view.getWidth();
                break;
            case 1:
                // out to the right
                translationX = view.getWidth();
                break;
            case 2:
                // out to the top
                translationY = -view.getHeight();
                break;
            case 3:
                // out to the bottom
                translationY = view.getHeight();
                break;
        }

        // Alpha stays 1, so the view slides out opaque. Width and height are read now, so a view
        // that has not been laid out yet does not move.
        animateOut(view, translationX, translationY, scaleX, scaleY, completionListener, defaultDuration, 1.f);
    }
}
