package com.norbetra.antiradar.downloader;

/**
 * One level of the asset list's drill-down: where the list was scrolled to when the level was left.
 */
class NavState {
    final WebAssetUnit selected;
    final boolean atRoot;
    final int position;
    final int offset;

    NavState(WebAssetUnit selected, boolean atRoot, int position, int offset) {
        this.selected = selected;
        this.atRoot = atRoot;
        this.position = position;
        this.offset = offset;
    }
}
