package com.norbetra.antiradar.audio;

/**
 * A voice language as the settings show it: code, display name, and whether the speech data for
 * it is installed.
 */
public class LanguageState extends com.norbetra.antiradar.voice.LanguageState {

    public final String name;
    public boolean installed;

    public LanguageState(String code, String name) {
        super(code, name);
        this.name = name;
        this.installed = true;
    }
}
