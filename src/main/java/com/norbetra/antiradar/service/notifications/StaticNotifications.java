/*
 * Shows hazard alerts outside the map, either as a floating window added through WindowManager
 * when no activity is given, or as the content of a supplied activity. update() filters the pushed
 * hazards and schemes, closes the notification when nothing qualifies, builds the view lazily
 * through showOverLockScreen and createView, and binds up to two hazards into slots. Once a
 * HazardGenerator is started, its callbacks drive rendering through onHazardUpdated instead.
 * hide() fades the view out and then calls release(), which tears down the window or receiver and
 * re-enables updates. Layout settings, the progress bar and the tracked slot-0 hazard are static,
 * so every instance shares them.
 */
package com.norbetra.antiradar.service.notifications;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.MainMap;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.SeqScheme;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.service.HazardGenerator;
import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.service.MainServiceTrigger;
import com.norbetra.antiradar.service.OnLockedScreenActivity;
import com.norbetra.antiradar.service.SchemesObjects;
import com.norbetra.antiradar.service.VotesObjects;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.LineProgress;

import java.util.ArrayList;
import java.util.List;

import unnamed.MainThreadHandler;
import com.norbetra.antiradar.util.DistanceFormatter;
import unnamed.SlotManager;
import unnamed.ThemeHelper;

public class StaticNotifications extends BackgroundNotifications implements HazardGenerator.HazardUpdateObserver {

    /**
     * Null means no view exists. createView builds a view only while this is null, and release, a
     * failed overlay add or a missing WindowManager set it back to null.
     */
    View notificationView = null;
    SlotManager slotManager = new SlotManager();
    VotesObjects votesObjects = new VotesObjects();
    SchemesObjects schemesObjects = new SchemesObjects();

    /**
     * Captured by createView each time a view is built, and shared by every instance.
     */
    static int dayNightMode;
    private static float fontScale;
    static int layoutStyle;
    static LineProgress progressBar;
    private static boolean nightMode;
    private static boolean showSchemes;
    static boolean verticalLayout;

    /**
     * Identify the hazard tracked in slot 0. When any of these differs from the incoming hazard,
     * bindHazard takes that hazard's current distance as maxDistance. lastSignType begins at -1,
     * so a first hazard with any other sign type counts as new.
     */
    static double lastLon;
    static double lastLat;
    static double lastSignType = -1;
    static double maxDistance;
    private static BroadcastReceiver screenReceiver;

    private HazardGenerator hazardGenerator;

    TextView speedText;
    TextView speedMeasureText;
    TextView speedTextOne;
    TextView speedTextTwo;

    private static final String viewTag = "StaticNotifications";

    /**
     * 0 after construction and after hide(). setForeground switches between the two constants
     * below, and only isForeground reads the value.
     */
    int state = 0;
    final int STATE_SHOW = 1;
    final int STATE_FOREGROUND = 2;

    View slotsView, slotSpeedView, slotSpeedOneView, slotSpeedTwoView;

    public StaticNotifications(Activity activity) {
        this.activity = activity;
        slotsView = slotSpeedView = slotSpeedOneView = slotSpeedTwoView = null;
    }

    /**
     * Hides the progress bar, all three speed slots and the slot manager's slots. Each view is
     * null-checked because the views exist only after createView.
     */
    private void hideViews() {
        if(progressBar != null) {
            UIHelper.hideView(progressBar);
        }
        if(slotSpeedView != null) {
            UIHelper.hideView(slotSpeedView);
        }
        if(slotSpeedOneView != null) {
            UIHelper.hideView(slotSpeedOneView);
        }
        if(slotSpeedTwoView != null) {
            UIHelper.hideView(slotSpeedTwoView);
        }

        slotManager.hideSlots();
    }

