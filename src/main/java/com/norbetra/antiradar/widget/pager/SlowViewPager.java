/*
 * Lets a ViewPager animate page changes over a fixed duration. setScrollDuration uses reflection
 * to swap the pager's private scroller for an OwnScroller, and OwnScroller ignores the duration
 * ViewPager asks for. Until setScrollDuration is called, the stock scroller stays in place.
 */
package com.norbetra.antiradar.widget.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class SlowViewPager extends ViewPager {

    public SlowViewPager(@NonNull Context context) {
        super(context);
    }

    public SlowViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollDuration(final int durationScrollMillis) {
        try {
            Field scroller;
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Scroller value = new OwnScroller(getContext(), durationScrollMillis);
            scroller.set(this, value);

        } catch (Exception e) {
            // If the field lookup or assignment fails, the exception is only printed and the pager
            // keeps its current scroller.
            e.printStackTrace();
        }
    }

    public class OwnScroller extends Scroller {

        private int durationScrollMillis;

        public OwnScroller(Context context, int durationScrollMillis) {
            super(context, new DecelerateInterpolator());
            this.durationScrollMillis = durationScrollMillis;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // For example, after setScrollDuration(1000) every scroll that ViewPager starts
            // through this method takes 1000 ms, whatever duration it computed.
            super.startScroll(startX, startY, dx, dy, durationScrollMillis);
        }
    }
}
