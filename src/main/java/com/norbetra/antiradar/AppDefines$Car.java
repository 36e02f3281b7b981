/*
 * Scheme, authority, and action and extra name prefixes that share one namespace for an external
 * API.
 */
package com.norbetra.antiradar;

public class AppDefines$Car {
    public static final String API_SCHEME = "cc";
    public static final String AUTHORITY = "com.norbetra.api";
    public static final String ACTION_PREFIX = "com.norbetra.api.action";
    public static final String EXTRA_PREFIX = "com.norbetra.api.extra";
}
