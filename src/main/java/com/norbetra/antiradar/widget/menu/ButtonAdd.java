/*
 * Drives one add-object image button that belongs to one of six positions and shows one object
 * type. setSelected animates the view through AnimationHelper.animateIn, using per-position dp
 * offsets converted to pixels and scaled by factors that depend on display size and orientation;
 * hide animates it back. The default button is the one whose buttonIndex equals the type stored in
 * Setting, and saveAsDefault writes this button's index there. setShown and updateIcon post
 * delayed runnables to MainThreadHandler, and generation counters make a runnable act only if no
 * later call has happened.
 */
package com.norbetra.antiradar.widget.menu;

import unnamed.MainThreadHandler;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.UIHelper;

public class ButtonAdd {
    /**
     * Static, so one delay is shared by every instance; setShown passes it to
     * MainThreadHandler.runDelayed.
     */
    public static long timeout = 10000;
    /**
     * Set by setSelected when this is not the default button, so hide shrinks it to the small
     * scale; hide clears it.
     */
    protected boolean scaled;
    protected boolean selected;
    protected AddObjectButtonPosition position;
    protected AddObjectButtonType type;
    protected Activity activity;
    private final ImageView imageView;
    private boolean shown;
    private boolean animated;
    private int buttonIndex;
    /**
     * Bumped on each setShown(true); a pending timeout acts only if it still matches.
     */
    private int showGeneration;
    /**
     * Bumped on every updateIcon call, so only the latest pending icon swap can run.
     */
    private int iconGeneration;

    public enum AddObjectButtonPosition {
        PositionFirst,
        PositionSecond,
        PositionThird,
        PositionFourth,
        PositionFifth,
        PositionSixth
    }

    public enum AddObjectButtonType {
        StationaryCamera,
        LiveRoadAccident,
        LiveRoadInformation,
        LiveRoadWorks,
        LiveSpeedCamera,
        LiveTrafficPost
    }

    public ButtonAdd(Activity activity, View button, View.OnClickListener listener, boolean visible, int buttonIndex, AddObjectButtonPosition position, AddObjectButtonType type) {
        this.position = position;
        this.type = type;
        this.activity = activity;
        this.imageView = (ImageView) button;
        this.imageView.setOnClickListener(listener);
        this.buttonIndex = buttonIndex;
        updateIcon(visible);
    }

    /**
     * Vertical offsets in dp used when the button is selected; PositionSixth has no case and gets
     * 0.
     */
    private int getPositionOffsetY() {
        switch (position) {
            case PositionFirst:
                return -35;
            case PositionSecond:
                return -88;
            case PositionThird:
                return -150;
            case PositionFourth:
                return -205;
            case PositionFifth:
                return -240;
            default:
                return 0;
        }
    }

    /**
     * Delay passed to animateIn when selecting. PositionSixth starts first, at 100, and the others
     * follow in steps of 100 from 200.
     */
    private int getAnimationDelay() {
        switch (position) {
            case PositionFirst:
                return 200;
            case PositionSecond:
                return 300;
            case PositionThird:
                return 400;
            case PositionFourth:
                return 500;
            case PositionFifth:
                return 600;
            case PositionSixth:
                return 100;
            default:
                return 0;
        }
    }

    /**
     * Vertical offset in dp used as animateIn's second offset argument in the selected animation.
     */
    private int getPositionOffsetYSmall() {
        switch (position) {
            case PositionFirst:
                return -112;
            case PositionSecond:
                return -150;
            case PositionThird:
                return -150;
            case PositionFourth:
                return -115;
            case PositionFifth:
                return -60;
            case PositionSixth:
                return -62;
            default:
                return 0;
        }
    }

    /**
     * Horizontal slide target in dp for deselecting, one per position; PositionSixth gets 0.
     */
    private int getSlideX() {
        switch (position) {
            case PositionFirst:
                return -10;
            case PositionSecond:
                return -67;
            case PositionThird:
                return -122;
            case PositionFourth:
                return -160;
            case PositionFifth:
                return -180;
            default:
                return 0;
        }
    }

