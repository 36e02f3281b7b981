package com.norbetra.antiradar.service.notifications;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.SeqScheme;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.service.HazardGenerator;
import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.service.MainServiceTrigger;
import com.norbetra.antiradar.service.OnLockedScreenActivity;
import com.norbetra.antiradar.service.SchemesObjects;
import com.norbetra.antiradar.service.VotesObjects;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.color.ColorPickerFrame;
import com.norbetra.antiradar.util.velocity.VelocityTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.Rotation;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.core.models.Size;
import nl.dionsegijn.konfetti.xml.KonfettiView;

import unnamed.HazardObjects;
import unnamed.Corner;
import unnamed.WindowParams;
import unnamed.ThemeHelper;
import unnamed.MainThreadHandler;
import unnamed.SpeedometerObjects;
import unnamed.LayoutType;
import unnamed.UserSession;

/**
 * Notification window with drag-and-resize functionality.
 *
 * <p>Extends {@link BackgroundNotifications} and implements
 * {@link HazardGenerator.HazardUpdateObserver} to provide a repositionable,
 * resizable hazard notification for both overlay and activity modes.</p>
 */
public class TransformNotifications extends BackgroundNotifications implements HazardGenerator.HazardUpdateObserver {

    private static final String TAG = StaticNotifications.class.getSimpleName();

    SpeedometerObjects speedometerObjects = new SpeedometerObjects();
    HazardObjects hazardObjects = new HazardObjects();
    VotesObjects votesObjects = new VotesObjects();
    SchemesObjects schemesObjects = new SchemesObjects();
    private Corner slotPosition;

    /**
     * 0 means no warning, 1 yellow, and any other value red, as the colour getters read it.
     */
    private int signLevel;
    /**
     * These are an offset from the window origin while dragging, and absolute raw coordinates
     * while resizing.
     */
    private int touchOffsetX, touchOffsetY;
    /**
     * Live window size in px. UserSession keeps the same size in dp.
     */
    private int windowWidth, windowHeight;
    private int screenWidth, screenHeight;
    /**
     * 0 or 1 is day, 2 night, 3 automatic. See isNightMode.
     */
    private int lightingMode;
    ColorPickerFrame colorPicker;
    /**
     * 0 is the start colour, 1 the end colour, 2 the text colour.
     */
    private int pickerTarget;
    VelocityTracker velocityTracker = new VelocityTracker(this::onVelocityUpdate, true);
    private Corner anchor;
    /** 1 for the normal window, 2 when the tools panel is shown. */
    private int windowMode = 1;
    /**
     * 0 means no tap is waiting for a double-tap partner.
     */
    long lastTapTime;
    boolean moved = false;
    boolean resizing = false;
    boolean handlesVisible = false;
    private boolean nightMode;
    private boolean verticalLayout;
    private boolean showSchemes;
    private float fontScale;
    private int resetCount;

    View rootView = null;
    View innerFrame = null;
    View toolsView = null;
    View colorView = null;
    View switchFormFrame = null;
    TextView lightingModeView = null;
    TextView pickColorOneView = null;
    TextView pickColorTwoView = null;
    TextView pickColorTextView = null;
    TextView resetView = null;
    TextView exitView = null;
    View slotView = null;
    View resizeTopLeftOne = null;
    View resizeTopLeftTwo = null;
    View resizeTopRightOne = null;
    View resizeTopRightTwo = null;
    View resizeBottomRightOne = null;
    View resizeBottomRightTwo = null;
    View resizeBottomLeftOne = null;
    View resizeBottomLeftTwo = null;
    ImageView outsizeLeft = null;
    ImageView outsizeRight = null;

    private HazardGenerator hazardGenerator;
    LayoutType layoutType = LayoutType.UNKNOWN;
    /** When true, the notification is drawn in the square, rounded form. */
    boolean compact = false;
    private static BroadcastReceiver screenReceiver = null;

    private KonfettiView konfettiView = null;
    private Shape.DrawableShape speedCameraShape = null;
    private Shape.DrawableShape videoCameraShape = null;
    private Shape.DrawableShape mobileCameraShape = null;

