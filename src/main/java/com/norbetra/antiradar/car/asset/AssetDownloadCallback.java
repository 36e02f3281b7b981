/*
 * Keeps a download-progress screen in step with the asset manager's events. Progress events turn
 * the fraction into a byte count against the screen's total. Status events for keys the screen
 * tracks update its queued flag, failure mark and downloaded total, drop finished units, and close
 * the screen once none remain.
 */
package com.norbetra.antiradar.car.asset;

import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;

class AssetDownloadCallback implements WebAssetManager.AssetCallback {

    AssetResourceDownloading owner;

    AssetDownloadCallback(AssetResourceDownloading owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(String key, float progress) {
        // Example: a total of 2000 bytes at progress 0.25 gives 500; the int cast truncates toward
        // zero.
        AssetResourceDownloading.setDownloadedBytes(owner, (int) (AssetResourceDownloading.getTotalBytes(owner) * progress));
        owner.invalidate();
    }

    @Override
    public void onStatusChanged(WebAssetUnit.WebAssetState state, String key) {
        WebAssetUnit unit = (WebAssetUnit) AssetResourceDownloading.getUnits(owner).get(key);
        // Events for keys the screen does not track are ignored, so later events for a unit
        // already removed change nothing.
        if (unit == null) {
            return;
        }
        AssetResourceDownloading.setCurrentKey(owner, key);

        // A failure returns here without redrawing or finishing, and the unit stays in the map.
        if (state == WebAssetUnit.WebAssetState.StateFailed) {
            AssetResourceDownloading.markFailed(owner);
            return;
        }

        AssetResourceDownloading.setQueued(owner,
                state == WebAssetUnit.WebAssetState.StateQueue || state == WebAssetUnit.WebAssetState.StateUpdateQueue);

        if (state == WebAssetUnit.WebAssetState.StateDownloaded
                || state == WebAssetUnit.WebAssetState.StateDownloadedNeedUpdate) {
            AssetResourceDownloading.setDownloadedBytes(owner, AssetResourceDownloading.getDownloadedBytes(owner) + unit.getFileSize());
            AssetResourceDownloading.getUnits(owner).remove(key);
        }

        if (state == WebAssetUnit.WebAssetState.StateNone) {
            AssetResourceDownloading.setDownloadedBytes(owner, 0L);
            AssetResourceDownloading.setQueued(owner, false);
        }

        if (AssetResourceDownloading.getUnits(owner).isEmpty()) {
            owner.finish();
        } else {
            owner.invalidate();
        }
    }
}
