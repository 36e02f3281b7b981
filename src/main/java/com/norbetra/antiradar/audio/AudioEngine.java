package com.norbetra.antiradar.audio;

import android.content.Context;
import android.media.AudioManager;

import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.IntVoicePhrase;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.downloader.AssetType;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.voice.SoundEngine;
import com.norbetra.antiradar.voice.ToneEngine;
import com.norbetra.antiradar.voice.VoiceEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one entry to sound: coded sounds and recorded phrases (SoundEngine), speech
 * (VoiceEngine) and tones (ToneEngine). All three share the output stream and the ducking
 * setting.
 */
public enum AudioEngine {

    INSTANCE;

    /**
     * Codes from this value on are app events (1024 correction vote, 1025 core started in the
     * background, 1026 new chat message). They have no sound of their own and play the test
     * sound, code 255.
     */
    private static final int FIRST_EVENT_CODE = 1024;
    private static final int TEST_SOUND_CODE = 255;

    private boolean initialized;

    /**
     * Output stream and ducking come from the settings. A voice unit already selected becomes the
     * recorded voice again.
     */
    public void init(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int stream = Setting.getVoiceDesiredOutput();
        boolean ducking = Setting.isSoundDucking();

        SoundEngine.INSTANCE.init(audioManager, appContext, stream, ducking);
        ToneEngine.INSTANCE.init(audioManager, appContext, stream, ducking);
        VoiceEngine.INSTANCE.init(audioManager, appContext, stream, ducking);
        initialized = true;

        for (WebAssetUnit unit : WebAssetManager.INSTANCE.getAssetUnits(AssetType.assetVoice)) {
            if (unit.isActiveVoice()) {
                SoundEngine.INSTANCE.updateRecordedVoice();
                break;
            }
        }
    }

    /**
     * Plays a coded sound: 0..27 and 255 have their own sounds, app events play the test sound,
     * other codes nothing. Nothing plays before init.
     */
    public void playSound(int code) {
        if (!initialized) {
            return;
        }
        SoundEngine.INSTANCE.playSoundById(code >= FIRST_EVENT_CODE ? TEST_SOUND_CODE : code);
    }

    public void onEvent(int event) {
        playSound(event);
    }

    /**
     * The engine's alert for the current hazards: its sound, then its phrases, spoken by the
     * recorded voice when one is selected and by speech otherwise.
     */
    public void announce(HazardState[] hazards, SpeedometerState speedometerState, IntVoicePhrase[] phrases, int soundId) {
        if (!initialized) {
            return;
        }
        if (soundId >= 0) {
            SoundEngine.INSTANCE.playSoundById(soundId);
        }
        if (!Setting.isVoiceEnabled()) {
            return;
        }
        if (SoundEngine.INSTANCE.hasRecordedVoice()) {
            SoundEngine.INSTANCE.playPhrases(phrases);
        } else {
            VoiceEngine.INSTANCE.speakNotifications();
        }
    }

    /**
     * The same alert while the map is shown.
     */
    public void playHazards(HazardState[] hazards, SpeedometerState speedometerState, IntVoicePhrase[] phrases, int soundId) {
        announce(hazards, speedometerState, phrases, soundId);
    }

    /**
     * Stops the phrases and the speech now playing or queued.
     */
    public void stop() {
        if (!initialized) {
            return;
        }
        SoundEngine.INSTANCE.stop();
        VoiceEngine.INSTANCE.stopSpeaking();
    }

    public void stopAll() {
        stop();
    }

    /**
     * Takes the selected voice unit again after units were added, removed or (de)activated.
     */
    public void reload() {
        if (!initialized) {
            return;
        }
        SoundEngine.INSTANCE.updateRecordedVoice();
    }

    /**
     * A voice whose files were just installed: when it is the active voice, its phrases are
     * taken from the new files.
     */
    public void loadVoice(LanguageState languageState, String assetKey) {
        reload();
    }

    /**
     * The voice unit with this key has been made the active voice: it becomes the recorded
     * voice, in its language.
     */
    public void setVoice(LanguageState languageState, String assetKey) {
        reload();
        if (languageState != null && SoundEngine.INSTANCE.hasRecordedVoice()) {
            SoundEngine.INSTANCE.saveLanguage(languageState.code);
        }
    }

    /**
     * No voice unit stays active, so phrases are no longer played and speech takes over.
     */
    public void resetVoice() {
        NavigationEngine.nativeSetUseVoiceId("");
        reload();
    }

    public WebAssetUnit getCurrentVoice() {
        return SoundEngine.INSTANCE.getRecordedVoice();
    }

    /**
     * The languages speech can use; installed tells whether their data is on the device. Empty
     * while the speech engine is not ready.
     */
    public List<LanguageState> getLanguageStates() {
        List<LanguageState> result = new ArrayList<>();
        for (com.norbetra.antiradar.voice.LanguageState language : VoiceEngine.INSTANCE.getLanguages()) {
            LanguageState state = new LanguageState(language.code, language.language);
            state.installed = language.available;
            result.add(state);
        }
        return result;
    }

    /**
     * The state whose code is the saved voice language, or null.
     */
    public LanguageState getActiveLanguage(List<LanguageState> states) {
        String saved = Setting.getVoiceLanguage();
        for (LanguageState state : states) {
            if (state.matchesCode(saved)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Speech switches to the language; before the speech engine is ready only the setting is
     * saved. With an asset key, that voice unit becomes the recorded voice too.
     */
    public void setLanguage(LanguageState languageState, String assetKey) {
        if (languageState == null) {
            return;
        }
        if (!VoiceEngine.isReady() || !VoiceEngine.INSTANCE.trySetLanguage(languageState)) {
            Setting.setVoiceLanguage(languageState.code);
        }
        if (assetKey != null) {
            setVoice(languageState, assetKey);
        }
    }

    /**
     * Ducking asks the other apps to lower their sound (transient audio focus) while ours plays.
     */
    public void setSoundDucking(boolean ducking) {
        SoundEngine.INSTANCE.setAudioFocusEnabled(ducking);
        ToneEngine.INSTANCE.setAudioFocusEnabled(ducking);
        VoiceEngine.INSTANCE.setRequestFocus(ducking);
    }

    /**
     * Routes all sound to the output (0..8). With playTest the test sound plays on it at once.
     */
    public void setVoiceOutput(int output, boolean playTest) {
        if (!initialized) {
            return;
        }
        SoundEngine.INSTANCE.setStreamType(output);
        ToneEngine.INSTANCE.setStreamType(output);
        VoiceEngine.INSTANCE.setStreamType(output);
        if (playTest) {
            SoundEngine.INSTANCE.playTestSound();
        }
    }

    public void setDesiredOutput(int output, boolean playTest) {
        setVoiceOutput(output, playTest);
    }
}
