/*
 * Wraps one Android TextToSpeech instance as a process-wide voice for navigation prompts. init
 * creates the engine. Its init callback then picks a language: the saved setting first, then the
 * device locale, then US English. That language is applied to the engine, the native voice
 * generator and the settings. speakInternal queues text on an output stream chosen by streamType
 * and can first open a Bluetooth SCO link. Every queued item adds to pendingUtterances, and the
 * completion callbacks take it back down. When the count reaches zero, a delayed task gives back
 * audio focus and SCO.
 */
package com.norbetra.antiradar.voice;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.core.VoiceLanguage;
import com.norbetra.antiradar.util.Setting;
import unnamed.MainThreadHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The single constant makes this one shared engine, so its fields are read and written both by
 * callers and by the TTS callbacks.
 */
public enum VoiceEngine implements TextToSpeech.OnUtteranceCompletedListener {
    INSTANCE;

    private static final String logTag = VoiceEngine.class.getSimpleName();
    /**
     * Used by findDefault only when the device locale has no available match.
     */
    private static final Locale fallbackLocale = Locale.US;
    @Nullable
    private TextToSpeech tts;
    /**
     * True from the start of init until onInit returns; isReady reports false for that whole time.
     */
    private boolean initializing;
    /**
     * Set only through markFailed and never cleared here, so once set, init will not build a new
     * engine and isReady stays false.
     */
    private boolean failed;
    private boolean requestFocus;
    /**
     * Set when speakInternal has just started Bluetooth SCO, so a silent gap is queued before the
     * text.
     */
    private boolean scoPending = false;
    /**
     * Codes 1 to 8 select an output stream in speakInternal; any other value leaves the stream key
     * out, so the engine uses its default.
     */
    private int streamType;
    /**
     * Counts items queued with SUCCESS that have not yet reported done, error or stop; isSpeaking
     * reads it.
     */
    private int pendingUtterances = 0;
    AudioManager audioManager;

