/*
 * Package names of the app's lite, pro and third build, plus two social network apps; the private
 * constructor blocks instantiation.
 */
package com.norbetra.antiradar;

public class AppDefines$Package {

    private AppDefines$Package() { }

    public static final String APP_LITE_PACKAGE = "com.norbetra.antiradar";
    public static final String APP_PRO_PACKAGE = "com.norbetra.antiradar.pro";
    public static final String APP_SAMSUNG_PACKAGE = "com.norbetra.antiradar.samsung";

    public static final String FB_PACKAGE = "com.facebook.katana";
    public static final String TWITTER_PACKAGE = "com.twitter.android";
}
