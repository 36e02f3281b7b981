package com.norbetra.antiradar.downloader;

/**
 * Kind of a downloadable asset. The order matters: the optional ninth field of a map list line
 * selects values()[n - 1], so 1 is a map and 2 a voice package.
 */
public enum AssetType {
    assetMap,
    assetVoice
}
