package com.norbetra.antiradar.core;

/**
 * A language the voice engine supports: its code and its display name.
 */
public class VoiceLanguage {

    public String code;
    public String language;

    public VoiceLanguage(String code, String language) {
        this.code = code;
        this.language = language;
    }
}
