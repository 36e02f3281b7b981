/*
 * Synthesizes and plays sine-tone beeps whose pitch and length depend on the value passed to
 * playToneForValue. Each step's 16-bit mono PCM buffer is generated once, lazily, and cached on
 * the step; playing it builds a static AudioTrack, sets route and focus, starts it and schedules
 * its release after the step's duration. A release posted 800 ms after each start gives up focus
 * and ends Bluetooth SCO. init must run first, since it sets the audio manager and fills the step
 * table.
 */
package com.norbetra.antiradar.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.SparseArray;

import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.MathUtil;
import unnamed.MainThreadHandler;

public enum ToneEngine {

    INSTANCE;

    /**
     * One tone: length in seconds, frequency in Hz, and ramp as the divisor that sets the fade
     * length, plus its PCM bytes once initSound has run.
     */
    class GagerStep {
        double duration;
        double freq;
        int ramp;
        /**
         * Null until generated; isInited tests this.
         */
        private byte[] generatedSnd = null;

        public GagerStep(double duration, double freq, int ramp) {
            this.duration = duration;
            this.freq = freq;
            this.ramp = ramp;
        }

        public double getDuration() {
            return duration;
        }

        public double getFreq() {
            return freq;
        }

        public byte[] getGeneratedSnd() {
            return generatedSnd;
        }

        public int getRamp() {
            return ramp;
        }

        public void initSound() {
            generateWaveform(this);
        }

        public boolean isInited() {
            return generatedSnd != null;
        }

        public void setDuration(double duration) {
            this.duration = duration;
        }

        public void setFreq(double freq) {
            this.freq = freq;
        }

        public void setGeneratedSnd(byte[] generatedSnd) {
            this.generatedSnd = generatedSnd;
        }

        public void setRamp(int ramp) {
            this.ramp = ramp;
        }

    }

    /**
     * Samples per second, used both when generating waveforms and when creating the AudioTrack.
     */
    private int sampleRate = 8000;

    /**
     * A 0.3 s, 1000 Hz step built and generated in init.
     */
    GagerStep currentStep;

    /**
     * Android players
     */
    private AudioTrack audioTrack;
    /**
     * AudioManager for handling audio focus
     */
    private AudioManager audioManager;
    private boolean audioFocusEnabled;

    private int streamType = 0;

    /**
     * Pool of tone steps indexed by the scaled input value
     */
    SparseArray<GagerStep> stepTable = new SparseArray<GagerStep>();

    /**
     * Focus change listener
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * Gives up focus and ends SCO for modes 2 and 3; posted 800 ms after each start and cancelled
     * by the next start.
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
     * Builds a track only when none exists; while one is still playing the call returns, so a tone
     * requested during another is dropped rather than queued. After starting, a runnable posted
     * for the step's duration stops and releases the track and clears the field.
     */
    private void playStep(GagerStep currentStep) {
        if (audioTrack == null) {
            prepareTrack(currentStep);
        }

        if (audioTrack == null || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            return;
        }

        try {
            double sndVolume = Setting.getSoundVolume();
            float volume = (float) sndVolume;

            // Configure audio routing based on route mode
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);

            if (streamType == 1) {
                if (audioManager != null) {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(true);
                }
            } else if (streamType == 2) {
                if (audioManager != null) {
                    if (!audioManager.isBluetoothScoOn()) {
                        try {
                            audioManager.startBluetoothSco();
                        } catch (Exception e) {
                            // Ignore Bluetooth start errors
                        }
                    }
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(false);
                }
            } else if (streamType == 3) {
                if (audioManager != null) {
                    if (!audioManager.isBluetoothScoOn()) {
                        try {
                            audioManager.startBluetoothSco();
                        } catch (Exception e) {
                            // Ignore Bluetooth start errors
                        }
                    }
                    audioManager.setBluetoothScoOn(true);
                    audioManager.setSpeakerphoneOn(false);
                }
            }

            // Cancel any pending stop and schedule new one at the end
            MainThreadHandler.cancel(stopRunnable);
            MainThreadHandler.postDelayed(stopRunnable, 800);

            if (audioManager != null && audioFocusEnabled) {
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }

            // Both channels get the sound volume setting.
            audioTrack.setStereoVolume(volume, volume);
            audioTrack.play();
        } catch (Exception ex) {
            // Ignore playback errors
        }

