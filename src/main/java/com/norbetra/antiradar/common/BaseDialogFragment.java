package com.norbetra.antiradar.common;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs: the dialog takes the theme from getCustomTheme, or the default one
 * when it is 0.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int theme = getCustomTheme();
        if (theme != 0) {
            setStyle(STYLE_NORMAL, theme);
        }
    }

    protected int getCustomTheme() {
        return 0;
    }
}
