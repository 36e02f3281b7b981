package com.norbetra.antiradar.car.asset;

import androidx.car.app.Screen;
import androidx.lifecycle.DefaultLifecycleObserver;

import com.norbetra.antiradar.downloader.WebAssetUnit;

import java.util.List;

/**
 * A car screen about assets the app still needs; it follows its own lifecycle.
 */
public abstract class AssetScreen extends Screen implements DefaultLifecycleObserver {

    private final AssetsViewBuilder builder;

    protected AssetScreen(AssetsViewBuilder builder) {
        super(builder.carContext);
        this.builder = builder;
        getLifecycle().addObserver(this);
    }

    @SuppressWarnings("unchecked")
    public List<WebAssetUnit> getAssets() {
        return (List<WebAssetUnit>) builder.assets;
    }
}
