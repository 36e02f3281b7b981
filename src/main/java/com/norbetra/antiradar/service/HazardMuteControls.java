/*
 * Drives two hazard slots, 0 and 1, of the display. bind looks up the sign views, mute buttons and
 * veracity panels under a root view; setHazard then pushes each new HazardState into its slot's
 * views and keeps it; mute requests go to the native engine by slot index. bind must run before
 * setHazard, because setHazard calls methods on the views that bind creates. clear drops only the
 * view references and keeps the stored hazards, so muteHazard still answers from the last known
 * state.
 */
package com.norbetra.antiradar.service;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.display.HazardSignView;
import com.norbetra.antiradar.util.ColorResources;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

public class HazardMuteControls {
    private HazardState firstHazard;
    private HazardState secondHazard;
    private HazardSignView firstHazardItem;
    private HazardSignView secondHazardItem;
    private ImageView firstMuteButton;
    private ImageView secondMuteButton;
    private View firstPanel;
    private View secondPanel;
    private ImageView firstVeracityIconA;
    private ImageView firstVeracityIconB;
    private ImageView firstVeracityIconC;
    private ImageView secondVeracityIconA;
    private ImageView secondVeracityIconB;
    private ImageView secondVeracityIconC;

    /**
     * A non-zero level tints the icon with the color ColorResources maps it to, at full opacity.
     * Zero clears the tint and dims the icon to 30% alpha, so an empty level stays visible but
     * faded.
     */
    private void setIconColor(ImageView imageView, int value) {
        if (value != 0) {
            imageView.setColorFilter(NavApplication.get().getResources().getColor(ColorResources.getColorResource(value)));
            imageView.setAlpha(1.0f);
        } else {
            imageView.clearColorFilter();
            imageView.setAlpha(0.3f);
        }
    }

    /**
     * Converts dp to pixels with the application's resources, so no view context is needed; bind
     * uses it for the mute buttons' corner radius.
     */
    static float toPixels(float dp) {
        return SystemHelper.dpToPx(NavApplication.get().getResources(), dp);
    }

    private void onFirstMuteClick(View v) {
        muteSlot(0);
    }

    private void onSecondMuteClick(View v) {
        muteSlot(1);
    }

    /**
     * Hands the slot index straight to the native engine with no check of the stored state;
     * muteHazard does that check.
     */
    private void muteSlot(int mSIndex) {
        RadarDetectorEngine.nativeMuteHazardAtSlot(mSIndex);
    }

    /**
     * A veracity of -1 hides the slot's panel and returns, leaving the three icons as they were
     * last drawn.
     */
    private void updateVeracityIcons(int slot, HazardState state) {
        View panel = slot == 0 ? firstPanel : secondPanel;
        if (state.veracity == -1) {
            UIHelper.hide(panel);
            return;
        }
        UIHelper.show2(panel);
        ImageView level1 = slot == 0 ? firstVeracityIconA : secondVeracityIconA;
        ImageView level2 = slot == 0 ? firstVeracityIconB : secondVeracityIconB;
        ImageView level3 = slot == 0 ? firstVeracityIconC : secondVeracityIconC;
        // Veracity holds three 4-bit levels
        setIconColor(level1, (state.veracity & 3840) >> 8);
        // The masks 3840, 240 and 15 are 0xF00, 0x0F0 and 0x00F. A veracity of 531 (0x213) gives
        // levels 2, 1 and 3 to the three icons. Bits above bit 11 are ignored.
        setIconColor(level2, (state.veracity & 240) >> 4);
        setIconColor(level3, state.veracity & 15);
    }

    /**
     * Only the view references are dropped; firstHazard and secondHazard survive. setHazard must
     * not run again until bind has been called.
     */
    public void clear() {
        firstHazardItem = null;
        secondHazardItem = null;
        firstMuteButton = null;
        secondMuteButton = null;
        firstPanel = null;
        secondPanel = null;
        firstVeracityIconA = null;
        firstVeracityIconB = null;
        firstVeracityIconC = null;
        secondVeracityIconA = null;
        secondVeracityIconB = null;
        secondVeracityIconC = null;
    }

