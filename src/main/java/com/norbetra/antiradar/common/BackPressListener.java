package com.norbetra.antiradar.common;

/**
 * A screen that handles the back key itself; the hosting activity calls it first and reads the result.
 */
public interface BackPressListener {

    boolean onBackPressed();
}