    /**
     * Focus changes are not acted on; the listener exists so the same object can be passed to both
     * request and abandon.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    public static native String nativeGetVoiceTextByType(final int type);

    public static native void nativeSetVoiceGeneratorLocale(String locale);

    public static native VoiceLanguage[] nativeGetVoiceSupportedLanguages();

    private static void logError(IllegalArgumentException exception, String methodName) {
    }

    public static boolean isReady() {
        // Ready needs an engine, no recorded failure and a finished onInit.
        return INSTANCE.tts != null && !INSTANCE.failed && !INSTANCE.initializing;
    }

    private void markFailed() {
        failed = true;
    }

    @Nullable
    private static LanguageState findByName(final String name, final List<LanguageState> languages) {

        // Null or empty names match nothing, so a missing setting falls through to the locale
        // search.
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        // The first match in list order wins.
        for (final LanguageState l : languages) {
            if (l.matchesCode(name)) {
                return l;
            }
        }

        return null;
    }

    @Nullable
    private static LanguageState findByLocale(final Locale locale, final List<LanguageState> languages) {
        if (locale == null) {
            return null;
        }

        for (final LanguageState l : languages) {
            if (l.matchesLocale(locale)) {
                return l;
            }
        }

        return null;
    }

    @Nullable
    private static LanguageState findDefault(final List<LanguageState> languages) {
        final Locale defaultLocale = Locale.getDefault();

        if (defaultLocale != null) {
            final LanguageState state = findByLocale(defaultLocale, languages);

            // A matching but unavailable language is skipped here, so the search moves on to the
            // fallback locale.
            if (state != null && state.available) {
                return state;
            }
        }

        final LanguageState state = findByLocale(fallbackLocale, languages);

        if (state != null && state.available) {
            return state;
        }

        return null;
    }

    @Nullable
    public static LanguageState findPreferred(final List<LanguageState> languages) {

        // The result can be unavailable; selectLanguage checks availability before using it.
        return findByName(Setting.getVoiceLanguage(), languages);

    }

    private boolean fillUsableLanguages(final List<LanguageState> result) {
        NavApplication.get().getResources();

        VoiceLanguage r[] = nativeGetVoiceSupportedLanguages();

        // Each native language is probed against the engine. One it cannot speak is skipped, but
        // an IllegalArgumentException stops the loop and leaves result holding only the entries
        // added so far.
        for (int i = 0; i < r.length; ++i) {

            try {
                final LanguageState state = new LanguageState(r[i].code, r[i].language, tts);
                result.add(state);
            } catch (LanguageState.NotAvailableException ignore) {
                System.out.printf(logTag, "Failed to get usable languages", ignore);
            } catch (IllegalArgumentException exception) {
                logError(exception, "getUsableLanguages()");
                markFailed();
                return false;
            }
        }

        return true;
    }

    @Nullable
    private LanguageState selectLanguage(final List<LanguageState> languages) {
        // A failure while probing the engine has already marked the engine failed.
        if (!fillUsableLanguages(languages)) {
            return null;
        }

        // No speakable language at all counts as an engine failure.
        if (languages.isEmpty()) {
            markFailed();
            return null;
        }

        LanguageState selected = findPreferred(languages);

        // Example: if the saved code matches an entry that is not available, the search goes on to
        // the device locale, then to US.
        if (selected == null || !selected.available) {
            selected = findDefault(languages);
        }

        if (selected == null || !selected.available) {
            markFailed();
            return null;
        }

        return selected;
    }

    private boolean applyLanguage(final LanguageState state) {
        try {
            // The result of setLanguage is not checked; only an exception counts as failure.
            tts.setLanguage(state.locale);
            nativeSetVoiceGeneratorLocale(state.code);
            // Persisting last means the saved code always names a language that both the engine
            // and the native generator accepted.
            Setting.setVoiceLanguage(state.code);
            return true;
        } catch (IllegalArgumentException exception) {
            logError(exception, "setLanguageInternal(): " + state.locale);
            markFailed();
            return false;
        }
    }

    private void speakInternal(final String text) {
        try {
            final HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(Setting.getVoiceVolume()));
            // Every utterance and silence gets the same id, so completions are counted by
            // pendingUtterances rather than told apart by id.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, logTag);

            // Routing is reset first, so a speakerphone or SCO state left by an earlier stream
            // type does not carry over.
            if (audioManager != null) {
                audioManager.setBluetoothScoOn(false);
                audioManager.setSpeakerphoneOn(false);
            }

            // Types 2 and 3 reuse a link that is already up; otherwise they start SCO and set
            // scoPending. Type 3 sends stream number 6 instead of voice call.
            switch (streamType) {
                case 1:
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
                    if (audioManager != null) {

                        audioManager.setBluetoothScoOn(true);
                        audioManager.setSpeakerphoneOn(true);
                    }
                    break;

                case 2:
                    if (audioManager != null) {
                        if (audioManager.isBluetoothScoOn()) {
                            audioManager.setBluetoothScoOn(true);
                            audioManager.setSpeakerphoneOn(false);
                            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));

                        } else {
                            scoPending = true;
                            try {
                                audioManager.startBluetoothSco();
                            } catch (Exception e) {
                            }
                            audioManager.setBluetoothScoOn(true);
                            audioManager.setSpeakerphoneOn(false);
                            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
                        }
                    } else {
                        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
                    }
                    break;

                case 3:
                    // 6 is the Bluetooth SCO audio stream
                    if (audioManager != null) {
                        if (audioManager.isBluetoothScoOn()) {

                            audioManager.setBluetoothScoOn(true);
                            audioManager.setSpeakerphoneOn(false);
                            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(6));

                        } else {
                            scoPending = true;
                            try {
                                audioManager.startBluetoothSco();
                            } catch (Exception e) {
                            }
                            audioManager.setBluetoothScoOn(true);
                            audioManager.setSpeakerphoneOn(false);
                            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(6));
                        }
                    } else {
                        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(6));
                    }

                    break;

                case 4:
                    // Types 4 to 8 only pick a stream and leave the routing reset above as it is.
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_SYSTEM));
                    break;

                case 5:
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
                    break;

                case 6:
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                    break;

                case 7:
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
                    break;

                case 8:
                    params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
                    break;
            }

            if (audioManager != null && requestFocus) {
                // Focus is always requested for the music stream, whatever stream the speech goes
                // to, and is kept until the queue drains.
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }

            if (scoPending) {
                scoPending = false;
                // Two seconds of silence are queued ahead of the text, giving the SCO link time to
                // come up before the words start. A silence that queues counts as a pending item,
                // so a fresh SCO start leaves the counter at 2 once the text also queues.
                final int result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? tts.playSilentUtterance(2000, TextToSpeech.QUEUE_ADD, logTag) : tts.playSilence(2000, TextToSpeech.QUEUE_ADD, params);
                if (result == TextToSpeech.SUCCESS) {
                    ++pendingUtterances;
                }
            }

            // QUEUE_ADD appends behind anything still playing, so prompts are never cut off here.
            final int result = tts.speak(text, TextToSpeech.QUEUE_ADD, params);

            if (result == TextToSpeech.SUCCESS) {
                ++pendingUtterances;
            }
        } catch (IllegalArgumentException exception) {
            logError(exception, "speak()");
            markFailed();
        }
    }

    public void speak2(final String text, final boolean force) {
        // Without force, the text is dropped while any item is pending, not queued.
        if (force || !isSpeaking()) {
            speakInternal(text);
        }
    }

    public void init(final AudioManager audioManager, final Context context, final int streamType, final boolean requestFocus) {
        // Only the first call builds an engine. Later calls ignore their arguments, so
        // setStreamType and setRequestFocus are the way to change those options afterwards.
        if (tts == null && !initializing && !failed) {
            this.streamType = streamType;
            this.audioManager = audioManager;
            this.requestFocus = requestFocus;
            initializing = true;
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    // On error, initializing is still cleared, so isReady settles on false because
                    // of failed.
                    if (status == TextToSpeech.ERROR) {
                        markFailed();
                        initializing = false;
                        return;
                    }
                    // Language selection runs here because it needs the engine initialized; its
                    // list result is discarded.
                    getUsableLanguages2();
                    tts.setSpeechRate(1.2f);
                    initializing = false;
                }
            });

            // Before API 15 the enum itself is the completion listener. From API 15 on, onDone,
            // onError and onStop (an utterance stop() cut off or flushed) forward to the same counter
            // logic.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                tts.setOnUtteranceCompletedListener(this);
            } else {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(final String utteranceId) {
                    }

                    @Override
                    public void onDone(final String utteranceId) {
                        VoiceEngine.this.onUtteranceCompleted(utteranceId);
                    }

                    @Override
                    public void onError(final String utteranceId) {
                        VoiceEngine.this.onUtteranceCompleted(utteranceId);
                    }

                    @Override
                    public void onStop(final String utteranceId, final boolean interrupted) {
                        VoiceEngine.this.onUtteranceCompleted(utteranceId);
                    }
                });
            }
        }
    }

    public boolean isSpeaking() {
        // Example: one silence and one speech give 2; true until both report back.
        return pendingUtterances != 0;
    }

    public boolean hasFailed() {
        return failed;
    }

    @Override
    public void onUtteranceCompleted(final String utteranceId) {
        // Done, error and stop all end here, so every item that was counted is taken back by
        // whichever callback arrives.
        --pendingUtterances;

        if (pendingUtterances == 0) {
            if (audioManager != null) {
                // Focus and SCO are released 1000 ms after the queue drains, not at once, and only
                // if it is still drained then.
                MainThreadHandler.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Speech queued again meanwhile keeps both until it drains in turn.
                        if (isSpeaking()) {
                            return;
                        }
                        // requestFocus and streamType are read when the task runs, so changes made
                        // during the delay decide what is released.
                        if (requestFocus) {
                            audioManager.abandonAudioFocus(focusListener);
                        }
                        // Only the SCO stream types started a link, and it is stopped only if it
                        // is still on.
                        if (streamType == 2 || streamType == 3) {
                            if (audioManager.isBluetoothScoOn()) {
                                audioManager.stopBluetoothSco();
                            }
                        }

                    }
                }, 1000);
            }
        }

    }

    @NonNull
    public List<LanguageState> getUsableLanguages2() {
        final List<LanguageState> result = new ArrayList<>();

        // Returns an empty list without touching the language if the engine is missing or failed.
        if (!failed && tts != null) {
            final LanguageState selected = selectLanguage(result);
            trySetLanguage(selected);
        }

        return result;
    }

    public String getSavedLanguage() {
        // The stored code, which applyLanguage updates only after a language is applied
        // successfully.
        return Setting.getVoiceLanguage();
    }

    /**
     * The languages the engine can speak, without selecting one. Empty until the engine is ready.
     */
    @NonNull
    public List<LanguageState> getLanguages() {
        final List<LanguageState> result = new ArrayList<>();
        if (isReady()) {
            // Only lists languages and does not pick or apply one. An IllegalArgumentException
            // during the probe still marks the engine failed.
            fillUsableLanguages(result);
        }
        return result;
    }

