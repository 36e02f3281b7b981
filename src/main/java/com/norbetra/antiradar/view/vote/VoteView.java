/*
 * Shows a bottom panel that lets the user confirm or reject the current hazard, sliding it up into
 * view and back down off screen. EVoteShowState gates every transition: setHazard starts a show
 * only when the panel is idle, restarts the cycle when the panel is fully shown, and otherwise
 * only stores the hazard. Each show arms one shared Runnable that hides the panel after 8000 ms,
 * and hide always disarms it first. Confirming a hazard of type 169 lays out or reuses a
 * CorrectionButtons set and marks a correction as pending, which hide then resolves through
 * clearCorrections.
 */
package com.norbetra.antiradar.view.vote;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.view.vote.correction.CorrectionButtons;

import unnamed.MainThreadHandler;

import java.util.HashSet;
import java.util.Set;

public class VoteView implements MainActivity.LeftAnimationTrackListener {
    /**
     * Created here and handed out by getVisitedHazards; nothing in this class adds to it or reads
     * it.
     */
    private final Set visitedHazards = new HashSet();
    /**
     * A single instance is kept so that cancelHide can remove exactly the Runnable that
     * scheduleHide posted.
     */
    private final Runnable hideTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            VoteView.this.hide();
        }
    };
    /**
     * Passed to AnimationHelper for both slides, and doubled to 1000 ms in restartShowCycle so the
     * slide-out has time to finish before the next slide-in.
     */
    private final long animationDelay = 500;
    private final MainActivity activity;
    private CorrectionButtons correctionButtons;
    /**
     * Set by voteConfirm for type 169 only, and consumed by clearCorrections during the next hide.
     */
    private boolean correctionPending;
    private HazardState hazard;
    /**
     * Screen size in dp, truncated to int, from the last layout of the correction buttons; 0 means
     * no layout has happened yet.
     */
    private int lastHeight = 0;
    private int lastWidth = 0;
    private EVoteShowState showState;
    private final View voteLayout;

    /**
     * Cycle: Ready, then Showing when show starts, Show when its animation ends, Hiding when hide
     * starts, and Ready again when that animation ends.
     */
    enum EVoteShowState {
        kVoteStateReady,
        kVoteStateShowing,
        kVoteStateShow,
        kVoteStateHiding
    }

    public VoteView(final MainActivity activity) {
        this.activity = activity;
        View findViewById = activity.findViewById(2131297304);
        this.voteLayout = findViewById;
        // Pushes the panel down by a full display height so it starts below the visible area until
        // show slides it in.
        findViewById.setTranslationY(SystemHelper.getDisplaySize(activity).y);
        ImageView imageView = (ImageView) findViewById.findViewById(2131296718);
        imageView.setColorFilter(ThemeManager.resolveThemeColor(activity, R.attr.criticalColor));
        imageView.setAlpha(0.8f);
        // Both the image and the text for each choice route to the same vote method, so either one
        // can be tapped.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoteView.this.voteConfirm();
            }
        });
        ImageView imageView2 = (ImageView) findViewById.findViewById(2131296719);
        imageView2.setColorFilter(ThemeManager.resolveThemeColor(activity, R.attr.warningColor));
        imageView2.setAlpha(0.8f);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoteView.this.voteReject();
            }
        });
        ((TextView) findViewById.findViewById(2131297299)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoteView.this.onDismissClick();
            }
        });
        TextView textView = (TextView) findViewById.findViewById(2131297302);
        TextView textView2 = (TextView) findViewById.findViewById(2131297301);
        textView2.setTextColor(ThemeManager.resolveThemeColor(activity, R.attr.criticalTextColor));
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoteView.this.voteConfirm();
            }
        });
        TextView textView3 = (TextView) findViewById.findViewById(2131297305);
        textView3.setTextColor(ThemeManager.resolveThemeColor(activity, R.attr.warningTextColor));
        textView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoteView.this.voteReject();
            }
        });
        this.showState = EVoteShowState.kVoteStateReady;
    }

    private void onDismissClick() {
        hide();
    }

    private void voteConfirm() {
        // Reads this.hazard, so setHazard must have run at least once before a vote can be
        // handled.
        AppProfile.INSTANCE.confirmHazard(this.hazard.lon, this.hazard.lat, this.hazard.type, this.hazard.subType, this.hazard.dir);
        // Only type 169 opens corrections; the buttons are laid out first so correctionButtons is
        // not null when updateHazard is called.
        if (this.hazard.type == 169) {
            this.correctionPending = true;
            layoutCorrectionButtons(this.activity);
            this.correctionButtons.updateHazard(this.hazard);
        }
        // Because correctionPending was just set, this hide reaches clearCorrections, which calls
        // updateButtons on the buttons updated above.
        hide();
    }

    private void voteReject() {
        AppProfile.INSTANCE.rejectHazard(this.hazard.lon, this.hazard.lat, this.hazard.type, this.hazard.subType, this.hazard.dir);
        hide();
    }

    private void showThenScheduleHide() {
        show();
        scheduleHide();
    }

    /**
     * Hides without waiting, then shows again after 1000 ms and arms a fresh 8 s auto-hide.
     */
    private void restartShowCycle() {
        cancelHide();
        hide();
        MainThreadHandler.runDelayed(new Runnable() {
            @Override
            public void run() {
                VoteView.this.showThenScheduleHide();
            }
        }, this.animationDelay * 2);
    }

    /**
     * While the panel is Showing or Hiding, only the field is replaced. The hazard is stored after
     * the animation call, and the click handlers read it when tapped, so a vote always applies to
     * the newest hazard.
     */
    public void setHazard(HazardState hazardState) {
        switch (this.showState) {
            case kVoteStateReady:
                showThenScheduleHide();
                break;
            case kVoteStateShow:
                restartShowCycle();
                break;
            default:
                break;
        }
        this.hazard = hazardState;
    }

    public Set getVisitedHazards() {
        return this.visitedHazards;
    }

    public void show() {
        // Slide distance in dp is 114 when the display is wider than tall and 166 otherwise.
        float f = SystemHelper.getDisplaySize(this.activity).x > SystemHelper.getDisplaySize(this.activity).y ? 114 : 166;
        this.showState = EVoteShowState.kVoteStateShowing;
        AnimationHelper.animateIn(this.voteLayout, SystemHelper.dpToPx(this.activity.getResources(), 0.0f), SystemHelper.dpToPx(this.activity.getResources(), f), 1.0f, 1.0f, new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                VoteView.this.showState = EVoteShowState.kVoteStateShow;
            }
        }, this.animationDelay);
    }

    public void hide() {
        // Returning here when idle stops clearCorrections, cancelHide and the slide-out from
        // running again when nothing is shown.
        if (this.showState == EVoteShowState.kVoteStateReady) {
            return;
        }
        clearCorrections();
        cancelHide();
        this.showState = EVoteShowState.kVoteStateHiding;
        // Slides out by the display height. The end callback returns the state to Ready, which
        // setHazard needs before it will show again.
        AnimationHelper.animateOut(this.voteLayout, SystemHelper.dpToPx(this.activity.getResources(), 0.0f), SystemHelper.dpToPx(this.activity.getResources(), SystemHelper.getDisplaySize(this.activity).y), 1.0f, 1.0f, new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                VoteView.this.showState = EVoteShowState.kVoteStateReady;
            }
        }, this.animationDelay, 0.5f);
    }

    void scheduleHide() {
        // Fires hideTask 8000 ms later unless cancelHide runs first.
        MainThreadHandler.runDelayed(this.hideTask, 8000);
    }

    void cancelHide() {
        MainThreadHandler.cancel(this.hideTask);
    }

    /**
     * Sizes the correction menu from the screen. Example: portrait 1080x2340 px gives marginX
     * 1080/30 = 36 and marginY 2340/2.6 = 900. The menu is then 1080 - 5.4*36 = 885.6 px wide and
     * 2340 - 1.4*900 = 1080 px tall, so rect = (36, 900, 921, 1980).
     */
    void layoutCorrectionButtons(Activity activity) {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        float density = activity.getResources().getDisplayMetrics().density;
        float height = displayMetrics.heightPixels;
        float width = displayMetrics.widthPixels;
        boolean landscape = width > height;
        float marginX = width / (landscape ? 4.0f : 30.0f);
        float marginY = height / (landscape ? 5.0f : 2.6f);
        float menuWidth = width - ((landscape ? 1.7f : 5.4f) * marginX);
        float menuHeight = height - ((landscape ? 1.5f : 1.4f) * marginY);
        Rect rect = new Rect();
        int left = (int) marginX;
        int top = (int) marginY;
        rect.set(left, top, ((int) menuWidth) + left, ((int) menuHeight) + top);
        float widthDp = displayMetrics.widthPixels / density;
        float heightDp = displayMetrics.heightPixels / density;
        // Existing buttons are reused while the screen size in dp stays the same
        if (this.lastWidth != 0 && this.lastWidth == widthDp && this.lastHeight != 0 && this.lastHeight == heightDp) {
            if (this.correctionButtons != null) {
                return;
            }
        } else {
            this.lastWidth = (int) widthDp;
            this.lastHeight = (int) heightDp;
            if (this.correctionButtons != null) {
                // Drops the old set before building one for the new size.
                this.correctionButtons = null;
            }
        }
        // The last argument is the shorter screen side in dp; at density 2.75 the example above
        // gives min(392.7, 850.9), passed as 392.
        this.correctionButtons = new CorrectionButtons(activity, rect, (int) Math.min(widthDp, heightDp));
    }

    void clearCorrections() {
        // Runs only once per confirmed correction, because the flag is cleared before the buttons
        // are updated.
        if (this.correctionPending) {
            this.correctionPending = false;
            CorrectionButtons correctionButtons = this.correctionButtons;
            if (correctionButtons != null) {
                correctionButtons.updateButtons();
            }
        }
    }

    @Override // com.norbetra.antiradar.MainActivity.LeftAnimationTrackListener
    public void onTrackStarted(boolean visible) {
    }

    @Override // com.norbetra.antiradar.MainActivity.LeftAnimationTrackListener
    public void onTrackLeftAnimation(float leftMargin) {
        // The cast requires the panel's parent to give it MarginLayoutParams; the float margin is
        // truncated to whole pixels.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.voteLayout.getLayoutParams();
        marginLayoutParams.leftMargin = (int) leftMargin;
        this.voteLayout.setLayoutParams(marginLayoutParams);
    }

    @Override // com.norbetra.antiradar.MainActivity.LeftAnimationTrackListener
    public void onTrackFinished(boolean visible) {
    }
}
