/*
 * Drives a pair of ImageViews for the road object button: the primary icon takes taps and can
 * change its image, while the secondary one is only shown, hidden and animated. Their visibility
 * is set separately, but onAppear and onFade always animate both icons' alpha together, between
 * opaque and the shared faded value.
 */
package com.norbetra.antiradar.widget.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.norbetra.antiradar.util.UIHelper;

/**
 * Класс представляет кнопку объектов на дороге
 */
public class ButtonRoadObject implements ButtonInPosition.OnFadeControlObserver {

    private final ImageView primaryIcon;
    private final ImageView secondaryIcon;

    public ButtonRoadObject(View primaryView, View secondaryView, View.OnClickListener onClickListener) {
        primaryIcon = (ImageView) primaryView;
        secondaryIcon = (ImageView) secondaryView;
        // Only the primary icon gets the click handler, so taps on the secondary icon are not
        // handled here.
        primaryIcon.setOnClickListener(onClickListener);
    }

    public void setSecondaryVisible(boolean visible) {
        UIHelper.setVisible(visible, secondaryIcon);
    }

    public void setPrimaryVisible(boolean visible) {
        UIHelper.setVisible(visible, primaryIcon);
    }

    public void setIcon(@DrawableRes int resId) {
        // Replaces only the primary image, and the secondary icon keeps whatever image it already
        // has.
        primaryIcon.setImageResource(resId);
    }

    @Override
    public void onAppear() {
        primaryIcon.animate().alpha(1).setDuration(ButtonInPosition.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        secondaryIcon.animate().alpha(1).setDuration(ButtonInPosition.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
    }

    @Override
    public void onFade() {
        // A new alpha animation on a view takes over from any running one, so quick fade and
        // appear calls end at the alpha of the last call.
        primaryIcon.animate().alpha(ButtonInPosition.FADE_ALPHA).setDuration(ButtonInPosition.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        secondaryIcon.animate().alpha(ButtonInPosition.FADE_ALPHA).setDuration(ButtonInPosition.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
    }
}
