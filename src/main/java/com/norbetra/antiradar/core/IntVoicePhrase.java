package com.norbetra.antiradar.core;

import java.util.Locale;

/**
 * Recorded voice phrases. The engine passes them as ordinals; each one is played from the file
 * named by its id string in the selected voice's folder.
 */
public enum IntVoicePhrase {

    PHRASE_YOU_ARE_IN_A_RADAR_ZONE;

    /**
     * The constant's name without the PHRASE_ prefix, in lower case.
     */
    public String getIdString() {
        return name().substring("PHRASE_".length()).toLowerCase(Locale.US);
    }
}
