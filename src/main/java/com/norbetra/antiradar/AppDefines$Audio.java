/*
 * Holds the name prefix shared by audio notice resources.
 */
package com.norbetra.antiradar;

public class AppDefines$Audio {
    public static final String AUDIO_NOTICE_PREFIX = "audio_notice";
}
