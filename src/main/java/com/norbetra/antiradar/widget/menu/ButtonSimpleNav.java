/*
 * Wraps an ImageView as the simple navigation button and gives it separate handlers for a tap and
 * a long press. It keeps no icon state, only visibility and the alpha animations that onAppear and
 * onFade run between opaque and the shared faded value.
 */
package com.norbetra.antiradar.widget.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

import com.norbetra.antiradar.util.UIHelper;

/**
 * Представляет кнопку простой навигации.
 */
public class ButtonSimpleNav implements ButtonInPosition.OnFadeControlObserver {

    private final ImageView icon;

    public ButtonSimpleNav(View view, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        icon = (ImageView) view;
        icon.setOnClickListener(onClickListener);
        // Whether a long press also fires the tap handler depends on the value this long click
        // listener returns.
        icon.setOnLongClickListener(onLongClickListener);
    }

    public void setVisible(boolean visible) {
        UIHelper.setVisible(visible, icon);
    }

    @Override
    public void onAppear() {
        icon.animate().alpha(1).setDuration(ButtonInPosition.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
    }

    @Override
    public void onFade() {
        icon.animate().alpha(ButtonInPosition.FADE_ALPHA).setDuration(ButtonInPosition.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
    }
}
