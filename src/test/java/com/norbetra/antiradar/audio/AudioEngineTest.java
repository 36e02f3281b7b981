package com.norbetra.antiradar.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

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
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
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

    /** A speech engine not yet started in this process (the app starts it once), with ducking on, made ready by the device. */
    private static TextToSpeech freshVoice() throws Exception {
        ReflectionHelpers.setField(VoiceEngine.INSTANCE, "tts", null);
        ReflectionHelpers.setField(VoiceEngine.INSTANCE, "failed", false);
        ReflectionHelpers.setField(VoiceEngine.INSTANCE, "initializing", false);
        ReflectionHelpers.setField(VoiceEngine.INSTANCE, "pendingUtterances", 0);
        Setting.setSoundDucking(true);
        assertTrue(NavApplication.get().initPlatformAndCore());
        return AlertTest.readyVoice();
    }

    /** What was queued is still being said: the shadow's instant start and done go unheard. The device's speech service reports its end to the listener returned. */
    private static UtteranceProgressListener saying(TextToSpeech tts) {
        UtteranceProgressListener app = shadowOf(tts).getUtteranceProgressListener();
        tts.setOnUtteranceProgressListener(null);
        ShadowLooper.idleMainLooper();
        tts.setOnUtteranceProgressListener(app);
        return app;
    }

    /** Whom the app last gave the audio focus back for, a second on. */
    private static AudioManager.OnAudioFocusChangeListener abandonedAfterASecond() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf((AudioManager) field(VoiceEngine.INSTANCE, "audioManager")).getLastAbandonedAudioFocusListener();
    }

    /** Speech stopped while it is said gives the focus back, so other apps sound again, and is no longer counted as said. */
    @Test
    public void stoppedSpeechGivesTheFocusBack() throws Exception {
        TextToSpeech tts = freshVoice();
        VoiceEngine.INSTANCE.speak2("Achtung", true);
        UtteranceProgressListener service = saying(tts);
        AudioEngine.INSTANCE.stop();
        service.onStop("VoiceEngine", true); // the service reports the utterance it cut off
        assertSame(field(VoiceEngine.INSTANCE, "focusListener"), abandonedAfterASecond());
        assertFalse(VoiceEngine.INSTANCE.isSpeaking());
    }

    /** An utterance the service fails to say gives the focus back too. */
    @Test
    public void failedUtteranceGivesTheFocusBack() throws Exception {
        TextToSpeech tts = freshVoice();
        VoiceEngine.INSTANCE.speak2("Achtung", true);
        saying(tts).onError("VoiceEngine", TextToSpeech.ERROR_SYNTHESIS);
        assertSame(field(VoiceEngine.INSTANCE, "focusListener"), abandonedAfterASecond());
        assertFalse(VoiceEngine.INSTANCE.isSpeaking());
    }

    /** Speech queued within the second after the last ended keeps the focus until it is said too. */
    @Test
    public void speechRightAfterTheLastKeepsTheFocus() throws Exception {
        TextToSpeech tts = freshVoice();
        VoiceEngine.INSTANCE.speak2("Achtung", true);
        ShadowLooper.idleMainLooper(); // said; the focus goes back a second later
        VoiceEngine.INSTANCE.speak2("Radar", true);
        UtteranceProgressListener service = saying(tts);
        assertNull(abandonedAfterASecond());
        service.onDone("VoiceEngine");
        assertSame(field(VoiceEngine.INSTANCE, "focusListener"), abandonedAfterASecond());
    }
}
