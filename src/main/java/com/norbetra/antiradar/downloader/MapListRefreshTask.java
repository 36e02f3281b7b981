/*
 * Runs on its own thread to fetch the map list into a temporary file, check that it mentions
 * RussiaSpeedcams, move it over the saved list and have the manager refresh its known units from
 * it. Unlike the startup download, failures here leave the host unchanged. Every return path sets
 * updateCompleted and clears updateInProgress, so setCustomUpdateRequested can start another
 * refresh.
 */
package com.norbetra.antiradar.downloader;

import com.norbetra.antiradar.util.SystemHelper;

import java.io.File;

// Downloads a fresh map list and re-reads it into the manager
class MapListRefreshTask implements Runnable {
    final WebAssetManager manager;

    MapListRefreshTask(WebAssetManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        String tempMapListPath = manager.getTempMapListPath();
        if (!SystemHelper.downloadFile(manager.buildMapListUrl(), tempMapListPath)) {
            manager.updateCompleted = true;
            manager.updateInProgress = false;
            return;
        }
        if (!manager.fileContainsRussiaSpeedcams(tempMapListPath)) {
            manager.updateCompleted = true;
            manager.updateInProgress = false;
            return;
        }
        if (!new File(tempMapListPath).renameTo(new File(manager.getMapListPath()))) {
            manager.updateCompleted = true;
            manager.updateInProgress = false;
            return;
        }
        manager.reloadMapListOnError();
        manager.updateCompleted = true;
        manager.updateInProgress = false;
    }
}
