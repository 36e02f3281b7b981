/*
 * Robolectric test of OnLockedScreenActivity, fed through the engine's static hazard list and the
 * static flags on MainService. The test sets units, alert size and position, and the core before
 * it builds the activity. It then checks that two hazards fill both panels, that back finishes the
 * alert and sets the pause flag, and that a second alert finishes after a pause and resume once
 * the hazard list is cleared.
 */
package com.norbetra.antiradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.util.Setting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The alert over the lock screen: one or two hazards, closed by back (a 15 s pause) or when they are passed. */
@RunWith(RobolectricTestRunner.class)
public class OnLockedScreenActivityTest {

    /**
     * Only distance (third argument) and speed (fourth) vary between calls; every other
     * constructor argument stays fixed.
     */
    private static HazardState hazard(double speed, double dist) {
        HazardState hazard = new HazardState(60, 0, dist, speed, 60, false, false, 0, false, 0, true,
                37.6, 55.7, 0, 1, 0, 0, 3, false, false, false, 0, 0, null, null);
        return hazard;
    }

    @After
    public void tearDown() {
        // The hazard list and the pause flag are static, so both are reset here to keep them from
        // leaking into later tests.
        EngineValues.nativeKeep("HazardsState", null);
        MainService.notificationPaused = false;
    }

    @Test
    public void showsTwoHazardsAndClosesOnBackOrOncePassed() {
        NavigationEngine.nativeSetISUnits(true);
        MainService.notificationPaused = false;
        MainService.overlayAllowed = true;
        Setting.setBackgroundAlertSize(1);
        Setting.setBackgroundAlertPosition(3);                                   // the dual layout
        // The core must be up before the activity is built, because the alert reads the hazard
        // state through it.
        NavApplication.get().initPlatformAndCore();
        // Order matters: the first hazard fills speed1 and the second fills speed2.
        EngineValues.nativeKeep("HazardsState", new HazardState[]{hazard(80, 0.3), hazard(70, 0.9)});

        OnLockedScreenActivity alert = Robolectric.buildActivity(OnLockedScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, alert.findViewById(R.id.panel_two).getVisibility());
        assertEquals("80", ((TextView) alert.findViewById(R.id.speed1)).getText().toString());
        assertEquals("70", ((TextView) alert.findViewById(R.id.speed2)).getText().toString());

        alert.onBackPressed();
        assertTrue(alert.isFinishing());
        assertTrue(MainService.notificationPaused);

        // Cleared so that the second alert starts from an unpaused state.
        MainService.notificationPaused = false;
        EngineValues.nativeKeep("HazardsState", new HazardState[]{hazard(80, 0.3)});
        OnLockedScreenActivity again = Robolectric.buildActivity(OnLockedScreenActivity.class).setup().get();
        assertFalse(again.isFinishing());
        EngineValues.nativeKeep("HazardsState", null);                           // passed: the alert closes
        // The pause and resume cycle makes the activity read the now empty list again, which is
        // what leads it to finish.
        again.onPause();
        again.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }
}
