/*
 * Video identifiers for two help clips; the private constructor prevents instances.
 */
package com.norbetra.antiradar.util;

public class Defines$Video {

	public final static String YOUTUBE_NEW_RADAR_ID = "VIDEO_ID_NEW";
	public final static String YOUTUBE_CORRECTION_RADAR_ID = "VIDEO_ID_FIX";

	private Defines$Video() {
	}

}
