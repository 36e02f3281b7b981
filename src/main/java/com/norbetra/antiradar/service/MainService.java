/*
 * Runs a foreground service that keeps a persistent notification and draws a floating alert card
 * over other apps, showing up to two nearby hazards with distance, speed, sign icons and a
 * progress line. A caller feeds updateHazards with the engine's hazard list and schemes. It
 * filters them, then either builds the card through createOverlay, hands off to the lock-screen
 * activity, or fades the card out. Almost all state is static and shared: the views found in
 * createOverlay are reused by showHazard and applyTheme, and removeOverlay nulls them together.
 * startTracking and stopTracking start and stop the service under a lock, onCreate publishes the
 * instance and posts the notification, and the notification buttons reach the static marking
 * methods through broadcast receivers.
 */
package com.norbetra.antiradar.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.norbetra.antiradar.ExitActivity;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.OnLockedScreenActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.core.FeatureState;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.SeqScheme;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.LineProgress;

import java.util.ArrayList;
import java.util.List;

public class MainService extends Service {

    private static final String tag = MainService.class.getSimpleName();
    /**
     * Set only in onCreate and cleared in stopTracking. Null means no service instance exists,
     * which startTracking, stopTracking and updateNotification all test.
     */
    public static MainService instance = null;
    /**
     * Guards the check-and-set of instance in startTracking, stopTracking and onCreate, so two
     * callers cannot start or stop the service at the same time.
     */
    private static final Object lock = new Object();
    /**
     * Carries the allowToCancel choice from startTracking or updateNotification to onCreate, which
     * builds the first foreground notification before any caller can pass the choice directly.
     */
    private static boolean notificationFlag = false;
    /**
     * True from startTracking until stopTracking. onDestroy reads it to tell a destruction nobody
     * asked for, which triggers the restart broadcast, from a requested stop.
     */
    private static boolean running = false;
    public static ServiceConnection serviceConnection;
    /**
     * Returned from onBind; its getService hands bound callers this instance.
     */
    private final IBinder binder = new MyBinder();
    private static boolean nightMode;
    /**
     * True when the alert position setting is 3, 4 or 5. It selects the wide layouts and routes
     * the speed into wideSpeedText.
     */
    static boolean wideLayout;
    /**
     * The system font scale read when the card is built. Text sizes are divided by it so the card
     * keeps its designed pixel size when the user enlarges fonts.
     */
    private static float fontScale;
    /**
     * Snapshot of the setting that adds the schemes panel. It is taken in createOverlay so that
     * the panel's bind, update, theme and reset calls agree for the whole life of one card.
     */
    private static boolean extraPanelEnabled;
    /**
     * Millisecond timestamps where zero means unset. A nonzero stamp counts as recent for 6000 ms
     * in isUserActionRecent and isCameraActionRecent.
     */
    private static long userActionMillis;
    private static long cameraActionMillis;
    private static long launcherStartMillis;
    private static long launcherStopMillis;
    // Hazard models
    static TextView primaryDistanceText;
    static ImageView primarySignImage;
    static ImageView primarySignImageRight;
    static TextView secondaryDistanceText;
    static ImageView secondPrimarySignImage;
    static ImageView secondSecondarySignImage;
    static TextView primarySpeedText;
    static TextView primarySpeedUnitText;
    static TextView wideSpeedText;
    static TextView wideSpeedUnitText;
    // rendering
    static LineProgress progressBar;
    static HazardMuteControls hazardPanel = new HazardMuteControls();
    static VotesObjects votesPanel = new VotesObjects();
    static SchemesObjects schemesPanel = new SchemesObjects();
    /**
     * Distance to the slot-0 hazard when it was first seen. The progress line measures how much of
     * this distance has been covered.
     */
    static double startDistance;
    static View rootView = null;
    static View backgroundView = null;
    static View primaryButton = null;
    static View secondaryButton = null;
    static View rowOne = null;
    static View rowTwo = null;
    static View rowThree = null;
    /**
     * Sign type, longitude and latitude of the hazard last shown in slot 0. A change in any of
     * them marks a new hazard and resets startDistance.
     */
    static double lastSignType = -1;
    static double lastLongitude = 0;
    static double lastLatitude = 0;
    // Config
    static int nightModeSetting = 0;
    /**
     * 1 is small, 2 is medium, and any other value is the big layout. The same value picks the
     * distance text sizes in showHazard.
     */
    static int layoutStyle = 0;
    // Pause
    public static boolean notificationPaused;
    public static long pausedAtMillis;
    // Cho phép hiển thị overlay
    public static boolean overlayAllowed = true;
    /**
     * Registered with the card on API 27+ so the card fades out when the screen turns off.
     */
    private static BroadcastReceiver screenReceiver = null;

    // Remove the overlay and release its views
    private static void removeOverlay() {

        // Nothing to detach when no card exists. This makes the repeated calls from
        // fadeOutOverlay, stopTracking and onDestroy harmless.
        if (rootView == null)
            return;

        WindowManager windowManager = (WindowManager) NavApplication.get().getSystemService(NavApplication.get().WINDOW_SERVICE);
        if (windowManager != null) {
            try {
                // removeView throws if the view is no longer attached. The exception is dropped so
                // the clearing below still runs.
                windowManager.removeView(rootView);
            } catch (Exception ignored) {
            }
        }

        // The schemes panel is bound only when extraPanelEnabled was set at creation, so it is
        // reset only then.
        if (extraPanelEnabled)
            schemesPanel.reset();

        // Every cached view is nulled. Later calls such as hideRows and updateRowVisibility then
        // see no card, and no reference to the detached views stays here.
        rootView = null;
        primaryButton = null;
        secondaryButton = null;
        rowOne = null;
        rowTwo = null;
        rowThree = null;
        primaryDistanceText = null;
        primarySignImage = null;
        primarySignImageRight = null;
        secondaryDistanceText = null;
        secondPrimarySignImage = null;
        secondSecondarySignImage = null;
        primarySpeedText = null;
        primarySpeedUnitText = null;
        wideSpeedText = null;
        wideSpeedUnitText = null;
        progressBar = null;
        hazardPanel.clear();
        votesPanel.clear();

        // Cho phép hiển thị
        overlayAllowed = true;

        // Mirrors the API 27+ registration done in createOverlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            unregisterScreenReceiver();
    }

    public static class NotificationAddMobileCameraButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks a live object of type 232 at the current position through the same path the
            // type-233 button uses.
            MainService.addLiveObject(232);
        }
    }

    public static class NotificationAddMobilePostButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainService.addLiveObject(233);
        }
    }

    public static class NotificationCloseButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the service first, which removes the card, unbinds and drops the foreground
            // notification, and only then exits the application.
            stopTracking();
            ExitActivity.exitApplicationWithSystem(context);
        }
    }

    public static class NotificationAddStationaryCameraButtonHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainService.addStationaryCamera();
        }
    }

    // Block hazard
    private static boolean onSecondaryLongPress(View v) {
        // A long press on the second row blocks the slot-1 hazard in the engine. Returning true
        // consumes the event, so no click follows.
        blockHazardAtSlot(1);
        return true;
    }

    // Đăng ký cho event tắt màn hình
    // Để tắt Overlay
    private static void registerScreenReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only screen-off is acted on. The card is not rebuilt on screen-on; the next
                // updateHazards call does that.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                    fadeOutOverlay();
            }
        };
        NavApplication.get().registerReceiver(screenReceiver, intentFilter);
    }

    public static void updateNotification(boolean allowToCancel) {
        // Does nothing before onCreate has set instance. Otherwise it posts under id 101, the id
        // startForeground used, so the foreground notification is replaced in place, and it keeps
        // allowToCancel for a later onCreate.
        if (instance == null)
            return;
        NotificationManager notificationManager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationFlag = allowToCancel;
            notificationManager.notify(101, instance.buildNotification(allowToCancel));
        }
    }

    private static void bindClickListeners() {
        // The card and its first row must exist to attach listeners. The second row is optional,
        // so its handlers are attached only when that view was found. This runs after the fade-in,
        // so taps during the animation do nothing.
        if (primaryButton == null)
            return;
        rootView.setOnClickListener(v -> onRootClick(v));
        primaryButton.setOnClickListener(v -> onPrimaryClick(v));
        primaryButton.setOnLongClickListener(v -> onPrimaryLongPress(v));
        if (secondaryButton == null)
            return;
        secondaryButton.setOnClickListener(v -> onSecondaryClick(v));
        secondaryButton.setOnLongClickListener(v -> onSecondaryLongPress(v));
    }

    /**
     * Text gets the danger colour when the speed exceeds maxSpeed by more than 20 and the warning
     * colour otherwise; in night mode every case uses the night colour. A maxSpeed of 0 means no
     * limit and gives the plain look. Example: limit 60 and speed 85 gives danger text, since 85 >
     * 80.
     */
    private static void applySpeedColor(TextView view, double curAvgSpeed, double maxSpeed, int curBreachLevel1, int curBreachLevel2) {
        view.setTextColor(maxSpeed > 0 && curAvgSpeed > maxSpeed + 20 ? NavApplication.get().getResources().getColor(!nightMode ? R.color.speed_color_danger : R.color.speed_color_night) : maxSpeed > 0 && curAvgSpeed > maxSpeed + 5 ? NavApplication.get().getResources().getColor(!nightMode ? R.color.speed_color_warning : R.color.speed_color_night) : NavApplication.get().getResources().getColor(!nightMode ? R.color.speed_color_warning : R.color.speed_color_night));
        // The card background follows the two threshold arguments: above maxSpeed +
        // curBreachLevel1 it is the danger card, otherwise above maxSpeed + curBreachLevel2 it is
        // the warning card, otherwise the plain card.
        if (maxSpeed > 0 && curAvgSpeed > maxSpeed + curBreachLevel1)
            backgroundView.setBackgroundResource(nightMode ? R.drawable.message_card_view_danger_dark : R.drawable.message_card_view_danger_light);
        else if (maxSpeed > 0 && curAvgSpeed > maxSpeed + curBreachLevel2)
            backgroundView.setBackgroundResource(nightMode ? R.drawable.message_card_view_warning_dark : R.drawable.message_card_view_warning_light);
        else
            backgroundView.setBackgroundResource(nightMode ? R.drawable.message_card_view_dark : R.drawable.message_card_view_light);
    }

    public static void showLockedScreen() {

        // The flag is set before the launch, so repeated hazard updates do not start the activity
        // again while the flag stays set.
        if (OnLockedScreenActivity.isActive)
            return;

        OnLockedScreenActivity.isActive = true;
        OnLockedScreenActivity.lastConfigChangeTime = System.currentTimeMillis();
        Intent intent = new Intent(NavApplication.get(), OnLockedScreenActivity.class);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NavApplication.get().startActivity(intent);
    }

    private static void createOverlay() {

        // Builds the card at most once. removeOverlay nulls rootView, and that allows the next
        // build.
        if (rootView != null)
            return;

        // The extras setting, font scale, size, night mode and position are all read here. They
        // stay fixed until the card is removed and rebuilt, so setting changes take effect on the
        // next card.
        extraPanelEnabled = Setting.isShowCamProOnBackgroundNotifications();

        fontScale = NavApplication.get().getResources().getConfiguration().fontScale;
        MainServiceTrigger.updateWidget();
        // Lấy cấu hình
        layoutStyle = Setting.getBackgroundAlertSize();
        nightModeSetting = Setting.getBackgroundNotificationsLightMode();
        nightMode = isNightMode();

        WindowManager windowManager = (WindowManager) NavApplication.get().getSystemService(NavApplication.get().WINDOW_SERVICE);

        // Chọn vị trí
        int layoutPosition = Setting.getBackgroundAlertPosition();
        // Positions 3 to 5 use the wide layouts. Positions 9 to 11 get the same gravities below
        // but keep the narrow layouts.
        wideLayout = layoutPosition == 3 || layoutPosition == 4 || layoutPosition == 5;
        // Layout
        // Small
        if (layoutStyle == 1)
            rootView = View.inflate(NavApplication.get().getApplicationContext(), wideLayout ? R.layout.toast_alert_small_wide : R.layout.toast_alert_small, null);
            // Medium
        else if (layoutStyle == 2)
            rootView = View.inflate(NavApplication.get().getApplicationContext(), wideLayout ? R.layout.toast_alert_medium_wide : R.layout.toast_alert_medium, null);
            // Big
        else
            rootView = View.inflate(NavApplication.get().getApplicationContext(), wideLayout ? R.layout.toast_alert_wide : R.layout.toast_alert, null);

        rootView.setTag(tag);
        backgroundView = rootView.findViewById(R.id.alertLayout);
        primaryButton = rootView.findViewById(R.id.primaryButton);
        primaryDistanceText = rootView.findViewById(R.id.primaryDistance);
        scaleTextSize(primaryDistanceText);
        // First left (sign) #1
        primarySignImage = rootView.findViewById(R.id.primarySign);
        // Second right (sign) #2
        primarySignImageRight = rootView.findViewById(R.id.primarySignRight);
        // Second hazard row
        secondaryButton = rootView.findViewById(R.id.secondaryButton);
        // The second row's views are looked up inside secondaryButton. updateHazards treats a null
        // secondaryButton as "no card built".
        secondaryDistanceText = secondaryButton.findViewById(R.id.secondDistance);
        scaleTextSize(secondaryDistanceText);
        secondPrimarySignImage = secondaryButton.findViewById(R.id.secondPrimarySign);
        secondSecondarySignImage = secondaryButton.findViewById(R.id.secondSecondarySign);

        // Hazard panel
        hazardPanel.bind(rootView, fontScale, nightMode);
        // Votes bar
        votesPanel.bind(rootView, fontScale, nightMode);
        // View
        rowOne = rootView.findViewById(R.id.rowOne);
        rowTwo = rootView.findViewById(R.id.rowTwo);
        rowThree = rootView.findViewById(R.id.rowThree);
        // Wide layouts carry the speed in wideSpeedText and wideSpeedUnitText. Narrow layouts use
        // primarySpeedText, and they have a separate unit view only outside the small style,
        // because the small style puts number and unit in one text.
        if (wideLayout) {
            wideSpeedText = rootView.findViewById(R.id.wideSpeed);
            scaleTextSize(wideSpeedText);
            wideSpeedUnitText = rootView.findViewById(R.id.wideSpeedUnit);
            scaleTextSize(wideSpeedUnitText);
        } else {
            primarySpeedText = rootView.findViewById(R.id.primarySpeed);
            scaleTextSize(primarySpeedText);

            // The small narrow layout has no unit view, so primarySpeedUnitText stays null there;
            // applyTheme checks for that.
            if (layoutStyle != 1) {
                primarySpeedUnitText = rootView.findViewById(R.id.primarySpeedUnit);
                scaleTextSize(primarySpeedUnitText);
            }
        }
        progressBar = rootView.findViewById(R.id.alertProgressBar);

        // Additional panel
        if (extraPanelEnabled)
            schemesPanel.bindViews(rootView, fontScale, wideLayout);

        WindowManager.LayoutParams params;
        // Когда телефон заблокирован
        if (Setting.isAlertUnlockScreen())
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    0,
                    0,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.RGBA_8888);
            // Когда телефон разблокирован
        else
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    0,
                    0,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.RGBA_8888);

        // Gravity
        params.gravity = Gravity.TOP | Gravity.START;
        // Position 0 and any unknown value keep the top-start default. For example, position 7
        // places the card at the bottom centre.
        if (layoutPosition == 1)
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        else if (layoutPosition == 2)
            params.gravity = Gravity.TOP | Gravity.END;
        else if (layoutPosition == 3)
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        else if (layoutPosition == 4)
            params.gravity = Gravity.CENTER;
        else if (layoutPosition == 5)
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        else if (layoutPosition == 6)
            params.gravity = Gravity.BOTTOM | Gravity.START;
        else if (layoutPosition == 7)
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        else if (layoutPosition == 8)
            params.gravity = Gravity.BOTTOM | Gravity.END;
        else if (layoutPosition == 9)
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        else if (layoutPosition == 10)
            params.gravity = Gravity.CENTER;
        else if (layoutPosition == 11)
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;

        rootView.setVisibility(View.VISIBLE);

        if (windowManager != null) {
            try {
                // addView throws if the overlay permission is missing or the window type is
                // rejected. In that case rootView is nulled, so the next createOverlay call tries
                // again.
                windowManager.addView(rootView, params);
                windowManager.updateViewLayout(rootView, params);
            } catch (Exception x) {
                // The overlay could not be attached
                rootView = null;
                return;
            }
        } else {
            rootView = null;
            return;
        }

        // The card starts fully transparent and fades in over 500 ms; click handlers are bound
        // only when the fade ends.
        int animationDuration = 500;
        rootView.setAlpha(0);

        rootView
                .animate()
                .setDuration(animationDuration)
                .alpha(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        bindClickListeners();
                    }
                });

        // Hide the overlay when the screen turns off
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            registerScreenReceiver();

        // Theming needs every view looked up above, so it runs last.
        applyTheme();
    }

    // Show / hide row based on hazard count
    private static void updateRowVisibility(boolean hasMultiple) {
        // Shows the progress line, first row and first two info rows. The second hazard row
        // follows hasMultiple, and rowThree is only ever shown here; only hideRows hides it.
        if (progressBar != null)
            UIHelper.show2(progressBar);
        if (primaryButton != null)
            UIHelper.show2(primaryButton);
        if (secondaryButton != null)
            UIHelper.setVisibleOrGone(hasMultiple, secondaryButton);
        if (rowOne != null)
            UIHelper.show2(rowOne);
        if (rowTwo != null)
            UIHelper.show2(rowTwo);
        if (rowThree != null && hasMultiple)
            UIHelper.show2(rowThree);
    }

    // Trả về true nếu đã hiển thị màn hình khóa, false nếu đã tạo overlay
    private static boolean showLockedScreenIfNeeded() {
        // The hand-off to the lock-screen activity happens only with the unlock-screen setting on
        // API 27+ and only while the device is locked or not interactive. Every other case builds
        // the card, which does nothing if it already exists.
        if (Setting.isAlertUnlockScreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Màn hình đang ở chế độ tắt -> thông báo trên màn hình khóa
            if (isScreenOff(NavApplication.get())) {
                showLockedScreen();
                return true;
            } else {
                createOverlay();
            }
        } else {
            createOverlay();
        }
        return false;
    }

    // start service
    protected static void startTracking(boolean allowToCancel) {
        // instance is set only in onCreate, so this check sees null until the service has actually
        // been created.
        synchronized (lock) {
            if (instance == null) {
                notificationFlag = allowToCancel;
                // create intent
                final Intent serviceIntent = new Intent(NavApplication.get(), MainService.class);

                // create callback
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };

                // start and bind service
                NavApplication.get().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

                // On API 26+ the service is started with startForegroundService, which obliges
                // onCreate to call startForeground promptly; it does so first thing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NavApplication.get().startForegroundService(serviceIntent);
                } else {
                    NavApplication.get().startService(serviceIntent);
                }
                running = true;
            }
        }
    }

    // stop service
    protected static void stopTracking() {
        synchronized (lock) {
            // The order is: remove the card while its views still exist, release the binding, drop
            // the foreground notification, then ask the service to stop. running is cleared here,
            // so the onDestroy that follows does not ask for a restart.
            if (instance != null) {

                removeOverlay();

                if (serviceConnection != null)
                    NavApplication.get().unbindService(serviceConnection);
                try {
                    // stopForeground(true) also removes the notification. Exceptions are dropped
                    // so stopSelf still runs.
                    instance.stopForeground(true);
                } catch (Exception ignored) {
                }
                instance.stopSelf();
                instance = null;
                running = false;
                serviceConnection = null;

                // Ẩn icon widget
                MainServiceTrigger.setWidgetOff();
            }
        }
    }

    private static void unregisterScreenReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught here. The field is nulled only in that case.
        try {
            NavApplication.get().unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            screenReceiver = null;
        }
    }

    public static void setUserActionMillis(final long actionMillis) {
        // Stamp read by isUserActionRecent; updateHazards draws nothing for 6 s after it.
        MainService.userActionMillis = actionMillis;
    }

    public static void setCameraActionMillis(final long actionMillis) {
        // Stamp read by isCameraActionRecent, with the same 6 s window.
        MainService.cameraActionMillis = actionMillis;
    }

    /**
     * A car launcher's command 1 marks a stationary camera at the current position.
     */
    public static void handleLauncherStart() {
        addStationaryCamera();
    }

    /**
     * Stamped when a car launcher session starts, zero while none runs.
     */
    public static void setLauncherStartTime(final long millis) {
        launcherStartMillis = millis;
    }

    /**
     * Stamped when a car launcher session stops, zero while one runs.
     */
    public static void setLauncherStopTime(final long millis) {
        launcherStopMillis = millis;
    }

    /**
     * The launcher shows the alerts itself while it has focus, so the overlay fades out.
     */
    public static void onLauncherStarted() {
        fadeOutOverlay();
    }

    public static boolean isLauncherActive() {
        // A nonzero start stamp means a launcher session is running.
        return launcherStartMillis != 0;
    }

    /**
     * After a session stopped, the launcher still shows speed and position.
     */
    public static boolean isLauncherSpeedometerActive() {
        return launcherStopMillis != 0;
    }

    /**
     * The checks run from cheapest gate to drawing. Each early return leaves an existing card as
     * it is, except the branches that call hideOverlayIfIdle.
     */
    public static void updateHazards(List hazards, SeqScheme[] seqSchemes, int curAvgSpeed, int curMaxSpeed) {

        // Picture-in-picture mode
        if (NavigationEngine.nativeIsPip())
            return;

        // overlay must be enabled for displaying
        if (!Setting.isOverlapWindowsPermission())
            return;

        // False while a fade-out is running, so no new card is built over the one being removed.
        if (!overlayAllowed)
            return;

        // chặn hiển thị trong 6 giây sau thao tác của người dùng
        if (isUserActionRecent())
            return;

        // Tạm dừng hiển thị
        if (notificationPaused) {
            // 15 giây sau cho phép thông báo lại
            if (pausedAtMillis + 15 * 1000 < System.currentTimeMillis())
                notificationPaused = false;
            return;
        }

        // No danger & remove overlay
        if (hazards == null || hazards.size() == 0) {
            hideOverlayIfIdle();
            return;
        }

        ArrayList<HazardState> visibleHazards = new ArrayList<>();
        // Only hazards flagged for local notification whose signType is not 2 can appear. List
        // order is kept, so the first two kept entries fill the two rows.
        for (int i = 0; i < hazards.size(); i++) {
            if (((HazardState) hazards.get(i)).localNotification && ((HazardState) hazards.get(i)).signType != 2)
                visibleHazards.add(((HazardState) hazards.get(i)));
        }

        // Visible hazards from Scheme
        ArrayList<SeqScheme> visibleSchemes = new ArrayList<>();
        if (seqSchemes != null && seqSchemes.length > 0) {
            for (SeqScheme seqScheme : seqSchemes) {
                if (seqScheme.isLocalNotifications())
                    visibleSchemes.add(seqScheme);
            }
        }

        // With no visible hazards, the card stays only if the schemes panel is on and has entries
        // to show.
        if (visibleHazards.isEmpty() && (!extraPanelEnabled || visibleSchemes.isEmpty())) {
            hideOverlayIfIdle();
            return;
        }

        // This reads as (first hazard's speed below 5) or (first scheme's speed below 5). Either
        // one hides the card for this update.
        if (visibleHazards.size() > 0 && visibleHazards.get(0).speed < 5 || visibleSchemes.size() > 0 && visibleSchemes.get(0).getSpeed() < 5) {
            hideOverlayIfIdle();
            return;
        }

        // Penetrate locked screen
        try {
            // If the lock-screen activity took over, nothing is drawn here. Exceptions from the
            // screen checks or from building the card are swallowed, so one failed update does not
            // reach the caller.
            if (showLockedScreenIfNeeded())
                return;
        } catch (Exception ignored) {
        }

        // Locked screen - clear
        if (OnLockedScreenActivity.isActive) {
            // While the lock-screen activity shows, the card's rows are hidden instead of updated.
            hideRows();
            return;
        }

        // No card was built, for example because addView failed.
        if (secondaryButton == null) return;

        // Draw panel
        if (extraPanelEnabled)
            schemesPanel.update(visibleSchemes, visibleHazards.size() > 0 ? null : backgroundView, fontScale, nightMode, wideLayout);

        // Zero hazards at this point means only schemes are visible. With more than two hazards,
        // only the first two are shown.
        if (visibleHazards.size() == 0) {
            hideRows();
        } else if (visibleHazards.size() == 1) {
            updateRowVisibility(false);
            showHazard(0, visibleHazards.get(0), curAvgSpeed, curMaxSpeed);
        } else {
            updateRowVisibility(true);
            showHazard(0, visibleHazards.get(0), curAvgSpeed, curMaxSpeed);
            showHazard(1, visibleHazards.get(1), curAvgSpeed, curMaxSpeed);
        }
    }

    public static void addLiveObject(int type) {
        // Does nothing until the native core is ready.
        if (!NavApplication.get().isCoreInitialized())
            return;

        MapObject camera = NavigationEngine.nativeAddLiveObjectInMotion(type);
        // A negative direction on the returned object means nothing was added. On success the
        // object is saved to the profile, a sound plays and a confirmation toast shows.
        if (camera.getDir() >= 0) {
            AppProfile.INSTANCE.saveLiveObject(NavApplication.get(), camera);
            AudioEngine.INSTANCE.playSound(2);
            // show message
            Toast.makeText(NavApplication.get(), NavApplication.get().getString(R.string.message_mark_confirmed_label), Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(NavApplication.get(), NavApplication.get().getString(R.string.message_something_went_wrong), Toast.LENGTH_LONG).show();
    }

    public static void addStationaryCamera() {

        // Same flow as addLiveObject, except that success means the returned object carries at
        // least one coordinate.
        if (!NavApplication.get().isCoreInitialized()) {
            return;
        }

        MapObject camera = NavigationEngine.nativeAddCameraInMotion();
        if (camera.getCoords() != null && camera.getCoords().length >= 1) {
            AppProfile.INSTANCE.saveCamera(camera);
            AudioEngine.INSTANCE.playSound(2);
            // show message
            Toast.makeText(NavApplication.get(), NavApplication.get().getString(R.string.message_mark_confirmed_label), Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(NavApplication.get(), NavApplication.get().getString(R.string.message_something_went_wrong), Toast.LENGTH_LONG).show();
    }

    private static void showHazard(int cardIndex, HazardState hazard, int curAvgSpeed, int curMaxSpeed) {

        // Slot 0 uses the first row's views and slot 1 the second row's. For speed, slot 1 writes
        // into wideSpeedUnitText in wide layouts and draws no speed in narrow ones.
        hazardPanel.setHazard(cardIndex, hazard);
        votesPanel.updateVoteState(cardIndex, hazard);

        TextView distanceText = cardIndex == 0 ? primaryDistanceText : secondaryDistanceText;
        ImageView primarySign = cardIndex == 0 ? primarySignImage : secondPrimarySignImage;
        ImageView secondarySign = cardIndex == 0 ? primarySignImageRight : secondSecondarySignImage;
        TextView speedText = cardIndex == 0 ? wideSpeedText : wideSpeedUnitText;
        boolean primaryVisible = false;
        boolean secondaryVisible = false;

        // Up to two features flagged for local notification with a nonzero type fill the left and
        // right sign images, in list order; any further ones are ignored. A signType of 1 shows no
        // feature signs at all.
        if (hazard.mFeatures != null && !hazard.mFeatures.isEmpty() && hazard.signType != 1) {
            for (int i = 0; i < hazard.mFeatures.size(); i++) {
                if (hazard.mFeatures.get(i).localNotification && hazard.mFeatures.get(i).type != 0) {
                    if (!primaryVisible) {
                        primaryVisible = true;
                        FeatureState.FeatureSign.getFeatureSign(hazard.mFeatures.get(i).type, nightMode).setFeatureDrawable(primarySign);
                    } else if (!secondaryVisible) {
                        secondaryVisible = true;
                        FeatureState.FeatureSign.getFeatureSign(hazard.mFeatures.get(i).type, nightMode).setFeatureDrawable(secondarySign);
                    }
                }
            }
            UIHelper.setVisibleOrGone(primaryVisible, primarySign);
            UIHelper.setVisibleOrGone(secondaryVisible, secondarySign);
        } else {
            UIHelper.hideAll(primarySign, secondarySign);
        }

        // Distance unknown
        if (hazard.dist == -1) {
            String gpsLostText = NavApplication.get().getString(R.string.message_gps_lost) + "     ";
            if (distanceText != null)
                distanceText.setText(gpsLostText);
        } else {
            // Set styled text (number = big font / unit = small font)
            // distance text size
            int textSizeRes;
            // Style 1 is small, 0 is big, and anything else, such as 2, is medium. The unit size
            // below uses the same mapping.
            if (layoutStyle == 1)
                textSizeRes = R.dimen.sign_distance_number_text_size_small;
            else if (layoutStyle == 0)
                textSizeRes = R.dimen.sign_distance_number_text_size;
            else
                textSizeRes = R.dimen.sign_distance_number_text_size_medium;

            // unit text size
            int unitTextSizeRes;
            if (layoutStyle == 1)
                unitTextSizeRes = R.dimen.sign_distance_unit_text_size_small;
            else if (layoutStyle == 0)
                unitTextSizeRes = R.dimen.sign_distance_unit_text_size;
            else
                unitTextSizeRes = R.dimen.sign_distance_unit_text_size_medium;

            // Both dimensions are divided by fontScale, matching scaleTextSize, so number and unit
            // keep their designed pixel size. Example: 48 px at font scale 1.2 gives 40 px.
            if (rootView != null && rootView.getContext() != null && distanceText != null)
                distanceText.setText(StringHelper.buildSpannable((int) (UIHelper.getDimensionPixelSize2(rootView.getContext(), textSizeRes) / fontScale), (int) (UIHelper.getDimensionPixelSize2(rootView.getContext(), unitTextSizeRes) / fontScale), DistanceFormatter.formatDistance(hazard.dist), DistanceFormatter.getDistanceUnitLabel(rootView.getContext(), hazard.dist, true)));
        }
        // Only signType 0 supplies a speed limit for colouring. Other types pass 0, which keeps
        // the plain colours.
        int maxSpeed = hazard.signType == 0 ? (int) hazard.max_speed : 0;
        if (wideLayout) {
            // thiết lập màu sắc và nền
            applySpeedColor(speedText, hazard.speed, maxSpeed, curAvgSpeed, curMaxSpeed);
            speedText.setText(DistanceFormatter.formatSpeed(hazard.speed));
        } else {
            if (cardIndex == 0) {

                // Small layout: speed and unit in one text
                if (layoutStyle == 1) {
                    // thiết lập màu sắc và nền
                    applySpeedColor(primarySpeedText, hazard.speed, maxSpeed, curAvgSpeed, curMaxSpeed);
                    primarySpeedText.setText(StringHelper.buildSizedSpannable(NavApplication.get(), R.dimen.sign_speed_number_text_size_small, R.dimen.sign_speed_unit_text_size_small, DistanceFormatter.formatSpeed(hazard.speed), DistanceFormatter.getSpeedUnitLabel(NavApplication.get())));
                } else {
                    // установка цвета и фона
                    applySpeedColor(primarySpeedText, hazard.speed, maxSpeed, curAvgSpeed, curMaxSpeed);
                    applySpeedColor(primarySpeedUnitText, hazard.speed, maxSpeed, curAvgSpeed, curMaxSpeed);
                    primarySpeedText.setText(DistanceFormatter.formatSpeed(hazard.speed));
                    primarySpeedUnitText.setText(DistanceFormatter.getSpeedUnitLabel(NavApplication.get()));
                }
            }
        }


        if (cardIndex == 0) {

            // New hazard (sign type or coords)
            if (lastLongitude != hazard.lon || lastLatitude != hazard.lat || lastSignType != hazard.signType) {
                lastLongitude = hazard.lon;
                lastLatitude = hazard.lat;
                lastSignType = hazard.signType;
                startDistance = hazard.dist;
            }

            // Share of the starting distance already covered. Example: startDistance 500 and dist
            // 200 gives 100 − 40 = 60, and wide layouts show the complement, 40. The first update
            // of a hazard gives 0, and values of 0 or 100 leave the bar unchanged.
            int percent = 100 - (int) (hazard.dist / startDistance * 100d);
            if (percent > 0 && percent < 100) {
                // Init line progress
                UIHelper.show2(progressBar);
                progressBar.setPercent(wideLayout ? 100 - percent : percent);
            }

            // dist == -1 -> distance unknown
            if (hazard.dist == -1)
                UIHelper.hide(progressBar);
        }
    }

    // Ẩn hết các hàng
    private static void hideRows() {
        // Hides every row but keeps the window attached, so the card can be refilled without being
        // rebuilt.
        if (progressBar != null) UIHelper.hide(progressBar);
        if (primaryButton != null) UIHelper.hide(primaryButton);
        if (secondaryButton != null) UIHelper.hide(secondaryButton);
        if (rowOne != null) UIHelper.hide(rowOne);
        if (rowTwo != null) UIHelper.hide(rowTwo);
        if (rowThree != null) UIHelper.hide(rowThree);
    }

    private static void hideOverlayIfIdle() {
        // With the unlock-screen setting on API 27+, the card is kept while the device is locked
        // or not interactive. Any other case fades it out.
        if (Setting.isAlertUnlockScreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Keep the overlay while the screen is off or locked
            if (!isScreenOff(NavApplication.get()))
                fadeOutOverlay();
        } else {
            fadeOutOverlay();
        }
    }

    private static void pauseNotifications() {
        // Acts only when a card exists. It starts the 15 s pause that updateHazards checks and
        // fades the card out, subject to the screen rule in hideOverlayIfIdle.
        if (rootView != null) {
            notificationPaused = true;
            pausedAtMillis = System.currentTimeMillis();
            hideOverlayIfIdle();
        }
    }

    private static void applyTheme() {
        // Night uses the night text colour with dark shadows, and day uses the warning colour with
        // light shadows. The progress line's secondary colour differs only at night.
        if (nightMode) {
            // Set night theme
            backgroundView.setBackgroundResource(R.drawable.message_card_view_dark);
            primaryDistanceText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_night));
            applyTextShadow(primaryDistanceText, R.color.text_shadow_dark);
            secondaryDistanceText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_night));
            applyTextShadow(secondaryDistanceText, R.color.text_shadow_dark);
            if (wideLayout) {
                wideSpeedText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_night));
                applyTextShadow(wideSpeedText, R.color.text_shadow_dark);
                wideSpeedUnitText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_night));
                applyTextShadow(wideSpeedUnitText, R.color.text_shadow_dark);
            } else {
                primarySpeedText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_night));
                applyTextShadow(primarySpeedText, R.color.text_shadow_dark);
                // This view is absent in the small narrow layout.
                if (primarySpeedUnitText != null) {
                    primarySpeedUnitText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_night));
                    applyTextShadow(primarySpeedUnitText, R.color.text_shadow_dark);
                }
            }
            // Line progress
            progressBar.setPrimaryColor(rootView.getContext().getResources().getColor(R.color.speed_color_night));
            progressBar.setSecondaryColor(rootView.getContext().getResources().getColor(R.color.speed_color_solid_night));
            progressBar.setShadowColor(rootView.getContext().getResources().getColor(R.color.progress_shadow_dark));
        } else {
            // Set normal theme
            backgroundView.setBackgroundResource(R.drawable.message_card_view_light);
            primaryDistanceText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_warning));
            applyTextShadow(primaryDistanceText, R.color.text_shadow);
            secondaryDistanceText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_warning));
            applyTextShadow(secondaryDistanceText, R.color.text_shadow);
            if (wideLayout) {
                wideSpeedText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_warning));
                applyTextShadow(wideSpeedText, R.color.text_shadow);
                wideSpeedUnitText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_warning));
                applyTextShadow(wideSpeedUnitText, R.color.text_shadow);
            } else {
                primarySpeedText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_warning));
                applyTextShadow(primarySpeedText, R.color.text_shadow);
                if (primarySpeedUnitText != null) {
                    primarySpeedUnitText.setTextColor(rootView.getContext().getResources().getColor(R.color.speed_color_warning));
                    applyTextShadow(primarySpeedUnitText, R.color.text_shadow);
                }
            }
            progressBar.setPrimaryColor(rootView.getContext().getResources().getColor(R.color.speed_color_warning));
            progressBar.setSecondaryColor(rootView.getContext().getResources().getColor(R.color.speed_color_warning));
            progressBar.setShadowColor(rootView.getContext().getResources().getColor(R.color.text_shadow));
        }

        // Additional panel
        if (extraPanelEnabled) {
            // The schemes panel exists only when it was bound at creation.
            schemesPanel.applyColorScheme(rootView.getContext(), nightMode);
        }
    }

    public static void fadeOutOverlay() {

        // Clearing the gate first makes a second call during the 500 ms fade return at once, and
        // it also blocks updateHazards until the card is gone.
        if (!overlayAllowed)
            return;

        overlayAllowed = false;

        if (rootView != null) {
            // Показываем оверлей-виджет
            MainServiceTrigger.showWidget();
            int animationDuration = 500;
            rootView.animate().setDuration(animationDuration).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // stopTracking may already have removed the card during the fade.
                    // removeOverlay detaches the window, if one is still set, and reopens the
                    // gate.
                    if (rootView != null)
                        rootView.setVisibility(View.GONE);
                    removeOverlay();
                }
            });
        } else {
            // There is no card to fade, so the gate is reopened immediately.
            overlayAllowed = true;
        }
    }

    static void scaleTextSize(TextView textView) {
        // Undoes the user's font scale by dividing the current pixel size by fontScale. Example:
        // 30 px at scale 1.5 becomes 20 px. Each view must pass through this once, because a
        // second call would shrink it again.
        float originalSize = textView.getTextSize();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize / fontScale);
    }

    private static void applyTextShadow(TextView tView, int shadowColor) {
        // Keeps the layout's shadow radius and offsets and changes only the colour.
        tView.setShadowLayer(tView.getShadowRadius(), tView.getShadowDx(), tView.getShadowDy(), rootView.getContext().getResources().getColor(shadowColor));
    }

    private static void blockHazardAtSlot(int slot) {
        // Blocks the hazard in the given row in the engine and confirms with a toast. It is
        // ignored when no card exists.
        if (rootView != null) {
            RadarDetectorEngine.nativeBlockHazardAtSlot(slot);
            UIHelper.showShortToast(rootView.getContext(), rootView.getContext().getString(R.string.message_danger_blocked));
        }
    }

    // onClick, onLongClick are bound in bindClickListeners()

    private static void onRootClick(View v) {
        // Taps are ignored during a pause, so the 15 s timer is not restarted.
        if (notificationPaused)
            return;
        // Кладем на паузу overlay вывеску - 15 секунд
        pauseNotifications();
    }

    private static void onPrimaryClick(View v) {
        if (notificationPaused)
            return;
        // Mute hazard in slot 0
        hazardPanel.muteHazard(0);
        // Tạm ẩn overlay trong 15 giây
        pauseNotifications();
    }

    private static boolean onPrimaryLongPress(View v) {
        // A long press blocks the slot-0 hazard in the engine instead of muting it.
        blockHazardAtSlot(0);
        return true;
    }

    private static void onSecondaryClick(View v) {
        if (notificationPaused)
            return;
        // Mute hazard in slot 1
        hazardPanel.muteHazard(1);
        // Tạm ẩn overlay trong 15 giây
        pauseNotifications();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {

        // startForeground comes before anything else, so a service started through
        // startForegroundService meets its deadline. notificationFlag carries the cancel choice
        // stored by startTracking.
        super.onCreate();

        // Foreground notification is required
        startForeground(101, buildNotification(notificationFlag));

        // instance is published only after the notification is up, and under the same lock
        // startTracking and stopTracking use.
        synchronized (lock) {
            instance = this;
        }

        MainServiceTrigger.startLocationTracking();

        // Показываем виджет в статус баре
        MainServiceTrigger.setWidgetOn();
    }

    @Override
    public void onDestroy() {
        // Stops location tracking and the widget and removes the card. If running is still set,
        // meaning stopTracking did not run, an explicit broadcast asks the restarter receiver to
        // start the service again.
        super.onDestroy();
        MainServiceTrigger.stopLocationTracking();
        MainServiceTrigger.setWidgetOff();

        // Если сервис закрылся закрываем overlay
        removeOverlay();

        // Ask the restarter receiver to bring the service back
        if (running) {
            Intent broadcastIntent = new Intent("com.norbetra.antiradar.service.restartAction");
            broadcastIntent.setPackage(getPackageName());
            // Naming the receiver class makes the intent explicit, so only that receiver in this
            // package gets it.
            broadcastIntent.setClassName(getPackageName(), SensorRestarterBroadcastReceiver.class.getName());
            broadcastIntent.putExtra("extraDetails", "com.norbetra.antiradar.service.restartAction");
            sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public static boolean isNightMode() {
        // Setting 2 is always night, 3 follows the engine's night check, and any other value is
        // day.
        if (nightModeSetting == 2)
            return true;

        if (nightModeSetting == 3 && NavigationEngine.nativeIsActuallyNight())
            return true;

        return false;
    }

    public static boolean isScreenOff(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The device counts as off when the keyguard is active, even with the screen on, or when
        // it is not interactive.
        if (km.inKeyguardRestrictedInputMode()) {
            return true;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isInteractive()) {
            return true;
        }

        return false;
    }

    public static boolean isUserActionRecent() {
        // Example: an action at t suppresses drawing until t + 6000 ms. A zero stamp is never
        // recent.
        return userActionMillis != 0 && (userActionMillis + 6000) > System.currentTimeMillis();
    }

    public static boolean isCameraActionRecent() {
        return cameraActionMillis != 0 && (cameraActionMillis + 6000) > System.currentTimeMillis();
    }

    public class MyBinder extends Binder {
        MainService getService() { // вернуть this MainService.. вызываем публичные методы службы
            return MainService.this;
        }
    }

    // Notification

    private Notification buildNotification(boolean allowToCancel) {
        // Tapping opens MainActivity in a fresh task. This intent is attached only when the
        // notification is not cancellable.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.norbetra.antiradar.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // Create custom notification layout
        RemoteViews views = null;
        // API 31+ uses the expanded layout as the big content view; older versions use the single
        // layout as the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            views = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
        else
            views = new RemoteViews(getPackageName(), R.layout.status_bar);

        // Handle buttons on notification
        Intent switchStationaryCameraIntent = new Intent(this, NotificationCloseButtonHandler.class);
        switchStationaryCameraIntent.putExtra("action", "close");
        // Each button fires a broadcast to its own receiver class. Because the intents name
        // different components, the shared request code 0 still gives four distinct
        // PendingIntents.
        PendingIntent stationaryCameraPendingIntent = PendingIntent.getBroadcast(this, 0, switchStationaryCameraIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.status_bar_collapse, stationaryCameraPendingIntent);

        Intent addStationaryCameraIntent = new Intent(this, NotificationAddStationaryCameraButtonHandler.class);
        switchStationaryCameraIntent.putExtra("action", "addStationaryCamera");
        PendingIntent addStationaryCameraPendingIntent = PendingIntent.getBroadcast(this, 0, addStationaryCameraIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.status_bar_stationary_camera, addStationaryCameraPendingIntent);

        Intent addMobileCameraIntent = new Intent(this, NotificationAddMobileCameraButtonHandler.class);
        switchStationaryCameraIntent.putExtra("action", "addMobileCamera");
        PendingIntent addMobileCameraPendingIntent = PendingIntent.getBroadcast(this, 0, addMobileCameraIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.status_bar_mobile_camera, addMobileCameraPendingIntent);

        Intent addMobilePostIntent = new Intent(this, NotificationAddMobilePostButtonHandler.class);
        switchStationaryCameraIntent.putExtra("action", "addMobilePost");
        PendingIntent addMobilePostPendingIntent = PendingIntent.getBroadcast(this, 0, addMobilePostIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.status_bar_mobile_post, addMobilePostPendingIntent);

        Bitmap fullIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_round);

        // Notification (TextAppearance_Material_Notification_Title / TextAppearance_Material_Notification_Line2)
        // Set color for title
        TextView styledText = new TextView(this);
        styledText.setTextAppearance(this, android.R.style.TextAppearance_Material_Notification_Title);
        views.setTextColor(R.id.title, styledText.getCurrentTextColor());
        // Set color for subtext
        styledText.setTextAppearance(this, android.R.style.TextAppearance_Material_Notification_Line2);
        views.setTextColor(R.id.text, styledText.getCurrentTextColor());

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "channel_com_norbetra_antriadar";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "channel_name_com_norbetra_antriadar", NotificationManager.IMPORTANCE_DEFAULT);
            // Sound is disabled on the channel, so posting under id 101 is silent. Re-creating a
            // channel that already exists does not reset it.
            channel.setSound(null, null);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            boolean hasNotificationChannel = false;
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                hasNotificationChannel = true;
            }

            Notification.Builder notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
            notificationBuilder.setContentTitle(getString(R.string.notification_title));
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            notificationBuilder.setContentText(getString(R.string.notification_title));
            notificationBuilder.setSmallIcon(R.drawable.ic_status);
            notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(fullIcon, 128, 128, false));
            // A cancellable notification has no tap action and is auto-cancelled; otherwise a tap
            // opens MainActivity. Both variants are ongoing.
            if (!allowToCancel)
                notificationBuilder.setContentIntent(pendingIntent);
            // API 31+ shows the custom layout as the expanded view, leaving the collapsed view to
            // the title, text and icons set above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                notificationBuilder.setCustomBigContentView(views);
            else
                notificationBuilder.setContent(views);
            notificationBuilder.setOngoing(true);
            if (allowToCancel)
                notificationBuilder.setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hasNotificationChannel)
                notificationBuilder.setChannelId(CHANNEL_ID);
            notification = notificationBuilder.build();
        } else {
            String CHANNEL_ID = "channel_com_norbetra_antriadar";
            // Below API 26, NotificationCompat ignores the channel id, and PRIORITY_MAX decides
            // how prominently the notification shows.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            notificationBuilder.setContentTitle(getString(R.string.notification_title));
            // Увеличиваем приоритет нотификации для андройд < 8
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            notificationBuilder.setContentText(getString(R.string.notification_title));
            notificationBuilder.setSmallIcon(R.drawable.ic_status);
            notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(fullIcon, 128, 128, false));
            notificationBuilder.setContent(views);
            if (!allowToCancel)
                notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setOngoing(true);
            if (allowToCancel)
                notificationBuilder.setAutoCancel(true);
            notification = notificationBuilder.build();
        }

        return notification;
    }
}
