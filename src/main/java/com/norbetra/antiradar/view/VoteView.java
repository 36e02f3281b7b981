/*
 * Drives a voting panel that slides up from below the screen for a hazard, sends the user's agree
 * or disagree vote through AppProfile, and slides the panel away again. setHazard is the entry
 * point. From the ready state it shows the panel and arms an 8-second auto-hide. From the fully
 * shown state it hides the panel and shows it again one second later. The state field advances
 * only in animation end callbacks, and hide() cancels the shared hideRunnable before animating, so
 * an old timer cannot hide a panel shown later.
 */
package com.norbetra.antiradar.view;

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
import unnamed.ThemeAttrResolver;

import java.util.HashSet;
import java.util.Set;

import unnamed.MainThreadHandler;

public class VoteView implements MainActivity.LeftAnimationTrackListener {
    private final MainActivity activity;
    private final View panel;
    /**
     * Goes Ready → Showing → Show through show() and Show → Hiding → Ready through hide(); the
     * second step of each pair is set only when the animation ends, so Showing and Hiding mean an
     * animation is in flight.
     */
    private EVoteShowState state;
    /**
     * Hazard the vote buttons report on; it stays null until setHazard runs, and the click
     * handlers need it set before they fire.
     */
    private HazardState hazard;
    /**
     * Passed to the hide animation in the same argument slot where show() passes 500.
     */
    private final long hideDelay = 500;
    /**
     * Only exposed through getHazardIds; this class itself neither adds to nor reads the set.
     */
    private final Set<Long> hazardIds = new HashSet<>();

    enum EVoteShowState {
        kVoteStateReady,
        kVoteStateShowing,
        kVoteStateShow,
        kVoteStateHiding,
    }

