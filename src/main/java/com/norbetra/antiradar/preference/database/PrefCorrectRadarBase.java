/*
 * Settings fragment that explains how reputation is earned for correcting existing objects and
 * adding new ones. It links to tutorial videos, the user's own corrections list and the regional
 * chat. onCreateView wires every view: reputation texts with their first digit enlarged, and click
 * handlers routed to the shared onClick. It also binds a regional-chat switch saved in Setting and
 * a corrections count from AppProfile, loading the profile first when the count is absent. A
 * three-tab segmented control saves its selection as the executive button type and mirrors it in a
 * label.
 */
package com.norbetra.antiradar.preference.database;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.chat.RegionalChatActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.segment.SegmentedTabView;

import com.norbetra.antiradar.common.BackPressListener;
import unnamed.SegmentSelectionListener;
import unnamed.PrefFragmentBase;
import com.norbetra.antiradar.util.ViewStyler;

public class PrefCorrectRadarBase extends PrefFragmentBase implements View.OnClickListener, BackPressListener {

    private TextView correctionsCountView;

    private SegmentedTabView segmentedView;
    private TextView executiveButtonView;

    @Override
    public boolean onBackPressed() {
        // Returns true for every back press, reporting it as handled.
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.lay_correct_radar_base;
    }

    /**
     * Scans for the first digit and styles only that one character in bold italic, at double size,
     * in the logo end color. Example: for "Earn 5 points" the loop stops at index 5, and the spans
     * cover 5 to 6.
     */
    SpannableStringBuilder highlightDigits(String str) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);

        int firstDigitIndex;
        for (firstDigitIndex = 0; firstDigitIndex < str.length(); firstDigitIndex++) {
            if (Character.isDigit(str.charAt(firstDigitIndex))) {
                break;
            }
        }

        ssb.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.mainLogoTextEnd)), firstDigitIndex, firstDigitIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), firstDigitIndex, firstDigitIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(2f), firstDigitIndex, firstDigitIndex + 1, 0);

        return ssb;
    }

    /**
     * Routes taps to this fragment's onClick, which dispatches on the view id. underline adds link
     * styling, and every call here passes true.
     */
    private void bindClickable(int id, boolean underline, View parent)
    {
        TextView view = ((TextView)parent.findViewById(id));
        view.setOnClickListener(this);
        if (underline) {
            ViewStyler.styleAsLink(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        TextView existsObjectReputationText = ((TextView)root.findViewById(R.id.exists_object_reputation));
        existsObjectReputationText.setText(highlightDigits(getString(R.string.op_reputation_for_correction)));
        bindClickable(R.id.exists_object_video, true, root);

        TextView newObjectReputationText = ((TextView)root.findViewById(R.id.new_object_reputation));
        newObjectReputationText.setText(highlightDigits(getString(R.string.op_reputation_for_new)));
        bindClickable(R.id.new_object_video, true, root);

        // The text and its surrounding frame both open PrefOwnCorrectionsFragment: the text
        // through onClick, the frame through openMyCorrections.
        bindClickable(R.id.my_corrections, true, root);

        (root.findViewById(R.id.my_corrections_frame)).setOnClickListener(this::openMyCorrections);

        // Assigned before the profile branch below because both updateCorrectionsCount and the
        // load-failure callback use this view.
        correctionsCountView = ((TextView)root.findViewById(R.id.corrections_count));

        bindClickable(R.id.regional_chat, true, root);
        SwitchCompat regionalChatSwitch = ((SwitchCompat)root.findViewById(R.id.regional_chat_switch));
        regionalChatSwitch.setChecked(Setting.isRegionalChatEnabled());
        // Toggling only stores the preference; onClick reads it later to decide whether tapping
        // the regional_chat text opens the chat.
        regionalChatSwitch.setOnCheckedChangeListener((swtch, isChecked) -> {
            Setting.setRegionalChatEnabled(isChecked);
        });

        // A cached count is shown at once. Otherwise the profile is loaded, and the count is shown
        // on success or the badge hidden on failure.
        if (AppProfile.INSTANCE.getCorrectionsCount() != null) {
            updateCorrectionsCount();
        } else {
            AppProfile.INSTANCE.loadProfile(new AuthService.OnInvokeResultObserver() {
                @Override public void onInvokeResultFail(AuthService.AuthErrorCode rc, String description) {
                    UIHelper.hide(correctionsCountView);
                }
                @Override public void onInvokeResultSuccess(AuthService.InvokeResultCode rc) {
                    updateCorrectionsCount();
                }
            });
        }

        segmentedView = root.findViewById(R.id.segmented_view);

        // Tab order fixes what each index means: 0 stationary camera, 1 photo, 2 microphone. These
        // match the cases in updateExecutiveButtonText and the value stored by
        // Setting.setExecutiveButtonType.
        segmentedView.addTab(null, R.drawable.ivc_stationary_camera_large, 0);
        segmentedView.addTab(null, R.drawable.ivc_make_photo, 0);
        segmentedView.addTab(null, R.drawable.ivc_mic, 0);

        segmentedView.setSelectionListener(new SegmentSelectionListener() {
            @Override
            public void onSegmentSelected(int index) {
                Setting.setExecutiveButtonType(index);
                updateExecutiveButtonText(index);
            }
        });

        segmentedView.setSelectedIndex(Setting.getExecutiveButtonType());

        executiveButtonView = (TextView)root.findViewById(R.id.executive_button_type);
        // The label is set directly from the same saved value, so it matches the tab restored by
        // setSelectedIndex just above.
        updateExecutiveButtonText(Setting.getExecutiveButtonType());

        return root;
    }

    /**
     * Unboxes the Integer, so it is called only when getCorrectionsCount was non-null or after a
     * successful profile load. The badge shows only for counts above zero: 0 hides it, 3 shows
     * "3".
     */
    private void updateCorrectionsCount()
    {
        Integer correctionsCount = AppProfile.INSTANCE.getCorrectionsCount();
        UIHelper.showIf(correctionsCount > 0, correctionsCountView);
        correctionsCountView.setText(String.valueOf(correctionsCount));
    }

    private void openMyCorrections(View view)
    {
        getSettingsActivity().showFragment(PrefOwnCorrectionsFragment.class, getString(R.string.global_my_corrections), null);
    }

    /**
     * Maps a tab index to its label string; any index outside 0 to 2 clears the label to an empty
     * string.
     */
    private void updateExecutiveButtonText(int index) {
        String text;

        switch (index) {
            case 0:
                text = getString(R.string.op_executive_button_radar);
                break;
            case 1:
                text = getString(R.string.op_executive_button_photo);
                break;
            case 2:
                text = getString(R.string.op_executive_button_mic);
                break;
            default:
                text = "";
                break;
        }

        executiveButtonView.setText(text);
    }

    @Override
    public void onClick(View view) {
        // The catch covers only work done during this call, such as startActivity for the chat.
        // The dialogs' Watch buttons run later, outside this try.
        try {
            int id = view.getId();

            if (id == R.id.exists_object_video) {
                // Both video rows ask for confirmation first. Later simply dismisses, and Watch
                // hands the given video id to SystemHelper.openYoutubeVideo.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.op_open_youtube)
                        .setNegativeButton(R.string.global_later, null)
                        .setPositiveButton(R.string.global_watch, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SystemHelper.openYoutubeVideo(getActivity(), "QelMUuPZnME");
                            }
                        })
                        .show();
            } else if (id == R.id.new_object_video) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.op_open_youtube)
                        .setNegativeButton(R.string.global_later, null)
                        .setPositiveButton(R.string.global_watch, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SystemHelper.openYoutubeVideo(getActivity(), "QA_Fc0QitDQ");
                            }
                        })
                        .show();
            } else if (id == R.id.my_corrections) {
                getSettingsActivity().showFragment(PrefOwnCorrectionsFragment.class, getString(R.string.global_my_corrections), null);
            } else if (id == R.id.regional_chat && Setting.isRegionalChatEnabled()) {
                // Reached only while the switch has the regional chat enabled; with it off,
                // tapping the text does nothing.
                startActivity(new Intent(getActivity(), RegionalChatActivity.class));
            }
        } catch (ActivityNotFoundException ignored) {}
    }
}
