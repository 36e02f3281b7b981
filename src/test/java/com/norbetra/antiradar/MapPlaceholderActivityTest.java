/*
 * Robolectric tests that drive a NavCarSession through its lifecycle and watch the phone's side of
 * it. Moving the session to CREATED starts MapPlaceholderActivity on the application, and
 * placeholder() builds that activity from the very intent that was started. From there, either the
 * Continue button or the session reaching DESTROYED must start MainActivity with the color-scheme
 * extra set and finish the placeholder. Each test gets its own session controller, but the display
 * singleton is read throughout, so placeholder() must run first in every test.
 */
package com.norbetra.antiradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.lifecycle.Lifecycle;

import com.norbetra.antiradar.car.NavCarSession;
import com.norbetra.antiradar.util.display.DisplayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map moves between the car (a car session) and the phone (the placeholder shown meanwhile). */
@RunWith(RobolectricTestRunner.class)
public class MapPlaceholderActivityTest {

    /**
     * The display mode singleton for the test application; each step reads it to see whether the
     * car or the phone is holding the map.
     */
    private final DisplayManager displays = DisplayManager.get(RuntimeEnvironment.getApplication());
    /**
     * Wraps the real car session in a test car context, so the tests can move its lifecycle state
     * by hand.
     */
    private final SessionController session = new SessionController(new NavCarSession(),
            TestCarContext.createCarContext(RuntimeEnvironment.getApplication()), new Intent());

    private MapPlaceholderActivity placeholder() {
        session.moveToState(Lifecycle.State.CREATED);                         // the car takes the map: the phone shows the placeholder
        // Removes the intent the session started, so the placeholder is built with exactly the
        // extras the session put in.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapPlaceholderActivity.class.getName(), shown.getComponent().getClassName());
        MapPlaceholderActivity activity = Robolectric.buildActivity(MapPlaceholderActivity.class, shown).setup().get();
        // Runs the posted main-thread work before the mode and finishing checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(displays.isCarMode());
        assertFalse(activity.isFinishing());
        return activity;
    }

    private static void assertMapReopenedOnThePhone(MapPlaceholderActivity activity) {
        // Idles first, because the start of MainActivity and the finish of the placeholder may be
        // posted rather than done at once.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so an intent that lacks the extra fails here.
        assertTrue(next.getBooleanExtra("extra_update_color_scheme", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continueMovesTheMapBackToThePhone() {
        MapPlaceholderActivity activity = placeholder();
        activity.findViewById(R.id.btn_continue).performClick();
        assertMapReopenedOnThePhone(activity);
        assertTrue(displays.isDeviceMode());
    }

    @Test
    public void carLeavingReopensTheMapOnThePhone() {
        MapPlaceholderActivity activity = placeholder();
        // Ending the car session must bring the map back without any press on the phone.
        session.moveToState(Lifecycle.State.DESTROYED);
        assertMapReopenedOnThePhone(activity);
        assertFalse(displays.hasCarDisplay());
    }
}
