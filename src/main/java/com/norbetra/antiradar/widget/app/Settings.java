package com.norbetra.antiradar.widget.app;

import android.content.Context;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;

/**
 * Prompts the widgets may raise. AppRatingPrompt is the app's rating prompt (rating.AppRatingPrompt);
 * from a widget there is no screen for a dialog, so it is shown as a toast.
 */
enum Settings {
    AppRatingPrompt;

    boolean isCompleted() {
        return com.norbetra.antiradar.rating.AppRatingPrompt.isDismissed();
    }

    boolean isDue() {
        return com.norbetra.antiradar.rating.AppRatingPrompt.isReady();
    }

    void show() {
        Context context = NavApplication.get().getApplicationContext();
        String message = UIHelper.formatText(context, com.norbetra.antiradar.rating.AppRatingPrompt.getTitle())
                + " " + context.getString(R.string.please_to_rate_settings);
        UIHelper.showShortToast(context, message);
        com.norbetra.antiradar.rating.AppRatingPrompt.onShown();
    }
}
