/*
 * Models one add-object map button. It maps an index to an object type, switching to truck types
 * under warning profile 2, and derives from that type the native type id, the live flag and the
 * icon. It moves the icon between its home spot and a spread offset scaled by screen size and
 * orientation. Taps go to a shared ButtonAddListener after this button registers itself on it.
 * Selection and pencil-icon changes run on MainThreadHandler timers, and each timer acts only if
 * it is still the one stored in its field, so a newer call turns older pending ones into no-ops.
 * animateToPosition sets the animating and needsRefresh flags that animateOut reads and clears.
 */
package com.norbetra.antiradar.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.menu.ButtonInPosition;

import unnamed.MainThreadHandler;

public class ButtonAdd implements ButtonInPosition.OnFadeControlObserver {

    /**
     * Shared by every button: how long a selection lasts and, in AddObjectsView, how long spread
     * buttons wait before returning.
     */
    public static long timeoutMillis = 10000;

    /**
     * PositionFirst to PositionFifth use the same offsets as indices 1 to 5 in getIndexX and
     * getIndexY; PositionSixth is the home spot with zero offset.
     */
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
        LiveTrafficPost,
        TruckFee,
        TruckFeeMobile,
        TruckInspection,
        TruckWeight,
        TruckWeightMobile,
        TruckWeightSize
    }

    protected Activity activity;
    protected AddObjectButtonPosition position;
    protected AddObjectButtonType type;
    private final ImageView icon;
    private int index;
    private int typeId;
    private boolean liveObject;

    private boolean animating;
    private boolean selected;
    /**
     * Latest pending deselect timer; older runnables compare themselves with this field and do
     * nothing once replaced.
     */
    private Runnable deselectTask;
    /**
     * Latest pending pencil-icon swap, checked the same way as deselectTask.
     */
    private Runnable pencilTask;
    /**
     * Set when a button other than the default spreads; animateOut reads it to choose the resting
     * scale, then clears it.
     */
    protected boolean needsRefresh;
    
    /**
     * The type must be set before applyTypeFields and setLiveIcon, since both read it. The click
     * wrapper registers this button on the shared listener before delegating, so a listener
     * serving several buttons knows which one was tapped.
     */
    public ButtonAdd(Activity activity, View icon, final ButtonAddListener listener, boolean live, int index, AddObjectButtonPosition position) {
        this.position = position;
        this.type = typeForIndex(index);
        this.activity = activity;
        this.icon = (ImageView) icon;
        this.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.setButton(ButtonAdd.this);
                listener.getListener().onClick(v);
            }
        });
        this.index = index;
        applyTypeFields(type);
        setLiveIcon(live);
    }

    /**
     * The default label sits on the first case, so any type without its own case, such as
     * TruckWeightMobile, gets the stationary camera icon.
     */
    private @DrawableRes int getIconDrawable() {
        @DrawableRes int res;
        switch (type) {
            default:
            case StationaryCamera:
                res = R.drawable.ivc_stationary_camera_large;
                break;
            case LiveRoadAccident:
                res = R.drawable.ivc_road_accident;
                break;
            case LiveRoadInformation:
                res = R.drawable.ivc_road_information;
                break;
            case LiveRoadWorks:
                res = R.drawable.ivc_road_works;
                break;
            case LiveSpeedCamera:
                res = R.drawable.ivc_mobile_camera;
                break;
            case LiveTrafficPost:
                res = R.drawable.ivc_mobile_post;
                break;
            case TruckFee:
                res = R.drawable.ivc_truck_fee;
                break;
            case TruckFeeMobile:
                res = R.drawable.ivc_truck_fee_mobile;
                break;
            case TruckInspection:
                res = R.drawable.ivc_truck_inspection;
                break;
            case TruckWeight:
                res = R.drawable.ivc_truck_weight;
                break;
            case TruckWeightSize:
                res = R.drawable.ivc_truck_weight_size;
                break;
        }
        return res;
    }

    /**
     * Offsets in dp before density and screen scaling. Example: PositionSecond on a large screen
     * gives -67 × 1.5 = -100.5, and the int cast truncates it to -100.
     */
    private int getPositionX() {
        float res = 0;
        switch (position) {
            case PositionFirst:
                res = -10 * getScale();
                break;
            case PositionSecond:
                res = -67 * getScale();
                break;
            case PositionThird:
                res = -122 * getScale();
                break;
            case PositionFourth:
                res = -160 * getScale();
                break;
            case PositionFifth:
                res = -180 * getScale();
                break;
            case PositionSixth:
                res = 0;
                break;
        }
        return (int)res;
    }

    /**
     * Same offsets as getPositionX but keyed by index 1 to 5; index 0 or any other value gives 0.
     * The camera button uses it to move to the slot of the default index.
     */
    private int getIndexX(int idx) {
        float res = 0;
        switch (idx)
        {
            case 1:
                res = -10 * getScale();
                break;
            case 2:
                res = -67 * getScale();
                break;
            case 3:
                res = -122 * getScale();
                break;
            case 4:
                res = -160 * getScale();
                break;
            case 5:
                res = -180 * getScale();
                break;
        }
        return (int)res;
    }

    /**
     * Same scheme as getPositionX for the vertical offset; PositionFifth is the only positive
     * value.
     */
    private int getPositionY() {
        float res = 0;
        switch (position)
        {
            case PositionFirst:
                res = -142 * getScale();
                break;
            case PositionSecond:
                res = -122 * getScale();
                break;
            case PositionThird:
                res = -80 * getScale();
                break;
            case PositionFourth:
                res = -22 * getScale();
                break;
            case PositionFifth:
                res = 40 * getScale();
                break;
            case PositionSixth:
                res = 0;
                break;
        }
        return (int)res;
    }

    private int getIndexY(int idx) {
        float res = 0;
        switch (idx)
        {
            case 1:
                res = -142 * getScale();
                break;
            case 2:
                res = -122 * getScale();
                break;
            case 3:
                res = -80 * getScale();
                break;
            case 4:
                res = -22 * getScale();
                break;
            case 5:
                res = 40 * getScale();
                break;
        }
        return (int)res;
    }

    // object type id passed to the native engine when the object is added
    private void applyTypeFields(@NonNull AddObjectButtonType type) {
        switch (type) {
            case StationaryCamera:
                this.typeId = 1;
                this.liveObject = false;
                break;
            case LiveRoadAccident:
                this.typeId = 234;
                this.liveObject = true;
                break;
            case LiveSpeedCamera:
                this.typeId = 232;
                this.liveObject = true;
                break;
            case LiveRoadWorks:
                this.typeId = 235;
                this.liveObject = true;
                break;
            case LiveRoadInformation:
                this.typeId = 231;
                this.liveObject = true;
                break;
            case TruckFee:
                this.typeId = 12;
                this.liveObject = false;
                break;
            case LiveTrafficPost:
                this.typeId = 233;
                this.liveObject = true;
                break;
            case TruckFeeMobile:
                this.typeId = 18;
                this.liveObject = false;
                break;
            case TruckInspection:
                this.typeId = 19;
                this.liveObject = false;
                break;
            case TruckWeight:
                this.typeId = 20;
                this.liveObject = false;
                break;
            case TruckWeightSize:
                this.typeId = 22;
                this.liveObject = false;
                break;
        }
    }

    /**
     * Multiplies the dp offsets by 1.5 on large screens, so spread buttons land farther from home.
     */
    private float getScale() {
        float scale = 1.0f;
        if (UIHelper.isLargeScreen()) {
            scale = 1.5f;
        }
        return scale;
    }

    public int getTypeId() {
        return typeId;
    }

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

    /**
     * A shorter screen side of 480 or less gives 0.7; animateOut uses it as the resting size of a
     * button that spread while not default.
     */
    protected float getSmallScreenScale() {
        Point screenSize = SystemHelper.getScreenSize(activity);

        if (Math.min(screenSize.x, screenSize.y) <= 480) {
            return 0.7f;
        }
        return 1.0f;
    }

    /**
     * Scale applied while spread: 1.3 when the shorter side is 480 or less, otherwise 1.4.
     */
    protected float getAnimScale() {

        Point screenSize;
        float result;
        screenSize = SystemHelper.getScreenSize(activity);

        if (Math.min(screenSize.x, screenSize.y) <= 480) {
            result = 1.3f;
        } else {
            result = 1.4f;
        }
        return result;
    }

    /**
     * Multiplies the x offset after dp conversion; landscape spreads wider. Example: a normal-size
     * screen in portrait turns PositionSecond's -67 dp into its pixel value times 1.3.
     */
    protected float getWidthScale() {
        float result = 1.0f;
        boolean smallScreen = false;
        Point screenSize;
        screenSize = SystemHelper.getScreenSize(activity);

        if (Math.min(screenSize.x, screenSize.y) <= 480) {
            smallScreen = true;
        }

        if (NavApplication.get().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            result = smallScreen ? 1.3f : 1.5f;
        } else {
            result = smallScreen ? 1.1f : 1.3f;
        }

        return result;
    }

    /**
     * Counterpart of getWidthScale for the y offset; portrait spreads taller, up to 1.9 on screens
     * that are not small.
     */
    protected float getHeightScale() {
        float result = 1.0f;
        boolean smallScreen = false;
        Point screenSize;
        screenSize = SystemHelper.getScreenSize(activity);

        if (Math.min(screenSize.x, screenSize.y) <= 480) {
            smallScreen = true;
        }

        if ( NavApplication.get().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            result = smallScreen ? 1.0f : 1.2f;
        } else {
            result = smallScreen ? 1.3f : 1.9f;
        }

        return result;
    }

    /**
     * Reads the warning profile on every call, but this class calls it only from the constructor,
     * so a button keeps the type it had when built. Index 0 is always the stationary camera, and
     * indices outside 0 to 5 also fall back to it.
     */
    public AddObjectButtonType typeForIndex(int pIndex) {
        AddObjectButtonType result;
        // warning profile 2 selects the truck object types
        boolean truckMode = (RadarDetectorEngine.nativeGetWarningProfile() == 2);

        switch (pIndex) {
            case 0:
                result = AddObjectButtonType.StationaryCamera;
                break;
            case 1:
                if (truckMode) {
                    result = AddObjectButtonType.TruckFee;
                } else {
                    result = AddObjectButtonType.LiveTrafficPost;
                }
                break;
            case 2:
                if (truckMode) {
                    result = AddObjectButtonType.TruckFeeMobile;
                } else {
                    result = AddObjectButtonType.LiveSpeedCamera;
                }
                break;
            case 3:
                if (truckMode) {
                    result = AddObjectButtonType.TruckWeight;
                } else {
                    result = AddObjectButtonType.LiveRoadWorks;
                }
                break;
            case 4:
                if (truckMode) {
                    result = AddObjectButtonType.TruckWeightSize;
                } else {
                    result = AddObjectButtonType.LiveRoadInformation;
                }
                break;
            case 5:
                if (truckMode) {
                    result = AddObjectButtonType.TruckInspection;
                } else {
                    result = AddObjectButtonType.LiveRoadAccident;
                }
                break;
            default:
                result = AddObjectButtonType.StationaryCamera;
                break;
        }

        return result;

    }

    /**
     * Compares against the setting on every call, so it follows saveDefault on any button at once.
     */
    public boolean isDefault() {
        return index == Setting.getDefaultAddButton();
    }
    
    public boolean isSelected() { return selected; };
    public boolean isLiveObject() { return liveObject; };
    public boolean isAnimating() { return animating; };

    /**
     * The camera button at PositionSixth returns early when it is the default, leaving animating
     * false. When it is not the default, it moves to the offset of the default index; for example,
     * default 3 sends it to (-122, -80) dp before scaling. needsRefresh ends up true for every
     * button except the default.
     */
    public void animateToPosition() {
        int defaultButton = Setting.getDefaultAddButton();
        if (position == AddObjectButtonPosition.PositionSixth && defaultButton == index) {
            return;
        }

        ImageView icon = this.icon;
        if (position == AddObjectButtonPosition.PositionSixth) {

            AnimationHelper.moveAndScale(icon, SystemHelper.dpToPx(activity.getResources(), getIndexX(defaultButton)) * getWidthScale(),
                    SystemHelper.dpToPx(activity.getResources(), getIndexY(defaultButton)) * getHeightScale(), getAnimScale(),
                    getAnimScale(), null, AnimationHelper.INTERPOLATOR);
        } else {

            AnimationHelper.moveAndScale(icon, SystemHelper.dpToPx(activity.getResources(), getPositionX()) * getWidthScale(),
                    SystemHelper.dpToPx(activity.getResources(), getPositionY()) * getHeightScale(), getAnimScale(),
                    getAnimScale(), null, AnimationHelper.INTERPOLATOR);
        }

        animating = true;
        needsRefresh = index != defaultButton;
    }

    public void setVisible(boolean visible) {
        UIHelper.setVisible(visible, icon);
    }

    /**
     * Visible only when the given index equals this button's own index.
     */
    public void setVisibleForIndex(int idx) {
        UIHelper.setVisible(idx == index, icon);
    }

    public void saveDefault() {
        Setting.setDefaultAddButton(index);
    }

    /**
     * True shows the pencil icon after 1000 ms and deselects after timeoutMillis; false restores
     * the type icon at once. Clearing deselectTask first makes any earlier pending runnable find
     * itself replaced and do nothing.
     */
    public void setSelectedTimed(boolean value) {
        selected = value;
        setLiveIcon(value);
        deselectTask = null;
        if (value) {
            deselectTask = new Runnable() {
                @Override
                public void run() {
                    if (deselectTask == this) {
                        setSelectedTimed(false);
                    }
                }
            };
            MainThreadHandler.postDelayed(deselectTask, timeoutMillis);
        }
    }

    /**
     * Moves home and fades to alpha 1 for the default and 0 for the rest, then sets visibility at
     * the end of the animation so faded buttons are also hidden. needsRefresh is read before being
     * reset; a button that spread while not default on a small screen rests at scale 0.7.
     */
    public void animateOut(final int defaultButton) {

        Runnable onEndBounce = new Runnable() {
            @Override
            public void run() {
                setVisible(defaultButton == index);
            }
        };

        float iconScale = needsRefresh ? getSmallScreenScale() : 1.0f;

        AnimationHelper.moveScaleAndFade(icon, 0, 0, iconScale, iconScale, onEndBounce, AnimationHelper.INTERPOLATOR, defaultButton == index ? 1.0F : 0.0F);

        animating = false;
        needsRefresh = false;
    }

    /**
     * True swaps in the pencil after 1000 ms if no later call has replaced pencilTask; false drops
     * any pending swap and sets the type icon at once. The theme colour ctrlMap is reapplied on
     * every call.
     */
    public void setLiveIcon(boolean image) {
        if (image) {
            pencilTask = new Runnable() {
                @Override
                public void run() {
                    if (pencilTask != this) {
                        return;
                    }
                    // set pencil
                    icon.setImageDrawable(ContextCompat.getDrawable(icon.getContext(), R.drawable.ivc_map_pencil));
                }
            };
            MainThreadHandler.postDelayed(pencilTask, 1000);

        } else {
            pencilTask = null;
            icon.setImageDrawable(ContextCompat.getDrawable(icon.getContext(), getIconDrawable()));
        }
        icon.setColorFilter(MaterialColors.getColor(icon, R.attr.ctrlMap));
    }

}
