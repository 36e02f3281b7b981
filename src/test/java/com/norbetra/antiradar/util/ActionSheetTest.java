package com.norbetra.antiradar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's track sheet: the tapped button's index picks new or continued recording. */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActionSheet sheet(MainActivity main) {
        return (ActionSheet) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ActionSheet).findFirst().orElse(null);
    }

    @Test
    public void trackSheetAnswersTheTappedIndex() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        NavApplication.get().initPlatformAndCore();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (NavigationEngine.nativeIsTrackRecording()) NavigationEngine.nativeStopRecordTrack();
        if (NavigationEngine.nativeGetTracksCount() == 0) {                    // one track recorded before
            NavigationEngine.nativeStartRecordNewTrack();
            NavigationEngine.nativeStopRecordTrack();
        }

        main.findViewById(R.id.btn_record_track).performClick();
        idle();
        TextView resume = main.getWindow().getDecorView().findViewById(101 + 1);          // the second title: continue
        assertEquals(main.getString(R.string.continue_track), resume.getText().toString());
        assertFalse(NavigationEngine.nativeIsTrackRecording());
        resume.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(NavigationEngine.nativeIsTrackRecording());
        assertEquals(null, sheet(main));
        assertEquals(null, main.getWindow().getDecorView().findViewById(101 + 1));
        NavigationEngine.nativeStopRecordTrack();
    }
}
