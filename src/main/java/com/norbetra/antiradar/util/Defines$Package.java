/*
 * Application package names for three app editions and two third-party social apps; the private
 * constructor prevents instances.
 */
package com.norbetra.antiradar.util;

public class Defines$Package {
	public static final String APP_LITE_PACKAGE = "com.norbetra.antiradar";
	public static final String APP_PRO_PACKAGE = "com.norbetra.antiradar.pro";
	public static final String APP_SAMSUNG_PACKAGE = "com.norbetra.antiradar.samsung";

	public static final String FB_PACKAGE = "com.facebook.katana";
	public static final String TWITTER_PACKAGE = "com.twitter.android";

	private Defines$Package() {
	}
}
