/*
 * Controls one image button of an expandable menu, using the position, scale and flag members of
 * BaseMenuButton. animateToState moves the icon either to its expanded spot or, on collapse, to a
 * spot chosen by the default menu index stored in Setting. animateFlyIn brings the icon back to
 * its origin and leaves it visible only when it matches the given type. updateIcon swaps the
 * drawable, delaying the highlighted one by a second and dropping it if a newer call came first.
 * Unlike the sibling buttons, this one stays where it is on collapse when it is itself the
 * default.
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

public class ButtonAddCamera extends BaseMenuButton {

    /**
     * animated is true from animateToState until the next animateFlyIn; highlighted mirrors the
     * last highlightTemporarily argument.
     */
    private boolean highlighted, animated;
    @NonNull
    private final ImageView icon;
    private int menuIndex;
    /**
     * Counts updateIcon calls so a delayed highlight can tell whether it is still the latest
     * request.
     */
    private int iconRequest;

    public ButtonAddCamera(Activity appActivity, @NonNull View mButton, @NonNull View.OnClickListener onMenuClick, boolean isSelected, int menuIndex) {
        this.activity = appActivity;
        this.icon = (ImageView) mButton;
        icon.setOnClickListener(onMenuClick);
        this.menuIndex = menuIndex;

        updateIcon(isSelected);
    }

    /**
     * True when this button's index is the default saved in Setting, whatever the menu's open
     * state.
     */
    public boolean isSelected() {
        return menuIndex == Setting.getDefaultMenuButton();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isAnimated() {
        return animated;
    }

    /**
     * The flag means expand; it is copied into expanded before the early return below.
     */
    public void animateToState(boolean isSelected) {
        expanded = isSelected;

        int type = Setting.getDefaultMenuButton();

        // On collapse the default button keeps its place, and animated and scaleOnReturn stay as
        // they were.
        if (!isSelected && type == menuIndex) return;

        final boolean isBeginning = isSelected;

        if (isBeginning) {

            // The expanded spot is a fixed offset at scale 1 over 100 ms, shorter than the 300 to
            // 600 ms the sibling buttons use.
            AnimationHelper.animateTo(icon, SystemHelper.dpToPx(activity.getResources(),  -0.0f), SystemHelper.dpToPx(activity.getResources(), -62.0f), 1.0f, 1.0f, null, 100);

        } else if (type == 1) {

            // On collapse the target depends on the default index 1 to 5 and is multiplied by the
            // base class factors; with default 3 this icon goes to -122 dp, -80 dp. Any other
            // index starts no animation but still marks the button animated.
            AnimationHelper.animateTo(icon, SystemHelper.dpToPx(activity.getResources(), -10.0f) * getXFactor(), SystemHelper.dpToPx(activity.getResources(), -142.0f) * getYFactor(), getMenuScale(), getMenuScale(), null, AnimationHelper.defaultDuration);

        } else if (type == 2) {

            AnimationHelper.animateTo(icon, SystemHelper.dpToPx(activity.getResources(), -67.0f) * getXFactor(), SystemHelper.dpToPx(activity.getResources(), -122.0f) * getYFactor(), getMenuScale(), getMenuScale(), null, AnimationHelper.defaultDuration);

        } else if (type == 3) {

            AnimationHelper.animateTo(icon, SystemHelper.dpToPx(activity.getResources(), -122.0f) * getXFactor(), SystemHelper.dpToPx(activity.getResources(), -80.0f) * getYFactor(), getMenuScale(), getMenuScale(), null, AnimationHelper.defaultDuration);

        } else if (type == 4) {

            AnimationHelper.animateTo(icon, SystemHelper.dpToPx(activity.getResources(), -160.0f) * getXFactor(), SystemHelper.dpToPx(activity.getResources(), -22.0f) * getYFactor(), getMenuScale(), getMenuScale(), null, AnimationHelper.defaultDuration);

        } else if (type == 5) {

            AnimationHelper.animateTo(icon, SystemHelper.dpToPx(activity.getResources(), -180.0f) * getXFactor(), SystemHelper.dpToPx(activity.getResources(), 40.0f) * getYFactor(), getMenuScale(), getMenuScale(), null, AnimationHelper.defaultDuration);

        }

        animated = true;
        // Non-default buttons shrink to the return scale on the next fly-in; the default one comes
        // back at full size.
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
     * Sets the highlight and schedules its own reset after highlightDuration. The reset goes
     * through updateIcon(false), which also discards a highlight still in its one-second wait, so
     * a highlightDuration under 1000 ms means the highlighted drawable never appears.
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

    /**
     * Returns the icon to 0,0, fading to alpha 1 for the matching type and 0 otherwise; the end
     * runnable then sets visibility to match. Both flags reset at call time, not when the
     * animation ends.
     */
    public void animateFlyIn(final int type) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setIconVisible(type == menuIndex);
            }
        };

        float diameterScale = scaleOnReturn ? getReturnScale() : 1.0f;

        AnimationHelper.animateToWithAlpha(icon, 0, 0, diameterScale, diameterScale, runnable, AnimationHelper.defaultDuration, (float) (type == menuIndex ? 1 : 0));
        scaleOnReturn = false;
        animated = false;
    }

    public void updateIcon(boolean highlight) {
        // With a highlight call taking request 1 and a plain call 300 ms later raising iconRequest
        // to 2, the normal icon is set at once, and at 1000 ms the first runnable sees 1 != 2 and
        // does nothing.
        final int request = ++iconRequest;
        if (highlight) {
            MainThreadHandler.runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (request == iconRequest) {
                        Drawable icon_add_camera_menu_highlighted = icon.getResources().getDrawable(ThemeAttrResolver.resolveResourceId(icon.getContext(), R.attr.cameraMenuButtonHighlighted));
                        icon.setImageDrawable(icon_add_camera_menu_highlighted);
                    }
                }
            }, 1000);
        } else {
            Drawable icon_add_camera_menu = icon.getResources().getDrawable(ThemeAttrResolver.resolveResourceId(icon.getContext(), R.attr.cameraMenuButton));
            icon.setImageDrawable(icon_add_camera_menu);
        }
    }
}
