/*
 * Shows two explanatory texts, each with one character recoloured, and two link-styled labels that
 * each open a confirmation dialog for a YouTube video. onCreateView gets the root view from the
 * superclass and then fills and wires views found in it. The layout from getLayoutRes must
 * therefore contain tv1, tv2, video1 and video2. Label taps come back to onClick, which tells them
 * apart by view id.
 */
package com.norbetra.antiradar.preference;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ViewStyler;

import java.util.Locale;

public class PrefCorrectRadarBase extends PrefPaddedFragment implements View.OnClickListener, BackPressListener {

    protected int getLayoutRes()
    {
        return R.layout.preference_correct_radar_base;
    }

    /**
     * Makes this fragment the click handler, so taps arrive in onClick; onTitle also styles the
     * label through ViewStyler.styleAsLink. The id must exist in rootView, or findViewById returns
     * null and setOnClickListener throws.
     */
    private void bindClickListener(int resourceId, boolean onTitle, View rootView){
        TextView tv = rootView.findViewById(resourceId);
        tv.setOnClickListener(this);
        if (onTitle) {
            ViewStyler.styleAsLink(tv);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        TextView tv = rootView.findViewById(R.id.tv1);
        tv.setText(colorizeText(getString(R.string.pref_correct_radar_tv1)));

        bindClickListener(R.id.video1, true, rootView);

        tv = rootView.findViewById(R.id.tv2);
        tv.setText(colorizeText(getString(R.string.pref_correct_radar_tv2)));

        bindClickListener(R.id.video2, true, rootView);

        return rootView;
    }

    /**
     * Colours exactly one character with colorPrimary, at a fixed index chosen by language: span 8
     * to 9 (the ninth character) for English, 13 to 14 (the fourteenth) for any other language.
     * The text must be at least 9 or 14 characters long, or setSpan throws
     * IndexOutOfBoundsException. Editing the string resources can move which character gets
     * coloured.
     */
    SpannableStringBuilder colorizeText(String text) {
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(text);
        int colorDigit = R.color.colorPrimary;

        // Only the language code is compared, so a region such as en_GB also takes the English
        // offsets.
        final boolean isEnglish = Locale.getDefault().getLanguage().equals( "en" );

        int foregroundDigitSpanStart = isEnglish ? 8 : 13;
        int foregroundDigitSpanEnd = isEnglish ? 9 : 14;
        // apply digits foreground color span
        spanBuilder.setSpan( new ForegroundColorSpan( getContext().getResources().getColor( colorDigit ) ), foregroundDigitSpanStart, foregroundDigitSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        return spanBuilder;
    }

    /**
     * Both labels build the same dialog and differ only in the video id passed to
     * SystemHelper.openYouTubeVideo; Cancel does nothing beyond closing the dialog. The try covers
     * building and showing the dialog, while the Yes callback runs later, outside it.
     */
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.video1:
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.pref_correct_radar_title_text)
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SystemHelper.openYouTubeVideo(getActivity(), "QelMUuPZnME");
                                }
                            })
                            .show();
                    break;
                case R.id.video2:
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.pref_correct_radar_title_text)
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SystemHelper.openYouTubeVideo(getActivity(), "QA_Fc0QitDQ");
                                }
                            })
                            .show();
                    break;
            }
        } catch (ActivityNotFoundException ignored){}
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
