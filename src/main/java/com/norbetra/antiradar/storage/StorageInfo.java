package com.norbetra.antiradar.storage;

/**
 * One place where map files can be kept, with its free space in bytes when it was listed.
 */
public class StorageInfo {
    private final String path;
    public final long freeSize;

    public StorageInfo(String path, long freeSize) {
        this.path = path;
        this.freeSize = freeSize;
    }

    public String getPath() {
        return path;
    }
}
