/*
 * Shows a message screen while listed assets are missing and closes itself once each one is
 * downloaded. The constructor copies the builder's assets into a map keyed by asset key. onResume
 * registers a callback with the shared asset manager and drops units already downloaded, and
 * onPause unregisters it. While registered, each status event removes a finished unit, then
 * finishes the screen if the map is empty or redraws it otherwise.
 */
package com.norbetra.antiradar.car.asset;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Header;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.LifecycleOwner;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen telling that resources are missing on the device; closes once they are all downloaded.
 */
public class AssetResourceOnDevice extends AssetScreen {

    /**
     * Units still awaited, keyed by assetKey; both the callback and onResume remove entries from
     * it.
     */
    private final Map<String, WebAssetUnit> units = new HashMap<>();
    private final WebAssetManager.AssetCallback assetCallback = new WebAssetManager.AssetCallback() {
        @Override
        public void onProgress(String key, float progress) {
            // Progress is not shown on this screen
        }

        @Override
        public void onStatusChanged(WebAssetUnit.WebAssetState state, String key) {
            if (state == WebAssetUnit.WebAssetState.StateDownloaded
                    || state == WebAssetUnit.WebAssetState.StateDownloadedNeedUpdate) {
                units.remove(key);
            }

            // Runs for every status, so an event in any other state, or for a key not in the map,
            // just redraws while units remain.
            if (units.isEmpty()) {
                finish();
            } else {
                invalidate();
            }
        }
    };

    public AssetResourceOnDevice(AssetsViewBuilder builder) {
        super(builder);
        List<WebAssetUnit> wuList = getAssets();
        if (wuList != null) {
            // A duplicate assetKey keeps the last unit; a null list leaves the map empty, and the
            // screen then finishes on its first onResume.
            for (WebAssetUnit u : wuList) {
                units.put(u.assetKey, u);
            }
        }
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        String title = getCarContext().getString(R.string.android_auto_missing_assets_title);
        return new MessageTemplate.Builder(title)
                .setHeader(new Header.Builder()
                        .setTitle(getCarContext().getString(R.string.mm_download))
                        .setStartHeaderAction(Action.BACK)
                        .build())
                .setIcon(new CarIcon.Builder(
                        IconCompat.createWithResource(getCarContext(), R.drawable.ivc_download))
                        .build())
                .build();
    }

    @UiThread
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // The callback is registered only while resumed; onResume drops the units completed
        // meanwhile.
        WebAssetManager.INSTANCE.removeCallback(assetCallback);
    }

    @UiThread
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Registering before pruning means a unit that completes right after the check still
        // reaches the callback.
        WebAssetManager.INSTANCE.addCallback(assetCallback);
        units.values().removeIf(WebAssetUnit::isDownloaded);
        if (units.isEmpty())
            finish();
    }

}
