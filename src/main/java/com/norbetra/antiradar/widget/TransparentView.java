/*
 * A frame that fades in to 40% opacity on show and fades out on hide, and that consumes every
 * touch event it gets. A touch down hides it unless a listener is set and returns false. Each fade
 * attaches a one-shot listener that calls UIHelper on the view when the animation ends and then
 * removes itself from the animation.
 */
package com.norbetra.antiradar.widget;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;

public class TransparentView extends FrameLayout
{
    /**
     * Read once when the class loads, so the application object has to be available before this
     * view is first used.
     */
    private static final int animDuration = NavApplication.get()
                                                          .getResources()
                                                          .getInteger(R.integer.anim_duration);

    private Listener touchListener;

    public TransparentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private final Animator.AnimatorListener showListener = new UIHelper.SimpleAnimatorListener()
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            UIHelper.show(TransparentView.this);

            animation.removeListener(this);
        }
    };

    public void show()
    {
        // Starting from transparent makes every show fade from 0 to 0.4, even when a hide was
        // still running.
        setAlpha(0);
        UIHelper.show(TransparentView.this);

        animate().alpha(0.4f)
                 .setDuration(animDuration)
                 .setListener(showListener)
                 .start();
    }

    private final Animator.AnimatorListener hideListener = new UIHelper.SimpleAnimatorListener()
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            UIHelper.hide(TransparentView.this);

            animation.removeListener(this);
        }
    };

    public void hide()
    {
        // Jumping to 0.4 first makes every hide fade from 0.4 to 0 over the same duration,
        // whatever the current alpha.
        setAlpha(0.4f);

        animate().alpha(0)
                 .setDuration(animDuration)
                 .setListener(hideListener)
                 .start();
    }

    public void setTouchListener(Listener listener)
    {
        touchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        // Moves and ups are consumed without acting, so one gesture starts at most one hide and
        // views behind never see the touch.
        if (action != MotionEvent.ACTION_DOWN)
        {
            return true;
        }

        // Without a listener a touch always hides; with one, a false return keeps the overlay
        // shown.
        if (null == touchListener || touchListener.onTouch())
        {
            hide();
        }

        return true;
    }

    public interface Listener
    {
        boolean onTouch();
    }
}
