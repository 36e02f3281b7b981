/*
 * Wraps an ImageView as the map display mode toggle: the constructor casts the view, attaches the
 * caller's click handler and shows the icon for the current mode. Callers refresh the icon through
 * updateIcon after each mode change, and onAppear and onFade animate its alpha between opaque and
 * the shared faded value.
 */
package com.norbetra.antiradar.widget.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;

/**
 * Представляет кнопку типа "Переключить режим отображения карты".
 */
public class Button2d3d implements ButtonInPosition.OnFadeControlObserver {

    private final ImageView icon;

    public Button2d3d(View view, View.OnClickListener onClickListener, boolean currentIs2D) {
        // The passed view must be an ImageView, or this cast throws ClassCastException.
        icon = (ImageView) view;
        icon.setOnClickListener(onClickListener);
        updateIcon(currentIs2D);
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

    public void updateIcon(boolean current2D) {
        icon.setImageDrawable(ContextCompat.getDrawable(icon.getContext(), current2D ? R.drawable.ivc_map_2d : R.drawable.ivc_map_3d));
    }

    @Override
    public void onAppear() {
        // The empty listener replaces any listener still set on the view's reused animator, so
        // nothing extra runs when this fade-in ends.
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
