package com.norbetra.antiradar.widget.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Text field frame whose floating hint the profile screens use as a status line (hint, error,
 * strength of a password).
 */
public class CustomTextInput extends TextInputLayout {

    public CustomTextInput(Context context) {
        super(context);
    }

    public CustomTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
