/*
 * Link targets the app opens: its web, blog and social pages, privacy policy pages each with an
 * _RU variant, pages bundled as app assets, map-service account pages, store and short-link
 * prefixes, mailto fragments and messenger links. Prefix constants only form a full link once a
 * value is appended, and the private constructor blocks instantiation.
 */
package com.norbetra.antiradar;

public class AppDefines$Url {

    private AppDefines$Url() { }

    // Web sites
    public static final String WEB_SITE = "http://speedwarn.example";
    public static final String WEB_SITE_FACEBOOK = "http://www.facebook.com/speedwarn";
    /**
     * Profile link in the social app's own scheme, paired with the web form above.
     */
    public static final String WEB_SITE_FACEBOOK_NATIVE = "fb://profile/000000000000000";

    public static final String WEB_BLOG = "http://blog.speedwarn.example";

    // Privacy policy pages
    public static final String WEB_PRIVACY_POLICY_HUAWEI = "http://speedwarn.example/legal/android/rd/free/privacy_policy_terms_and_conditions_huawei.html";
    public static final String WEB_PRIVACY_POLICY_HUAWEI_RU = "http://speedwarn.example/legal/android/rd/free/privacy_policy_terms_and_conditions_huawei_ru.html";
    public static final String WEB_PRIVACY_POLICY_FREE = "http://speedwarn.example/legal/android/rd/free/privacy_policy_terms_and_conditions.html";
    public static final String WEB_PRIVACY_POLICY_FREE_RU = "http://speedwarn.example/legal/android/rd/free/privacy_policy_terms_and_conditions_ru.html";

    // VK page
    public static final String WEB_SITE_VC = "http://vk.com/speedwarn_group";

    // Instructions
    public static final String FAQ = "file:///android_asset/faq.html";
    public static final String COPYRIGHTS = "file:///android_asset/copyrights.html";

    // OpenStreetMap
    public static final String OSM_REGISTER = "https://www.openstreetmap.org/user/new";
    public static final String OSM_RECOVER_PASSWORD = "https://www.openstreetmap.org/user/forgot-password";
    public static final String OSM_ABOUT = "https://wiki.openstreetmap.org/wiki/About_OpenStreetMap";
    public static final String OPENING_HOURS_MANUAL = "file:///android_asset/opening_hours_how_to_edit.html";
    public static final String VOICE_HELP = "file:///android_asset/google_tts_help.html";

    // Play Store
    public static final String PLAY_MARKET_HTTPS_APP_PREFIX = "https://play.google.com/store/apps/details?id=";
    /**
     * This is a package name, not a URL. The store link is PLAY_MARKET_HTTPS_APP_PREFIX + this,
     * giving "...details?id=com.norbetra.antiradar.pro".
     */
    public static final String APP_PRO_VERSION = AppDefines$Package.APP_PRO_PACKAGE;

    /**
     * Two forms of the same short-link scheme, the http prefix and the custom ge0 scheme, each
     * completed by appending a path.
     */
    public static final String HTTP_GE0_PREFIX = "http://ge0.me/";
    public static final String GE0_PREFIX = "ge0://";

    // mailto messages
    public static final String MAIL_TO = "mailto:";
    public static final String MAIL_SUBJECT = "?subject=";
    public static final String MAIL_BODY = "&body=";

    public static final String WHATSAPP_URL_HTTP = "https://chat.whatsapp.com/INVITE_CODE";
    public static final String TWITTER_URL_HTTP = "https://twitter.com/speedwarn";

    public static final String TELEGRAM_URL_URL = "https://t.me/speedwarn";
    /**
     * The tg resolve links open a chat by public name in the messenger app, one per channel, with
     * _ua, _kz and _uz suffixes for the regional ones, while TELEGRAM_URL_URL is the https form.
     */
    public static final String TELEGRAM_URL_NEWS = "tg://resolve?domain=speedwarn_news";
    public static final String TELEGRAM_URL_APP = "tg://resolve?domain=speedwarn";
    public static final String TELEGRAM_URL_UA_APP = "tg://resolve?domain=speedwarn_ua";
    public static final String TELEGRAM_URL_KZ_APP = "tg://resolve?domain=speedwarn_kz";
    public static final String TELEGRAM_URL_UZ_APP = "tg://resolve?domain=speedwarn_uz";

    public static final String MAX_URL_HTTP = "https://max.ru/join/INVITE_CODE";

}
