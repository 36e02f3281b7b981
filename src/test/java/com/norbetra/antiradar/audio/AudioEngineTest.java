package com.norbetra.antiradar.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.service.AlertTest;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.voice.SoundEngine;
import com.norbetra.antiradar.voice.ToneEngine;
import com.norbetra.antiradar.voice.VoiceEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Speech in the language chosen from the list the settings show; coded sounds and tones play. */
    @Test
    public void speechTakesTheChosenLanguageAndSoundsAndTonesPlay() throws Exception {
        assertTrue(NavApplication.get().initPlatformAndCore());
        Setting.setVoiceEnabled(true);
        Setting.setVoiceLanguage("en");
        TextToSpeech tts = AlertTest.readyVoice();
        assertEquals("en", shadowOf(tts).getCurrentLanguage().getLanguage());

        List<LanguageState> languages = AudioEngine.INSTANCE.getLanguageStates();
        assertEquals("de", languages.get(1).code);
        AudioEngine.INSTANCE.setLanguage(languages.get(1), null);
        VoiceEngine.INSTANCE.speak2("Achtung", true);
        assertEquals("de", shadowOf(tts).getCurrentLanguage().getLanguage());
        assertEquals("Achtung", shadowOf(tts).getLastSpokenText());
        assertEquals(languages.get(1), AudioEngine.INSTANCE.getActiveLanguage(languages));

        AudioEngine.INSTANCE.playSound(2);
        SoundPool pool = (SoundPool) field(SoundEngine.INSTANCE, "soundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.sound_2, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sound_2));

        assertEquals(600, ToneEngine.INSTANCE.playToneForValue(0.37));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, ((AudioTrack) field(ToneEngine.INSTANCE, "audioTrack")).getPlayState());
    }
}
