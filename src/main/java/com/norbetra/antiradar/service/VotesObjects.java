/*
 * Controls two vote panels, slots 0 and 1, each with a deny and a confirm button that vote on the
 * hazard last accepted into that slot. bind looks up the views, tints buttons and labels by night
 * mode and wires the clicks. updateVoteState decides for each hazard whether its panel shows, and
 * stores the state the buttons will vote on. Each vote adds a key built from the hazard's scaled
 * coordinates to an in-memory set, so panels for that location stay hidden for as long as this
 * object lives.
 */
package com.norbetra.antiradar.service;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.UIHelper;

import java.util.HashSet;
import java.util.Set;

public class VotesObjects {
    View firstPanel;
    ImageView firstDenyButton;
    ImageView firstConfirmButton;
    View secondPanel;
    ImageView secondDenyButton;
    ImageView secondConfirmButton;
    private HazardState firstHazard;
    private HazardState secondHazard;
    /**
     * Created lazily and never cleared; it grows by one entry for each distinct location voted on.
     */
    private Set<Long> votedKeys;

    private Set<Long> getVotedKeys() {
        if (votedKeys == null) {
            votedKeys = new HashSet<>();
        }
        return votedKeys;
    }

    /**
     * A null panel, before bind or after clear, is ignored.
     */
    private void hidePanel(int slot) {
        View panel = slot == 0 ? firstPanel : secondPanel;
        if (panel == null) {
            return;
        }
        UIHelper.hide(panel);
    }

    /**
     * Does nothing until updateVoteState has stored a hazard for this slot. The key is recorded
     * and the panel hidden before AppProfile is called.
     */
    private void sendDenyVote(int slot) {
        HazardState state = slot == 0 ? firstHazard : secondHazard;
        if (state == null) {
            return;
        }
        // Scaled longitude in the high 32 bits, scaled latitude in the low bits
        long locKey = (((long)(state.lon * 100000.0)) << 32) | (((long)(state.lat * 100000.0)) & 0xFFFFFFFFL);
        getVotedKeys().add(locKey);
        hidePanel(slot);
        AppProfile.INSTANCE.sendHazardDenyVote(state.lon, state.lat, state.type, state.subType, state.dir);
    }

    /**
     * Same flow as sendDenyVote. The key formula must match the one here, in sendDenyVote and in
     * updateVoteState, or a location already voted on would show its panel again.
     */
    private void sendConfirmVote(int slot) {
        HazardState state = slot == 0 ? firstHazard : secondHazard;
        if (state == null) {
            return;
        }
        long locKey = (((long)(state.lon * 100000.0)) << 32) | (((long)(state.lat * 100000.0)) & 0xFFFFFFFFL);
        getVotedKeys().add(locKey);
        hidePanel(slot);
        AppProfile.INSTANCE.sendHazardConfirmVote(state.lon, state.lat, state.type, state.subType, state.dir);
    }

