/*
 * A FrameLayout subclass with no behaviour of its own; both constructors only pass their arguments
 * on to FrameLayout.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OverlayFrameLayout extends FrameLayout
{
    public OverlayFrameLayout(Context context)
    {
        super(context);
    }

    public OverlayFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
