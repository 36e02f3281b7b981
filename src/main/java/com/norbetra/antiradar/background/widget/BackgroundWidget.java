/*
 * Keeps a floating overlay window with the current speed, the nearest visible hazard and a row of
 * vote buttons. The views and window parameters are built once, on the first successful show, and
 * then reused; show and hide attach and detach that same view, and the shown flag records whether
 * it is attached. updateHazards only changes views that already exist, so calls before the first
 * show change nothing. Dragging changes the shared window parameters and saves the position when
 * the finger lifts.
 */
package com.norbetra.antiradar.background.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.Setting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Small window over other apps while the app runs in the background: the current speed, the
 * nearest hazard ahead, and, after a mobile camera was passed, buttons to confirm or reject it.
 * It can be dragged; its place is kept. Without the overlay permission nothing is shown.
 */
public class BackgroundWidget {

    /**
     * Nothing in this class adds or removes keys: callers fill and read it through the getter,
     * which returns this same set.
     */
    private final Set<Long> trackedHazardIds = new HashSet<>();
    private LinearLayout root;
    private TextView speedText;
    private TextView hazardText;
    private LinearLayout voteRow;
    /**
     * Created in build and changed by the drag listener; the same object goes to addView and
     * updateViewLayout, so a dragged position stays in place across hide and show.
     */
    private WindowManager.LayoutParams params;
    /**
     * The hazard waiting for an answer; a later vote call replaces it, and sendVote clears it.
     */
    private HazardState pendingVote;
    /**
     * True only between a successful addView and the next hide.
     */
    private boolean shown;

    /**
     * Keys (packed position) of mobile hazards approached and not yet passed.
     */
    public Set<Long> getTrackedHazardIds() {
        return trackedHazardIds;
    }

    public boolean isShown() {
        return shown;
    }

    private static Context context() {
        return NavApplication.get().getApplicationContext();
    }

    private WindowManager windowManager() {
        return (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Converts density-independent pixels to pixels, truncating: 8 on a display with density 2.0
     * gives 16.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context().getResources().getDisplayMetrics());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void build() {
        Context context = context();
        // Size type 1 is the small widget, larger types scale the text up.
        float textSize = Setting.getBackgroundWidgetSizeType() <= 1 ? 14 : 18;

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(8), dp(6), dp(8), dp(6));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(220, 33, 33, 33));
        background.setCornerRadius(dp(8));
        root.setBackground(background);
        // The transparency setting is clamped to 20..100 and read as a percentage, so 5 gives
        // alpha 0.2 and 150 gives 1.0; the widget is never fainter than 20 percent.
        root.setAlpha(Math.max(20, Math.min(100, Setting.getBackgroundWidgetTransparency())) / 100f);