    /**
     * Both mute buttons get a silver tint and the sound-off icon, and their click listeners mute
     * slot 0 and slot 1. Sign views and panels are found by fixed ids, so the layout must contain
     * all of them.
     */
    public void bind(View mainView, float usedZoomMultiplier, boolean isNightMode) {
        firstMuteButton = (ImageView) mainView.findViewById(R.id.btnMuteA);
        firstMuteButton.setColorFilter(mainView.getContext().getResources().getColor(R.color.NORBETRA_color_silver));
        firstMuteButton.setOnClickListener(view -> onFirstMuteClick(view));
        secondMuteButton = (ImageView) mainView.findViewById(R.id.btnMuteB);
        secondMuteButton.setColorFilter(mainView.getContext().getResources().getColor(R.color.NORBETRA_color_silver));
        secondMuteButton.setOnClickListener(view -> onSecondMuteClick(view));
        firstMuteButton.setImageDrawable(NavApplication.get().getResources().getDrawable(R.drawable.ic_hud_sound_off));
        secondMuteButton.setImageDrawable(NavApplication.get().getResources().getDrawable(R.drawable.ic_hud_sound_off));
        View firstHudItem = mainView.findViewById(R.id.hazardSourceA);
        firstHazardItem = new HazardSignView(firstHudItem.findViewById(R.id.signA), null);
        View secondHudItem = mainView.findViewById(R.id.hazardSourceB);
        secondHazardItem = new HazardSignView(secondHudItem.findViewById(R.id.signB), null);
        firstPanel = mainView.findViewById(R.id.panelA);
        secondPanel = mainView.findViewById(R.id.panelB);
        firstVeracityIconA = (ImageView) firstPanel.findViewById(R.id.veracityIconA1);
        firstVeracityIconB = (ImageView) firstPanel.findViewById(R.id.veracityIconB1);
        firstVeracityIconC = (ImageView) firstPanel.findViewById(R.id.veracityIconC1);
        secondVeracityIconA = (ImageView) secondPanel.findViewById(R.id.veracityIconA2);
        secondVeracityIconB = (ImageView) secondPanel.findViewById(R.id.veracityIconB2);
        secondVeracityIconC = (ImageView) secondPanel.findViewById(R.id.veracityIconC2);
        // The two buttons share this one drawable instance, so a change made to it later affects
        // both buttons.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{NavApplication.get().getResources().getColor(R.color.NORBETRA_color_darkCyanTransparent), NavApplication.get().getResources().getColor(R.color.NORBETRA_color_HUD_tempTwoOff)});
        gradient.setCornerRadius(toPixels(100.0f));
        firstMuteButton.setBackground(gradient);
        secondMuteButton.setBackground(gradient);
    }

    /**
     * The mute button is shown while state.muted is true and is gone otherwise. The state is
     * stored only for slot 0 or 1. Veracity panels are refreshed only while the setting is on;
     * with it off they keep whatever was last drawn.
     */
    public void setHazard(int slot, HazardState state) {
        (slot == 0 ? firstHazardItem : secondHazardItem).update(state, true);
        UIHelper.setVisibleOrGone(state.muted, (slot == 0 ? firstMuteButton : secondMuteButton));
        if (slot == 0) {
            firstHazard = state;
        } else if (slot == 1) {
            secondHazard = state;
        }
        if (Setting.isBackgroundNotificationsVeracity()) {
            updateVeracityIcons(slot, state);
        }
    }

    /**
     * Returns false when no hazard has reached this slot yet, or when it is already muted; true
     * means the request went to the engine. The stored state is not changed here, so a second call
     * before setHazard delivers the muted state sends the request again.
     */
    public boolean muteHazard(int slot) {
        HazardState hazard = slot == 0 ? firstHazard : secondHazard;
        if (hazard == null) {
            return false;
        }
        if (hazard.muted) {
            return false;
        }
        muteSlot(slot);
        return true;
    }
}