    /**
     * A no-op runnable posted after a single tap and cancelled on a double tap.
     */
    private final Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Hides the corner resize handles after the 5-second display timeout.
     */
    private final Runnable hideHandles = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag lets the next startAnimations fade the handles in again.
            handlesVisible = false;
            UIHelper.hideViews(resizeTopLeftOne, resizeTopLeftTwo,
                    resizeTopRightOne, resizeTopRightTwo,
                    resizeBottomRightOne, resizeBottomRightTwo,
                    resizeBottomLeftOne, resizeBottomLeftTwo);
        }
    };

    /**
     * Handles the reset tool button by counting taps up to six before resetting the layout.
     * Each tap shows an incrementing counter in the label as visual feedback.
     *
     * @param view source view of the click event
     */
    private void onResetClick(View view) {
        // The reset runs on the seventh tap. Taps one to six show 0 to 5, and only then is the
        // layout reset.
        if (resetCount == 6){
            resetView.setText(rootView.getContext().getText(R.string.global_reset));
            resetCount = 0;
            resetLayout();
        } else {
            resetView.setText(String.valueOf(resetCount));
            resetCount++;
        }
    }

    /**
     * Settles the window when the left outsize handle is tapped.
     *
     * @param view source view of the click event
     */
    private void onLeftOutsizeClick(View view) {
        velocityTracker.settleToBounds();
    }

    /**
     * Settles the window when the right outsize handle is tapped.
     *
     * @param view source view of the click event
     */
    private void onRightOutsizeClick(View view) {
        velocityTracker.settleToBounds();
    }

    /**
     * The x and y arguments are not used directly. applyWindowPosition advances the tracker itself
     * and reads the position back from it.
     */
    private void onVelocityUpdate(double x, double y) {
        applyWindowPosition(x, y);
    }

    /**
     * Processes the updated hazard snapshot from the {@code HazardGenerator}.
     * Updates both hazard slots, dispatches to the schemes and votes helpers,
     * and resets the display when no hazards are present.
     *
     * @param hazard1 primary hazard state, or {@code null} if clearing
     * @param hazard2 secondary hazard state, or {@code null}
     * @param sp current speedometer state
     * @param schemes array of active schemes
     * @param maxSpeed speed value passed to the warning level calculation
     * @param frontCameraDistance distance value passed to the warning level calculation
     * @param hudMode flag passed to the votes helper
     */
    private void onHazardsUpdated(HazardState hazard1,
                              HazardState hazard2,
                              SpeedometerState sp,
                              SeqScheme[] schemes,
                              int maxSpeed,
                              int frontCameraDistance,
                              boolean hudMode) {
        // Hazard objects are told the slot is empty only when both hazards are null.
        hazardObjects.update(hazard1 == null && hazard2 == null, sp);

        if (showSchemes) {
            List<SeqScheme> localSchemes = new ArrayList<SeqScheme>();
            if (schemes != null) {
                for (SeqScheme scheme : schemes) {
                    if (scheme.isLocalNotifications()) {
                        localSchemes.add(scheme);
                    }
                }
            }

            // The free-driving slot is handed over only when there is no hazard
            schemesObjects.update(localSchemes, hazard1 != null ? null : slotView,
                    nightMode, verticalLayout);
        }

        // Without a primary hazard, the secondary one is ignored and the votes are not shown.
        if (hazard1 == null) {
            resetHazard();
            return;
        }

        boolean hasSecondary = hazard2 != null;
        updateLabels(hasSecondary);

        // Primary hazard slot
        updateHazard(0, hazard1, maxSpeed, frontCameraDistance);

        // Secondary hazard slot
        if (hazard2 != null) {
            updateHazard(1, hazard2, maxSpeed, frontCameraDistance);
        }

        // Votes stay hidden during a resize gesture.
        if (!resizing) {
            votesObjects.showVotes(hudMode);
        }
    }

    /**
     * Constructs the notification in overlay or activity mode.
     *
     * @param activity activity context for UI rendering, or {@code null} for overlay mode
     */
    public TransformNotifications(Activity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Callback invoked when the user picks a new colour in the colour picker frame.
     * Persists the chosen colour to settings based on the active picker target
     * and refreshes all affected UI components.
     *
     * @param newColor selected ARGB colour value
     */
    private void onPickerColorChanged(int newColor) {
        String hex = SystemHelper.colorToHex(newColor);
        // Targets are 0 for the start colour, 1 for the end colour and 2 for the text colour. Any
        // other value persists nothing but still refreshes the background.
        switch(pickerTarget) {
            case 0:
                Setting.setNotificationStartColor(hex);
                updateLabelsFor(true, 0, newColor);
                break;
            case 1:
                Setting.setNotificationEndColor(hex);
                updateLabelsFor(true, 1, newColor);
                break;
            case 2:
                Setting.setNotificationTextColor(hex);
                updateLabelsFor(true, 2, newColor);
                // Only the text colour affects the speedometer and hazard text.
                speedometerObjects.applyColors(nightMode);
                hazardObjects.applyColors(nightMode);
                break;
        }

        if (showSchemes) {
            schemesObjects.applyColors(rootView.getContext(), nightMode);
            schemesObjects.applyTextSize(fontScale, nightMode, verticalLayout);
        }
        // While a warning level is set, the frame keeps its warning colours, and the picked
        // background colour shows only after the level returns to 0.
        updateBackground();
    }

    /**
     * Commits the new window position to the {@link WindowManager} platform service.
     *
     * @param newX new horizontal position in pixels
     * @param newY new vertical position in pixels
     */
    private void applyWindowPosition(double newX, double newY) {
        // If the view is gone or its params are missing, the tracker is not stepped at all.
        if (rootView == null) {
            return;
        }
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams)rootView.getLayoutParams();
        if (lp == null) {
            return;
        }

        ViewManager vm = (WindowManager)NavApplication.get().getSystemService(Context.WINDOW_SERVICE);
        if (vm == null) {
            return;
        }

        // The tracker must be stepped before getX/getY are read. Otherwise the window would lag
        // one frame behind the animation.
        velocityTracker.clampOffsets(screenWidth, screenHeight, windowWidth, windowHeight);
        lp.x = (int)velocityTracker.getOffsetX();
        lp.y = (int)velocityTracker.getOffsetY();
        lp.width = windowWidth;
        lp.height = windowHeight;
        // FLAG_LAYOUT_NO_LIMITS lets the window be placed partly outside the screen, which the
        // outsize mode depends on.
        lp.flags = lp.flags |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        updateSlotPosition(lp.x, lp.y);

        if (velocityTracker.isOverscrollEnabled()) {
            applyBlurForSlots(lp.x);
        }

        try {
            try {
                // The hidden WindowManager.LayoutParams fields are reached by reflection. Where
                // they can't be found or set, the exception is swallowed and the layout update
                // still runs, just without the no-move-animation private flag.
                Class<?> wmlClass = Class.forName("android.view.WindowManager$LayoutParams");
                Field privateFlags = wmlClass.getField("privateFlags");
                Field noAnimation = wmlClass.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
                int flags = privateFlags.getInt(lp);
                // PRIVATE_FLAG_NO_MOVE_ANIMATION is a static field, so reflection ignores the lp
                // argument when reading it.
                int animation = noAnimation.getInt(lp);
                int newFlags = flags | animation;
                privateFlags.setInt(lp, newFlags);
            } catch (Exception ignored) {}
            // The position is persisted only after updateViewLayout returns. When the call throws,
            // the stored X/Y keep their previous values.
            vm.updateViewLayout(rootView, lp);
            UserSession.setWindowX(lp.x);
            UserSession.setWindowY(lp.y);
        } catch (Exception ignored) {}
    }

    /**
     * Registers a broadcast receiver for screen on/off events.
     * On screen off the main service is notified.
     */
    private static void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The static field holds the receiver that unregisterScreenReceiver later removes.
        TransformNotifications.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen-on broadcasts arrive too but are ignored.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    MainService.onScreenOff();
                }
            }
        };
        NavApplication.get().registerReceiver(TransformNotifications.screenReceiver, filter);
    }

    private void resetLayout() {
        // UNKNOWN forces layoutWindow to pick the slot again for the restored size.
        layoutType = LayoutType.UNKNOWN;
        // Empty strings clear the user colours, so the getters fall back to theme defaults.
        Setting.setNotificationStartColor("");
        Setting.setNotificationEndColor("");
        Setting.setNotificationTextColor("");
        // Sizes are persisted in dp and positions in px, matching how createView reads them back.
        UserSession.setWindowWidth(240);
        UserSession.setWindowHeight(140);
        UserSession.setWindowX(toPx(20));
        UserSession.setWindowY(toPx(20));
        windowWidth = toPx(240);
        windowHeight = toPx(140);

        compact = false;
        Setting.setNotificationForm(0);

        // Both offsets are nonzero, so the window moves to 20 dp from the top-left.
        layoutWindow(toPx(20), toPx(20), 0, 0);
        votesObjects.reset();
        refreshViews();
    }

    /**
     * Recomputes the warning colour level for the given hazard slot.
     * Delegates to {@link UIHelper#getWarningLevel}.
     *
     * @param index hazard slot (0 or 1)
     * @param hazard hazard snapshot providing sign type, speed and limit
     * @param maxSpeed speed value passed to the warning level calculation
     * @param frontCameraDistance distance value passed to the warning level calculation
     */
    private void updateHazardColors(int index, HazardState hazard, int maxSpeed, int frontCameraDistance) {
        // Slot 0 sets the level outright, so it may lower it. Slot 1 may only raise it. The
        // primary hazard therefore has to be processed before the secondary one. Example: primary
        // level 1, secondary level 2 gives 2; primary 2, secondary 1 stays 2.
        int level = UIHelper.getWarningLevel(hazard.signType,
                hazard.speed,
                hazard.max_speed,
                maxSpeed,
                frontCameraDistance);

        // The background drawable is rebuilt only when the level actually changes.
        if (index == 0 && signLevel != level) {
            signLevel = level;
            updateBackground();
        }

        // A secondary hazard never lowers the level chosen by the primary.
        if (index == 1 && signLevel < level) {
            signLevel = level;
            updateBackground();
        }
    }

    /**
     * Applies a colour-matrix effect to the inner frame based on how much of the window
     * is off-screen.  Also fades in the matching outsize handle.
     *
     * @param x current horizontal position of the notification window in pixels
     */
    private void applyBlurForSlots(int x) {
        // A return value of -1 means there is no outsize fraction to show. The effect and both
        // handles are then cleared below.
        float m = velocityTracker.getEdgeFactor(x, screenWidth, windowWidth);
        if (m != -1.0f) {
            // The offset shrinks as m grows. For m = 1: nm = 0 and fm = 0, so RGB pass through.
            // For m = 0.5: nm = 0.25 and fm = 63.75. For m = 0: RGB are zeroed and shifted by
            // 127.5.
            float nm = (m * -0.5f) + 0.5f;
            float fm = nm * 255;
            // ColorMatrix rows are R, G, B, A. Each has four multipliers and an offset on the
            // 0..255 scale. Alpha is scaled by 1.1 and offset by m.
            float[] array = {
                    m,0,  0,0,fm,
                    0,m,  0,0,fm,
                    0,0,  m,0,fm,
                    0,0,  0,1.1f,m};
            ColorMatrix mx = new ColorMatrix(array);
            // RenderEffect exists only from API 31. Older devices get no colour effect, but the
            // handles below are still shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RenderEffect blurEffect = RenderEffect.createColorFilterEffect(new ColorMatrixColorFilter(mx));
                innerFrame.setRenderEffect(blurEffect);
            }

            // A handle stays invisible until its alpha exceeds 0.4, that is, until m drops below
            // 0.6.
            float alpha = 1.0f - m;
            // A positive x shows the left handle and hides the right one. Zero or a negative x
            // does the opposite.
            if (x > 0) {
                outsizeLeft.setAlpha(alpha > 0.4f ? alpha : 0);
                UIHelper.showView(outsizeLeft);
                UIHelper.hideView(outsizeRight);
            } else {
                outsizeRight.setAlpha(alpha > 0.4f ? alpha : 0);
                UIHelper.showView(outsizeRight);
                UIHelper.hideView(outsizeLeft);
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            innerFrame.setRenderEffect(null);
        }
        UIHelper.hideView(outsizeLeft);
        UIHelper.hideView(outsizeRight);
    }

    /**
     * Starts the speedometer animation.
     */
    private void startSpeedometerAnimation() {
        speedometerObjects.startAnimation(() -> {

        });
    }

    /**
     * Fades in a view from transparent to opaque over 500 ms.
     *
     * @param view view to fade in
     */
    private void fadeInView(View view) {
        // Alpha is zeroed before the view is shown, so it never flashes at full opacity.
        view.setAlpha(0);
        UIHelper.showView(view);
        view.animate().setDuration(500).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }

    /**
     * Refreshes the backgrounds of the three colour picker buttons.
     * The active button gets a white border.
     *
     * @param hover {@code true} when the target button is active
     * @param target which picker slot is currently active, or {@code -1} for none
     * @param newColor override colour value, or {@code -1} to use stored settings
     */
    private void updateLabelsFor(boolean hover, int target, int newColor) {
        // -1 means "no override". A picked 0xFFFFFFFF also equals -1, but the setting is written
        // before this call, so the stored colour shown is the same white.
        setLabelColors(pickColorOneView, target == 0 && newColor != -1 ? newColor : getStartColor(true), target == 0 && hover);
        setLabelColors(pickColorTwoView, target == 1 && newColor != -1 ? newColor : getEndColor(true), target == 1 && hover);
        setLabelColors(pickColorTextView, target == 2 && newColor != -1 ? newColor : getTextColor(rootView.getContext()), target == 2 && hover);
    }

    /**
     * Receives whether a second hazard is shown.
     */
    private void updateLabels(boolean compactMode) {
        speedometerObjects.setDouble(compactMode);
    }

    /**
     * Delegates hazard display updates to the {@link SpeedometerObjects} and sets the overall sign level.
     *
     * @param index hazard slot (0 or 1)
     * @param hazard hazard snapshot providing speed, limit, and distance data
     * @param maxSpeed speed value passed to the warning level calculation
     * @param frontCameraDistance distance value passed to the warning level calculation
     */
    private void updateHazard(int index, HazardState hazard, int maxSpeed, int frontCameraDistance) {
        // A hazard whose distance equals its full distance, compared as float, triggers restore on
        // the tracker.
        if (velocityTracker.isOverscrollEnabled() && (float)hazard.dist == (float)hazard.fullDist) {
            velocityTracker.settleToBounds();
        }

        updateHazardColors(index, hazard, maxSpeed, frontCameraDistance);
        speedometerObjects.setWarningLevel(signLevel, nightMode);
        hazardObjects.setWarningLevel(signLevel, isNightMode());
        speedometerObjects.updateHazard(index, hazard);
    }

    /**
     * Views are rebuilt only when the effective mode flips.
     */
    private void refreshNightMode() {
        boolean dayMode = isNightMode();
        if (nightMode == dayMode) {
            return;
        }
        nightMode = dayMode;
        refreshViews();
    }

    /**
     * Repositions and resizes the notification window based on the anchor corner and
     * current size, then persists the new position to user settings.
     *
     * @param offsetX new horizontal position, or 0 together with {@code offsetY} to keep the current one
     * @param offsetY new vertical position, or 0 together with {@code offsetX} to keep the current one
     * @param widthDelta horizontal shift applied for left-side anchors
     * @param heightDelta vertical shift applied for top-side anchors
     */
    private void layoutWindow(int offsetX, int offsetY, int widthDelta, int heightDelta) {
        // The layout type is refreshed first, so the slot views match the new size before the
        // window is resized.
        updateLayoutType(rootView);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams)rootView.getLayoutParams();
        ViewManager vm = (WindowManager)NavApplication.get().getSystemService(Context.WINDOW_SERVICE);
        if (vm == null) {
            return;
        }

        // (0, 0) means "keep the current position", so the exact origin can't be requested through
        // these arguments.
        if (offsetX != 0 || offsetY != 0) {
            lp.x = offsetX;
            lp.y = offsetY;
        }

        // The deltas move the origin so the corner opposite the anchor stays fixed. When anchor is
        // null or BOTTOM_RIGHT, the origin does not change.
        if (anchor == Corner.BOTTOM_RIGHT) {
            // The top-left corner stays in place
        } else if (anchor == Corner.TOP_RIGHT) {
            lp.y = lp.y + heightDelta;
        } else if (anchor == Corner.TOP_LEFT) {
            lp.x = lp.x + widthDelta;
            lp.y = lp.y + heightDelta;
        } else if (anchor == Corner.BOTTOM_LEFT) {
            lp.x = lp.x + widthDelta;
        }

        // The quadrant is recomputed from the adjusted origin, so the votes follow the window.
        updateSlotPosition(lp.x, lp.y);

        lp.width = windowWidth;
        lp.height = windowHeight;

        try {
            try {
                Class<?> wmlClass = Class.forName("android.view.WindowManager$LayoutParams");
                Field privateFlags = wmlClass.getField("privateFlags");
                Field noAnimation = wmlClass.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
                int flags = privateFlags.getInt(lp);
                int animation = noAnimation.getInt(lp);
                int newFlags = flags | animation;
                privateFlags.setInt(lp, newFlags);
            } catch (Exception ignored) {}
            vm.updateViewLayout(rootView, lp);
            UserSession.setWindowX(lp.x);
            UserSession.setWindowY(lp.y);
        } catch (Exception ignored) {}

        // Only the bottom-right handle is re-styled here. The other handles keep the backgrounds
        // set in createView.
        applyHandleBackground(resizeBottomRightOne);

        if (showSchemes) {
            schemesObjects.applyTextSize(fontScale, nightMode, verticalLayout);
        }
    }

    /**
     * Sets a solid background with rounded corners and a border on a colour picker button.
     *
     * @param textView  button view whose background is replaced
     * @param newColor  fill colour
     * @param fontColor {@code true} for a white border, {@code false} for a dark-gray border
     */
    private void setLabelColors(View textView, int newColor, boolean fontColor) {
        // Two identical stops make the gradient a solid fill.
        int[] colors = new int[] { newColor, newColor };
        int rounded = toPx(6);
        GradientDrawable buttonBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        buttonBg.setCornerRadius(rounded);
        buttonBg.setStroke(toPx(3), ContextCompat.getColor(textView.getContext(), fontColor ?
                R.color.white : R.color.dark_gray));
        textView.setBackground(buttonBg);
    }

    /**
     * Applies the pill background to the form-switch button.
     * Reads the compact flag to choose a smaller corner radius.
     */
    private void applySwitchBackground() {
        int[] colors = new int[] {
                ContextCompat.getColor(rootView.getContext(), R.color.light_gray),
                ContextCompat.getColor(rootView.getContext(), R.color.light_gray) };
        // The compact form uses a 6 dp radius, the wide form a 20 dp pill.
        int rounded = toPx(compact ? 6 : 20);
        GradientDrawable buttonBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        buttonBg.setCornerRadius(rounded);
        buttonBg.setStroke(toPx(3), ContextCompat.getColor(rootView.getContext(), R.color.dark_gray));
        switchFormFrame.setBackground(buttonBg);
    }

    /**
     * Re-applies backgrounds and text colours to all views.
     * Call this after any layout or colour change that might affect the visual appearance.
     */
    private void refreshViews() {
        updateBackground();
        applySwitchBackground();
        applyButtonsBackground();
        applyToolsBackground();

        updateLabelsFor(false, -1, -1);

        speedometerObjects.applyColors(nightMode);
        hazardObjects.applyColors(nightMode);
        // Refresh styles for schemes objects when day/night or style changes
        if (showSchemes) {
            schemesObjects.applyColors(rootView.getContext(), nightMode);
        }
    }

    /**
     * Updates the lighting-mode button text to reflect the current {@link #lightingMode}
     * (day, night, or auto).
     */
    private void updateLightingLabel() {
        int mode;
        switch (lightingMode) {
            case 2:
                mode = R.string.op_light_mode_night;
                break;
            case 0:
            case 1:
                mode = R.string.op_light_mode_day;
                break;
            default:
                mode = R.string.op_light_mode_auto;
                break;
        }
        lightingModeView.setText(rootView.getResources().getString(mode).toLowerCase(Locale.ROOT));
    }

    /**
     * Rebuilds the gradient background on the inner notification frame
     * from the start and end colours with rounded corners.
     */
    private void updateBackground() {
        // Four stops at 0, 1/3, 2/3 and 1 mean the start colour blends into the end colour over
        // the top third, and the rest is solid end colour.
        int[] colors = new int[] { getStartColor(false), getEndColor(false), getEndColor(false), getEndColor(false) };

        // In compact form the radius grows with the shorter side, which rounds the frame. The wide
        // form uses a fixed 14 dp.
        int rounded = compact ? toPx(Math.min(windowWidth, windowHeight) / 2) : toPx(14);

        GradientDrawable roundFrame = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        UIHelper.toPixels(10);
        Math.max(windowWidth, windowHeight);
        roundFrame.setCornerRadii(new float[] { rounded, rounded, rounded, rounded, rounded, rounded, rounded, rounded });
        innerFrame.setBackground(roundFrame);
    }

    /**
     * Applies a rounded gradient background to the colour picker panel.
     */
    private void applyColorPickerBackground() {
        int[] colors = new int[] {
                ContextCompat.getColor(rootView.getContext(), R.color.light_gray),
                ContextCompat.getColor(rootView.getContext(), R.color.light_gray_secondary) };
        int rounded = toPx(8);
        GradientDrawable backgroundButton = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        backgroundButton.setCornerRadius(rounded);
        backgroundButton.setStroke(toPx(2), ContextCompat.getColor(rootView.getContext(), R.color.light_gray_secondary));
        colorView.setBackground(backgroundButton);
    }

    /**
     * Applies a solid-fill rounded background to a resize-handle view.
     *
     * @param view handle view to style
     */
    private void applyHandleBackground(View view) {
        int[] colors = new int[] {
                ContextCompat.getColor(view.getContext(), R.color.light_gray),
                ContextCompat.getColor(view.getContext(), R.color.light_gray) };
        int rounded = toPx(4);
        GradientDrawable backgroundButton = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        backgroundButton.setCornerRadius(rounded);
        view.setBackground(backgroundButton);
    }

    private void applyToolsBackground() {
        if (rootView == null || toolsView == null) {
            return;
        }
        int[] colors = new int[] {
                ContextCompat.getColor(rootView.getContext(), R.color.gray),
                ContextCompat.getColor(rootView.getContext(), R.color.gray) };
        // 50 dp divided by 6 gives about an 8 dp radius.
        int rounded = (toPx(50) / 6);
        GradientDrawable toolButtonBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // Radii go top-left, top-right, bottom-right, bottom-left in x/y pairs, so only the
        // bottom-right corner is square.
        toolButtonBg.setCornerRadii(new float[] { rounded, rounded, rounded, rounded, 0, 0, rounded, rounded });
        toolsView.setBackground(toolButtonBg);
    }

    /**
     * Applies the pill background to the three action buttons
     * (reset, exit, and lighting-mode).
     */
    private void applyButtonsBackground() {
        int[] colors = new int[] {
                ContextCompat.getColor(rootView.getContext(), R.color.light_gray),
                ContextCompat.getColor(rootView.getContext(), R.color.light_gray) };
        int rounded = toPx(20);
        GradientDrawable buttonBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        buttonBg.setCornerRadius(rounded);
        buttonBg.setStroke(toPx(3), ContextCompat.getColor(rootView.getContext(), R.color.dark_gray));

        // One drawable instance is set on all three buttons.
        resetView.setBackground(buttonBg);
        exitView.setBackground(buttonBg);
        lightingModeView.setBackground(buttonBg);
    }

    /**
     * Shows the resize handles with a fade-in and restarts the five-second hide timeout.
     * No-op when the window is not in the foreground.
     */
    private void startAnimations() {
        // The handles are shown only in foreground (tools) mode.
        if (!isForeground()) {
            return;
        }

        // Restart the handle-hide timeout
        MainThreadHandler.removeCallbacks(hideHandles);
        // Each call restarts the 5-second timer, so the handles stay while the user keeps
        // interacting.
        MainThreadHandler.postDelayed(hideHandles, 5000L);

        // The fade runs only on the hidden-to-visible change.
        if (handlesVisible) {
            return;
        }
        handlesVisible = true;

        fadeInView(resizeTopLeftOne);
        fadeInView(resizeTopLeftTwo);
        fadeInView(resizeTopRightOne);
        fadeInView(resizeTopRightTwo);
        fadeInView(resizeBottomRightOne);
        fadeInView(resizeBottomRightTwo);
        fadeInView(resizeBottomLeftOne);
        fadeInView(resizeBottomLeftTwo);
    }

    private void selectSlot(View rootView, boolean vert, int slotRecource) {
        // The previous slot is hidden before the new one is shown, so only one slot is ever
        // visible.
        if (slotView != null) {
            UIHelper.hideView(slotView);
        }
        slotView = rootView.findViewById(slotRecource);

        UIHelper.showView(slotView);

        // Helpers are released before being attached to the new slot's views. Colours are
        // re-applied because the views are new.
        speedometerObjects.release();
        hazardObjects.release();

        speedometerObjects.attach(slotView, vert, 0.0f, 0, true, false);
        View freeDrivingTextView = slotView.findViewById(R.id.slot_free_driving);

        hazardObjects.attach(freeDrivingTextView, null, true);

        // Ensure text colors are applied for the new slot layout
        speedometerObjects.applyColors(nightMode);
        hazardObjects.applyColors(nightMode);

        // Votes attach to the field this.rootView, not the method parameter.
        votesObjects.attach(activity, this.rootView, null, nightMode, layoutType,
                slotPosition, windowWidth, windowHeight, screenWidth, screenHeight);

        if (showSchemes) {
            schemesObjects.release();
            schemesObjects.attach(slotView, fontScale,
                    verticalLayout, true, true);
            schemesObjects.applyColors(slotView.getContext(), nightMode);
        }
    }

    /**
     * selectSlot releases and re-attaches every helper, so it runs only when the type is unknown
     * or actually changes.
     */
    private void updateLayoutType(View rootView) {
        if (layoutType == LayoutType.UNKNOWN) {
            layoutType = LayoutType.of(windowWidth,
                windowHeight, compact);
            verticalLayout = layoutType == LayoutType.VERTICAL ||
                    layoutType == LayoutType.VERTICAL_MIDDLE_SINGLE ||
                    layoutType == LayoutType.VERTICAL_MIDDLE_DOUBLE;
            selectSlot(rootView, layoutType.isVerticalSlot(),
                    layoutType.getSlotId());
        } else {
            LayoutType newLayoutTyper = LayoutType.of(windowWidth,
                windowHeight, compact);
            if (layoutType != newLayoutTyper) {
                layoutType = newLayoutTyper;
                verticalLayout = layoutType == LayoutType.VERTICAL ||
                        layoutType == LayoutType.VERTICAL_MIDDLE_SINGLE ||
                        layoutType == LayoutType.VERTICAL_MIDDLE_DOUBLE;
                selectSlot(rootView, layoutType.isVerticalSlot(),
                        layoutType.getSlotId());
            }
        }

        // Schemes are told about orientation on every call, even when the slot stays the same.
        if (showSchemes) {
            schemesObjects.setVertical(verticalLayout);
        }
    }

    /**
     * Shows the locked-screen variant when the keyguard is locked, otherwise builds the view.
     *
     * @return {@code true} when the locked-screen variant was started
     */
    private boolean checkOverlayPermission() {
        // The locked-screen variant applies only in overlay mode, with the preference on, on API
        // 27+. Otherwise the view is always built.
        if (activity == null && Setting.isShowOnLockScreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // While the keyguard is locked, the overlay is not built and the caller gets true.
            if (SystemHelper.isKeyguardLocked(NavApplication.get())) {
                BackgroundNotifications.showOnLockedScreen();
                return true;
            }
            createView();
        } else {
            createView();
        }
        return false;
    }

    /**
     * Builds and inflates the notification view hierarchy, configures all tool-button click
     * listeners, sets up the drag-resize touch handler, reads persisted layout settings,
     * and attaches the window to the {@link WindowManager}.
     * Also registers the screen receiver on API 27+.
     */
    private void createView() {
        // A second call while the view exists does nothing.
        if (rootView != null) {
            return;
        }

        signLevel = 0;

        showSchemes = Setting.isSchemesShown();
        // Form 1 is compact and any other value is wide, matching setNotificationForm in
        // onSwitchFormClick.
        compact = Setting.getNotificationForm() == 1;

        android.content.res.Configuration config = NavApplication.get().getResources().getConfiguration();
        fontScale = config.fontScale;

        MainServiceTrigger.onOverlayCreated();

        lightingMode = Setting.getLightingMode();
        nightMode = isNightMode();

        int layoutId;
        // Activity mode uses its own layout and prepares the confetti shapes used by onResume.
        if (activity != null) {
            layoutId = R.layout.lay_on_locked_activity_transform;
            activity.setContentView(layoutId);
            rootView = activity.findViewById(R.id.frame);

            // The three drawables become confetti shapes that keep their own colours.
            Drawable speedCamera = ContextCompat.getDrawable(activity, R.drawable.widget_speed_camera);
            speedCameraShape = new Shape.DrawableShape(speedCamera, true, true);

            Drawable videoCamera = ContextCompat.getDrawable(activity, R.drawable.widget_video_camera);
            videoCameraShape = new Shape.DrawableShape(videoCamera, true, true);

            Drawable mobileCamera = ContextCompat.getDrawable(activity, R.drawable.widget_mobile_camera);
            mobileCameraShape = new Shape.DrawableShape(mobileCamera, true, true);

            konfettiView = activity.findViewById(R.id.konfettiView);
        } else {
            layoutId = R.layout.lay_notification_transform;
            rootView = View.inflate(NavApplication.get().getApplicationContext(), layoutId, null);
        }

        innerFrame = rootView.findViewById(R.id.inner_frame);

        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Raw coordinates are screen-relative. getX/getY further down are relative to the
                // view and are used only for the corner hit test.
                int x = (int)event.getRawX();
                int y = (int)event.getRawY();

                // In activity mode touches are consumed, but the window is never dragged or
                // resized.
                if (activity != null) {
                    return true;
                }

                // This runs for every touch action, MOVE included. Any contact stops a running
                // fling and dismisses the votes.
                velocityTracker.stopAll();
                votesObjects.dismissAll();
                votesObjects.dismissSlot(0);
                votesObjects.dismissSlot(1);
                // Masking with 0xff drops the pointer index bits, the same as
                // MotionEvent.ACTION_MASK.
                switch (event.getAction() & 0xff) {
                    case MotionEvent.ACTION_DOWN:
                        // Anchor and resizing state for this gesture
                        int touchX = (int)event.getX();
                        int touchY = (int)event.getY();
                        // Hit zones use the persisted dp size converted to px, not the live
                        // windowWidth. Each corner zone is the outer fifth on both axes. Example:
                        // width 500 px, height 300 px gives a bottom-right zone of x > 400 and y >
                        // 240.
                        int width = toPx(UserSession.getWindowWidth());
                        int height = toPx(UserSession.getWindowHeight());
                        if (handlesVisible) {
                            // Resizing can start only while the handles are visible. Otherwise
                            // every touch is a drag.
                            if (touchX > width - width / 5 && touchY > height - height / 5) {
                                anchor = Corner.BOTTOM_RIGHT;
                                resizing = true;
                            }

                            if (touchX < width / 5 && touchY > height - height / 5) {
                                anchor = Corner.BOTTOM_LEFT;
                                resizing = true;
                            }

                            if (touchX < width / 5 && touchY < height / 5) {
                                anchor = Corner.TOP_LEFT;
                                resizing = true;
                            }

                            if (touchX > width - width / 5 && touchY < height / 5) {
                                anchor = Corner.TOP_RIGHT;
                                resizing = true;
                            }
                        }

                        WindowManager.LayoutParams parameters = (WindowManager.LayoutParams) view.getLayoutParams();
                        // A resize keeps absolute raw coordinates as the delta baseline. A drag
                        // keeps the finger's offset from the window origin. The same two fields
                        // serve both uses.
                        if (resizing) {
                            touchOffsetX = x;
                            touchOffsetY = y;
                            moved = false;
                            break;
                        }

                        touchOffsetX = x - parameters.x;
                        touchOffsetY = y - parameters.y;

                        velocityTracker.onTouchDown(x - parameters.x, y - parameters.y, x, y);
                        moved = false;

                        long currentTime = System.currentTimeMillis();
                        // A second DOWN within 390 ms opens the app. lastTapTime is zeroed so a
                        // third quick tap doesn't count as another double tap.
                        if (lastTapTime != 0 && currentTime - lastTapTime < 390L) {
                            MainThreadHandler.removeCallbacks(emptyRunnable);
                            SystemHelper.openApplication();
                            lastTapTime = 0;
                        } else {
                            lastTapTime = System.currentTimeMillis();
                        }

                        // With outsize enabled, the tracker starts from the persisted window
                        // position instead of the live params.
                        if (velocityTracker.isOverscrollEnabled()) {
                            velocityTracker.setTargetX(UserSession.getWindowX());
                            velocityTracker.setTargetY(UserSession.getWindowY());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The new size is stored in dp, as createView reads it back with toPx.
                        if (resizing) {
                            UserSession.setWindowWidth((int)pxToDp(rootView.getResources(), windowWidth));
                            UserSession.setWindowHeight((int)pxToDp(rootView.getResources(), windowHeight));
                            resizing = false;
                        } else {
                            // The stored position is derived from the last raw point minus the
                            // grab offset, matching the params set during MOVE.
                            if (moved) {
                                UserSession.setWindowX(x - touchOffsetX);
                                UserSession.setWindowY(y - touchOffsetY);
                                startAnimations();
                            } else if (lastTapTime != 0){
                                // The posted no-op marks a pending single tap. Its 410 ms delay
                                // outlasts the 390 ms double-tap window.
                                MainThreadHandler.postDelayed(emptyRunnable, 410L);
                            }
                        }

                        // A fling is handed to the tracker only when the gesture really moved the
                        // window.
                        if (moved) {
                            velocityTracker.onDragUpdate(screenWidth,
                                    screenHeight, windowWidth, windowHeight, x, y);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:

                        // Resize mode: apply new window dimensions from gesture deltas
                        int newHeight;
                        // These offsets stay 0 for the bottom-right anchor, so the top-left corner
                        // stays put.
                        int offsetY = 0;
                        int offsetX = 0;
                        if (resizing) {
                            startAnimations();
                            if (anchor == Corner.BOTTOM_RIGHT) {
                                // In compact mode width and height change together
                                if (compact) {
                                    // In compact form the dominant axis drives both sides, so the
                                    // window stays square. Example: a drag of +20 px right and +5
                                    // px down grows both sides by 20.
                                    int dx = Math.abs(x - touchOffsetX);
                                    int dy = Math.abs(y - touchOffsetY);
                                    if (dx > dy) {
                                        // Horizontal drag is primary
                                        int widthDelta = x - touchOffsetX;
                                        windowWidth = windowWidth + widthDelta;
                                        windowHeight = windowHeight + widthDelta;
                                    } else {
                                        // Vertical drag is primary
                                        int heightDelta = y - touchOffsetY;
                                        windowWidth = windowWidth + heightDelta;
                                        windowHeight = windowHeight + heightDelta;
                                    }
                                    // The baseline moves to the current point, so each MOVE
                                    // contributes only its incremental delta.
                                    touchOffsetY = y;
                                    touchOffsetX = x;
                                } else {
                                    windowWidth = windowWidth + (x - touchOffsetX);
                                    touchOffsetX = x;

                                    windowHeight = windowHeight + (y - touchOffsetY);
                                    touchOffsetY = y;
                                }
                            } else if (anchor == Corner.BOTTOM_LEFT) {
                                if (compact) {
                                    int dx = Math.abs(x - touchOffsetX);
                                    int dy = Math.abs(y - touchOffsetY);
                                    if (dx > dy) {
                                        // Horizontal drag is primary (moving left increases width)
                                        int widthDelta = x - touchOffsetX;
                                        // Dragging 10 px left gives widthDelta = -10. Both sides
                                        // grow by 10 and x shifts by -10, so the right edge stays
                                        // fixed.
                                        windowWidth = windowWidth - widthDelta;
                                        windowHeight = windowHeight - widthDelta;
                                        offsetX = widthDelta;
                                        offsetY = -widthDelta;
                                    } else {
                                        // Vertical drag is primary (moving down increases height)
                                        int heightDelta = y - touchOffsetY;
                                        // Dragging 10 px down grows both sides by 10. offsetX =
                                        // -10 moves the window left so the right edge stays fixed.
                                        windowWidth = windowWidth + heightDelta;
                                        windowHeight = windowHeight + heightDelta;
                                        offsetX = -heightDelta;
                                        offsetY = heightDelta;
                                    }
                                    touchOffsetX = x;
                                    touchOffsetY = y;
                                } else {
                                    windowWidth = windowWidth - (x - touchOffsetX);
                                    offsetX = (x - touchOffsetX);
                                    touchOffsetX = x;

                                    windowHeight = windowHeight + (y - touchOffsetY);
                                    offsetY = (y - touchOffsetY);
                                    touchOffsetY = y;
                                }
                            } else if (anchor == Corner.TOP_LEFT) {
                                if (compact) {
                                    int dx = Math.abs(x - touchOffsetX);
                                    int dy = Math.abs(y - touchOffsetY);
                                    if (dx > dy) {
                                        // Moving left/up increases width/height
                                        int diff = x - touchOffsetX;
                                        // Dragging 10 px up-left gives diff = -10. The square
                                        // grows by 10 and x and y both shift by -10, keeping the
                                        // bottom-right corner fixed.
                                        windowWidth = windowWidth - diff;
                                        windowHeight = windowHeight - diff;
                                        offsetX = diff;
                                        offsetY = diff;
                                    } else {
                                        // The vertical-dominant case uses the same rule as the
                                        // horizontal one.
                                        int diff = y - touchOffsetY;
                                        windowWidth = windowWidth - diff;
                                        windowHeight = windowHeight - diff;
                                        offsetX = diff;
                                        offsetY = diff;
                                    }
                                    touchOffsetX = x;
                                    touchOffsetY = y;
                                } else {
                                    windowWidth = windowWidth - (x - touchOffsetX);
                                    offsetX = (x - touchOffsetX);
                                    touchOffsetX = x;

                                    windowHeight = windowHeight - (y - touchOffsetY);
                                    offsetY = (y - touchOffsetY);
                                    touchOffsetY = y;
                                }
                            } else if (anchor == Corner.TOP_RIGHT) {
                                if (compact) {
                                    int dx = Math.abs(x - touchOffsetX);
                                    int dy = Math.abs(y - touchOffsetY);
                                    if (dx > dy) {
                                        // Horizontal drag is primary (moving right increases width)
                                        int widthDelta = x - touchOffsetX;
                                        // Dragging 10 px right grows both sides by 10. offsetY =
                                        // -10 moves the window up so the bottom edge stays fixed.
                                        windowWidth = windowWidth + widthDelta;
                                        windowHeight = windowHeight + widthDelta;
                                        offsetY = -widthDelta;
                                    } else {
                                        // Vertical drag is primary (moving up increases height)
                                        int heightDelta = y - touchOffsetY;
                                        // Dragging up gives a negative heightDelta, which grows
                                        // the square and moves y up by the same amount.
                                        windowWidth = windowWidth - heightDelta;
                                        windowHeight = windowHeight - heightDelta;
                                        offsetY = heightDelta;
                                    }
                                    touchOffsetX = x;
                                    touchOffsetY = y;
                                } else {
                                    windowWidth = windowWidth + (x - touchOffsetX);
                                    touchOffsetX = x;

                                    windowHeight = windowHeight - (y - touchOffsetY);
                                    offsetY = (y - touchOffsetY);
                                    touchOffsetY = y;
                                }
                            }

                            // Each side has a 50 dp minimum and no maximum. When a side is clamped
                            // its offset is zeroed, so the window doesn't slide while it can't
                            // shrink.
                            if (windowWidth < toPx(50)) {
                                windowWidth = toPx(50);
                                offsetX = 0;
                            }
                            if (windowHeight < toPx(50)) {
                                windowHeight = toPx(50);
                                offsetY = 0;
                            }

                            // Passing (0, 0) keeps the current origin. layoutWindow then adds the
                            // deltas according to the anchor.
                            layoutWindow(0, 0, offsetX, offsetY);
                            updateBackground();
                            break;
                        }

                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                        // Small dead-zone so single taps don't accidentally trigger a drag
                        if (Math.abs(params.x - (x - touchOffsetX)) > 5 ||
                                Math.abs(params.y - (y - touchOffsetY)) > 5) {
                            // Any real movement also cancels a pending double tap.
                            moved = true;
                            lastTapTime = 0L;
                            params.x = x - touchOffsetX;
                            params.y = y - touchOffsetY;

                            // In outsize mode the window may leave the screen horizontally, but y
                            // is clamped to [0, screenHeight - windowHeight]. Example: screen 2000
                            // px and window 300 px give a y range of 0..1700.
                            if (velocityTracker.isOverscrollEnabled()) {
                                params.flags = params.flags |
                                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                                newHeight = screenHeight - windowHeight;
                                if (params.y > newHeight) {
                                    params.y = newHeight;
                                }
                                if (params.y < 0) {
                                    params.y = 0;
                                }
                                applyBlurForSlots(params.x);
                            } else {
                                // Without outsize, NO_LIMITS is cleared, so the platform keeps the
                                // window inside the screen.
                                params.flags = params.flags &
                                        ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                            }

                            updateSlotPosition(params.x, params.y);

                            view.setLayoutParams(params);

                            ViewManager vm = (WindowManager)NavApplication.get().getSystemService(Context.WINDOW_SERVICE);
                            if (vm == null) {
                                // Returning false leaves this touch unconsumed.
                                return false;
                            }

                            try {
                                vm.updateViewLayout(view, params);
                            } catch (Exception ignored) {}
                        }
                        break;
                }

                return true;
            }
        });

        rootView.setTag(TAG);
        // Animation in the tracker is switched off when the view is created.
        velocityTracker.setOutOfBounds(false);

        // The tools and picker views are inflated with the application context, because they live
        // in their own overlay windows.
        toolsView = View.inflate(NavApplication.get().getApplicationContext(), R.layout.itm_notification_tools, null);
        colorView = View.inflate(NavApplication.get().getApplicationContext(), R.layout.itm_notification_pick_color, null);

        switchFormFrame = toolsView.findViewById(R.id.switch_form_frame);
        switchFormFrame.setOnClickListener(this::onSwitchFormClick);

        lightingModeView = toolsView.findViewById(R.id.lighting_mode);
        updateLightingLabel();
        lightingModeView.setOnClickListener(this::onLightingModeClick);

        pickColorOneView = toolsView.findViewById(R.id.pick_color_one);
        pickColorOneView.setText(rootView.getContext().getText(R.string.global_background) + " 1");
        pickColorOneView.setOnClickListener(this::onPickColorOneClick);

        pickColorTwoView = toolsView.findViewById(R.id.pick_color_two);
        pickColorTwoView.setText(rootView.getContext().getText(R.string.global_background) + " 2");
        pickColorTwoView.setOnClickListener(this::onPickColorTwoClick);

        pickColorTextView = toolsView.findViewById(R.id.pick_color_text);
        pickColorTextView.setText(rootView.getContext().getText(R.string.global_text));
        pickColorTextView.setOnClickListener(this::onPickColorTextClick);

        resetView = toolsView.findViewById(R.id.tool_reset);
        resetView.setText(rootView.getContext().getText(R.string.global_reset));
        resetView.setOnClickListener(this::onResetClick);

        exitView = toolsView.findViewById(R.id.tool_exit);
        exitView.setText(rootView.getContext().getText(R.string.global_exit));
        exitView.setOnClickListener(view -> {
            SystemHelper.openApplication();
        });

        resizeTopLeftOne = rootView.findViewById(R.id.resize_top_left_one);
        resizeTopLeftTwo = rootView.findViewById(R.id.resize_top_left_two);

        resizeTopRightOne = rootView.findViewById(R.id.resize_top_right_one);
        resizeTopRightTwo = rootView.findViewById(R.id.resize_top_right_two);

        resizeBottomRightOne = rootView.findViewById(R.id.resize_bottom_right_one);
        resizeBottomRightTwo = rootView.findViewById(R.id.resize_bottom_right_two);

        resizeBottomLeftOne = rootView.findViewById(R.id.resize_bottom_left_one);
        resizeBottomLeftTwo = rootView.findViewById(R.id.resize_bottom_left_two);

        applyHandleBackground(resizeTopLeftOne);
        applyHandleBackground(resizeTopLeftTwo);
        applyHandleBackground(resizeTopRightOne);
        applyHandleBackground(resizeTopRightTwo);
        applyHandleBackground(resizeBottomRightOne);
        applyHandleBackground(resizeBottomRightTwo);
        applyHandleBackground(resizeBottomLeftOne);
        applyHandleBackground(resizeBottomLeftTwo);

        UIHelper.hideViews(resizeTopLeftOne, resizeTopLeftTwo,
                resizeTopRightOne, resizeTopRightTwo,
                resizeBottomRightOne, resizeBottomRightTwo,
                resizeBottomLeftOne, resizeBottomLeftTwo);

        outsizeLeft = rootView.findViewById(R.id.outsize_left);
        outsizeLeft.setOnClickListener(this::onLeftOutsizeClick);

        outsizeRight = rootView.findViewById(R.id.outsize_right);
        outsizeRight.setOnClickListener(this::onRightOutsizeClick);

        Resources resources = NavApplication.get().getResources();
        screenWidth = resources.getDisplayMetrics().widthPixels;
        screenHeight = resources.getDisplayMetrics().heightPixels;

        WindowParams dimensions = SystemHelper.getOverlayWindowParams();

        WindowManager.LayoutParams tools = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, screenWidth / 2 - toPx(56),
                0,
                dimensions.type,
                dimensions.flags,
                1);
        // The tools panel size is fixed at 70x240 dp, overriding WRAP_CONTENT.
        tools.width = toPx(70);
        tools.height = toPx(240);

        // A stored position is clamped back onto the current screen, and the corrected value is
        // persisted. Example: screen 1080 px, window 600 px, stored x 700 becomes 480.
        int posX = UserSession.getWindowX();
        int posY = UserSession.getWindowY();

        windowWidth = toPx(UserSession.getWindowWidth());
        windowHeight = toPx(UserSession.getWindowHeight());


        // The upper bound is applied before the lower one, so a window wider than the screen ends
        // at x = 0.
        if (posX > (screenWidth - windowWidth)) {
            posX = (screenWidth - windowWidth);
            UserSession.setWindowX(posX);
        }

        if (posX < 0) {
            posX = 0;
            UserSession.setWindowX(posX);
        }

        if (posY > (screenHeight - windowHeight)) {
            posY = (screenHeight - windowHeight);
            UserSession.setWindowY(posY);
        }

        if (posY < 0) {
            posY = 0;
            UserSession.setWindowY(posY);
        }

        // The corner is computed before updateLayoutType, so votes attach with a valid slot
        // position.
        updateSlotPosition(posX, posY);

        if (activity != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = posX;
            layoutParams.topMargin = posY;

            // The compact form forces a square on the shorter side. Example: 600x350 becomes
            // 350x350.
            if (compact) {
                windowHeight = windowWidth = Math.min(windowWidth, windowHeight);
            }
            layoutParams.width = windowWidth;
            layoutParams.height = windowHeight;

            updateLayoutType(rootView);

            rootView.setLayoutParams(layoutParams);

            // Unless minimal mode is set, the activity gets a black backdrop behind the window.
            if (!Setting.isMinimalMode()) {
                rootView.getRootView().setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
            }

            startSpeedometerAnimation();
        } else {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, posX, posY, dimensions.type,
                    dimensions.flags,
                    1);
            lp.gravity = Gravity.START | Gravity.TOP;

            if (compact) {
                windowHeight = windowWidth = Math.min(windowWidth, windowHeight);
            }
            lp.width = windowWidth;
            lp.height = windowHeight;
            rootView.setVisibility(View.VISIBLE);

            // The tools panel is added as a separate overlay only in foreground mode.
            if (windowMode == 2) {
                toolsView.setVisibility(View.VISIBLE);
            }

            updateLayoutType(rootView);

            ViewManager vm = (WindowManager)NavApplication.get().getSystemService(Context.WINDOW_SERVICE);
            // rootView is cleared so a later createView can run again, since it returns early
            // while rootView is set.
            if (vm == null) {
                rootView = null;
                return;
            }

            try {
                // The window is added first. updateViewLayout then applies the same params to the
                // attached view.
                vm.addView(rootView, lp);
                vm.updateViewLayout(rootView, lp);

                if (windowMode == 2) {
                    vm.addView(toolsView, tools);
                    vm.updateViewLayout(toolsView, tools);
                }

            } catch (Exception e) {
                // If adding the window fails, the state is cleared the same way, and neither the
                // fade nor the screen receiver is set up.
                rootView = null;
                return;
            }

            // The window starts transparent and fades in over 500 ms. The speedometer animation
            // starts only once it is opaque.
            rootView.setAlpha(0);
            rootView.animate().setDuration(500).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    startSpeedometerAnimation();
                }
            });

            // The screen receiver exists only in overlay mode on API 27+. release unregisters it
            // under the same conditions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                registerScreenReceiver();
            }
        }

        // Apply styles and text colors once after any inflation path
        refreshViews();

        // This is mirrored in hide, so onWidgetShown and onWidgetHidden come in pairs for mode 1
        // with tracking off.
        if (!Setting.isTrackingEnabled() && Setting.getNotificationMode() == 1){
            LocationAnalyzer.INSTANCE.onWidgetShown();
        }
    }

    /**
     * The window centre is compared with the screen centre. Example: screen 1080x2400, window
     * 300x200 at (700, 100) has its centre at (850, 200), which is TOP_RIGHT. A centre exactly on
     * an axis matches no branch and keeps the previous corner.
     */
    private void updateSlotPosition(float x, float y) {
        if (x + windowWidth / 2f > screenWidth / 2f &&
                y + windowHeight / 2f > screenHeight / 2f) {
            slotPosition = Corner.BOTTOM_RIGHT;
        } else if (x + windowWidth / 2f < screenWidth / 2f &&
                y + windowHeight / 2f < screenHeight / 2f) {
            slotPosition = Corner.TOP_LEFT;
        } else if (x + windowWidth / 2f > screenWidth / 2f &&
                y + windowHeight / 2f < screenHeight / 2f) {
            slotPosition = Corner.TOP_RIGHT;
        } else if (x + windowWidth / 2f < screenWidth / 2f &&
                y + windowHeight / 2f > screenHeight / 2f) {
            slotPosition = Corner.BOTTOM_LEFT;
        }

        // Votes are told the corner on every position change, including every drag step.
        if (votesObjects != null) {
            votesObjects.setPosition(layoutType, slotPosition);
        }
    }

    /**
     * Converts a value expressed in density-independent pixels to raw pixels
     * using the current display metrics.
     *
     * @param valueDp size in dp to convert
     * @return equivalent size in px
     */
    private int toPx(int valueDp) {
        return (int)SystemHelper.dpToPx(NavApplication.get().getResources(), valueDp);
    }

    /**
     * Converts physical pixels back to density-independent pixels for persistence.
     *
     * @param resources resource accessor used to read display density
     * @param px        size in raw pixels
     * @return equivalent size in dp
     */
    public static float pxToDp(Resources resources, float px) {
        // DENSITY_DEFAULT is 160. Example: at 420 dpi the density is 2.625, so 630 px becomes 240
        // dp.
        float densityDpi = resources.getDisplayMetrics().densityDpi;
        float density = densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT;
        return px / density;
    }

    /**
     * Returns the end colour of the notification background.
     * Priority: warning-level colour (unless {@code newColor}) → user setting → theme default.
     *
     * @param newColor {@code true} to ignore the warning level
     * @return resolved ARGB colour integer
     */
    private int getEndColor(boolean newColor) {
        if (rootView == null) {
            return Color.BLACK;
        }

        // A nonzero sign level overrides the user colour: level 1 is yellow, any other nonzero
        // level is red.
        if (!newColor && signLevel != 0) {
            if (signLevel == 1) {
                return ContextCompat.getColor(rootView.getContext(), nightMode ?
                        R.color.notificationEndYellowNight :
                        R.color.notificationEndYellowDay);
            } else {
                return ContextCompat.getColor(rootView.getContext(), nightMode ?
                        R.color.notificationEndRedNight :
                        R.color.notificationEndRedDay);
            }
        }

        String notificationEndColor = Setting.getNotificationEndColor();

        // An empty setting means "unset" and falls back to the theme default. Color.parseColor
        // throws IllegalArgumentException on a malformed value.
        if (notificationEndColor.equalsIgnoreCase("")) {
            return ThemeHelper.defaultEndColor(rootView.getContext(), nightMode);
        } else {
            return Color.parseColor(notificationEndColor);
        }
    }

    /**
     * Returns the start colour of the notification background.
     * Priority: warning-level colour (unless {@code newColor}) → user setting → theme default.
     *
     * @param newColor {@code true} to ignore the warning level
     * @return resolved ARGB colour integer
     */
    private int getStartColor(boolean newColor) {
        if (rootView == null) {
            return Color.BLACK;
        }

        if (!newColor && signLevel != 0) {
            if (signLevel == 1) {
                return ContextCompat.getColor(rootView.getContext(),
                        nightMode ? R.color.notificationStartYellowNight : R.color.notificationStartYellowDay);
            } else {
                return ContextCompat.getColor(rootView.getContext(),
                        nightMode ? R.color.notificationStartRedNight : R.color.notificationStartRedDay);
            }
        }

        String notificationStartColor = Setting.getNotificationStartColor();

        if (notificationStartColor.equalsIgnoreCase("")) {
            return ThemeHelper.defaultStartColor(rootView.getContext(), nightMode);
        } else {
            return Color.parseColor(notificationStartColor);
        }
    }

    /**
     * Returns the ARGB text colour.
     * Reads the stored text colour; falls back to night/day default when not set.
     *
     * @param context context used to resolve the default colour resource
     * @return resolved ARGB colour integer
     */
    private int getTextColor(Context context) {
        // rootView is checked, but the default colour is resolved through the passed context.
        if (rootView == null) {
            return Color.BLACK;
        }

        String notificationTextColor = Setting.getNotificationTextColor();

        if (notificationTextColor.equalsIgnoreCase("")) {
            return ThemeHelper.defaultTextColor(context, nightMode);
        } else {
            return Color.parseColor(notificationTextColor);
        }
    }

    /**
     * Hides the colour picker view, resets the picker buttons, and detaches the picker
     * from the {@link WindowManager}.
     */
    private void hideColorPicker() {
        // The picker may not be attached, so a failed removeView is ignored. With colorPicker
        // nulled, the next button tap opens it fresh.
        if (colorView != null) {
            colorView.setVisibility(View.GONE);
        }
        updateLabelsFor(false, -1, -1);
        ViewManager vm = (WindowManager)NavApplication.get().getSystemService(Context.WINDOW_SERVICE);
        if (vm != null) {
            try {
                if (colorView != null) {
                    vm.removeView(colorView);
                }
            } catch (Exception ignored) {}
        }
        colorPicker = null;
    }

    /** Resets the sign level and clears the hazard display. */
    private void resetHazard() {
        // The views are refreshed only when a warning level was set, but the speedometer is
        // cleared every time.
        if (signLevel != 0) {
            signLevel = 0;
            speedometerObjects.setWarningLevel(signLevel, nightMode);
            hazardObjects.setWarningLevel(signLevel, nightMode);
            refreshViews();
        }
        speedometerObjects.clear();
    }

    /**
     * Either finishes the host activity (activity mode) or delegates to {@link #hide} (overlay mode),
     * choosing the path based on the OS version, user preference and keyguard state.
     */
    private void finishOrDismiss() {
        // Activity mode asks the activity to finish through a "finish_activity" broadcast and
        // releases the views first.
        if (activity != null) {
            final Intent intent = new Intent("finish_activity");
            NavApplication.get().sendBroadcast(intent);
            release();
            try { activity.finish(); } catch (Exception ignored) {}
        } else if (Setting.isShowOnLockScreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // With the lock-screen option on API 27+, the window is kept while the keyguard is
            // locked.
            if (!SystemHelper.isKeyguardLocked(NavApplication.get())) {
                hide();
            }
        } else {
            hide();
        }
    }

    /**
     * Toggles between compact (square) and standard (wide) layout and persists the choice.
     *
     * @param view source view of the click event
     */
    private void onSwitchFormClick(View view) {
        // Switching to compact squares the window on its shorter side. Switching back keeps that
        // square size until the user resizes.
        compact = !compact;
        if (compact) {
            windowHeight = windowWidth = Math.min(windowWidth, windowHeight);
        }
        layoutWindow(0, 0, 0, 0);
        updateBackground();
        applySwitchBackground();
        Setting.setNotificationForm(compact ? 1 : 0);

        UserSession.setWindowWidth((int)pxToDp(rootView.getResources(), windowWidth));
        UserSession.setWindowHeight((int)pxToDp(rootView.getResources(), windowHeight));
    }

    /**
     * Cycles the lighting mode through Day → Night → Auto → Day, applies the change
     * immediately and persists it.
     *
     * @param view source view of the click event
     */
    private void onLightingModeClick(View view) {
        // The cycle is 0 or 1 to 2 (night), 2 to 3 (auto), and 3 to 1 (day). Any other value stays
        // as it is.
        switch (lightingMode) {
            case 0:
            case 1:
                lightingMode = 2;
                break;
            case 2:
                lightingMode = 3;
                break;
            case 3:
                lightingMode = 1;
                break;
        }
        updateLightingLabel();
        refreshNightMode();
        Setting.setLightingMode(lightingMode);
    }

    /**
     * Opens the colour picker for the primary background colour slot,
     * or closes it if it is already open for that target.
     *
     * @param view source view of the click event
     */
    private void onPickColorOneClick(View view) {
        // With the picker open, tapping the same target closes it, and tapping another target
        // retargets it.
        if (colorPicker == null) {
            pickerTarget = 0;
            showColorPicker(rootView.getContext());
        } else {
            if (pickerTarget == 0) {
                hideColorPicker();
            } else {
                pickerTarget = 0;
                showColorPicker(rootView.getContext());
            }
        }
    }

    /**
     * Opens the colour picker for the secondary background colour slot,
     * or closes it if it is already open for that target.
     *
     * @param view source view of the click event
     */
    private void onPickColorTwoClick(View view) {
        if (colorPicker == null) {
            pickerTarget = 1;
            showColorPicker(rootView.getContext());
        } else {
            if (pickerTarget == 1) {
                hideColorPicker();
            } else {
                pickerTarget = 1;
                showColorPicker(rootView.getContext());
            }
        }
    }

    /**
     * Opens the colour picker for the text colour slot,
     * or closes it if it is already open for that target.
     *
     * @param view source view of the click event
     */
    private void onPickColorTextClick(View view) {
        if (colorPicker == null) {
            pickerTarget = 2;
            showColorPicker(rootView.getContext());
        } else {
            if (pickerTarget == 2) {
                hideColorPicker();
            } else {
                pickerTarget = 2;
                showColorPicker(rootView.getContext());
            }
        }
    }

    /**
     * Initialises the {@link ColorPickerFrame} with the current colour for the active target,
     * positions it relative to the notification window, and attaches it to the
     * {@link WindowManager} as an overlay.
     *
     * @param context context used to resolve colour resource IDs
     */
    public void showColorPicker(Context context) {
        if (colorPicker == null) {
            colorPicker = new ColorPickerFrame();
        }

        // The button for the new target gets the white border at once, before any colour is
        // picked.
        updateLabelsFor(true, pickerTarget, -1);

        int currentColor = 0;
        switch (pickerTarget) {
            case 0:
                currentColor = getStartColor(true);
                break;
            case 1:
                currentColor = getEndColor(true);
                break;
            case 2:
                currentColor = getTextColor(context);
                break;
        }
        // The picker covers about a twelfth of the screen area at a 1:2.2 ratio. Example:
        // 1080x2400 gives sqrt(216000) ≈ 464 px wide and 1020 px tall.
        int viewWidth = (int)Math.sqrt((float)screenWidth * (float)screenHeight / 12f);
        int viewHeight = (int)((float)viewWidth * 2.2f);

        // If the height would exceed the screen, it is capped to the screen and the width is
        // recomputed to keep the ratio.
        if (viewHeight > screenHeight) {
            viewWidth = (int)((float)screenHeight / 2.2f);
            viewHeight = screenHeight;
        }

        // The last argument is half the picker width, converted to dp.
        colorPicker.init(colorView, this::onPickerColorChanged, currentColor,
                (int)pxToDp(rootView.getContext().getResources(), (float)viewWidth / 2f));

        int posX;
        int posY;
        WindowParams dimensions = SystemHelper.getOverlayWindowParams();

        // x is the same for all corners. y is positive for the top corners and negative for the
        // bottom ones.
        switch (slotPosition) {
            case TOP_LEFT:
                posX = (int)(-screenWidth / 6.0f);
                posY = (int)(screenHeight / 6.0f);
                break;
            case TOP_RIGHT:
                posX = (int)(-screenWidth / 6.0f);
                posY = (int)(screenHeight / 6.0f);
                break;
            case BOTTOM_RIGHT:
                posX = (int)(-screenWidth / 6.0f);
                posY = (int)(-screenHeight / 6.0f);
                break;
            case BOTTOM_LEFT:
                posX = (int)(-screenWidth / 6.0f);
                posY = (int)(-screenHeight / 6.0f);
                break;
            default:
                posX = 0;
                posY = 0;
        }

        // Format 1 is PixelFormat.RGBA_8888.
        WindowManager.LayoutParams picker = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                posX,
                posY,
                dimensions.type,
                dimensions.flags,
                1);
        picker.width = viewWidth;
        picker.height = viewHeight;

        colorView.setVisibility(View.VISIBLE);

        applyColorPickerBackground();

        ViewManager vm = (WindowManager)NavApplication.get().getSystemService(Context.WINDOW_SERVICE);
        // When the picker is already attached, as when switching target, addView throws and is
        // ignored. The existing window keeps its layout, and init above has already loaded the new
        // colour.
        try {
            vm.addView(colorView, picker);
            vm.updateViewLayout(colorView, picker);
        } catch (Exception ignored) {}
    }

    /**
     * Stops the hazard generator, sets the background-notifications flag to {@code false},
     * and fades the root view out before calling {@link #release}.
     */
    @Override
    public void hide() {
        // The layout type is reset so the next createView picks the slot again.
        layoutType = LayoutType.UNKNOWN;
        handlesVisible = false;
        if (BackgroundNotifications.isEnabled()) {
            if (hazardGenerator != null) {
                hazardGenerator.stop();
                hazardGenerator = null;
            }

            // The flag is cleared before the fade starts, so repeated hide calls during the 500 ms
            // fade do nothing.
            BackgroundNotifications.setEnabled(false);

            if (rootView != null) {
                MainServiceTrigger.onOverlayHiding();
                rootView.animate().setDuration(500).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The fields are checked again here, because release may have run before
                        // the animation ends.
                        if (rootView != null) {
                            rootView.setVisibility(View.GONE);
                        }
                        if (toolsView != null) {
                            toolsView.setVisibility(View.GONE);
                        }
                        if (colorView != null) {
                            colorView.setVisibility(View.GONE);
                        }
                        votesObjects.showVotes(false);
                        release();

                    }
                });
            } else {
                // With no view to fade, the flag is set back at once so later updates can show the
                // window.
                BackgroundNotifications.setEnabled(true);
            }

            if (!Setting.isTrackingEnabled() && Setting.getNotificationMode() == 1){
                LocationAnalyzer.INSTANCE.onWidgetHidden();
            }
        }
    }

    /** Returns {@code true} when the notification window is in foreground mode with the tools panel. */
    @Override
    public boolean isForeground() {
        return windowMode == 2;
    }

    /**
     * Cancels the pending handle hide, removes the view (and optional tools/picker views)
     * from the {@link WindowManager}, clears the view references, and unregisters the
     * screen receiver on API 27+.
     */
    @Override
    public void release() {
        // release does nothing when there is no view, so it is safe to call from both hide and
        // finishOrDismiss.
        if (rootView == null) {
            return;
        }

        MainThreadHandler.removeCallbacks(hideHandles);

        // In activity mode the views belong to the activity and are not removed from the
        // WindowManager.
        if (activity == null) {
            ViewManager vm = (WindowManager)NavApplication.get().getSystemService(Context.WINDOW_SERVICE);
            if (vm != null) {
                try {
                    vm.removeView(rootView);
                    if (windowMode == 2) {
                        if (toolsView != null) {
                            vm.removeView(toolsView);
                        }
                    }

                    if (colorView != null) {
                        vm.removeView(colorView);
                    }
                } catch (Exception ignored) {}
            }
        }

        if (showSchemes) {
            schemesObjects.release();
        }

        rootView = null;
        toolsView = null;
        colorView = null;
        colorPicker = null;
        switchFormFrame = null;
        pickColorOneView = null;
        pickColorTwoView = null;
        pickColorTextView = null;
        resetView = null;
        exitView = null;

        speedometerObjects.release();
        hazardObjects.release();
        votesObjects.reset();
        // Re-enabling lets the next update create the window again.
        BackgroundNotifications.setEnabled(true);

        if (activity == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            unregisterScreenReceiver();
        }
        // A release always leaves the object in normal mode with the tracker on.
        if (windowMode == 2) {
            windowMode = 1;
            velocityTracker.setOverscrollEnabled(true);
        }
    }

    @Override
    public void setForeground(boolean foreground) {
        // Foreground (tools) mode turns the velocity tracker off, and normal mode turns it back
        // on.
        windowMode = foreground ? 2 : 1;
        velocityTracker.setOverscrollEnabled(!foreground);
    }

    @Override
    public void show() {
        checkOverlayPermission();
    }

    @Override
    public void onResume() {
        // Confetti runs only in activity mode, not while already running, and not in minimal mode.
        if (konfettiView == null || konfettiView.isActive() || Setting.isMinimalMode()) {
            return;
        }
        // The emitter runs 100 seconds at 100 particles per second, and each particle lives 5 s.
        EmitterConfig emitterConfig = new Emitter(100, TimeUnit.SECONDS).perSecond(100);
        Party party = new PartyFactory(emitterConfig)
                .angle(0)
                .rotation(new Rotation(true, 2.0f, 1.5f, 1.5f, 0.0f))
                .spread(360)
                .shapes(Arrays.asList(speedCameraShape, videoCameraShape, mobileCameraShape))
                .sizes(new Size(30, 30.0f, 5.0f))
                .colors(Arrays.asList(0x20202, 0x90909, 0x50505, 0x121212))
                .setSpeedBetween(50f, 100f)
                .position(new Position.Relative(0.0, 0.0))
                .timeToLive(5000L)
                .build();

        konfettiView.start(party);
    }

    @Override
    public void startGenerator() {
        // update ignores external data from here on, until the generator stops.
        hazardGenerator = new HazardGenerator(this);
        hazardGenerator.start();
    }

    /**
     * Posts a hazard update to the main thread.
     *
     * @param sp current speedometer state
     * @param hazard1 primary hazard state
     * @param hazard2 secondary hazard state
     * @param schemes active schemes
     * @param maxSpeed speed value passed to the warning level calculation
     * @param frontCameraDistance distance value passed to the warning level calculation
     * @param hudMode flag passed to the votes helper
     */
    @Override
    public void onHazardUpdated(SpeedometerState sp,
                                HazardState hazard1,
                                HazardState hazard2,
                                SeqScheme[] schemes,
                                int maxSpeed,
                                int frontCameraDistance,
                                boolean hudMode) {
        // Generator callbacks are posted so that views are touched only on the main thread.
        MainThreadHandler.post(() ->
                onHazardsUpdated(hazard1, hazard2, sp, schemes, maxSpeed, frontCameraDistance, hudMode));
    }

    /**
     * Updates the notification display from an external caller.
     * Dismisses the notification when there is nothing to show.
     *
     * @param sp current speedometer state
     * @param hazards list of active hazard states
     * @param schemes active schemes
     * @param maxSpeed speed value passed to the warning level calculation
     * @param frontCameraDistance distance value passed to the warning level calculation
     */
    @Override
    public void update(SpeedometerState sp,
                       List hazards,
                       SeqScheme[] schemes,
                       int maxSpeed,
                       int frontCameraDistance) {
        // Do not show in PIP mode
        if (!NavigationEngine.nativeIsPip() &&
                Setting.isNotificationsEnabled() &&
                isEnabled() &&
                !MainService.isPaused()) {

            // While the shown flag is set, every update dismisses. The flag clears once 15 s have
            // passed since the last show, but the update that clears it still dismisses.
            if (BackgroundNotifications.isShown()) {
                if (BackgroundNotifications.getLastShownTime() + 15000 < System.currentTimeMillis()) {
                    BackgroundNotifications.setShown(false);
                }

                finishOrDismiss();
                return;
            }

            // With ignoreFilters set, the empty-list and low-speed checks below are skipped, so
            // the window stays up with nothing to show.
            boolean ignoreFilters = Setting.getNotificationMode() == 1 ||
                    windowMode == 2;

            if (!ignoreFilters && (hazards == null || hazards.isEmpty())) {
                finishOrDismiss();
                return;
            }

            List<HazardState> localHazards = new ArrayList<>();
            if (hazards != null) {
                for (int i = 0; i < hazards.size(); i++) {
                    // Hazards with signType 2 are never shown here.
                    if (((HazardState)hazards.get(i)).localNotification &&
                            ((HazardState)hazards.get(i)).signType != 2) {
                        localHazards.add(((HazardState)hazards.get(i)));
                    }
                }
            }

            List<SeqScheme> localSchemes = new ArrayList<>();
            if (schemes != null) {
                for (SeqScheme scheme : schemes) {
                    if (scheme.isLocalNotifications()) {
                        localSchemes.add(scheme);
                    }
                }
            }

            // The window is dismissed when there is no local hazard and no scheme to show, or when
            // schemes are off.
            if (!ignoreFilters && localHazards.isEmpty() && (!showSchemes || localSchemes.isEmpty())) {
                finishOrDismiss();
                return;
            }

            // Only the first hazard and the first scheme are tested against the speed threshold of
            // 5.
            if ((!ignoreFilters) && ((!localHazards.isEmpty() && localHazards.get(0).speed < 5) ||
                    (!localSchemes.isEmpty() && localSchemes.get(0).getSpeed() < 5))) {
                finishOrDismiss();
                return;
            }

            // The overlay gives way to the locked-screen activity while that activity is visible.
            if (activity == null && OnLockedScreenActivity.isVisible) {
                finishOrDismiss();
                return;
            }

            try {
                // This may build the view. In overlay mode, true means the locked-screen variant
                // took over. Exceptions are swallowed and the update goes on.
                if (checkOverlayPermission() && activity == null) {
                    return;
                }
            } catch (Exception ignored) {}

            // Skip while the hazard generator is running
            if (hazardGenerator != null && hazardGenerator.isRunning()) {
                // While the generator runs, its own snapshots drive the display, and external
                // updates are ignored.
                return;
            }

            refreshNightMode();

            if (showSchemes) {
                schemesObjects.update(localSchemes, localHazards.isEmpty() ? slotView : null, nightMode, verticalLayout);
            }
            hazardObjects.update(localHazards.isEmpty(), sp);

            // Votes are not updated while the window is being flung.
            if (!velocityTracker.isOutOfBounds() && votesObjects != null) {
                votesObjects.updateHazards(localHazards);
            }

            if (localHazards.isEmpty()) {
                resetHazard();
                return;
            }

            // At most two hazards are shown, the first two in list order.
            updateLabels(localHazards.size() != 1);
            updateHazard(0, localHazards.get(0), maxSpeed, frontCameraDistance);
            if (localHazards.size() > 1) {
                updateHazard(1, localHazards.get(1), maxSpeed, frontCameraDistance);
            }
        }
    }

    /**
     * Unregisters the screen-off / screen-on broadcast receiver that was
     * registered in {@link #registerScreenReceiver()}.
     */
    private static void unregisterScreenReceiver() {
        try {
            NavApplication.get().unregisterReceiver(TransformNotifications.screenReceiver);
        } catch (Exception ignored) {
            TransformNotifications.screenReceiver = null;
        }
    }

    /**
     * Returns the effective night-mode flag, evaluating the current {@link #lightingMode}
     * (2 is night, 3 is auto).
     *
     * @return {@code true} when the notification should render in night mode
     */
    public boolean isNightMode() {
        // 2 is always night and 3 follows the engine's day/night. 0, 1 and any other value mean
        // day.
        return lightingMode == 2 ||
                lightingMode == 3 && NavigationEngine.nativeIsActuallyNight();
    }
}