    /**
     * The second speed slot is shown only when second is true; this method never hides it.
     */
    private void showViews(boolean second) {
        if(progressBar != null) {
            UIHelper.showView(progressBar);
        }
        if(slotSpeedView != null) {
            UIHelper.showView(slotSpeedView);
        }
        if(slotSpeedOneView != null) {
            UIHelper.showView(slotSpeedOneView);
        }
        if(slotSpeedTwoView != null) {
            if(second) {
                UIHelper.showView(slotSpeedTwoView);
            }
        }
        slotManager.showSlots(second);
    }

    /**
     * Binds one hazard into slot 0 or, for any other value, slot 1. The slot manager and votes get
     * the raw data first. Then come the sign image, the speed text colour and value, and, for slot
     * 0 only, the approach progress bar.
     */
    private void bindHazard(int slot, HazardState data, int speedMarginAlert, int speedMarginDanger) {
        slotManager.bindSlot(slot, data);
        votesObjects.bindVotes(slot, data);

        TextView target;
        if (slot == 0) {
            target = speedTextOne;
        } else {
            target = speedTextTwo;
        }

        // only a speed limit sign carries a limit value
        int limit = 0;
        // A limit of 0 marks "no limit", which applyTextColor treats as never exceeded. A
        // max_speed of 60.7 is truncated to 60.
        if(data.signType == 0) {
            limit = (int)data.max_speed;
        }

        // In the vertical layout each slot has its own speed text. In the horizontal layout only
        // slot 0 sets the sign image and the shared speed text, so slot 1 appears through the slot
        // manager and votes alone.
        if(verticalLayout) {
            int image = UIHelper.getSignImage(data.signType, data.speed,
                    limit, speedMarginAlert, speedMarginDanger);
            slotManager.setSignImage(image, nightMode);

            if(target != null) {
                applyTextColor(target, data.speed, limit, speedMarginAlert, speedMarginDanger);
                target.setText(DistanceFormatter.formatSpeed(data.speed));
            }

        } else if (slot == 0) {
            int image = UIHelper.getSignImage(data.signType, data.speed,
                    limit, speedMarginAlert, speedMarginDanger);
            slotManager.setSignImage(image, nightMode);

            // Style 1 puts speed and unit into one text with two sizes. The other styles write the
            // number and the unit label into separate views.
            if (layoutStyle == 1) {
                if (speedText != null) {
                    applyTextColor(speedText, data.speed, limit, speedMarginAlert, speedMarginDanger);
                    speedText.setText(
                            StringHelper.buildSizedText(NavApplication.get(),
                                    R.dimen.text_size_speed_notification_medium,
                                    R.dimen.text_size_speed_notification_medium_additional,
                                    DistanceFormatter.formatSpeed(data.speed),
                                    DistanceFormatter.getSpeedUnitLabel(NavApplication.get()))
                    );
                }
            } else {
                if (speedText != null) {
                    applyTextColor(speedText, data.speed, limit, speedMarginAlert, speedMarginDanger);
                    speedText.setText(DistanceFormatter.formatSpeed(data.speed));
                }
                if (speedMeasureText != null) {
                    applyTextColor(speedMeasureText, data.speed, limit, speedMarginAlert, speedMarginDanger);
                    speedMeasureText.setText(DistanceFormatter.getSpeedUnitLabel(NavApplication.get()));
                }
            }
        }

        if (slot == 0) {
            // Exact double comparison: a change of position or sign type means a new hazard, and
            // its current distance becomes the 100% reference.
            if (lastLon != data.lon || lastLat != data.lat || lastSignType != data.signType) {
                lastLon = data.lon;
                lastLat = data.lat;
                lastSignType = data.signType;
                maxDistance = data.dist;
            }
            // Share of the distance already covered: with maxDistance 500 and dist 200, 100 - 40 =
            // 60. The bar is touched only for values 1 to 99. At first sighting the value is 0,
            // and a maxDistance of 0 yields 100 or a large negative value through NaN or infinity,
            // so in those cases the bar keeps its previous state.
            int progressValue = 100 - (int) (data.dist / maxDistance * 100);
            if ((progressValue > 0) && (progressValue < 100) && (progressBar != null)) {
                UIHelper.showView(progressBar);
                // The vertical bar fills the other way, so 60 becomes 40.
                if (!verticalLayout) {
                    progressBar.setProgress(progressValue);
                } else {
                    progressBar.setProgress(100 - progressValue);
                }
            }
            // A distance of -1 hides the bar. Divided by a positive maxDistance, -1 yields 100 or
            // more, so the branch above never shows the bar first.
            if ((progressBar != null) && (data.dist == -1)) {
                UIHelper.hideView(progressBar);
            }
        }
    }