    /**
     * Same values as getSlideX, keyed by button index 1 to 5 instead of position; any other index
     * gives 0.
     */
    private int getSlideXForSetting(int buttonIndex) {
        switch (buttonIndex) {
            case 1:
                return -10;
            case 2:
                return -67;
            case 3:
                return -122;
            case 4:
                return -160;
            case 5:
                return -180;
            default:
                return 0;
        }
    }

    private int getSlideY() {
        switch (position) {
            case PositionFirst:
                return -142;
            case PositionSecond:
                return -122;
            case PositionThird:
                return -80;
            case PositionFourth:
                return -22;
            case PositionFifth:
                return 40;
            default:
                return 0;
        }
    }

    /**
     * Mirrors getSlideY by index, so the sixth button can slide to the default button's slot.
     */
    private int getSlideYForSetting(int buttonIndex) {
        switch (buttonIndex) {
            case 1:
                return -142;
            case 2:
                return -122;
            case 3:
                return -80;
            case 4:
                return -22;
            case 5:
                return 40;
            default:
                return 0;
        }
    }

    /**
     * Example: a 480x800 display has 480 as its smaller side, so it gets 0.7; a 720x1280 display
     * gets 1.
     */
    protected float getSmallScale() {
        Point displaySize = SystemHelper.getDisplaySize(activity);
        int minSize = Math.min(displaySize.x, displaySize.y);
        return minSize <= 480 ? 0.7f : 1;
    }

    protected float getLargeScale() {
        Point displaySize = SystemHelper.getDisplaySize(activity);
        int minSize = Math.min(displaySize.x, displaySize.y);
        return minSize <= 480 ? 1.3f : 1.4f;
    }

