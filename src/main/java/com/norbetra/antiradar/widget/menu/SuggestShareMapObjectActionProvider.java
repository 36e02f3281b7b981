package com.norbetra.antiradar.widget.menu;

import android.content.Context;

/**
 * The share action of a map object's settings menu, under the name the settings menu uses.
 */
public class SuggestShareMapObjectActionProvider extends SuggestShareActionProvider {

    public SuggestShareMapObjectActionProvider(Context context) {
        super(context);
    }
}