    /**
     * Render path for HazardGenerator callbacks. Unlike update(), it neither dismisses nor creates
     * the view. It filters the schemes to local ones, hides everything when there is no first
     * hazard, and otherwise shows and binds one or two slots.
     */
    private void updateNotifications(SeqScheme[] schemes, HazardState data1, HazardState data2, int speedMarginAlert, int speedMarginDanger) {
        if(showSchemes) {
            List<SeqScheme> schemeNotifications = new ArrayList<>();
            if (schemes != null && schemes.length > 0) {
                for (SeqScheme scheme : schemes) {
                    if (scheme.isLocalNotifications()) {
                        schemeNotifications.add(scheme);
                    }
                }
            }

            // The slots view is passed to the schemes only when there is no first hazard;
            // otherwise null is passed.
            schemesObjects.updateSchemes(schemeNotifications, data1 != null ? null : slotsView, nightMode, verticalLayout);
        }

        if(data1 == null) {
            hideViews();
            return;
        }

        boolean showTwoSlots = data2 != null;
        showViews(showTwoSlots);
        bindHazard(0, data1, speedMarginAlert, speedMarginDanger);
        if(showTwoSlots) {
            bindHazard(1, data2, speedMarginAlert, speedMarginDanger);
        }
    }

    /**
     * In activity mode, the broadcast reaches the app's receivers registered for
     * "finish_activity"; this instance then releases its views and finishes its own activity. In
     * overlay mode, with show-on-lock-screen enabled on Android 8.1 (API 27) or later, the overlay
     * is kept while the screen is locked and hidden otherwise.
     */
    private void dismiss() {
        if(activity != null) {
            Intent intent = new Intent("finish_activity");
            NavApplication.get().sendBroadcast(intent);

            release();
            try {
                activity.finish();
            } catch (Exception ignored) {}

        } else {
            if((Setting.isShowOnLockScreen()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)) {
                if(!SystemHelper.isScreenLocked(NavApplication.get())) {
                    hide();
                }
            } else {
                hide();
            }
        }
    }

    /**
     * Mode 2 is always night and mode 3 follows the native engine. Because && binds tighter than
     * ||, every other mode is day.
     */
    public static boolean isNight() {
        return dayNightMode == 2 || dayNightMode == 3 && NavigationEngine.nativeIsActuallyNight();
    }

    /**
     * Taps are ignored while the shown flag from an earlier tap is still set.
     */
    private void onViewClick(View view) {
        if (isShown()) {
            return;
        }
        closeOnTap();
    }

    /**
     * Records the tap time so that update() keeps the notification closed for the next 15 seconds,
     * then dismisses it.
     */
    private void closeOnTap() {
        if (notificationView == null) {
            return;
        }
        setShown(true);
        setLastShownTime(System.currentTimeMillis());
        dismiss();
    }

    private void onSlotsTouch() {
        closeOnTap();
    }

    /**
     * The field is cleared only when the platform rejects the call as not registered. After a
     * successful unregister it still points at the old receiver.
     */
    private static void unregisterScreenReceiver() {
        try {
            NavApplication.get().unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            screenReceiver = null;
        }
    }

