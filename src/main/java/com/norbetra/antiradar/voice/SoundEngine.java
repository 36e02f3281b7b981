/*
 * Plays short alert sounds and queued recorded voice phrases over one shared audio route. Alert
 * sounds go through a SoundPool: the first request for a sound code only starts loading its raw
 * resource, and the load-complete callback then plays it, while later requests play the cached id
 * at once. Voice phrases become file paths inside the active recorded-voice asset; they are queued
 * and played one after another by a MediaPlayer whose completion callback pulls the next path.
 * Both kinds set the route and request audio focus before playing, and schedule stopRunnable to
 * give focus back and end Bluetooth SCO after a quiet delay. init must run before any other call,
 * because rebuilding the pool and playing phrases both use the MediaPlayer it creates.
 */
package com.norbetra.antiradar.voice;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.core.IntVoicePhrase;
import com.norbetra.antiradar.core.VoiceLanguage;
import com.norbetra.antiradar.downloader.AssetType;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;
import com.norbetra.antiradar.util.Setting;
import unnamed.MainThreadHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Single-instance enum, so the pool, player, phrase queue and route settings are shared by every
 * caller.
 */
public enum SoundEngine {

    INSTANCE;


    private SoundPool soundPool;

    private MediaPlayer mediaPlayer;
    /**
     * Active voice asset found by updateRecordedVoice; while it is null, queuePhrasePath returns
     * early and no phrase is queued.
     */
    private WebAssetUnit recordedVoice;
    /**
     * AudioManager for handling audio focus
     */
    private AudioManager audioManager;
    /**
     * When false, focus is neither requested nor abandoned, but Bluetooth SCO is still started and
     * stopped.
     */
    private boolean audioFocusEnabled;

    /**
     * Context used to load raw resources into the pool; set by init.
     */
    Context appContext;

    /**
     * Audio route mode for playback
     */
    private int streamType = 0;

    /**
     * Mapping from sound code to loaded sound id
     */
    Map<Integer, Integer> soundIdMap = new HashMap<Integer, Integer>();
    /**
     * Set of loaded sound ids
     */
    Set<Integer> loadedSoundIds = new HashSet<Integer>();

    /**
     * Cached result of queryLanguageStates; stays null until reloadLanguages or
     * updateRecordedVoice runs.
     */
    private List<LanguageState> languageStates;
    /**
     * First-in, first-out list of phrase file paths: queuePhrasePath appends at the tail and
     * playNextPending takes from the head.
     */
    private List<String> pendingPaths = new ArrayList<String>();

