/*
 * Exposes the screen's download state to AssetDownloadCallback through static accessors that take
 * the screen as their first argument, so the callback reads and changes that state from outside
 * the screen.
 */
package com.norbetra.antiradar.car.asset;

import java.util.Map;

abstract class AssetResourceDownloading extends AssetScreen {

    static long getDownloadedBytes(AssetResourceDownloading downloading) {
        throw null;
    }

    static Map getUnits(AssetResourceDownloading downloading) {
        throw null;
    }

    static long getTotalBytes(AssetResourceDownloading downloading) {
        throw null;
    }

    static void setCurrentKey(AssetResourceDownloading downloading, String key) {
        throw null;
    }

    static void setDownloadedBytes(AssetResourceDownloading downloading, long bytes) {
        throw null;
    }

    static void setQueued(AssetResourceDownloading downloading, boolean queued) {
        throw null;
    }

    static void markFailed(AssetResourceDownloading downloading) {
        throw null;
    }

    /**
     * Passes null to AssetScreen, so no builder is supplied.
     */
    protected AssetResourceDownloading() {
        super(null);
    }
}
