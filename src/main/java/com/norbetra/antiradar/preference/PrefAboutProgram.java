/*
 * Builds the "about" settings page: it sets the version label, a colored device-support notice and
 * a centered decoded credit label, and routes taps on the link rows to external apps, web pages or
 * the legal-information screen. Each row registered through setupClickable shares the single
 * onClick switch, so a new row needs both a setupClickable call and a matching case. Back presses
 * are always allowed through, so the hosting PrefActivity pops this screen normally.
 */
package com.norbetra.antiradar.preference;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ViewStyler;
import com.norbetra.antiradar.util.AppPreferences;

import java.util.Locale;

import unnamed.LabelClickListener;

public class PrefAboutProgram extends PrefPaddedFragment implements View.OnClickListener, BackPressListener
{

    @Override
    protected int getLayoutRes()
    {
        return R.layout.fragment_preference_about;
    }

    final void openUrl(String url)
    {
        SystemHelper.openWebsite(getActivity(), url);
    }

    private void setupClickable(@IdRes int id, boolean colored, View v)
    {
        TextView textView = v.findViewById(id);
        textView.setOnClickListener(this);
        if (colored)
        {
            ViewStyler.styleClickable(textView);
        }
    }


    @Override
    public void onClick(final View v)
    {
        // Any ActivityNotFoundException that reaches here is swallowed, so a tap does nothing
        // instead of crashing when no installed app handles the intent, for example when there is
        // no store app for the market link.
        try
        {
            switch (v.getId())
            {
                case R.id.txt_viber:
                    SystemHelper.openViber(getActivity());
                    break;
                case R.id.txt_vk:
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://vk.com/example_page")));
                    break;
                case R.id.about_rate:
                    SystemHelper.openUrlInNewTask(getActivity(), "market://details?id=com.example.radarapp");
                    break;
                case R.id.about_copyrights:
                    // Pushes onto the host's fragment and title stacks, so back returns here with
                    // this page's toolbar title restored.
                    getSettingsActivity().showFragment(PrefCopyrightsFragment.class,
                            getString(R.string.legal_information_title), null
                    );
                    break;
                case R.id.about_share:
                    SystemHelper.shareText(getActivity(), R.string.txt_share_about_text);
                    break;
                case R.id.about_support_email:
                    SystemHelper.sendSupportEmail(getActivity());
                    break;

                case R.id.txt_telegram_1:
                    SystemHelper.openUrl(getActivity(), "tg://resolve?domain=example_news");
                    break;
                case R.id.txt_telegram_2:
                    SystemHelper.openUrl(getActivity(), "tg://resolve?domain=example_channel");
                    break;

                case R.id.txt_whatsapp_group:
                    SystemHelper.openWhatsAppGroup(getActivity());
                    break;

                case R.id.txt_twitter:
                    SystemHelper.openTwitter(getActivity());
                    break;
            }
        } catch (ActivityNotFoundException ignored)
        {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Yields the localized label followed by the fixed build name, separated by one space;
        // Locale.US keeps the formatting independent of the device locale.
        String version = String.format(Locale.US, "%s %s", getString(R.string.txt_app_version), "3.8.14-Google");
        ((TextView) view.findViewById(R.id.txt_about_version)).setText(version);

        TextView introText = view.findViewById(R.id.txt_vt_warning11);
        introText.setText(version);

        // The text and color both depend on the same support check: green for supported, red
        // otherwise.
        if (AppPreferences.isSupportedOnDevice())
        {
            introText.setText(getString(R.string.txt_supported_on_device));
            introText.setTextColor(getResources().getColor(R.color.c_green));
        } else
        {
            introText.setText(getString(R.string.txt_not_supported_on_device));
            introText.setTextColor(getResources().getColor(R.color.c_red));
        }

        setupClickable(R.id.about_rate, true, view);
        setupClickable(R.id.about_share, true, view);
        setupClickable(R.id.about_support_email, true, view);
        setupClickable(R.id.txt_telegram_1, true, view);
        setupClickable(R.id.txt_vk, true, view);
        setupClickable(R.id.txt_telegram_2, true, view);
        setupClickable(R.id.txt_whatsapp_group, true, view);
        setupClickable(R.id.txt_twitter, true, view);
        setupClickable(R.id.txt_viber, true, view);
        setupClickable(R.id.about_copyrights, true, view);

        TextView copyrights = view.findViewById(R.id.txt_vt_warning1);
        // The label text is stored as a Base64 constant and decoded at runtime; new String(bytes)
        // decodes with the platform default charset.
        byte[] listenersWoFree = Base64.decode("0JxvZGRlZCBieSBTdHLQsG5uaWsgd2l0aCDwn5uh", Base64.DEFAULT);
        copyrights.setText(new String(listenersWoFree));
        // ARGB color int with alpha 0xEE, so the text is slightly translucent.
        copyrights.setTextColor(0xEEFF3311);
        copyrights.setGravity(Gravity.CENTER);
        copyrights.setOnClickListener(new LabelClickListener());

        View privacyPolicyView = view.findViewById(R.id.about_privacy_policy);
        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("http://vendor.example/legal/android/rd/free/privacy_policy_terms_and_conditions.html");
            }
        });

        return view;
    }

    @Override
    public boolean onBackPressed()
    {
        // PrefActivity stops handling back when this returns false, so returning true lets it pop
        // its stacks as usual.
        return true;
    }
}