    /**
     * Registered on the application context, not an activity. Only SCREEN_OFF is acted on,
     * although SCREEN_ON is delivered too.
     */
    private static void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    MainService.onScreenOff();
                }
            }
        };
        NavApplication.get().registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * A tap on the whole view and a tap on a slot both lead to closeOnTap. In overlay mode this
     * runs only when the fade-in ends, so taps during the first 500 ms do nothing.
     */
    private void setupClickListeners() {
        if(notificationView == null) {
            return;
        }

        notificationView.setOnClickListener(this::onViewClick);
        slotManager.setOnSlotClickListener(this::onSlotsTouch);
    }

    /**
     * The text turns white only in day mode, when the speed exceeds the limit plus the alert
     * margin. The shared background is red above limit + alert, else yellow above limit + danger,
     * else plain. With limit 60, alert 10 and danger 5, a speed of 72 is red, 67 yellow and 64
     * plain, so yellow appears only when the danger margin is the smaller one. slotsView must
     * already exist. With two slots bound, the later call decides the background.
     */
    private void applyTextColor(TextView textView, double currentSpeed, double speedLimit, int speedMarginAlert, int speedMarginDanger) {
        if (textView == null) {
            return;
        }

        int textColor = ThemeHelper.getTextColor(textView.getContext(), nightMode);

        textView.setTextColor((((speedLimit > 0) && ((currentSpeed > (speedLimit + speedMarginAlert))) && (!nightMode)) ? ContextCompat.getColor(textView.getContext(), R.color.white) : textColor));

        if ((speedLimit > 0) && ((currentSpeed > (speedLimit + speedMarginAlert)))) {
            slotsView.setBackgroundResource(
                    (nightMode ?
                            R.drawable.bg_notification_item_red_night :
                            R.drawable.bg_notification_item_red_day)
            );
        } else if ((speedLimit > 0) && ((currentSpeed > (speedLimit + speedMarginDanger)))) {
            slotsView.setBackgroundResource(
                    (nightMode ?
                            R.drawable.bg_notification_item_yellow_night :
                            R.drawable.bg_notification_item_yellow_day)
            );
        } else {
            slotsView.setBackgroundResource(
                    (nightMode ?
                            R.drawable.bg_notification_item_night :
                            R.drawable.bg_notification_item_day)
            );
        }
    }

    /**
     * Sets the base look: a warm or plain background per mode, a text colour with a black night or
     * light gray day shadow on whichever speed texts the layout has, and the progress bar and
     * scheme colours. It assumes createView found every view it touches. A later bindHazard
     * replaces the background through applyTextColor.
     */
    private void applyTheme() {
        int textColor = ThemeHelper.getTextColor(notificationView.getContext(), nightMode);

        boolean isWarmColor = MainMap.nativeIsWarmColors();
        if (nightMode) {
            slotsView.setBackgroundResource(isWarmColor ? R.drawable.bg_notification_item_warm_night : R.drawable.bg_notification_item_night);
            if(!verticalLayout) {
                speedText.setTextColor(textColor);
                setTextShadow(speedText, R.color.black);
                if (speedMeasureText != null) {
                    speedMeasureText.setTextColor(textColor);
                    setTextShadow(speedMeasureText, R.color.black);
                }
            } else {
                speedTextOne.setTextColor(textColor);
                setTextShadow(speedTextOne, R.color.black);
                speedTextTwo.setTextColor(textColor);
                setTextShadow(speedTextTwo, R.color.black);
            }
        } else {
            slotsView.setBackgroundResource(isWarmColor ? R.drawable.bg_notification_item_warm_day : R.drawable.bg_notification_item_day);
            if(!verticalLayout) {
                speedText.setTextColor(textColor);
                setTextShadow(speedText, R.color.light_gray);
                if (speedMeasureText != null) {
                    speedMeasureText.setTextColor(textColor);
                    setTextShadow(speedMeasureText, R.color.light_gray);
                }
            } else {
                speedTextOne.setTextColor(textColor);
                setTextShadow(speedTextOne, R.color.light_gray);
                speedTextTwo.setTextColor(textColor);
                setTextShadow(speedTextTwo, R.color.light_gray);
            }
        }
        progressBar.setProgressColor(textColor);
        progressBar.setIndicatorColor(textColor);
        progressBar.setTrackColor(ContextCompat.getColor(notificationView.getContext(), nightMode ? R.color.dark_dark_gray : R.color.light_gray));

        if(showSchemes) {
            schemesObjects.applyNightMode(notificationView.getContext(), nightMode);
        }

        if(slotManager != null) {
            slotManager.applyNightMode(nightMode);
        }
    }

    /**
     * Divides the pixel size by the system font scale, so 20 px at fontScale 1.25 becomes 16 px.
     * For sizes given in sp this cancels the user's font scaling.
     */
    private static void setTextSizeScaled(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() / fontScale);
    }

    /**
     * Keeps the current shadow radius and offsets and changes only the colour.
     */
    private void setTextShadow(TextView target, int id) {
        target.setShadowLayer(
                target.getShadowRadius(),
                target.getShadowDx(),
                target.getShadowDy(),
                notificationView.getContext().getResources().getColor(id));
    }

    /**
     * Builds the view once; later calls return until release() clears it. It picks a layout by
     * style (1 large, 2 small, 3 huge, anything else medium) and by orientation. It then finds the
     * child views, either adds a fading overlay window or places the slots inside the activity,
     * and applies the theme.
     */
    @SuppressLint("InflateParams")
    private void createView() {
        if(notificationView != null) {
            return;
        }

        showSchemes = Setting.isSchemeNotifications();
        fontScale = NavApplication.get().getResources().getConfiguration().fontScale;

        // Runs for each build attempt, including one that ends early because the overlay could not
        // be added.
        MainServiceTrigger.onNotificationShown();
        dayNightMode = Setting.getDayNightMode();
        nightMode = isNight();

        int position = Setting.getNotificationPosition();
        // Positions 3 to 5 use the vertical layouts. Positions 9 to 11 share their gravities in
        // gravityFor but keep the horizontal layout.
        verticalLayout = (position == 3) || (position == 4) || (position == 5);

        layoutStyle = Setting.getNotificationStyle();

        if(layoutStyle == 1) {
            if(activity != null) {
                activity.setContentView(verticalLayout ? R.layout.itm_notification_large_ver : R.layout.itm_notification_large_hor);
                // In activity mode the layout becomes the activity content, and the window's root
                // view is used as notificationView.
                notificationView = activity.findViewById(android.R.id.content).getRootView();
            } else {
                notificationView = View.inflate(NavApplication.get().getApplicationContext(), verticalLayout ? R.layout.itm_notification_large_ver : R.layout.itm_notification_large_hor, null);
            }
        } else if(layoutStyle == 2) {
            if(activity != null) {
                activity.setContentView(verticalLayout ? R.layout.itm_notification_small_ver : R.layout.itm_notification_small_hor);
                notificationView = activity.findViewById(android.R.id.content).getRootView();
            } else {
                notificationView = View.inflate(NavApplication.get().getApplicationContext(), verticalLayout ? R.layout.itm_notification_small_ver : R.layout.itm_notification_small_hor, null);
            }
        } else if(layoutStyle == 3) {
            if(activity != null) {
                activity.setContentView(verticalLayout ? R.layout.itm_notification_huge_ver : R.layout.itm_notification_huge_hor);
                notificationView = activity.findViewById(android.R.id.content).getRootView();
            } else {
                notificationView = View.inflate(NavApplication.get().getApplicationContext(), verticalLayout ? R.layout.itm_notification_huge_ver : R.layout.itm_notification_huge_hor, null);
            }
        } else {
            if(activity != null) {
                activity.setContentView(verticalLayout ? R.layout.itm_notification_medium_ver : R.layout.itm_notification_medium_hor);
                notificationView = activity.findViewById(android.R.id.content).getRootView();
            } else {
                notificationView = View.inflate(NavApplication.get().getApplicationContext(), verticalLayout ? R.layout.itm_notification_medium_ver : R.layout.itm_notification_medium_hor, null);
            }
        }

        notificationView.setTag(viewTag);

        slotsView = notificationView.findViewById(R.id.slots);

        slotManager.attach(notificationView, false, fontScale, layoutStyle, false, true);
        votesObjects.attach(null, null, slotsView, nightMode, null, null,0,0,0,0);

        slotSpeedView = notificationView.findViewById(R.id.slot_speed);
        slotSpeedOneView = notificationView.findViewById(R.id.slot_speed_one);
        slotSpeedTwoView = notificationView.findViewById(R.id.slot_speed_two);

        if(verticalLayout) {
            speedTextOne = notificationView.findViewById(R.id.notification_speed_one);
            setTextSizeScaled(speedTextOne);
            speedTextTwo = notificationView.findViewById(R.id.notification_speed_two);
            setTextSizeScaled(speedTextTwo);
        } else {
            speedText = notificationView.findViewById(R.id.notification_speed);
            setTextSizeScaled(speedText);
            if (layoutStyle != 1) {
                speedMeasureText = notificationView.findViewById(R.id.notification_speed_measure);
                setTextSizeScaled(speedMeasureText);
            }
        }

        progressBar = notificationView.findViewById(R.id.navigation_progress);

        if(showSchemes) {
            schemesObjects.attach(notificationView, fontScale, verticalLayout, false, false);
        }

        if(activity == null) {
            WindowManager windowManager = (WindowManager) NavApplication.get().getSystemService(Context.WINDOW_SERVICE);

            // on the lock screen the overlay also wakes the screen and shows over the keyguard
            int layoutFlag = Setting.isShowOnLockScreen()
                    ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            // TYPE_APPLICATION_OVERLAY windows need the draw-over-other-apps permission. If
            // addView throws, notificationView is cleared, so the next update() tries to build the
            // view again.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    layoutFlag,
                    PixelFormat.RGBA_8888);

            layoutParams.gravity = gravityFor(position);

            notificationView.setVisibility(View.VISIBLE);

            // On either failure the method returns before applyTheme and before the screen
            // receiver is registered.
            if(windowManager == null) {
                notificationView = null;
                return;
            } else {
                try {
                    windowManager.addView(notificationView, layoutParams);
                    windowManager.updateViewLayout(notificationView, layoutParams);
                } catch (Exception ignored) {
                    notificationView = null;
                    return;
                }
            }

            notificationView.setAlpha(0.0F);
            notificationView.animate().setDuration(500L).alpha(1.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setupClickListeners();
                }
            });

            // Registered only in overlay mode on Android 8.1 or later, which is the same condition
            // under which release() unregisters it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                registerScreenReceiver();
            }
        } else {
            // In activity mode the slots block is positioned inside the content using the same
            // gravity mapping.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = gravityFor(position);

            slotsView.setLayoutParams(layoutParams);
            setupClickListeners();
            // Marks the service as closed by the user, records the time, finishes the activity and
            // releases the views. The isClosedByUser check lets only the first tap do this.
            slotsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View val) {
                    if(activity != null && !MainService.isClosedByUser()) {
                        MainService.setClosedByUser(true);
                        MainService.setClosedTime(System.currentTimeMillis());
                        activity.finish();
                        release();
                    }
                }
            });
        }

        applyTheme();
    }

    /**
     * Positions 9 to 11 repeat 3 to 5, and 0 or any unlisted value means top start.
     */
    private int gravityFor(int position) {
        if(position == 1) {
            return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if(position == 2) {
            return Gravity.TOP | Gravity.END;
        } else if(position == 3) {
            return Gravity.START | Gravity.CENTER_VERTICAL;
        } else if(position == 4) {
            return Gravity.CENTER;
        } else if(position == 5) {
            return Gravity.END | Gravity.CENTER_VERTICAL;
        } else if(position == 6) {
            return Gravity.BOTTOM | Gravity.START;
        } else if(position == 7) {
            return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else if(position == 8) {
            return Gravity.BOTTOM | Gravity.END;
        } else if(position == 9) {
            return Gravity.START | Gravity.CENTER_VERTICAL;
        } else if(position == 10) {
            return Gravity.CENTER;
        } else if(position == 11) {
            return Gravity.END | Gravity.CENTER_VERTICAL;
        } else {
            return Gravity.TOP | Gravity.START;
        }
    }

    /**
     * Does nothing while disabled. Clearing enabled also makes update() return during the 500 ms
     * fade, and release() at the end sets it back. With no view, the flag is restored at once.
     */
    @Override
    public void hide() {
        if(!isEnabled()) {
            return;
        }

        setEnabled(false);
        state = 0;
        if(hazardGenerator != null) {
            hazardGenerator.stop();
            hazardGenerator = null;
        }
        if(notificationView != null) {
            MainServiceTrigger.onNotificationHidden();

            notificationView.animate().setDuration(500L).alpha(0.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The view may already be null if release ran during the fade.
                    if(notificationView != null) {
                        notificationView.setVisibility(View.GONE);
                    }
                    release();
                }
            });
        } else {
            setEnabled(true);
        }
    }

    @Override
    public boolean isForeground() {
        return state == STATE_FOREGROUND;
    }

    /**
     * Does nothing without a view. Otherwise it removes the overlay window, or in activity mode
     * unregisters the finish receiver. It then drops the view references so the next createView
     * starts fresh, and re-enables updates.
     */
    @Override
    public void release() {
        if (notificationView == null) {
            return;
        }

        if(activity == null) {
            WindowManager windowManager = (WindowManager) NavApplication.get().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                try {
                    windowManager.removeView(notificationView);
                } catch (Exception ignored) {
                }
            }
        } else {
            unregisterFinishReceiver();
        }

        if(showSchemes) {
            schemesObjects.release();
        }

        notificationView = null;

        slotSpeedView = null;
        slotSpeedOneView = null;
        slotSpeedTwoView = null;

        speedText = null;
        speedMeasureText = null;
        speedTextOne = null;
        speedTextTwo = null;

        progressBar = null;

        slotManager.release();
        votesObjects.release();
        setEnabled(true);

        if((activity == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)) {
            unregisterScreenReceiver();
        }
    }

    @Override
    public void setForeground(boolean isForeground) {
        state = isForeground ? STATE_FOREGROUND : STATE_SHOW;
    }

    /**
     * Delegates to showOverLockScreen and ignores whether the lock-screen activity was used.
     */
    @Override
    public void show() {
        showOverLockScreen();
    }

    @Override
    public void onResume() { }

    /**
     * While the generator runs, update() no longer binds data itself; rendering comes only from
     * onHazardUpdated.
     */
    @Override
    public void startGenerator() {
        hazardGenerator  = new HazardGenerator(this);
        hazardGenerator.start();
    }

    /**
     * The work is posted through MainThreadHandler so the views are changed there. The speed state
     * and the deviation flag are not used.
     */
    @Override
    public void onHazardUpdated(SpeedometerState currentSpeedState, HazardState firstHazard, HazardState secondHazard, SeqScheme[] schemes, int speedMarginAlert, int speedMarginDanger, boolean deviation) {
        MainThreadHandler.post(()-> updateNotifications(schemes, firstHazard, secondHazard, speedMarginAlert, speedMarginDanger));
    }

    /**
     * Returns early in picture-in-picture, when background notifications are off, while disabled,
     * while the service is paused, or during the tap cool-down. Then it filters the data, may
     * dismiss, builds or shows the view, and binds slots unless the generator is running.
     */
    @Override
    public void update(final SpeedometerState currentSpeedState, final List<HazardState> data, final SeqScheme[] schemes, final int speedMarginAlert, final int speedMarginDanger) {
        if(NavigationEngine.nativeIsPip()) {
            return;
        }

        if(!Setting.isBackgroundNotifications()) {
            return;
        }

        if(!isEnabled()) {
            return;
        }

        if(MainService.isPaused()) {
            return;
        }

        // after a tap the notification stays closed for 15 seconds
        if(isShown()) {
            // If the tap was at 10,000 ms, the flag clears only once the clock passes 25,000 ms.
            // That call still returns, so the view comes back on the next update.
            if(getLastShownTime() + (15 * 1000) < System.currentTimeMillis()) {
                setShown(false);
            }
            return;
        }

        // A running generator supplies its own data, so the emptiness and speed checks below do
        // not apply.
        boolean isWorkWithServer = (hazardGenerator != null) && hazardGenerator.isRunning();
        if(!isWorkWithServer && (data == null || data.isEmpty())) {
            // Without the generator, a null or empty list closes the notification. Past this point
            // data can be null only while the generator runs.
            dismiss();
            return;
        }

        // Keeps the original order and drops entries not marked for local notification and any
        // with sign type 2. Only the first two reach the slots.
        List<HazardState> hazards = new ArrayList<>();
        for (int i = 0; data != null && i < data.size(); i++) {
            if (data.get(i).localNotification && data.get(i).signType != 2) {
                hazards.add(data.get(i));
            }
        }

        List<SeqScheme> schemeNotifications = new ArrayList<>();
        if(schemes != null) {
            for (SeqScheme scheme : schemes) {
                if(scheme.isLocalNotifications()) {
                    schemeNotifications.add(scheme);
                }
            }
        }

        // Schemes count as something to show only when scheme notifications are enabled.
        if(!isWorkWithServer && hazards.isEmpty() && (!showSchemes || schemeNotifications.isEmpty())) {
            dismiss();
            return;
        }

        // Closes when the first hazard or the first local scheme reports a speed below 5: a speed
        // of 4 dismisses, 5 does not.
        if(!isWorkWithServer
                && ((!hazards.isEmpty() && hazards.get(0).speed < 5)
                || (!schemeNotifications.isEmpty() && schemeNotifications.get(0).getSpeed() < 5))) {
            dismiss();
            return;
        }

        // In overlay mode, the overlay gives way while the lock-screen activity is visible.
        if(activity == null && OnLockedScreenActivity.isVisible) {
            dismiss();
            return;
        }

        // A true result means the lock-screen activity took over, which ends overlay mode's work
        // here. Exceptions while building the view are swallowed, and binding still goes ahead.
        try {
            if(showOverLockScreen() && (activity == null)) {
                return;
            }
        } catch (Exception ignored) {}

        if(!isWorkWithServer) {
            if(showSchemes) {
                schemesObjects.updateSchemes(schemeNotifications, !hazards.isEmpty() ? null : slotsView, nightMode, verticalLayout);
            }

            // Two or more hazards fill both slots; any beyond the second are not shown.
            if (hazards.isEmpty()) {
                hideViews();
            } else if (hazards.size() == 1) {
                showViews(false);
                bindHazard(0, hazards.get(0), speedMarginAlert, speedMarginDanger);
            } else {
                showViews(true);
                bindHazard(0, hazards.get(0), speedMarginAlert, speedMarginDanger);
                bindHazard(1, hazards.get(1), speedMarginAlert, speedMarginDanger);
            }
        }
    }

    /**
     * Returns true only after launching the lock-screen activity path, which needs overlay mode,
     * the option on, Android 8.1 or later and a locked screen. In every other case it builds the
     * view if needed and returns false.
     */
    private boolean showOverLockScreen() {
        if(activity == null
                && (Setting.isShowOnLockScreen())
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)) {

            if(SystemHelper.isScreenLocked(NavApplication.get())) {
                showLockedScreen();
                return true;
            } else {
                createView();
            }
        } else {
            createView();
        }

        return false;
    }
}
