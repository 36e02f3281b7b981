/*
 * Collects the car context and asset list for an asset screen. Setters return this for chaining,
 * and build always creates an AssetResourceOnDevice whatever downloader type was set.
 */
package com.norbetra.antiradar.car.asset;

import androidx.car.app.CarContext;

import java.util.List;

public class AssetsViewBuilder {

    public enum DownloaderType {FirstLaunch, View}

    final CarContext carContext;
    private DownloaderType downloaderType = null;
    int count = 0;
    List assets;

    public AssetsViewBuilder(CarContext context) {
        this.carContext = context;
    }

    public AssetScreen build() {
        return new AssetResourceOnDevice(this);
    }

    public AssetsViewBuilder setDownloaderType(DownloaderType downloaderType) {
        this.downloaderType = downloaderType;
        return this;
    }

    public AssetsViewBuilder setAssets(List assets) {
        this.assets = assets;
        return this;
    }
}