        speedText = new TextView(context);
        speedText.setTextColor(Color.WHITE);
        // The speed is 6 sp larger than the hazard line: 20 against 14 for the small size, 24
        // against 18 otherwise.
        speedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 6);
        root.addView(speedText);

        hazardText = new TextView(context);
        hazardText.setTextColor(Color.WHITE);
        hazardText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Stays hidden until updateHazards finds a hazard to show.
        hazardText.setVisibility(View.GONE);
        root.addView(hazardText);

        voteRow = new LinearLayout(context);
        voteRow.setOrientation(LinearLayout.HORIZONTAL);
        voteRow.setVisibility(View.GONE);
        Button confirm = new Button(context);
        confirm.setText(R.string.background_widget_vote_confirm);
        confirm.setOnClickListener(v -> sendVote(true));
        Button reject = new Button(context);
        reject.setText(R.string.background_widget_vote_reject);
        reject.setOnClickListener(v -> sendVote(false));
        voteRow.addView(confirm);
        voteRow.addView(reject);
        root.addView(voteRow);

        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are offsets from the screen's top-left corner, which the
        // drag deltas are added to.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = AppPreferences.getBackgroundWidgetX();
        params.y = AppPreferences.getBackgroundWidgetY();

        root.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private int startX;
            private int startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw coordinates are used because the view moves under the finger. For example, a
                // finger down at (100, 300) with the window at (10, 50), then moved to (130, 280),
                // puts the window at (40, 30). Returning true on ACTION_DOWN is what lets MOVE and
                // UP reach this listener.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        params.x = startX + (int) (event.getRawX() - downX);
                        params.y = startY + (int) (event.getRawY() - downY);
                        // Parameters still change while the window is hidden; the new position
                        // takes effect at the next addView.
                        if (shown) {
                            windowManager().updateViewLayout(root, params);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The position is stored once, when the finger lifts, not on every move.
                        AppPreferences.setBackgroundWidgetX(params.x);
                        AppPreferences.setBackgroundWidgetY(params.y);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    public void show() {
        if (shown) {
            return;
        }
        // Before Android M, the overlay permission is granted at install, so the check applies
        // only from M. Without permission, the method returns before anything is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context())) {
            return;
        }
        // Built only once; later show calls reuse the same views and parameters.
        if (root == null) {
            build();
        }
        try {
            windowManager().addView(root, params);
            // Set only after addView returns, so a refused window leaves the widget marked as not
            // shown.
            shown = true;
        } catch (RuntimeException e) {
            // The system refused the window (permission revoked meanwhile).
            shown = false;
        }
    }

    public void hide() {
        if (!shown) {
            return;
        }
        try {
            windowManager().removeView(root);
        } catch (RuntimeException ignored) {
            // Already gone.
        }
        // Cleared even when removeView threw, so a later show can try to add the window again.
        shown = false;
    }

    /**
     * Shows the speed and the nearest hazard that is not hidden.
     */
    public void updateHazards(SpeedometerState speedometerState, List<HazardState> hazards) {
        // Before the first show there are no views, and the update is dropped. A null speedometer
        // state keeps the previous speed text.
        if (root == null) {
            return;
        }
        if (speedometerState != null) {
            speedText.setText(DistanceFormatter.formatSpeed(speedometerState.speed) + " "
                    + DistanceFormatter.getSpeedUnitLabel(context()));
        }
        HazardState nearest = null;
        if (hazards != null) {
            for (HazardState hazard : hazards) {
                // Null and hidden hazards are skipped. Because the comparison is strict, the first
                // of two equal distances wins. With hazards at 500 (hidden), 800 and 300, the
                // result is the one at 300.
                if (hazard != null && !hazard.hidden && (nearest == null || hazard.dist < nearest.dist)) {
                    nearest = hazard;
                }
            }
        }
        if (nearest == null) {
            hazardText.setVisibility(View.GONE);
        } else {
            String text = DistanceFormatter.formatDistanceWithUnit(context(), nearest.dist, false);
            // The limit is appended, after two spaces and without a unit, only when it is
            // positive.
            if (nearest.max_speed > 0) {
                text += "  " + DistanceFormatter.formatSpeed(nearest.max_speed);
            }
            hazardText.setText(text);
            hazardText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the driver about a mobile camera just passed; the answer is sent as a vote.
     */
    public void vote(HazardState hazard) {
        // The hazard is stored even when the views do not exist yet; the row is revealed here only
        // if they do.
        pendingVote = hazard;
        if (root != null) {
            voteRow.setVisibility(View.VISIBLE);
        }
    }

    private void sendVote(boolean confirmed) {
        HazardState hazard = pendingVote;
        // Cleared before sending, so a second tap finds null and sends nothing more; the row is
        // hidden in either case.
        pendingVote = null;
        voteRow.setVisibility(View.GONE);
        if (hazard == null) {
            return;
        }
        if (confirmed) {
            // The vote names the hazard by position, type, subtype and direction, not by an object
            // reference.
            AppProfile.INSTANCE.confirmHazard(hazard.lon, hazard.lat, hazard.type, hazard.subType, hazard.dir);
        } else {
            AppProfile.INSTANCE.rejectHazard(hazard.lon, hazard.lat, hazard.type, hazard.subType, hazard.dir);
        }
    }
}