    public VoteView(MainActivity activity) {
        this.activity = activity;

        panel = activity.findViewById(R.id.voting_controls);
        final View voting_panel = this.panel.findViewById(R.id.voting_panel);

        // Starts the panel one screen height below its layout position (1920 down on a 1920-high
        // screen), so it is out of view until show() animates it in.
        panel.setTranslationY(SystemHelper.getScreenSize(activity).y);

        ImageView votingIcon1 = (ImageView) panel.findViewById(R.id.voting_icon_one);
        // The first icon and first label both call onAgreeClicked and use the critical theme
        // colours; the second pair calls onDisagreeClicked with the warning colours, so tapping
        // either the icon or its text casts the vote.
        votingIcon1.setColorFilter(ThemeAttrResolver.resolveColor(activity, R.attr.criticalColor));
        votingIcon1.setAlpha(0.8f);
        votingIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAgreeClicked();
            }
        });

        ImageView votingIcon2 = (ImageView) panel.findViewById(R.id.voting_icon_two);
        votingIcon2.setColorFilter(ThemeAttrResolver.resolveColor(activity, R.attr.warningColor));
        votingIcon2.setAlpha(0.8f);
        votingIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDisagreeClicked();
            }
        });

        TextView close_button = (TextView) this.panel.findViewById(R.id.voting_btn_close);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });

        TextView voting_text_title = (TextView) panel.findViewById(R.id.voting_text_title);
        TextView voting_text_one = (TextView) panel.findViewById(R.id.voting_text_one);

        voting_text_one.setTextColor(ThemeAttrResolver.resolveColor(activity, R.attr.criticalTextColor));

        voting_text_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAgreeClicked();
            }
        });

        TextView voting_text_two = (TextView) panel.findViewById(R.id.voting_text_two);

        voting_text_two.setTextColor(ThemeAttrResolver.resolveColor(activity, R.attr.warningTextColor));

        voting_text_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDisagreeClicked();
            }
        });

        state = EVoteShowState.kVoteStateReady;
    }



    /**
     * Shows the panel and arms hideRunnable for 8000 ms, so a panel nobody touches leaves on its
     * own.
     */
    private void showAndScheduleHide() {
        show();
        scheduleHide();
    }
    /**
     * Cancels the pending auto-hide, slides the panel out, and after 1000 ms slides it back in
     * with a fresh 8-second timer; the one-second reshow is a separate runnable that cancelHide
     * does not remove.
     */
    private void restartShow() {
        cancelHide();
        hide();
        MainThreadHandler.runDelayed(new Runnable() {
            @Override
            public void run() {
                showAndScheduleHide();
            }
        }, 1000);
    }
    private void onCloseClicked() {
        hide();
    }
    /**
     * Sends the stored hazard's position, type, subtype and direction as an agree vote, then
     * hides; setHazard must have run first.
     */
    private void onAgreeClicked() {
        AppProfile.INSTANCE.voteAgree(hazard.lon, hazard.lat, hazard.type, hazard.subType, hazard.dir);
        hide();
    }
    private void onDisagreeClicked() {
        AppProfile.INSTANCE.voteDisagree(hazard.lon, hazard.lat, hazard.type, hazard.subType, hazard.dir);
        hide();
    }
    /**
     * Only Ready and Show start an animation; during Showing or Hiding the new hazard is stored
     * but nothing restarts. The field is assigned after the switch, and the animations started
     * here do not read it.
     */
    public void setHazard(HazardState hazard) {
        switch (state) {
            case kVoteStateShow:
                restartShow();
                break;
            case kVoteStateReady:
                showAndScheduleHide();
                break;
        }
        this.hazard = hazard;
    }
    public Set<Long> getHazardIds() {
        return hazardIds;
    }
    /**
     * Returns at once when already Ready, so closing an off-screen panel does nothing; otherwise
     * Hiding holds until the slide-down finishes and its callback sets Ready.
     */
    public void hide() {
        if (state == EVoteShowState.kVoteStateReady) {
            return;
        }
        cancelHide();
        state = EVoteShowState.kVoteStateHiding;
        AnimationHelper.animateToWithAlpha(panel, SystemHelper.dpToPx(activity.getResources(), 0), SystemHelper.dpToPx(activity.getResources(), SystemHelper.getScreenSize(activity).y), 1.0f, 1.0f, new Runnable() {
            @Override
            public void run() {
                state = EVoteShowState.kVoteStateReady;
            }
        }, hideDelay, 0.5f);
    }
    /**
     * Removes only the hideRunnable instance, which matches because scheduleHide always posts that
     * same object.
     */
    void cancelHide() {
        MainThreadHandler.cancel(hideRunnable);
    }
    public void show() {
        // Offset in dp: smaller in landscape than in portrait
        float drawerOffset = SystemHelper.getScreenSize(activity).x > SystemHelper.getScreenSize(activity).y ? 114.0f : 166.0f;
        // On a 1080-wide, 1920-high screen x < y, so the offset is 166 dp. Showing is set before
        // the animation starts, and its end callback sets Show, the one state in which setHazard
        // restarts the panel.
        state = EVoteShowState.kVoteStateShowing;
        AnimationHelper.animateTo(panel, SystemHelper.dpToPx(activity.getResources(), 0), SystemHelper.dpToPx(activity.getResources(), drawerOffset), 1.0f, 1.0f, new Runnable() {
            @Override
            public void run() {
                state = EVoteShowState.kVoteStateShow;
            }
        },500);
    }
    /**
     * Kept as a single field so scheduleHide and cancelHide refer to the same Runnable; a new
     * instance on each post could not be cancelled.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    void scheduleHide() {
        MainThreadHandler.runDelayed(hideRunnable, 8000);
    }

    /**
     * Start and finish of the track need no action; only onTrackLeftAnimation changes the panel.
     */
    @Override
    public void onTrackStarted(boolean open) {

    }

    @Override
    public void onTrackLeftAnimation(float trackWidth) {
        // Follows the side track: the left margin takes the reported width truncated to int (240.7
        // becomes 240), and setting the params again makes layout run with the new margin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
        params.leftMargin = (int) trackWidth;

        panel.setLayoutParams(params);
    }

    @Override
    public void onTrackFinished(boolean open) {

    }
}
