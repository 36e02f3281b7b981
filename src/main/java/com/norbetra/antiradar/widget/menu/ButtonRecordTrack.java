/*
 * Wraps an ImageView as the track recording control and keeps a recording flag that picks the icon
 * tint: red while recording, the plain drawable otherwise. The constructor stores the flag, draws
 * the icon and pins the button to the parent's end edge. setAlignment later moves it to the start
 * or end edge by swapping RelativeLayout rules, and onAppear and onFade animate its alpha between
 * opaque and the shared faded value.
 */
package com.norbetra.antiradar.widget.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;

/**
 * Представляет кнопку "Управление записью маршрута".
 */
public class ButtonRecordTrack implements ButtonInPosition.OnFadeControlObserver {

    private final ImageView icon;

    /**
     * Changed only through the constructor and setRecording, and each of them redraws the icon
     * right after.
     */
    private boolean recording;

    public ButtonRecordTrack(View view, View.OnClickListener onClickListener, boolean recording) {
        icon = (ImageView) view;
        icon.setOnClickListener(onClickListener);
        UIHelper.initView(icon);
        this.recording = recording;
        updateIcon();
        // Requires the view's layout params to be RelativeLayout.LayoutParams, since both align
        // methods cast them.
        alignRight();
    }

    private void alignLeft() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_START);
        // The opposite rule is removed because keeping both start and end rules would stretch the
        // view across the parent instead of moving it.
        p.removeRule(RelativeLayout.ALIGN_PARENT_END);
        // Setting the params back makes the view lay out again with the changed rules.
        icon.setLayoutParams(p);
    }

    private void alignRight() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_END);
        p.removeRule(RelativeLayout.ALIGN_PARENT_START);
        icon.setLayoutParams(p);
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

    public void setAlignment(MainActivity.ControlAlignment alignment) {
        // Any value other than LEFT or RIGHT leaves the current rules as they are.
        switch (alignment) {
            case LEFT:
                alignLeft();
                break;
            case RIGHT:
                alignRight();
                break;
        }
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        updateIcon();
    }

    public void updateIcon() {
        icon.setImageDrawable(ContextCompat.getDrawable(icon.getContext(), R.drawable.ivc_map_record_track));
        if (recording) {
            icon.setColorFilter(ContextCompat.getColor(icon.getContext(), R.color.red));
        } else {
            icon.clearColorFilter();
        }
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
