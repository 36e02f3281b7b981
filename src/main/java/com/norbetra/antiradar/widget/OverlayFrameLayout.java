package com.norbetra.antiradar.widget;

import android.widget.FrameLayout;

public abstract class OverlayFrameLayout extends FrameLayout
{
    protected OverlayFrameLayout()
    {
        // Calls FrameLayout with a null Context; subclasses take no constructor arguments.
        super(null);
    }
}