    /**
     * Releases what a playback acquired: focus when focus handling is on, and an active SCO link
     * for route modes 2 and 3. It is posted with a delay and cancelled by each new playback, so it
     * runs only after a quiet gap.
     */
    private Runnable stopRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioManager != null) {
                if (audioFocusEnabled) {
                    audioManager.abandonAudioFocus(focusListener);
                }
                // Stop Bluetooth for Bluetooth routes
                if ((streamType == 2
                        || streamType == 3)
                        && audioManager.isBluetoothScoOn()) {
                    audioManager.stopBluetoothSco();
                }
            }
        }
    };

    /**
     * Starts the phrase queue 1000 ms after playPhrases scheduled it; clearing the flag afterwards
     * lets a later playPhrases schedule a new start.
     */
    private Runnable delayedPlayRunnable = new Runnable() {

        @Override
        public void run() {
            playNextPending();
            delayedPlayPending = false;
        }
    };
    /**
     * True from when playPhrases posts delayedPlayRunnable until it runs or stop cancels it; while
     * true, new phrases only join the queue and alert sounds skip route and focus setup.
     */
    private boolean delayedPlayPending;

    /**
     * Turns SCO and speakerphone off first, then switches them on according to streamType: mode 1
     * enables both, modes 2 and 3 enable SCO only and start the SCO link if it is not up yet. Any
     * other mode leaves both off.
     */
    private void applyAudioRoute() {
        if (audioManager == null) {
            return;
        }

        // Configure audio routing based on route mode
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);

        if (streamType == 1) {
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(true);
        } else if (streamType == 2) {
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            if (!audioManager.isBluetoothScoOn()) {
                try {
                    audioManager.startBluetoothSco();
                } catch (Exception e) {
                    // Ignore Bluetooth start errors
                }
            }
        } else if (streamType == 3) {
            audioManager.setBluetoothScoOn(true);
            audioManager.setSpeakerphoneOn(false);
            if (!audioManager.isBluetoothScoOn()) {
                try {
                    audioManager.startBluetoothSco();
                } catch (Exception e) {
                    System.out.println("l");
                }
            }
        }
    }

    /**
     * Builds the voice language list in the order of the native supported languages, keeping those
     * whose code matches, ignoring case, the code of a downloaded voice asset. Code and name are
     * taken from the native entry, not the asset; for example native [en, de] with assets de and
     * en gives [en, de].
     */
    private List<LanguageState> queryLanguageStates() {
        WebAssetManager assetManager = WebAssetManager.INSTANCE;
        List<WebAssetUnit> assetUnits = assetManager.getAssetUnits(AssetType.assetVoice);

        List<LanguageState> configuredLanguages = new ArrayList<>();
        for (WebAssetUnit unit : assetUnits) {
            LanguageState state = unit.getLanguageState();
            configuredLanguages.add(state);
        }

        List<LanguageState> availableLanguages = new ArrayList<>();

        VoiceLanguage[] supportedLanguages = VoiceEngine.nativeGetVoiceSupportedLanguages();
        for (int i = 0; i < supportedLanguages.length; ++i) {
            // Add the language once for every configured asset with its code
            for (LanguageState configuredLanguage : configuredLanguages) {
                if (configuredLanguage.code.equalsIgnoreCase(supportedLanguages[i].code)) {
                    availableLanguages.add(new LanguageState(supportedLanguages[i].code, supportedLanguages[i].language));
                }
            }
        }

        return availableLanguages;
    }

    /**
     * Rebuild sound pool for the current route mode
     */
    private void rebuildSoundPool() {
        AudioAttributes audioAttr = null;
        // Every sample is unloaded and both maps cleared before release, so soundIdMap never holds
        // ids of a released pool; each sound is loaded again on its next request.
        if (soundPool != null) {
            for (int i : loadedSoundIds) {
                soundPool.unload(i);
            }
            loadedSoundIds.clear();
            soundIdMap.clear();
            soundPool.release();
            soundPool = null;
        }
        // From API 21 the pool and player take AudioAttributes built for the route mode; each case
        // also gives the player a legacy stream type.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            switch (streamType) {
                case 0:
                    audioAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    break;
                case 1:
                    audioAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    break;
                case 2:
                    audioAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    break;
                case 3:
                    audioAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    break;
                case 4:
                    audioAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    break;
                case 5:
                    audioAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    break;
                case 6:
                    audioAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    break;
                case 7:
                    audioAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    break;
                case 8:
                    audioAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    break;
            }
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(audioAttr)
                    .setMaxStreams(5);
            // reset returns the player to its idle state so the new attributes apply to the next
            // data source.
            mediaPlayer.reset();

            mediaPlayer.setAudioAttributes(audioAttr);
            soundPool = builder.build();
        }
        else {
            // Before API 21 the legacy constructor is used: 5 streams, the stream type for the
            // route mode, and 0 for the sample-rate quality argument.
            switch (streamType) {
                case 0:
                    soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    break;
                case 1:
                    soundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    break;
                case 2:
                    soundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    break;
                case 3:
                    soundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    break;
                case 4:
                    soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 0);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    break;
                case 5:
                    soundPool = new SoundPool(5, AudioManager.STREAM_RING, 0);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    break;
                case 6:
                    soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    break;
                case 7:
                    soundPool = new SoundPool(5, AudioManager.STREAM_ALARM, 0);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    break;
                case 8:
                    soundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    break;
            }
        }

        // Set up load completion listener
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int soundId, int status) {
                // The id is recorded whatever the status and played at once, which is how a
                // first-time request is heard.
                loadedSoundIds.add(soundId);
                playLoadedSound(soundId);
            }
        });
    }

    /**
     * Appends one phrase file: writable folder, asset group, asset name, and phrase id with an
     * .m4a extension. The folder is joined to the group with no separator, so it must end with
     * one; for example folder "/data/v/", group "voice", name "en" and id "turn" give
     * "/data/v/voice/en/turn.m4a".
     */
    private void queuePhrasePath(IntVoicePhrase phrase) {
        if (recordedVoice == null) {
            return;
        }

        String queuedPath = String.format("%s%s/%s/%s.m4a",
                NavigationEngine.nativeGetWritableFolder(),
                recordedVoice.getAssetGroup(),
                recordedVoice.getAssetName(),
                phrase.getIdString()
        );
        pendingPaths.add(queuedPath);
    }

    /**
     * Maps a sound code (0 to 27, or 255 for the test sound) to a raw resource and starts an
     * asynchronous load; unknown codes are ignored.
     */
    private void loadSound(int soundCode) {
        int soundResourceId;

        // Raw sound resource for each sound code
        switch (soundCode) {
            case 255:
                soundResourceId = 2131623936;
                break;
            case 0:
                soundResourceId = 2131623937;
                break;
            case 1:
                soundResourceId = 2131623938;
                break;
            case 2:
                soundResourceId = 2131623949;
                break;
            case 3:
                soundResourceId = 2131623958;
                break;
            case 4:
                soundResourceId = 2131623959;
                break;
            case 5:
                soundResourceId = 2131623960;
                break;
            case 6:
                soundResourceId = 2131623961;
                break;
            case 7:
                soundResourceId = 2131623962;
                break;
            case 8:
                soundResourceId = 2131623963;
                break;
            case 9:
                soundResourceId = 2131623964;
                break;
            case 10:
                soundResourceId = 2131623939;
                break;
            case 11:
                soundResourceId = 2131623940;
                break;
            case 12:
                soundResourceId = 2131623941;
                break;
            case 13:
                soundResourceId = 2131623942;
                break;
            case 14:
                soundResourceId = 2131623943;
                break;
            case 15:
                soundResourceId = 2131623944;
                break;
            case 16:
                soundResourceId = 2131623945;
                break;
            case 17:
                soundResourceId = 2131623946;
                break;
            case 18:
                soundResourceId = 2131623947;
                break;
            case 19:
                soundResourceId = 2131623948;
                break;
            case 20:
                soundResourceId = 2131623950;
                break;
            case 21:
                soundResourceId = 2131623951;
                break;
            case 22:
                soundResourceId = 2131623952;
                break;
            case 23:
                soundResourceId = 2131623953;
                break;
            case 24:
                soundResourceId = 2131623954;
                break;
            case 25:
                soundResourceId = 2131623955;
                break;
            case 26:
                soundResourceId = 2131623956;
                break;
            case 27:
                soundResourceId = 2131623957;
                break;

            default:
                soundResourceId = -1;
        }

        if (soundResourceId == -1) {
            return;
        }

        try {
            // The pool id is stored before loading completes, so a second request during loading
            // reaches playLoadedSound, which returns silently because the id is not yet in
            // loadedSoundIds.
            soundIdMap.put(soundCode, soundPool.load(appContext, soundResourceId, 1));
        } catch (Resources.NotFoundException e) {
        }
    }

    /**
     * With an empty queue, the release is scheduled instead. If playback throws, the next queued
     * path is tried.
     */
    private void playNextPending() {
        // Cancelling before posting keeps only one release pending.
        if (pendingPaths.isEmpty()) {
            MainThreadHandler.cancel(stopRunnable);
            MainThreadHandler.postDelayed(stopRunnable, 2000);
            return;
        }
        // The head is removed before playing, so a failing path is never retried; the recursive
        // call moves on, and a queue of only failing paths ends in the empty branch.
        String nextLocation = pendingPaths.get(0);
        pendingPaths.remove(0);
        try {
            mediaPlayer.reset();
            // Phrases use the voice volume setting, while alert sounds use the sound volume.
            double volume = Setting.getVoiceVolume();
            mediaPlayer.setVolume((float)volume, (float)volume);
            mediaPlayer.setDataSource(nextLocation);
            // prepare is synchronous, so start can follow directly.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            playNextPending();
        }
    }

    /**
     * Plays a pool id only once its load has completed. Route, focus and the 500 ms release are
     * set only when no phrase is playing or scheduled; otherwise a sound during speech would post
     * a release that could drop focus while the phrase still plays.
     */
    private void playLoadedSound(int soundId) {
        if (!loadedSoundIds.contains(soundId)) {
            return;
        }

        if (!isMediaPlaying() && !delayedPlayPending) {
            applyAudioRoute();
            // Cancel any pending stop and schedule new one at the end
            MainThreadHandler.cancel(stopRunnable);
            MainThreadHandler.postDelayed(stopRunnable, 500);

            if (audioManager != null && audioFocusEnabled) {
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        }

        double volume = Setting.getSoundVolume();

        // Priority 1, no loop, normal playback rate.
        soundPool.play(soundId, (float)volume, (float)volume, 1, 0, 1f);
    }

    /**
     * Get saved language code
     * 
     * @return Saved language code
     */
    public String getSavedLanguage() {
        return Setting.getVoiceLanguage();
    }
    /**
     * Set audio route mode and rebuild sound pool if the mode has changed
     * 
     * @param type New audio route mode
     */
    public void setStreamType(int type) {
        // Rebuilding drops every loaded sound, so an unchanged mode returns early to avoid
        // reloading them.
        if (streamType == type) {
            return;
        }
        streamType = type;
        rebuildSoundPool();
    }

    /**
     * Enable or disable audio focus handling
     * 
     * @param enabled Whether audio focus should be requested
     */
    public void setAudioFocusEnabled(boolean enabled) {
        audioFocusEnabled = enabled;
    }

    /**
     * Walks the voice assets, setting each inactive until the first whose code and language both
     * match ignoring case; that one is set active, its code saved, and later assets are not
     * touched. With no match every asset is set inactive and an empty language is saved.
     */
    public void selectLanguage(LanguageState i_langState) {
        boolean langConfigured = false;

        WebAssetManager assetManager = WebAssetManager.INSTANCE;
        List<WebAssetUnit> assetUnits = assetManager.getAssetUnits(AssetType.assetVoice);
        for (WebAssetUnit unit : assetUnits) {
            LanguageState state = unit.getLanguageState();
            // Reset for each unit, so after the loop the flag tells whether the loop ended on a
            // match.
            langConfigured = false;

	        if (state.code.equalsIgnoreCase(i_langState.code) &&
		        state.language.equalsIgnoreCase(i_langState.language)) {
		        langConfigured = true;
	        }
	        unit.setActiveVoice(langConfigured);
	        if (langConfigured) {
		        saveLanguage(i_langState.code);
		        break;
	        }
        }
        if (!langConfigured) {
            saveLanguage("");
        }
    }

    public List<LanguageState> getLanguageStates() {
        return languageStates;
    }
    /**
     * Stores route and focus settings, creates the player and builds the pool for the given route;
     * it must precede playback and setStreamType.
     */
    public void init(AudioManager audioManager, Context context, int routingStream, boolean enableAudioFocus) {
        appContext = context;
        streamType = routingStream;
        this.audioManager = audioManager;
        this.audioFocusEnabled = enableAudioFocus;

        int systemSoundVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mediaPlayer = new MediaPlayer();

        // After each phrase the next queued path plays; once the queue is empty, the release is
        // posted 2000 ms later.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (pendingPaths.isEmpty()) {
                    MainThreadHandler.postDelayed(stopRunnable, 2000);
                } else {
                    playNextPending();
                }
            }
        });

        // Needs mediaPlayer to exist, so it comes after its creation.
        rebuildSoundPool();
    }

    public boolean isMediaPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean hasRecordedVoice() {
        return recordedVoice != null;
    }

    public WebAssetUnit getRecordedVoice() {
        return recordedVoice;
    }

    /**
     * Drops the queued phrases and stops the one playing.
     */
    public void stop() {
        // Captured before clearing, since afterwards neither the player nor the flag would show
        // that playback was under way; the release runs only in that case.
        boolean wasActive = isMediaPlaying() || delayedPlayPending;
        pendingPaths.clear();
        MainThreadHandler.cancel(delayedPlayRunnable);
        delayedPlayPending = false;
        if (isMediaPlaying()) {
            mediaPlayer.stop();
        }
        if (wasActive) {
            MainThreadHandler.cancel(stopRunnable);
            // Runs the release at once, after cancelling the scheduled copy so it cannot run a
            // second time.
            stopRunnable.run();
        }
    }

    /**
     * Returns how many milliseconds the caller should allow for the sound: 0 when sound is off or
     * the route is mode 3, otherwise 500. A first call only starts loading code 255, and the sound
     * plays when that load completes.
     */
    public int playTestSound() {
        if (!Setting.isSoundEnabled()) {
            return 0;
        }
        if (streamType == 3) {
            return 0;
        }

        if (soundIdMap.containsKey(255)) {
            playLoadedSound(soundIdMap.get(255));
        } else {
            loadSound(255);
        }
        return 500;
    }

    /**
     * Same lazy load-then-play pattern as playTestSound for any code; route mode 3 is not excluded
     * here.
     */
    public void playSoundById(int soundId) {
        if (!Setting.isSoundEnabled()) {
            return;
        }

        if (soundIdMap.containsKey(soundId)) {
            playLoadedSound(soundIdMap.get(soundId));
        } else {
            loadSound(soundId);
        }
    }

    /**
     * Queues every phrase, then readies route and focus and cancels a pending release so it cannot
     * cut in. Playback starts 1000 ms later through delayedPlayRunnable unless the player is
     * already playing or a start is scheduled; then the completion listener plays the new paths
     * after the current ones.
     */
    public void playPhrases(IntVoicePhrase[] phrases) {
        if (phrases == null || (phrases.length == 0)) {
            return;
        }
        if (!Setting.isSoundEnabled()) {
            return;
        }

        for (IntVoicePhrase phrase : phrases) {
            queuePhrasePath(phrase);
        }

        applyAudioRoute();
        // Cancel any pending stop
        MainThreadHandler.cancel(stopRunnable);

        if (audioManager != null && audioFocusEnabled) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }

        // Example: two calls 300 ms apart post one start, and the second call's phrases play after
        // the first call's.
        if (!mediaPlayer.isPlaying() && !delayedPlayPending) {
            delayedPlayPending = true;

            MainThreadHandler.postDelayed(delayedPlayRunnable, 1000);
        }
    }

    /**
     * Refresh language states from available assets
     */
    public void reloadLanguages() {
        languageStates = queryLanguageStates();
    }

    /**
     * Refreshes the language list, then takes the first asset marked active as the recorded voice
     * and tells the native engine to use it. If none is active, recorded voice is turned off and
     * the saved language cleared.
     */
    public void updateRecordedVoice() {
        reloadLanguages();

        List<WebAssetUnit> voiceUnits = WebAssetManager.INSTANCE.getAssetUnits(AssetType.assetVoice);
        for (WebAssetUnit unit : voiceUnits) {
            if (unit.isActiveVoice()) {
                recordedVoice = unit;
                NavigationEngine.nativeSetUseRecordedVoice(true);
                return;
            }
        }

        recordedVoice = null;
        NavigationEngine.nativeSetUseRecordedVoice(false);

        saveLanguage("");
    }

    public void saveLanguage(String lang) {
        Setting.setVoiceLanguage(lang);
    }

    /**
     * Focus change listener
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Focus changes trigger no action; focus is only requested and abandoned around playback.
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
}
