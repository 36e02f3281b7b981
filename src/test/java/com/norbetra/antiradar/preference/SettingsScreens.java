package com.norbetra.antiradar.preference;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The settings as a person goes through them: PrefActivity, then taps on rows by their titles. */
public final class SettingsScreens {

    /** Starts the settings; core=true as the main screen leaves it (it starts the engine first). */
    public static PrefActivity start(boolean core) {
        if (core) NavApplication.get().initPlatformAndCore();
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        idle();
        return activity;
    }

    static Fragment shown(PrefActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Taps the row showing this text in the screen on top. */
    static void tap(PrefActivity activity, String text) {
        View row = find(shown(activity).getView(), text, true);
        if (row == null) throw new AssertionError("no row \"" + text + "\" on " + shown(activity).getClass().getSimpleName());
        row.performClick();
        idle();
    }

    static void tap(PrefActivity activity, int text) {
        tap(activity, activity.getString(text));
    }

    static <T extends Preference> T pref(PrefActivity activity, int key) {
        return ((PreferenceFragmentCompat) shown(activity)).findPreference(activity.getString(key));
    }

    /** Taps the list row and picks the entry from the dialog it opens. */
    static void choose(PrefActivity activity, String title, String entry) {
        tap(activity, title);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.contentEquals((CharSequence) items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry \"" + entry + "\" in " + title);
    }

    public static View find(View view, String text) {
        return find(view, text, false);
    }

    /** The text's view, or with row=true the row that takes its taps (a category title has none). */
    static View find(View view, String text, boolean row) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            if (!row) return view;
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) if (v.isClickable()) return v;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, row);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The seek bar under this title (or summary). */
    static SeekBar slider(PrefActivity activity, String text) {
        return ((View) find(shown(activity).getView(), text).getParent()).findViewById(R.id.seekbar);
    }

    /** A finger drags the seek bar to this fraction of its width. */
    static void drag(SeekBar bar, float to) {
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.4f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * to, y);
    }

    /** In the colour picker on screen: a tap on the ring picks a hue, one in the centre commits it. */
    static void pickColor() {
        View wheel = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        wheel = ((ViewGroup) wheel).getChildAt(0);
        for (float x : new float[]{wheel.getWidth() * 0.95f, wheel.getWidth() / 2f}) {
            touch(wheel, MotionEvent.ACTION_DOWN, x, wheel.getHeight() / 2f);
            touch(wheel, MotionEvent.ACTION_UP, x, wheel.getHeight() / 2f);
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