    /**
     * A new route drops what is still being said and speaks the engine's notifications for it.
     */
    public void onRouteChanged() {
        stopSpeaking();
        speakNotifications();
    }


    public void setStreamType(final int streamType) {
        if (this.streamType == streamType) {
            return;
        }

        // Takes effect at the next speakInternal; speech already queued keeps its stream.
        this.streamType = streamType;
    }

    public void setRequestFocus(final boolean requestFocus) {
        this.requestFocus = requestFocus;
    }

    public boolean trySetLanguage(final LanguageState state) {
        // A null state, as selectLanguage returns on failure, gives false without any call to the
        // engine.
        return state != null && applyLanguage(state);
    }

    public void stopSpeaking() {
        // Stopping flushes the queue, and the stop callbacks bring the counter back down.
        if (isReady()) {
            try {
                tts.stop();
            } catch (IllegalArgumentException exception) {
                logError(exception, "stop()");
                markFailed();
            }
        }
    }

    public void speakNotifications() {

        // Notifications are fetched from the native side even when nothing will be spoken.
        final String[] notifications = NavigationEngine.nativeGetVoiceNotifications();

        if (notifications != null && notifications.length > 0 && isReady()) {
            if (Setting.isVoiceEnabled()) {
                // Each one is appended in order, with no isSpeaking check, so the whole set always
                // plays.
                for (String n : notifications) {
                    speakInternal(n);
                }
            }
        }
    }

}
