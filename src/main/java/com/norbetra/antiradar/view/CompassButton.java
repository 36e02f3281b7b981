/*
 * Wraps the compass ImageView: it sets a fill scale type, pins the view to the start or end edge
 * of its RelativeLayout parent, toggles visibility and follows the map controls' fade cycle by
 * animating alpha. It starts end-aligned, and setAlignment switches sides.
 */
package com.norbetra.antiradar.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.menu.ButtonInPosition;

/**
 * Button that handles compass controls
 */
public class CompassButton implements ButtonInPosition.OnFadeControlObserver {

    private final ImageView icon;

    /**
     * The view must be an ImageView, and its layout params must be RelativeLayout.LayoutParams for
     * the alignment methods.
     */
    public CompassButton(View button) {
        icon = (ImageView) button;
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // set initial layout
        alignRight();
    }

    /**
     * Adding one rule and removing the opposite one keeps both from being set at once, which would
     * stretch the view across its parent. START follows layout direction, so in right-to-left
     * layouts this lands on the right.
     */
    private void alignLeft() {
        // change alignment of the image
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
        icon.setLayoutParams(lp);
    }

    private void alignRight() {
        // change alignment of the image
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
        icon.setLayoutParams(lp);
    }

    public ImageView getIcon() {
        return icon;
    }

    public void setVisible(boolean visibility) {
        UIHelper.setVisible(visibility, icon);
    }

    /**
     * Values other than LEFT and RIGHT keep the current side.
     */
    public void setAlignment(MainActivity.ControlAlignment alignment) {
        switch (alignment)
        {
            case LEFT:
                alignLeft();
                break;
            case RIGHT:
                alignRight();
                break;
            default:
                break;
        }
    }

    /**
     * Setting an empty listener replaces any listener left on the icon's animator by an earlier
     * fade.
     */
    @Override
    public void onAppear() {
        icon.animate().alpha(1f).setDuration(ButtonInPosition.FADE_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
    }

    @Override
    public void onFade() {
        icon.animate().alpha(ButtonInPosition.FADED_ALPHA).setDuration(ButtonInPosition.FADE_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });

    }

}
