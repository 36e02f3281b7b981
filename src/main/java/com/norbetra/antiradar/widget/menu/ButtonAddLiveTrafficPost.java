/*
 * Drives a menu icon for adding a live traffic post: it swaps the icon drawable between active and
 * inactive, animates the icon in when selected and out afterwards, and keeps a post index that is
 * checked against the saved setting. setSelectedAnimated marks the button visible and records
 * whether postIndex differs from the saved index. animateOut uses that flag to pick its scale,
 * then clears it. Setting the button active queues a task that sets it back to inactive after
 * BaseMenuButton.DELAY.
 */
package com.norbetra.antiradar.widget.menu;

import unnamed.MainThreadHandler;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import unnamed.ThemeAttrResolver;
import com.norbetra.antiradar.util.UIHelper;

public class ButtonAddLiveTrafficPost extends BaseMenuButton {
    @NonNull
    private final ImageView icon;
    private boolean active;
    private int postIndex;
    private boolean visible;
    /**
     * Counts updateIcon calls so that a delayed active-drawable swap applies only if no newer call
     * came after it.
     */
    private int iconRequest;
    public ButtonAddLiveTrafficPost(Activity activity, @NonNull View icon, @NonNull View.OnClickListener listener, boolean active, int defaultIndex) {
        this.activity = activity;
        this.active = active;
        this.icon = (ImageView) icon;
        this.icon.setOnClickListener(listener);
        postIndex = defaultIndex;
        updateIcon(active);
    }

    public boolean getActive()
    {
        return active;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setSelectedAnimated(boolean isSelected) {
        selected = isSelected;
        int savedPostIndex = Setting.getSavedPostIndex();
        if (isSelected) {
            AnimationHelper.animate(icon,
                    SystemHelper.dpToPx(activity.getResources(), -35f),
                    SystemHelper.dpToPx(activity.getResources(), -112f), 1, 1, null, 200L);
        } else {

            // When deselecting, the target offsets are multiplied by the base class's
            // getScaleX/getScaleY, and the current alpha is kept.
            AnimationHelper.animate(icon,
                    SystemHelper.dpToPx(activity.getResources(), -10f) * getScaleX(),
                    SystemHelper.dpToPx(activity.getResources(), -142f) * getScaleY(),
                    getAlpha(), getAlpha(), null, AnimationHelper.DEFAULT_DURATION);
        }
        visible = true;
        // Compares against the value read before animating; for example, postIndex 2 against saved
        // 0 sets changed, so animateOut then uses getScale() instead of 1.
        changed = postIndex != savedPostIndex;

    }

    public void setIconVisible(boolean isVisible) {
        UIHelper.setViewVisible(isVisible, icon);
    }

    public void updateIconForIndex(int index) {
        // The icon stays visible only for its own index.
        UIHelper.setViewVisible(index == postIndex, icon);
    }

    public void saveIndex() {
        Setting.setSavedPostIndex(postIndex);
    }

    public void setActive(boolean newActive) {
        this.active = newActive;
        updateIcon(newActive);
        // Only activation queues the reset. The reset's own setActive(false) returns here, so it
        // does not queue again.
        if (!newActive) {
            return;
        }
        // Switch back to the inactive state after a delay
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setActive(false);
            }
        }, BaseMenuButton.DELAY);
    }

    public void animateOut(final int defaultIndex) {
        Runnable onCompleted = new Runnable() {
            @Override
            public void run() {
                setIconVisible(defaultIndex == postIndex);
            }
        };
        float scale = 1;
        if (changed) {
            scale = getScale();
        }

        AnimationHelper.animateWithAlpha(icon, 0, 0, scale, scale,
                onCompleted, AnimationHelper.DEFAULT_DURATION, defaultIndex == postIndex ? 1 : 0);
        visible = false;
        // Reset here, so the next animateOut scales to 1 unless setSelectedAnimated marks a change
        // again.
        changed = false;
    }

    public void updateIcon(boolean newActive) {
        // For example, updateIcon(true) takes request 1. A later updateIcon(false) raises
        // iconRequest to 2, so the pending task sees 1 != 2 and leaves the inactive drawable.
        final int request = ++iconRequest;
        if (newActive) {
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (request == iconRequest) {
                        icon.setImageDrawable(
                                icon.getResources().getDrawable(ThemeAttrResolver.resolve(icon.getContext(), 2130969251)));
                    }
                }
            }, 1000L);
        } else {
            // The inactive drawable is applied at once, with no delay.
            icon.setImageDrawable(
                    icon.getResources().getDrawable(ThemeAttrResolver.resolve(icon.getContext(), 2130969250)));
        }
    }
}
