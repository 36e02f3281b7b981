/*
 * Static helpers that wrap ViewPropertyAnimator, ObjectAnimator and ValueAnimator for the app's
 * views. animateIn and animateOut are the enter and exit paths: each first checks visibility
 * through UIHelper and, when there is nothing to do, runs the completion at once; otherwise it
 * fades, moves and scales the view, then shows or hides it through UIHelper. slideIn and slideOut
 * turn a direction code into a translation target and call them with defaultDuration. A
 * translation of -1 means leave that axis alone, and the duration fields are mutable statics
 * shared by every caller.
 */
package com.norbetra.antiradar.util;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbetra.antiradar.NavApplication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Never instantiated; every member is static.
 */
public abstract class AnimationHelper {
	/**
	 * SOURCE retention only marks int direction parameters; it is dropped at compile time and
	 * checks nothing at run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface AnimationDirection {
	}

	/**
	 * In milliseconds and mutable; slideIn and slideOut read it on each call, while
	 * DEFAULT_DURATION copies it once when the class loads and so does not follow later changes.
	 */
	public static long defaultDuration = 2000;
	/**
	 * Used by moveScaleAndFade and every single-property animator here.
	 */
	static public long shortDuration = 400;

	// integer resources read once when the class is loaded
	private static final int cachedIntegerOne = NavApplication.get().getResources().getInteger(2131361794);
	/**
	 * Both reads run in the static initializer, so NavApplication.get() must already work the
	 * first time any member of this class is used; an exception there leaves the whole class
	 * unusable.
	 */
	private static final int cachedIntegerTwo = NavApplication.get().getResources().getInteger(2131361797);

    /**
     * Animate in appearing view
     */
	public static void animateIn(final View view, float translationX, float translationY, float scaleX, float scaleY, final Runnable completionListener, long duration)
	{
		// A view that is already visible is not animated at all; only the completion runs, so its
		// alpha and position are not corrected.
		if(UIHelper.isVisible(view)) {
			if(completionListener != null) {
				completionListener.run();
			}
		}
		else {
			// Animation starts from the current alpha and transform; ViewPropertyAnimator starts
			// on the next frame, so properties added below and the show call still take part.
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

			// -1 marks an axis as not animated, so a real target of -1 px cannot be requested;
			// animateIn(view, -1, 0, 1, 1, r, 400) leaves X alone and moves Y to 0.
			if(translationX != -1) {
				animator.translationX(translationX);
			}
			if(translationY != -1) {
				animator.translationY(translationY);
			}
			animator.scaleX(scaleX);
			animator.scaleY(scaleY);
		UIHelper.show(view);
		}
	}

    /**
     * Slide in view specified by direction
     */
    public static void slideIn(final View view, @AnimationDirection int direction, final Runnable completionListener)
    {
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
		// A view that is already hidden only has its completion run.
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
							// The view is hidden before the completion runs, so the completion
							// sees it hidden.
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

        // Alpha 1 keeps the view opaque while it slides; it disappears only when hidden at the
        // end.
        animateOut(view, translationX, translationY, scaleX, scaleY, completionListener, defaultDuration, 1.f);
    }

    /** The easing of the add buttons' moves. */
    public static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Moves the view to the given translation and scale in shortDuration; the view stays shown.
     */
    public static void moveAndScale(final View view, float translationX, float translationY, float scaleX, float scaleY,
                                    final Runnable completionListener, Interpolator interpolator) {
        // Passing the current alpha leaves opacity unchanged.
        moveScaleAndFade(view, translationX, translationY, scaleX, scaleY, completionListener, interpolator, view.getAlpha());
    }

