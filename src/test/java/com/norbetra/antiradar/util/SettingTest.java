/*
 * Loads the native engine library once for the class. It then checks Setting's defaults, ducking
 * on and volume 1.0, and that values written through the setters read back unchanged.
 */
package com.norbetra.antiradar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbetra.antiradar.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @BeforeClass
    public static void loadEngine() {
        // @BeforeClass loads the library once, before any test in this class calls into Setting.
        System.loadLibrary("VestigoEngines");
    }

    @Test
    public void settingsKeepWhatIsSavedAndGiveTheDefaultOtherwise() {
        assertTrue(Setting.isSoundDucking());
        assertEquals(1.0, Setting.getSoundVolume(), 0);

        // The app name serves only as a known non-empty string for the voice language round trip.
        String name = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        Setting.setVoiceLanguage(name);
        Setting.setSoundDucking(false);
        Setting.setSoundVolume(0.25);
        assertEquals(name, Setting.getVoiceLanguage());
        assertFalse(Setting.isSoundDucking());
        // A delta of 0 demands the exact value, which works because 0.25 is exactly representable
        // as a double.
        assertEquals(0.25, Setting.getSoundVolume(), 0);
    }
}
