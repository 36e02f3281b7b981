package com.norbetra.antiradar.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.norbetra.antiradar.NavApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities to tell whether the app is visible. The app is in the foreground
 * while at least one of its activities is started; observers hear each change between foreground
 * and background, and the first time the app becomes visible.
 */
public class AppBackgroundStateObserver implements Application.ActivityLifecycleCallbacks {

    public interface OnTransitionObserver {
        void onTransit(boolean isVisible);
    }

    public interface OnVisibleAppLaunchObserver {
        void onVisibleAppLaunch();
    }

    private final List<OnTransitionObserver> transitionObservers = new ArrayList<>();
    private final List<OnVisibleAppLaunchObserver> launchObservers = new ArrayList<>();
    private final List<Activity> activities = new ArrayList<>();
    private Activity currentActivity;
    private int startedCount;
    private boolean launched;
    private boolean registered;

    public AppBackgroundStateObserver() {
        NavApplication.get().registerActivityLifecycleCallbacks(this);
        registered = true;
    }

    public void addTransitionObserver(OnTransitionObserver observer) {
        transitionObservers.add(observer);
    }

    public void addVisibleAppLaunchObserver(OnVisibleAppLaunchObserver observer) {
        launchObservers.add(observer);
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    public boolean isInBackground() {
        return !isForeground();
    }

    /**
     * The resumed activity, or null when none is resumed.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The activity created last that is not destroyed yet, or null.
     */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * Stops following the activities and drops every observer.
     */
    public void release() {
        if (registered) {
            NavApplication.get().unregisterActivityLifecycleCallbacks(this);
            registered = false;
        }
        transitionObservers.clear();
        launchObservers.clear();
        activities.clear();
        currentActivity = null;
    }

    /**
     * The app is about to exit: nothing is followed or reported any more.
     */
    public void onExit() {
        release();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount != 1) {
            return;
        }
        if (!launched) {
            launched = true;
            for (OnVisibleAppLaunchObserver observer : new ArrayList<>(launchObservers)) {
                observer.onVisibleAppLaunch();
            }
        }
        notifyTransition(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount == 0) {
            return;
        }
        startedCount--;
        if (startedCount == 0) {
            notifyTransition(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    private void notifyTransition(boolean isVisible) {
        for (OnTransitionObserver observer : new ArrayList<>(transitionObservers)) {
            observer.onTransit(isVisible);
        }
    }
}
