/*
 * Keeps a list of StorageInfo entries built by refresh and matches the writable-folder setting
 * against it to find the current index. start rebuilds the list, reports it, then either reports
 * completion at once or moves the maps to storage 0. moveStorage copies on a new thread and
 * returns to the main thread through MainThreadHandler to switch the setting and the engine's
 * folder, rescan the maps, optionally delete the old copies and report. The moving flag keeps one
 * move at a time.
 */
package com.norbetra.antiradar.storage;

import android.app.Activity;
import android.content.Context;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.common.MovingListener;
import com.norbetra.antiradar.downloader.AssetType;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.MainThreadHandler;

/**
 * Knows the places where map files can live (index 0 is the app's internal folder, then one per
 * external files folder) and moves the downloaded maps between them.
 */
public class StorageManager {

    public interface OnStorageListChangedListener {
        void onStorageListChanged(List<StorageInfo> storages, int currentStorageIndex);
    }

    /** movingFailed code: the copy failed. */
    public static final int MOVE_FAILED_COPY = 1;
    /** movingFailed code: the target has too little free space. */
    public static final int MOVE_FAILED_NO_SPACE = 2;

    private Activity activity;
    private OnStorageListChangedListener listChangedListener;
    private MovingListener movingListener;
    private final List<StorageInfo> storages = new ArrayList<>();
    /**
     * Set when a move starts and cleared on the main thread when its result is handled;
     * moveStorage returns without effect meanwhile.
     */
    private boolean moving;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void setListeners(Activity activity, OnStorageListChangedListener listChangedListener, MovingListener movingListener) {
        this.activity = activity;
        this.listChangedListener = listChangedListener;
        this.movingListener = movingListener;
    }

    /**
     * Lets paths compare equal with or without a trailing slash: "a/b" becomes "a/b/", while
     * "a/b/" stays as is.
     */
    private static String withSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    private static long freeSpace(String path) {
        try {
            File folder = new File(path);
            File existing = folder;
            // A target folder may not exist yet, so free space is measured on its nearest existing
            // ancestor; with none at all the answer is 0.
            while (existing != null && !existing.exists()) {
                existing = existing.getParentFile();
            }
            return existing == null ? 0 : SystemHelper.getFreeSpace(existing.getPath());
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private void refresh() {
        storages.clear();
        String internal = SystemHelper.getAppPhotoPath();
        storages.add(new StorageInfo(internal, freeSpace(internal)));
        Context context = NavApplication.get();
        File[] externalDirs = context.getExternalFilesDirs(null);
        // On Android the returned array may hold null entries for storage that is not available,
        // hence the per-entry check.
        if (externalDirs != null) {
            for (File dir : externalDirs) {
                if (dir != null) {
                    // A ContraCam folder is added under each external files dir, so a dir ending
                    // in "files" yields ".../files/ContraCam/".
                    String path = withSlash(dir.getPath()) + "ContraCam/";
                    storages.add(new StorageInfo(path, freeSpace(path)));
                }
            }
        }
    }

    public List<StorageInfo> getStorages() {
        // Built on first use, then rebuilt only by start and after a move; the live list is
        // returned, so callers see later rebuilds.
        if (storages.isEmpty()) {
            refresh();
        }
        return storages;
    }

    /**
     * Index of the storage that holds the writable folder; 0 when it is none of them.
     */
    public int getCurrentIndex() {
        String current = Setting.getWritableFolder();
        List<StorageInfo> list = getStorages();
        if (current != null && !current.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (withSlash(list.get(i).getPath()).equals(withSlash(current))) {
                    return i;
                }
            }
        }
        // Also 0 when the setting is empty or matches no storage, so an unknown folder is treated
        // as the internal one.
        return 0;
    }

    /**
     * The folder of the current storage, or platformFolder when no storage is known.
     */
    public String getPreferredStoragePath(String platformFolder) {
        List<StorageInfo> list = getStorages();
        if (list.isEmpty()) {
            return platformFolder;
        }
        return list.get(getCurrentIndex()).getPath();
    }

    /**
     * Lists the storages, then moves the maps to the internal folder when they are elsewhere.
     */
    public void start() {
        refresh();
        int current = getCurrentIndex();
        notifyListChanged();
        String writable = Setting.getWritableFolder();
        // current == 0 alone is not enough, since an unknown folder also gives 0; only an unset
        // folder or the internal path itself skips the move.
        if (current == 0 && (writable == null || writable.isEmpty()
                || withSlash(writable).equals(withSlash(storages.get(0).getPath())))) {
            if (movingListener != null) {
                movingListener.movingCompleted(storages.get(0).getPath());
            }
            return;
        }
        moveStorage(0, true);
    }

    private void notifyListChanged() {
        if (listChangedListener != null) {
            listChangedListener.onStorageListChanged(storages, getCurrentIndex());
        }
    }

    /**
     * Copies the writable folder to the storage at index on a worker thread, then makes it the
     * writable folder and registers the maps from there; with deleteOld the old copies of the maps are removed.
     */
    public void moveStorage(final int index, final boolean deleteOld) {
        List<StorageInfo> list = getStorages();
        // Out-of-range indexes and calls during a move are ignored without any callback.
        if (moving || index < 0 || index >= list.size()) {
            return;
        }
        // The source is read from the engine, not from the Setting that getCurrentIndex uses.
        final String from = NavigationEngine.nativeGetWritableFolder();
        final String to = list.get(index).getPath();
        if (from != null && withSlash(from).equals(withSlash(to))) {
            return;
        }
        moving = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int failure = 0;
                try {
                    File source = from == null ? null : new File(from);
                    if (source != null && source.exists()) {
                        // Free space must exceed the maps' size: 500 MB of maps with exactly 500
                        // MB free gives MOVE_FAILED_NO_SPACE. Copying into an existing target
                        // overwrites same-named files.
                        if (freeSpace(to) <= FileCopier.sizeOf(source)) {
                            failure = MOVE_FAILED_NO_SPACE;
                        } else {
                            FileCopier.copyTree(source, new File(to));
                        }
                    } else if (!new File(to).isDirectory() && !new File(to).mkdirs()) {
                        failure = MOVE_FAILED_COPY;
                    }
                } catch (IOException e) {
                    failure = MOVE_FAILED_COPY;
                }
                final int result = failure;
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before any listener runs, so a listener may start another move.
                        moving = false;
                        if (result != 0) {
                            if (movingListener != null) {
                                movingListener.movingFailed(result);
                            }
                            return;
                        }
                        Setting.setWritableFolder(to);
                        NavigationEngine.nativeSetWritableFolder(to);
                        WebAssetManager.nativeRemoveAllImages();
                        WebAssetManager.INSTANCE.scanLocalUnits(AssetType.assetMap, true);
                        // Only the maps leave: the internal folder also holds the voices.
                        if (deleteOld && from != null) {
                            // The units come from the rescan just made, and each one names the old
                            // copy to delete as group/name under the old folder.
                            for (WebAssetUnit unit : WebAssetManager.INSTANCE.getAssetUnits(AssetType.assetMap)) {
                                deleteTree(new File(withSlash(from) + unit.getAssetGroup() + "/" + unit.getAssetName()));
                            }
                        }
                        // Rebuilt so the free sizes reflect the copy and deletions.
                        refresh();
                        notifyListChanged();
                        if (movingListener != null) {
                            movingListener.movingCompleted(to);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Children go first because File.delete removes only empty folders.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