    /**
     * Like moveAndScale, and fades the view to alpha on the way.
     */
    public static void moveScaleAndFade(final View view, float translationX, float translationY, float scaleX, float scaleY,
                                        final Runnable completionListener, Interpolator interpolator, float alpha) {
        // There is no visibility check here, and the shown or hidden state is never changed.
        view.animate().setDuration(shortDuration).setInterpolator(interpolator)
                .translationX(translationX).translationY(translationY).scaleX(scaleX).scaleY(scaleY).alpha(alpha)
                .setListener(new UIHelper.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (completionListener != null) {
                            completionListener.run();
                        }
                    }
                });
    }

    /**
     * Moves the view to the given translation and scale in duration milliseconds, fully opaque.
     */
    public static void animateTo(final View view, float translationX, float translationY, float scaleX, float scaleY,
                                 final Runnable completionListener, long duration) {
        // Forces alpha to 1, so a faded view becomes opaque again.
        animateToWithAlpha(view, translationX, translationY, scaleX, scaleY, completionListener, duration, 1.0f);
    }

    /**
     * Like animateTo, and fades the view to alpha on the way.
     */
    public static void animateToWithAlpha(final View view, float translationX, float translationY, float scaleX, float scaleY,
                                          final Runnable completionListener, long duration, float alpha) {
        view.animate().setDuration(duration)
                .translationX(translationX).translationY(translationY).scaleX(scaleX).scaleY(scaleY).alpha(alpha)
                .setListener(new UIHelper.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (completionListener != null) {
                            completionListener.run();
                        }
                    }
                });
    }

    // ---- the same animations under the names the callers use ----

    public static final long DEFAULT_DURATION = defaultDuration;

    public static void animate(final View view, float translationX, float translationY, float scaleX, float scaleY,
                               final Runnable completionListener, long duration) {
        animateTo(view, translationX, translationY, scaleX, scaleY, completionListener, duration);
    }

    public static void animateWithAlpha(final View view, float translationX, float translationY, float scaleX, float scaleY,
                                        final Runnable completionListener, long duration, float alpha) {
        animateToWithAlpha(view, translationX, translationY, scaleX, scaleY, completionListener, duration, alpha);
    }

    /** animateIn at full size. */
    public static void animateIn(final View view, float translationX, float translationY,
                                 final Runnable completionListener, long duration) {
        // Fixes the scale at 1, so the view ends at its normal size.
        animateIn(view, translationX, translationY, 1.f, 1.f, completionListener, duration);
    }

    /** animateOut at full size. */
    public static void animateOut(final View view, float translationX, float translationY,
                                  final Runnable completionListener, long duration, float alpha) {
        animateOut(view, translationX, translationY, 1.f, 1.f, completionListener, duration, alpha);
    }

    // ---- single properties ----

    public static void animateAlpha(final View view, float fromAlpha, float toAlpha, Animator.AnimatorListener listener) {
        // Unlike the ViewPropertyAnimator paths, this starts from the given fromAlpha rather than
        // the current one.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha);
        animator.setDuration(shortDuration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public static void animateRotation(final View view, float fromDegrees, float toDegrees, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, fromDegrees, toDegrees);
        animator.setDuration(shortDuration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public static void rotate(final View view, float fromDegrees, float toDegrees, Animator.AnimatorListener listener) {
        animateRotation(view, fromDegrees, toDegrees, listener);
    }

    /** Grows or shrinks the view's layout height to the given pixels. */
    public static void animateHeight(final View view, int toHeight, Animator.AnimatorListener listener) {
        // Starts from the current measured height and writes the layout params on each frame,
        // which forces a relayout; the view must already have layout params. From 200 to 0 it
        // shrinks over shortDuration.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), toHeight);
        animator.setDuration(shortDuration);
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) animation.getAnimatedValue();
            view.setLayoutParams(params);
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public static void animateViewHeight(final View view, int toHeight, Animator.AnimatorListener listener) {
        animateHeight(view, toHeight, listener);
    }

    public static void animateTextColor(final TextView textView, int fromColor, int toColor) {
        // ArgbEvaluator blends each colour channel separately; plain int interpolation between two
        // colours would pass through unrelated colours.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(shortDuration);
        animator.addUpdateListener(animation -> textView.setTextColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    public static void animateColorFilter(final ImageView imageView, int fromColor, int toColor, long duration) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        // setColorFilter with a colour tints using SRC_ATOP and replaces any earlier filter.
        animator.addUpdateListener(animation -> imageView.setColorFilter((int) animation.getAnimatedValue()));
        animator.start();
    }

    /** From grey (0) to full colour (1), or back. */
    public static void animateSaturation(final ImageView imageView, float fromSaturation, float toSaturation) {
        ValueAnimator animator = ValueAnimator.ofFloat(fromSaturation, toSaturation);
        animator.setDuration(shortDuration);
        animator.addUpdateListener(animation -> {
            // A new matrix is built on each frame; saturation 0 is grey and 1 leaves colours
            // unchanged.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation((float) animation.getAnimatedValue());
            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
        });
        animator.start();
    }

    /** Fades a freshly set image in. */
    public static void animateDrawable(final Drawable drawable) {
        if (drawable == null) {
            return;
        }
        // The "alpha" property reaches Drawable.setAlpha, whose range is 0 to 255, not 0 to 1.
        ObjectAnimator animator = ObjectAnimator.ofInt(drawable, "alpha", 0, 255);
        animator.setDuration(shortDuration);
        animator.start();
    }

    public static void startDrawableAnimation(final Drawable drawable) {
        animateDrawable(drawable);
    }

    public static void fadeIn(final Drawable drawable) {
        animateDrawable(drawable);
    }

    /** Fades a shown view out and hides it, or shows a hidden one and fades it in. */
    public static void toggleVisibility(final View view, long duration) {
        // A shown view fades to 0 and is hidden at the end, keeping alpha 0. A hidden view is set
        // to alpha 0 before it is shown, so the fade starts from transparent.
        if (UIHelper.isVisible(view)) {
            view.animate().setDuration(duration).alpha(0f).setListener(new UIHelper.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    UIHelper.hide(view);
                }
            });
        } else {
            view.setAlpha(0f);
            UIHelper.show2(view);
            // Clearing the listener stops a hide listener left from an earlier fade-out from
            // hiding the view again when this fade-in ends.
            view.animate().setDuration(duration).alpha(1f).setListener(null);
        }
    }
}
