/*
 * Wraps an ImageView as the sound toggle: the constructor attaches the caller's click handler and
 * draws the icon for the current sound state, and updateIcon redraws it after each change.
 * setEnabledState disables and hides the button together, while onAppear and onFade animate its
 * alpha between opaque and the shared faded value.
 */
package com.norbetra.antiradar.widget.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;

import unnamed.ThemeAttrResolver;

/**
 * Представляет кнопку типа "Включить/выключить звук".
 */
public class ButtonSoundOnOff implements ButtonInPosition.OnFadeControlObserver {

    private final ImageView icon;

    public ButtonSoundOnOff(View view, View.OnClickListener onClickListener, boolean soundOn) {
        icon = (ImageView) view;
        icon.setOnClickListener(onClickListener);
        updateIcon(soundOn);
    }

    public void setVisible(boolean visible) {
        UIHelper.setVisible(visible, icon);
    }

    /**
     * A disabled button is hidden and takes no taps.
     */
    public void setEnabledState(boolean enabled) {
        icon.setEnabled(enabled);
        setVisible(enabled);
    }

    public void updateIcon(boolean soundOn) {
        icon.setImageDrawable(ContextCompat.getDrawable(icon.getContext(), soundOn ? R.drawable.ivc_map_sound_on : R.drawable.ivc_map_sound_off));
        // The tint comes from a theme attribute rather than a fixed color, so it follows the
        // active theme: ctrlMap while sound is on and mainRed while it is off. It is always set
        // and never cleared, because each state has its own tint.
        icon.setColorFilter(ThemeAttrResolver.resolveColor(icon.getContext(), soundOn ? R.attr.ctrlMap : R.attr.mainRed));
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
