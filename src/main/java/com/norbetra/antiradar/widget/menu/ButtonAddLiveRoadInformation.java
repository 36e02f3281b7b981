/*
 * Controls one image button of the expandable menu, built on BaseMenuButton's flags and scale
 * helpers. animateToState sends the icon to a fixed expanded spot over 500 ms, or to one collapsed
 * spot scaled by the base factors. animateFlyIn brings the icon back to its origin and leaves it
 * visible only when the given type equals its index. updateIcon keeps the highlighted drawable
 * back for a second and drops it if a newer call arrives in that time.
 */
package com.norbetra.antiradar.widget.menu;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import unnamed.ThemeAttrResolver;
import com.norbetra.antiradar.util.UIHelper;

import unnamed.MainThreadHandler;

public class ButtonAddLiveRoadInformation extends BaseMenuButton {
    private boolean highlighted, animated;
    @NonNull
    private final ImageView icon;
    private int menuIndex;
    private int iconRequest;

    public ButtonAddLiveRoadInformation(Activity appActivity, @NonNull View mButton, @NonNull View.OnClickListener onMenuClick, boolean isSelected, int menuIndex) {
        this.activity = appActivity;
        this.icon = (ImageView) mButton;
        icon.setOnClickListener(onMenuClick);
        this.menuIndex = menuIndex;

        updateIcon(isSelected);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void animateToState(boolean isSelected) {
        expanded = isSelected;

        int type = Setting.getDefaultMenuButton();

        // No early return here, so every instance animates on both expand and collapse.
        if (isSelected) {

            // Fixed expanded spot at scale 1 over 500 ms, one step in the 100 to 600 ms range the
            // menu buttons use.
            AnimationHelper.animateTo(icon, SystemHelper.dpToPx(activity.getResources(), -205.0f), SystemHelper.dpToPx(activity.getResources(), -115.0f), 1.0f, 1.0f, null, 500);

        } else {
            // The collapsed target -160 dp, -22 dp is the spot ButtonAddCamera uses for default
            // index 4, multiplied by getXFactor and getYFactor.
            AnimationHelper.animateTo(icon, SystemHelper.dpToPx(activity.getResources(), -160.0f) * getXFactor(), SystemHelper.dpToPx(activity.getResources(), -22.0f) * getYFactor(), getMenuScale(), getMenuScale(), null, AnimationHelper.defaultDuration);

        }

        animated = true;
        // With default index 2 and menuIndex 3 this becomes true, so the next animateFlyIn uses
        // getReturnScale instead of 1.
        scaleOnReturn = menuIndex != type;
    }

    public void setIconVisible(boolean visible) {
        UIHelper.setVisible(visible, icon);
    }

    public void updateVisibility(int type) {
        UIHelper.setVisible(type == menuIndex, icon);
    }

    public void saveSetting() {
        Setting.setDefaultMenuButton(menuIndex);
    }

    /**
     * Schedules its own reset after highlightDuration; that reset calls updateIcon(false), which
     * also cancels a highlight still waiting out its 1000 ms.
     */
    public void highlightTemporarily(boolean highlight) {
        highlighted = highlight;

        updateIcon(highlight);

        if (!highlight)
            return;

        MainThreadHandler.runDelayed(new Runnable() {
            @Override
            public void run() {
                highlightTemporarily(false);
            }
        }, highlightDuration);
    }

    public void animateFlyIn(final int type) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setIconVisible(type == menuIndex);
            }
        };
        // Flags clear as soon as the fly-in starts; the visibility update runs only when the
        // animation ends.
        float diameterScale = scaleOnReturn ? getReturnScale() : 1.0f;

        AnimationHelper.animateToWithAlpha(icon, 0, 0, diameterScale, diameterScale, runnable, AnimationHelper.defaultDuration, (float) (type == menuIndex ? 1 : 0));
        scaleOnReturn = false;
        animated = false;
    }

    public void updateIcon(boolean highlight) {
        // Each call takes a new number; the delayed runnable compares it with iconRequest and
        // applies the highlight only if it is still the latest.
        final int request = ++iconRequest;
        if (highlight) {
            MainThreadHandler.runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (request == iconRequest) {
                        Drawable icon_add_from_map_menu_highlighted = icon.getResources().getDrawable(ThemeAttrResolver.resolveResourceId(icon.getContext(), R.attr.cameraMenuButtonHighlighted));
                        icon.setImageDrawable(icon_add_from_map_menu_highlighted);
                    }
                }
            }, 1000);
        } else {
            Drawable icon_add_from_map_menu = icon.getResources().getDrawable(ThemeAttrResolver.resolveResourceId(icon.getContext(), R.attr.newsMenuButton));
            icon.setImageDrawable(icon_add_from_map_menu);
        }
    }
}
