package com.norbetra.antiradar.widget.card.tabs;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import unnamed.CardPageType;
import unnamed.ReviewSummary;

/**
 * Shows the card's pages in the pager. A page's view is built when the pager first asks for it,
 * and the page starts loading when it first becomes the current one. Each page keeps the number
 * of its items, which the pager's badges show.
 */
public class CardPageAdapter extends PagerAdapter {
    private final FragmentActivity activity;
    private final CardPagePagerFragment fragment;
    private final CardPagePagerFragment.CardPageViewDetailsObserver detailsObserver;
    private final List<CardPageTabViewBase> tabs;
    private ReviewSummary reviewSummary;
    private int currentPage;

    public CardPageAdapter(FragmentActivity activity, CardPagePagerFragment fragment,
                           CardPagePagerFragment.CardPageViewDetailsObserver detailsObserver,
                           List<CardPageTabViewBase> tabs) {
        this.activity = activity;
        this.fragment = fragment;
        this.detailsObserver = detailsObserver;
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(tabs.get(position).getTitleRes());
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        CardPageTabViewBase tab = tabs.get(position);
        if (tab.getContentView() == null) {
            tab.inflateContent(activity, fragment, container, detailsObserver);
            tab.setTabData(reviewSummary);
        }
        container.addView(tab.getContentView());
        if (position == currentPage) {
            tab.tryInitialize();
        }
        return tab.getContentView();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public void setReviewSummary(ReviewSummary reviewSummary) {
        this.reviewSummary = reviewSummary;
        for (CardPageTabViewBase tab : tabs) {
            if (tab.getContentView() != null) {
                tab.setTabData(reviewSummary);
            }
        }
    }

    /**
     * Keeps the number of items the page of this type has.
     */
    public void updateTab(CardPageType type, int itemCount) {
        int position = findPosition(type);
        if (position != -1) {
            tabs.get(position).setPosition(itemCount);
        }
    }

    /**
     * The page of this type, or -1 when there is none.
     */
    public int findPosition(CardPageType type) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getType() == type) {
                return i;
            }
        }
        return -1;
    }

    public void setCurrentPage(int position) {
        currentPage = position;
        CardPageTabViewBase tab = tabs.get(position);
        if (tab.getContentView() != null) {
            tab.tryInitialize();
        }
    }
}
