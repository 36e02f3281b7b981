/*
 * A Robolectric test of the speedometer screen's alerts. It checks that each limit is sent to
 * NavigationEngine and that its own "Alert type" list appears with it. Several alerts have a row
 * titled "Alert type", each present only while its alert is on. The test turns each alert off
 * before starting the next, so only one such row exists when choose looks it up. The last step
 * checks that the sound choice also plays a preview through SoundEngine's pool.
 */
package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.voice.SoundEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PrefSpeedometerFragmentTest {

    /** Each alert reaches the engine; its "Alert type" list comes with it, stores voice/vibration/sound and goes with it. */
    @Test
    public void alertsAndTheirModesReachTheEngine() {
        // Every alert starts off, so each one's "Alert type" row is absent until its alert is
        // turned on below.
        NavigationEngine.nativeSetSpeedRestriction(0);
        NavigationEngine.nativeSetRoadSignEnabled(0, false);
        NavigationEngine.nativeSetUserSpeedRestriction(0, 0);
        NavigationEngine.nativeSetUserAverageSpeedRestrictionMax(0);
        Setting.setVoiceEnabled(true);
        PrefActivity activity = start(true);
        tap(activity, R.string.str_pref_cat_gui);

        choose(activity, "Speed limit tolerance", "10");
        assertEquals(10, NavigationEngine.nativeGetSpeedRestriction());
        choose(activity, "Alert type", "Vibration");
        assertTrue(NavigationEngine.nativeIsRestrictionVibro());
        choose(activity, "Speed limit tolerance", "Off");
        // Setting the tolerance to "Off" removes its "Alert type" row.
        assertNull(pref(activity, R.string.settings_restriction_mode));

        tap(activity, "Warning signs");
        assertTrue(NavigationEngine.nativeIsRoadSignEnabled(0));
        choose(activity, "Alert type", "Voice");
        assertTrue(NavigationEngine.nativeIsRoadSignVoice(0));
        tap(activity, "Warning signs");
        assertFalse(NavigationEngine.nativeIsRoadSignEnabled(0));
        // Turning warning signs off removes their mode row in the same way.
        assertNull(pref(activity, R.string.settings_first_group_road_sign_mode));

        choose(activity, "City limit", "60");
        assertEquals(60, NavigationEngine.nativeGetUserSpeedRestriction(0));
        choose(activity, "Alert type", "Sound 2");
        // For the city limit, "Sound 2" stores 2 as its sound profile.
        assertEquals(2, NavigationEngine.nativeGetRestrictionSoundProfile(0));
        choose(activity, "City limit", "Off");

        choose(activity, "Average speed above", "60");
        assertEquals(60, NavigationEngine.nativeGetUserAverageSpeedRestrictionMax());
        choose(activity, "Alert type", "Sound 2");
        // The same "Sound 2" entry stores 3 for the average-speed alert, so the two lists map
        // entries to different numbers.
        assertEquals(3, NavigationEngine.nativeGetUserAverageSpeedRestrictionMaxSound());
        // the preview: list value 3 plays sound code 1
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(SoundEngine.INSTANCE, "soundPool"));
        // The pool only plays a sound once it has loaded, so the load of sound_1 is reported
        // before checking that it was played.
        pool.notifyResourceLoaded(R.raw.sound_1, true);
        assertTrue(pool.wasResourcePlayed(R.raw.sound_1));
    }
}
