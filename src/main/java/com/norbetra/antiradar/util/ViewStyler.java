package com.norbetra.antiradar.util;

import android.graphics.Paint;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.R;

/**
 * Makes a text look tappable.
 */
public abstract class ViewStyler {

    /** The accent colour of the theme. */
    public static void styleClickable(TextView textView) {
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.appAccent));
    }

    /** Underlined, like a web link. */
    public static void styleAsLink(TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
