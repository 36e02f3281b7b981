package com.norbetra.antiradar.util;

/**
 * Marks a class whose objects are stored as JSON with Gson.
 */
public interface Gsonable {
}
