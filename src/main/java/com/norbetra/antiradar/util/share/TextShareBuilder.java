/*
 * Sets up a ShareBuilder to share one plain text, which the constructor stores and getType labels
 * text/plain.
 */
package com.norbetra.antiradar.util.share;

import android.app.Activity;

/**
 * Shares a plain text.
 */
public class TextShareBuilder extends ShareBuilder
{
    public TextShareBuilder(Activity activity, String text)
    {
        super(activity);
        setText(text);
    }

    @Override
    public String getType()
    {
        // The MIME type of what is shared.
        return "text/plain";
    }
}
