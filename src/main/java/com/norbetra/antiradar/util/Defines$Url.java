/*
 * Address constants for the website, legal pages by edition and language, social pages, store and
 * map-link prefixes, pieces of a mail URI and pages bundled in the app; no instances.
 */
package com.norbetra.antiradar.util;

public class Defines$Url {

	public static final String WEB_SITE = "http://app-site.example";

	public static final String WEB_TERMS_AND_CONDITIONS_FREE = "http://app-vendor.example/legal/android/rd/free/terms_and_conditions.html";
	public static final String WEB_TERMS_AND_CONDITIONS_PRO = "http://app-vendor.example/legal/android/rd/paid/terms_and_conditions.html";
	/**
	 * Holds the same value as the paid-edition terms, so both names open one page.
	 */
	public static final String WEB_TERMS_AND_CONDITIONS_HUAWEI = "http://app-vendor.example/legal/android/rd/paid/terms_and_conditions.html";
	public static final String WEB_PRIVACY_POLICY_FREE = "http://app-vendor.example/legal/android/rd/free/privacy_policy_terms_and_conditions.html";
	/**
	 * Language-specific variants end in _ru, next to the plain-named page.
	 */
	public static final String WEB_PRIVACY_POLICY_FREE_RU = "http://app-vendor.example/legal/android/rd/free/privacy_policy_terms_and_conditions_ru.html";
	public static final String WEB_PRIVACY_POLICY_HUAWEI = "http://app-vendor.example/legal/android/rd/free/privacy_policy_terms_and_conditions_huawei.html";
	public static final String WEB_PRIVACY_POLICY_HUAWEI_RU = "http://app-vendor.example/legal/android/rd/free/privacy_policy_terms_and_conditions_huawei_ru.html";
	public static final String WEB_PRIVACY_POLICY_PRO = "http://app-vendor.example/legal/android/rd/paid/privacy_policy.html";

	public static final String WEB_BLOG = "http://blog.app-site.example";

	/**
	 * The native-scheme profile form; the constant below is the plain web form.
	 */
	public static final String WEB_SITE_FACEBOOK_NATIVE = "fb://profile/123456789012345";
	public static final String WEB_SITE_FACEBOOK = "http://www.facebook.com/radarapp";
	public static final String WEB_SITE_VC = "http://vk.com/radarapp";

	public static final String TWITTER_URL_HTTP = "https://twitter.com/radarapp";

	public static final String TELEGRAM_URL_URL = "https://t.me/radarapp";
	public static final String TELEGRAM_URL_NEWS = "tg://resolve?domain=radarapp_news";
	public static final String TELEGRAM_URL_APP = "tg://resolve?domain=radarapp";

	public static final String WHATSAPP_URL_HTTP = "https://chat.whatsapp.com/INVITE_CODE_PLACEHOLDER";

	/**
	 * Ends in id=, so only a package name such as APP_PRO_VERSION needs to be appended.
	 */
	public static final String PLAY_MARKET_HTTPS_APP_PREFIX = "https://play.google.com/store/apps/details?id="; //$NON-NLS-1$
	public static final String GE0_PREFIX = "ge0://"; //$NON-NLS-1$
	public static final String HTTP_GE0_PREFIX = "http://ge0.me/"; //$NON-NLS-1$
	public static final String OSM_RECOVER_PASSWORD = "https://www.openstreetmap.org/user/forgot-password";
	public static final String OSM_REGISTER = "https://www.openstreetmap.org/user/new";
	public static final String OSM_ABOUT = "https://wiki.openstreetmap.org/wiki/About_OpenStreetMap";
	/**
	 * These pieces join as MAIL_TO + address + MAIL_SUBJECT + subject + MAIL_BODY + body; subject
	 * and body must be URL-encoded.
	 */
	public static final String MAIL_TO = "mailto:"; //$NON-NLS-1$
	public static final String MAIL_SUBJECT = "?subject="; //$NON-NLS-1$
	public static final String MAIL_BODY = "&body="; //$NON-NLS-1$
	/**
	 * Same value as APP_PRO_PACKAGE in Defines$Package.
	 */
	public static final String APP_PRO_VERSION = "com.norbetra.antiradar.pro";

	public static final String FAQ = "file:///android_asset/faq.html";
	public static final String OPENING_HOURS_MANUAL = "file:///android_asset/opening_hours_how_to_edit.html"; //$NON-NLS-1$

	public static final String COPYRIGHTS = "file:///android_asset/copyrights.html";

	public static final String VOICE_HELP = "file:///android_asset/google_tts_help.html";

	private Defines$Url() {
	}
}
