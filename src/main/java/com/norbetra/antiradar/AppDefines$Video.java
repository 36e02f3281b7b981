/*
 * Video identifiers for two help clips, one on new radars and one on radar corrections.
 */
package com.norbetra.antiradar;

public class AppDefines$Video {

    private AppDefines$Video() { }

    public static final String YOUTUBE_NEW_RADAR_ID = "NEW_RADAR_VIDEO_ID";
    public static final String YOUTUBE_CORRECTION_RADAR_ID = "CORRECTION_RADAR_VIDEO_ID";
}
