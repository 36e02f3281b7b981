package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.RadarDetectorSettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norbetra.antiradar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings list → Correct the radar base: the help texts, and a video after the confirmation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CorrectRadarBaseTest {

    @Test
    public void helpTextsShowAndAVideoOpensAfterConfirming() {
        RadarDetectorSettingsTest.activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        View screen = RadarDetectorSettingsTest.tap(R.string.PREF_NAV_KEY_CORRECTBASELIST).getView();
        assertEquals(RadarDetectorSettingsTest.activity.getString(R.string.pref_correct_radar_tv1),
                ((TextView) screen.findViewById(R.id.tv1)).getText().toString());

        screen.findViewById(R.id.video2).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent video = shadowOf(RadarDetectorSettingsTest.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().endsWith("QA_Fc0QitDQ"));
    }
}
