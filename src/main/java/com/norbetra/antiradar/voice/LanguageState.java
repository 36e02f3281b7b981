package com.norbetra.antiradar.voice;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * A voice language: its code, its display name and the locale built from the code. Made with a
 * TextToSpeech, it also tells whether the engine has the data to speak it.
 */
public class LanguageState {

    /**
     * Thrown when the TTS engine does not support the language at all.
     */
    public static class NotAvailableException extends Exception {
        public NotAvailableException(String code) {
            super(code);
        }
    }

    public final String code;
    public final String language;
    public final Locale locale;
    public boolean available;

    public LanguageState(String code, String language) {
        this.code = code;
        this.language = language;
        this.locale = new Locale(code);
        this.available = true;
    }

    /**
     * Available only when the engine has the language's data installed; a language it cannot
     * speak at all throws.
     */
    public LanguageState(String code, String language, TextToSpeech tts) throws NotAvailableException {
        this(code, language);
        int result = tts.isLanguageAvailable(locale);
        if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
            throw new NotAvailableException(code);
        }
        this.available = result != TextToSpeech.LANG_MISSING_DATA;
    }

    public boolean matchesCode(String code) {
        return this.code.equalsIgnoreCase(code);
    }

    public boolean matchesLocale(Locale locale) {
        return this.locale.getLanguage().equalsIgnoreCase(locale.getLanguage());
    }
}
