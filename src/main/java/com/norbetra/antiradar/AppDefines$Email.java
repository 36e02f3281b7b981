/*
 * Contact addresses for support, feedback, subscription and rating, all four holding the same
 * value; the private constructor blocks instantiation.
 */
package com.norbetra.antiradar;

public class AppDefines$Email {

    private AppDefines$Email() { }

    public static final String SUPPORT = "support@speedwarn.example";
    public static final String FEEDBACK = "support@speedwarn.example";
    public static final String SUBSCRIBE = "support@speedwarn.example";
    public static final String RATING = "support@speedwarn.example";
}