        // Example: a 0.8 s step gives 800 ms, so the track is released right after its buffer
        // ends.
        long duration = (long) (currentStep.getDuration() * 1000);
        MainThreadHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    audioTrack.pause();
                    audioTrack.stop();
                } catch (Exception e) {
                    // Ignore stop errors
                }
                try {
                    audioTrack.release();
                } catch (Exception e) {
                    // Ignore release errors
                }
                // Clearing the field is what makes the next playStep prepare a fresh track.
                audioTrack = null;
            }
        }, (int) duration);
    }

    /**
     * Releases any previous track, then creates a static-mode track on the legacy stream for the
     * route mode and writes the whole buffer, whose byte length is also the track buffer size. The
     * step must already be generated.
     */
    void prepareTrack(GagerStep step) {
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
        }

        int stream;
        // Modes 0 and 6 and any unlisted mode use the music stream.
        switch (streamType) {
            case 1:
                stream = AudioManager.STREAM_VOICE_CALL;
                break;
            case 2:
                stream = AudioManager.STREAM_VOICE_CALL;
                break;
            case 3:
                // Bluetooth SCO stream
                stream = 6;
                break;
            case 4:
                stream = AudioManager.STREAM_SYSTEM;
                break;
            case 5:
                stream = AudioManager.STREAM_RING;
                break;
            case 7:
                stream = AudioManager.STREAM_ALARM;
                break;
            case 8:
                stream = AudioManager.STREAM_NOTIFICATION;
                break;
            default:
                stream = AudioManager.STREAM_MUSIC;
                break;
        }

        audioTrack = new AudioTrack(stream, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, step.getGeneratedSnd().length, AudioTrack.MODE_STATIC);

        audioTrack.write(step.getGeneratedSnd(), 0, step.getGeneratedSnd().length);
    }

    /**
     * Samples a sine at the step frequency and writes it as 16-bit little-endian PCM with a linear
     * fade in over the first count/ramp samples and a matching fade out over the last ones.
     * Example: 0.5 s at 8000 Hz gives 4000 samples and 8000 bytes; ramp 4 makes each fade 1000
     * samples, leaving 2000 at full level.
     */
    void generateWaveform(GagerStep step) {
        int count = (int) Math.ceil(step.getDuration() * sampleRate);
        double sample[] = new double[count];
        byte generatedSnd[] = new byte[2 * count];
        step.setGeneratedSnd(generatedSnd);

        for (int i = 0; i < count; ++i) {
            sample[i] = Math.sin(2 * Math.PI * step.getFreq() * i / sampleRate);
        }
        int idx = 0;
        // Integer division, so ramp must be nonzero; when count is smaller than ramp the fade
        // length is 0 and every sample is at full level.
        int ramp = count / step.getRamp();

        // Fade in, steady part and fade out share one sample index
        int i = 0;
        for (; i < ramp; ++i) {
            // Scale rises from 0 at the first sample toward 1 at the end of the fade.
            short val = (short) (32767 * sample[i] * i / ramp);
            // Low byte first, then high byte.
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        for (; i < count - ramp; ++i) {
            short val = (short) (32767 * sample[i]);
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        for (; i < count; ++i) {
            // Scale falls from 1 toward 1/ramp at the last sample.
            short val = (short) (32767 * sample[i] * (count - i) / ramp);
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    /**
     * Stores route and focus settings, generates the 1000 Hz step at once and fills indices 0 to
     * 19; higher indices give lower pitch and longer tones, settling at 0.8 s and 1028 Hz from
     * index 8 on. Table steps are generated on first play.
     */
    public void init(AudioManager audioManager, Context context, int routingStream, boolean enableAudioFocus) {
        this.streamType = routingStream;
        this.audioManager = audioManager;
        this.audioFocusEnabled = enableAudioFocus;

        currentStep = new GagerStep(.3, 1000, 36);
        currentStep.initSound();

        stepTable.put(0, new GagerStep(.5, 1328, 4));
        stepTable.put(1, new GagerStep(.5, 1328, 4));
        stepTable.put(2, new GagerStep(.6, 1248, 5));
        stepTable.put(3, new GagerStep(.6, 1248, 5));
        stepTable.put(4, new GagerStep(.7, 1168, 5));
        stepTable.put(5, new GagerStep(.7, 1168, 5));
        stepTable.put(6, new GagerStep(.8, 1088, 6));
        stepTable.put(7, new GagerStep(.8, 1088, 6));
        stepTable.put(8, new GagerStep(.8, 1028, 7));
        stepTable.put(9, new GagerStep(.8, 1028, 7));
        stepTable.put(10, new GagerStep(.8, 1028, 7));
        stepTable.put(11, new GagerStep(.8, 1028, 7));
        stepTable.put(12, new GagerStep(.8, 1028, 7));
        stepTable.put(13, new GagerStep(.8, 1028, 7));
        stepTable.put(14, new GagerStep(.8, 1028, 7));
        stepTable.put(15, new GagerStep(.8, 1028, 7));
        stepTable.put(16, new GagerStep(.8, 1028, 7));
        stepTable.put(17, new GagerStep(.8, 1028, 7));
        stepTable.put(18, new GagerStep(.8, 1028, 7));
        stepTable.put(19, new GagerStep(.8, 1028, 7));
    }

    /**
     * Returns the tone length in ms for the caller to wait, or 0 when sound is off, the route is
     * mode 3, or the index has no step. The index is MathUtil.normalize of the value times 10,
     * truncated; if normalize returns 0.47, index 4 plays a 0.7 s, 1168 Hz tone and 700 is
     * returned, even when playStep drops it.
     */
    public int playToneForValue(double maxExcess) {
        if (!Setting.isSoundEnabled()) {
            return 0;
        }
        if (streamType == 3) {
            return 0;
        }
        int index = (int) (MathUtil.normalize(maxExcess) * 10);
        GagerStep step = stepTable.get(index);

        if (step == null) {
            return 0;
        }

        if (!step.isInited()) {
            step.initSound();
        }
        playStep(step);
        return (int) (step.getDuration() * 1000);
    }

    /**
     * Only the field changes; the new stream applies when the next track is prepared.
     */
    public void setStreamType(int type) {
        if (streamType == type) {
            return;
        }
        streamType = type;
    }

    public void setAudioFocusEnabled(boolean enabled) {
        audioFocusEnabled = enabled;
    }
}
