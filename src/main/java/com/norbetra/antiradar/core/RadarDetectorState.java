package com.norbetra.antiradar.core;

/**
 * The radar detector's overall state: the phrases and sound to play now, the speed margins
 * (km/h over the limit) for the alert and danger colours, and a message to show (null or empty
 * for none).
 */
public class RadarDetectorState {

    public IntVoicePhrase[] phrases;
    private int soundId;
    private int legalExcess;
    private int legalSafeExcess;
    private String message;

    public RadarDetectorState(int[] aPhrases, int soundId, int legalExcess, int legalSafeExcess, String message) {
        // Each entry is an ordinal into IntVoicePhrase. Null or empty input leaves phrases null.
        if (aPhrases != null && aPhrases.length > 0) {
            phrases = new IntVoicePhrase[aPhrases.length];
            for (int i = 0; i < aPhrases.length; i++) {
                phrases[i] = IntVoicePhrase.values()[aPhrases[i]];
            }
        }
        this.soundId = soundId;
        this.legalExcess = legalExcess;
        this.legalSafeExcess = legalSafeExcess;
        this.message = message;
    }

    public int getSoundId() {
        return soundId;
    }

    public int getLegalExcess() {
        return legalExcess;
    }

    public int getLegalSafeExcess() {
        return legalSafeExcess;
    }

    public String getMessage() {
        return message;
    }
}
