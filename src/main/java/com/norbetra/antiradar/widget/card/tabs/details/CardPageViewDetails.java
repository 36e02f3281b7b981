package com.norbetra.antiradar.widget.card.tabs.details;

import android.app.Activity;
import android.view.View;

import com.norbetra.antiradar.core.CapturedObject;

import unnamed.CardEventListener;

/**
 * A block of the card's overview page, built on the page's inflated view; it reports to the
 * card's pager.
 */
public class CardPageViewDetails {
    protected final CardEventListener eventListener;

    public CardPageViewDetails(Activity activity, View rootView, CapturedObject capturedObject, CardEventListener l) {
        this.eventListener = l;
    }
}
