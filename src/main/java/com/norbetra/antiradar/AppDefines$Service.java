/*
 * Request code for the premium purchase flow, matched against the result that comes back.
 */
package com.norbetra.antiradar;

public class AppDefines$Service {
    // Request codes
    public static final int PurchasePremiumRequestCode = 111;
}
