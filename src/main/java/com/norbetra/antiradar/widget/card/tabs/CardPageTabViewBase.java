/*
 * Base for a single card page: its CardPageType fixes the layout and title resources at
 * construction, and its views are built later when inflateContent receives the activity, fragment,
 * container and observer. Subclasses work through the protected fields, which include the captured
 * object, the tab summary, the inflated content and the event listener. tryInitialize is a
 * one-shot flag that reports whether initialization already happened.
 */
package com.norbetra.antiradar.widget.card.tabs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.CapturedObject;

import unnamed.CardEventListener;
import unnamed.CardPageType;
import unnamed.ReviewSummary;

public abstract class CardPageTabViewBase {
    protected CapturedObject capturedObject;
    protected CardPagePagerFragment.CardPageViewDetailsObserver detailsObserver;
    private CardPageType type;
    protected Activity activity;
    protected Fragment fragment;
    private boolean initialized;
    private int layoutRes;
    private int titleRes;
    protected ViewGroup contentView;
    protected CardEventListener listener;
    private int position;

    public int getPosition() {
        return position;
    }

    public CardPageType getType() {
        return type;
    }

    public int getTitleRes() { return titleRes; }
    public ViewGroup getContentView() { return contentView; }

    /**
     * type must be assigned before resolveLayout and resolveTitle, which both switch on it; a null
     * type makes the switch throw NullPointerException.
     */
    protected CardPageTabViewBase(CardPageType type, CapturedObject capturedObject, CardEventListener listener) {
        this.type = type;
        this.capturedObject = capturedObject;

        resolveLayout();
        resolveTitle();

        this.listener = listener;
    }

    protected ReviewSummary tabData;

    /**
     * The first call marks the page initialized and returns false, so the caller does its one-time
     * setup; every later call returns true.
     */
    public boolean tryInitialize() {
        if (initialized) return true;

        initialized = true;

        return false;
    }

    public void inflateContent(Activity activity, Fragment fragment, ViewGroup container, CardPagePagerFragment.CardPageViewDetailsObserver detailsObserver) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);

        this.activity = activity;
        this.fragment = fragment;
        // attachToRoot is false: container only supplies layout parameters, and the caller must
        // add contentView itself.
        contentView = (ViewGroup) layoutInflater.inflate(layoutRes, container, false);
        if (detailsObserver == null) {
            System.out.println("test");
        }
        this.detailsObserver = detailsObserver;
    }

    private void resolveLayout() {
        // A type outside the five listed cases leaves layoutRes at 0, which inflate cannot
        // resolve.
        switch (type) {
            case OVERVIEW:
                layoutRes = R.layout.lay_card_page_details;
                break;
            case PICTURES:
                layoutRes = R.layout.lay_card_page_pictures;
                break;
            case CORRECTIONS:
                layoutRes = R.layout.lay_card_page_corrections;
                break;
            case COMMENTS:
                layoutRes = R.layout.lay_card_page_comments;
                break;
            case REVIEWS:
                layoutRes = R.layout.lay_card_page_reviews;
                break;
        }
    }

    private void resolveTitle() {
        // As in resolveLayout, an unlisted type leaves titleRes at 0.
        switch (type) {
            case OVERVIEW:
                titleRes = R.string.global_overview;
                break;
            case PICTURES:
                titleRes = R.string.global_pictures;
                break;
            case CORRECTIONS:
                titleRes = R.string.global_corrections;
                break;
            case COMMENTS:
                titleRes = R.string.global_commentaries;
                break;
            case REVIEWS:
                titleRes = R.string.global_review;
                break;
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Only stores the summary; subclasses read tabData when they build or refresh their content.
     */
    public void setTabData(ReviewSummary tabData) {
        this.tabData = tabData;
    }
}