    /**
     * Divides the current pixel size by scale, so scale 2 turns 24 px into 12 px. Calling it again
     * on the same TextView shrinks the text again. A scale of 0 gives an infinite size.
     */
    void scaleText(TextView textView, float scale) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(textView.getTextSize() / scale));
    }

    /**
     * Only view references are dropped; the stored hazards and votedKeys survive.
     */
    public void clear() {
        firstPanel = null;
        firstDenyButton = null;
        firstConfirmButton = null;
        secondPanel = null;
        secondDenyButton = null;
        secondConfirmButton = null;
    }

    /**
     * Night mode picks tempOne for deny and tempTwo for confirm, otherwise their Off variants.
     * Buttons are found under mainView, but labels are found under their panel, so bind needs both
     * panels present.
     */
    public void bind(View mainView, float usedZoomMultiplier, boolean isNightMode) {
        firstPanel = mainView.findViewById(R.id.votePanelA);
        firstDenyButton = (ImageView)mainView.findViewById(R.id.btnDislikeA);
        firstDenyButton.setColorFilter(mainView.getContext().getResources().getColor(isNightMode ? R.color.NORBETRA_color_HUD_tempOne : R.color.NORBETRA_color_HUD_tempOneOff));
        firstDenyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendDenyVote(0);
            }
        });
        firstConfirmButton = (ImageView)mainView.findViewById(R.id.btnLikeA);
        firstConfirmButton.setColorFilter(mainView.getContext().getResources().getColor(isNightMode ? R.color.NORBETRA_color_HUD_tempTwo : R.color.NORBETRA_color_HUD_tempTwoOff));
        firstConfirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendConfirmVote(0);
            }
        });
        TextView firstDenyTextView = (TextView)firstPanel.findViewById(R.id.txtDislikeA);
        firstDenyTextView.setTextColor(mainView.getContext().getResources().getColor(isNightMode ? R.color.NORBETRA_color_HUD_tempOne : R.color.NORBETRA_color_HUD_tempOneOff));
        scaleText(firstDenyTextView, usedZoomMultiplier);
        TextView firstConfirmTextView = (TextView)firstPanel.findViewById(R.id.txtLikeA);
        firstConfirmTextView.setTextColor(mainView.getContext().getResources().getColor(isNightMode ? R.color.NORBETRA_color_HUD_tempTwo : R.color.NORBETRA_color_HUD_tempTwoOff));
        scaleText(firstConfirmTextView, usedZoomMultiplier);
        secondPanel = mainView.findViewById(R.id.votePanelB);
        secondDenyButton = (ImageView)mainView.findViewById(R.id.btnDislikeB);
        secondDenyButton.setColorFilter(mainView.getContext().getResources().getColor(isNightMode ? R.color.NORBETRA_color_HUD_tempOne : R.color.NORBETRA_color_HUD_tempOneOff));
        secondDenyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendDenyVote(1);
            }
        });
        secondConfirmButton = (ImageView)mainView.findViewById(R.id.btnLikeB);
        secondConfirmButton.setColorFilter(mainView.getContext().getResources().getColor(isNightMode ? R.color.NORBETRA_color_HUD_tempTwo : R.color.NORBETRA_color_HUD_tempTwoOff));
        secondConfirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendConfirmVote(1);
            }
        });
        TextView secondDenyTextView = (TextView)secondPanel.findViewById(R.id.txtDislikeB);
        secondDenyTextView.setTextColor(mainView.getContext().getResources().getColor(isNightMode ? R.color.NORBETRA_color_HUD_tempOne : R.color.NORBETRA_color_HUD_tempOneOff));
        scaleText(secondDenyTextView, usedZoomMultiplier);
        TextView secondConfirmTextView = (TextView)secondPanel.findViewById(R.id.txtLikeB);
        secondConfirmTextView.setTextColor(mainView.getContext().getResources().getColor(isNightMode ? R.color.NORBETRA_color_HUD_tempTwo : R.color.NORBETRA_color_HUD_tempTwoOff));
        scaleText(secondConfirmTextView, usedZoomMultiplier);
    }

    /**
     * The panel is hidden when vote mode is 0, the state cannot be voted on, or dist exceeds 0.1.
     * It is also hidden for types other than 169 and 231 to 235, or for a location already voted
     * on. Only a shown panel stores its state. Example: type 231 at dist 0.05, not yet voted, is
     * stored and shown.
     */
    public void updateVoteState(int slot, HazardState state) {
        if (Setting.getVoteMode() == 0 || !state.canVote || state.dist > 0.1d) {
            setPanelEnabled(slot, false);
            return;
        }
        switch (state.type) {
            case 169:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
                long locKey = (((long)(state.lon * 100000.0)) << 32) | (((long)(state.lat * 100000.0)) & 0xFFFFFFFFL);
                if (getVotedKeys().contains(locKey)) {
                    setPanelEnabled(slot, false);
                    return;
                } else {
                    if (slot == 0) {
                        firstHazard = state;
                    } else if (slot == 1) {
                        secondHazard = state;
                    }
                    setPanelEnabled(slot, true);
                    return;
                }
            default:
                setPanelEnabled(slot, false);
                return;
        }
    }

    /**
     * Shows the panel or sets it to gone; a null panel is ignored.
     */
    private void setPanelEnabled(int slot, boolean enable) {
        View panel = slot == 0 ? firstPanel : secondPanel;
        if (panel == null) {
            return;
        }
        UIHelper.setVisibleOrGone(enable, panel);
    }
}