    /**
     * Example: a 720x1280 display in portrait gets 1.3, and in landscape 1.5.
     */
    protected float getWidthFactor() {
        Point displaySize = SystemHelper.getDisplaySize(activity);
        int minSize = Math.min(displaySize.x, displaySize.y);

        boolean isWQVGA = minSize <= 480;
        int orientation = NavApplication.get().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return isWQVGA ? 1.3f : 1.5f;
        } else {
            return isWQVGA ? 1.1f : 1.3f;
        }
    }

    /**
     * The factor is smallest in landscape on a display whose smaller side is at most 480 (1), and
     * largest in portrait on a larger one (1.9).
     */
    protected float getHeightFactor() {
        Point displaySize = SystemHelper.getDisplaySize(activity);
        int minSize = Math.min(displaySize.x, displaySize.y);

        boolean isWQVGA = minSize <= 480;
        int orientation = NavApplication.get().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return isWQVGA ? 1 : 1.2f;
        } else {
            return isWQVGA ? 1.3f : 1.9f;
        }
    }

    public boolean isDefaultButton() {
        return buttonIndex == Setting.getAddLiveObjectButtonType();
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isAnimated() {
        return animated;
    }

    /**
     * The selected flag is stored before the checks below, even when the method returns early.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        int defaultType = Setting.getAddLiveObjectButtonType();
        // A deselected sixth button that is also the default does not animate, and animated and
        // scaled keep their old values.
        if (position == AddObjectButtonPosition.PositionSixth && !selected) {
            if (defaultType == buttonIndex) {
                return;
            }
        }

        if (selected) {
            AnimationHelper.animateIn(imageView, SystemHelper.dpToPx(activity.getResources(), getPositionOffsetY()), SystemHelper.dpToPx(activity.getResources(), getPositionOffsetYSmall()), 1, 1, null, getAnimationDelay());
        } else {
            if (position == AddObjectButtonPosition.PositionSixth) {
                // The sixth button takes the slide target of the default index. Example: default 3
                // gives -122 dp times the width factor and -80 dp times the height factor, at the
                // large scale.
                AnimationHelper.animateIn(imageView, SystemHelper.dpToPx(activity.getResources(), getSlideXForSetting(defaultType)) * getWidthFactor(), SystemHelper.dpToPx(activity.getResources(), getSlideYForSetting(defaultType)) * getHeightFactor(), getLargeScale(), getLargeScale(), null, AnimationHelper.shortDuration);
            } else {
                AnimationHelper.animateIn(imageView, SystemHelper.dpToPx(activity.getResources(), getSlideX()) * getWidthFactor(), SystemHelper.dpToPx(activity.getResources(), getSlideY()) * getHeightFactor(), getLargeScale(), getLargeScale(), null, AnimationHelper.shortDuration);
            }
        }
        animated = true;
        // Non-default buttons are marked scaled, so hide later animates them to getSmallScale.
        scaled = buttonIndex != defaultType;
    }

    public void setImageVisible(boolean visible) {
        UIHelper.setVisibleOrGone(visible, imageView);
    }

    /**
     * Shows the view only when the given type equals this button's index; otherwise the view is
     * set gone.
     */
    public void updateVisibility(int defaultType) {
        boolean visible = defaultType == buttonIndex;
        UIHelper.setVisibleOrGone(visible, imageView);
    }

    public void saveAsDefault() {
        Setting.setAddLiveObjectButtonType(buttonIndex);
    }

    public void setShown(boolean visible) {
        this.shown = visible;
        // Passing the same flag to updateIcon means a false call bumps iconGeneration and cancels
        // any pending swap to the disabled icon.
        updateIcon(visible);

        if (!visible) {
            return;
        }

        // Each true call restarts the timeout; timers from earlier calls do nothing.
        final int generation = ++showGeneration;
        MainThreadHandler.runDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation == showGeneration) {
                    setShown(false);
                }
            }
        }, timeout);
    }

    /**
     * The callback runs after the out animation and leaves only the default button visible. The
     * last argument is 1 for the default button and 0 for the others.
     */
    public void hide(final int defaultType) {
        Runnable onHidden = new Runnable() {
            @Override
            public void run() {
                setImageVisible(defaultType == buttonIndex);
            }
        };
        // Example: a scaled button on a display whose smaller side is at most 480 animates out to
        // scale 0.7; an unscaled one goes to 1.
        float scale = scaled ? getSmallScale() : 1;
        AnimationHelper.animateOut(imageView, 0, 0, scale, scale, onHidden, AnimationHelper.shortDuration, defaultType == buttonIndex ? 1 : 0);
        animated = false;
        scaled = false;
    }

    public void updateIcon(boolean visible) {
        // The disabled theme icon is set after a 1000 ms delay, unless a later call comes first.
        final int generation = ++iconGeneration;
        if (visible) {
            MainThreadHandler.runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (generation != iconGeneration) {
                        return;
                    }
                    int addObjectIconDisabledResId = ThemeManager.resolveThemeResourceId(imageView.getContext(), R.attr.addObjectIconDisabled);
                    imageView.setImageDrawable(imageView.getResources().getDrawable(addObjectIconDisabledResId));
                }
            }, 1000);
        } else {
            // The type's icon is set at once, and the counter bump above stops an earlier pending
            // swap from replacing it.
            imageView.setImageDrawable(imageView.getResources().getDrawable(ThemeManager.resolveThemeResourceId(imageView.getContext(), getIconResId())));
        }
    }

    /**
     * Returns a theme attribute, not a drawable id; updateIcon resolves it through ThemeManager.
     * StationaryCamera and any unmatched type share the same icon.
     */
    private int getIconResId() {
        int addObjectIconResId;
        switch (type) {
            case LiveRoadAccident:
                addObjectIconResId = R.attr.addObjectIconLiveRoadAccident;
                break;
            case LiveRoadInformation:
                addObjectIconResId = R.attr.addObjectIconLiveRoadInformation;
                break;
            case LiveRoadWorks:
                addObjectIconResId = R.attr.addObjectIconLiveRoadWorks;
                break;
            case LiveSpeedCamera:
                addObjectIconResId = R.attr.addObjectIconLiveSpeedCamera;
                break;
            case LiveTrafficPost:
                addObjectIconResId = R.attr.addObjectIconLiveTrafficPost;
                break;
            case StationaryCamera:
            default:
                addObjectIconResId = R.attr.addObjectIconStationaryCamera;
                break;
        }
        return addObjectIconResId;
    }
}
