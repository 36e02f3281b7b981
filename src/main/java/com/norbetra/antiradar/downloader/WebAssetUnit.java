/*
 * Tracks one downloadable map region or voice package and moves it through queueing, download,
 * checksum, installation and removal. A download runs either through WebAssetDownload or through
 * the system DownloadManager. In the DownloadManager case the download id is saved in Setting
 * under assetKey, so a later instance can resume, install or discard a download left over from an
 * earlier process. Completion arrives through a broadcast receiver, and download progress arrives
 * through a FileObserver on the download folder. Verification and installation run on a worker
 * thread that posts status notifications back through MainThreadHandler. State changes go to the
 * optional storageCallback and to WebAssetManager.INSTANCE, which also provides host switching,
 * the format limit and autoStartUnit for continuing with the next unit.
 */
package com.norbetra.antiradar.downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.FileObserver;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.audio.LanguageState;
import com.norbetra.antiradar.core.IntVoicePhrase;
import com.norbetra.antiradar.core.MapBoundBox;
import com.norbetra.antiradar.core.MapFormat;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.storage.FileCopier;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.MainThreadHandler;

/**
 * Units sort by sortOrder and then by assetKey. compareTo casts its argument to WebAssetUnit, so
 * any other type raises ClassCastException.
 */
public class WebAssetUnit implements Comparable {
    private static final String logTag = DownloadsObserver.class.getSimpleName();
    private static final NavApplication app = NavApplication.get();

    /**
     * Тип картографического архива
     */
    private AssetType assetType;
    /**
     * Уникальное имя картографического актива
     */
    private String assetName;
    /**
     * Уникальное имя группы географических регионов
     */
    private String assetGroup;

    /**
     * Built by joining assetGroup and assetName, so "Europe" and "France" give "EuropeFrance". The
     * key is the identity used by equals and hashCode, the Setting key for the saved download id,
     * and the voice id passed to the navigation engine.
     */
    public String assetKey;
    public String title;
    public String version;
    /**
     * The path builders join rootDir directly to the group, so it must end with a separator:
     * "/data/maps/" gives "/data/maps/Europe/France/map.dat".
     */
    private String rootDir;

    //---------------------------------------------------------------------
    // Состояние и поведение

    private WebAssetState state;
    private boolean autoRenew;
    private boolean showMessageOnInstall;
    private boolean keepFiles;
    // tell if there is any map installed for this region
    private boolean downloaded;
    /**
     * True only while the worker thread runs the checksum step; cancel does nothing during that
     * window.
     */
    private boolean verifying;
    /**
     * Set to true after a SecurityException in enqueueDownload, and nothing here sets it back.
     * From then on, downloads for this object go to the cache folder and installation copies the
     * file instead of renaming it.
     */
    private boolean useAltStorage = false;
    /**
     * Set on the calling thread before the install worker starts, and cleared on the worker when
     * it finishes.
     */
    private boolean installing = false;
    /**
     * Filled once at construction; isActiveVoice queries the navigation engine and does not read
     * this field.
     */
    private boolean activeVoice = false; // voice pack currently selected for use in navigation

    // vars for checking FS observer updates so we won't freeze UI thread
    static long observerEventCount = 0; // flowing counter to divide messages to UI using division reminder
    private int prevProgress;
    private int targetProgress;

    private long fileSize;
    /**
     * Holds a fraction from 0 to 1 while a DownloadManager download is in progress, 100 during the
     * checksum step, and 0 once that step ends or the state is reset.
     */
    public float progress;
    public int sortOrder;
    public int priority;
    private int installedMajor;
    private int installedMinor;
    private int remoteMajor; // major map version available for download
    private int remoteMinor; // minor map version available for download
    private int formatMajor; // major map version format
    private int formatMinor; // minor map version format
    /**
     * Zero means no system download. Nonzero values are mirrored in Setting under assetKey.
     */
    private long downloadId;
    private boolean cancelRequested;
    private int retryCounter;
    //counter for download retries
    private boolean legacyMode;
    private FileObserver downloadObserver;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver completionReceiver;
    /**
     * Replaced on every startDownload call. onDownloadComplete restarts it instead of installing
     * while it reports not ready.
     */
    private WebAssetDownload download;

    // callback
    WebAssetManager.StorageCallback storageCallback;

    /**
     * C-tor
     *
     * @param assetType тип картографического актива
     * @param assetGroup имя группы географических регионов
     * @param assetName уникальное имя картографического актива
     * @param rootDir корневой каталог для сохранения картографического актива
     *
     */
    public WebAssetUnit(AssetType assetType, String assetGroup, String assetName, String rootDir) {
        this.assetType = assetType;
        legacyMode = false;
        retryCounter = 0;
        // isLegacyMode always returns true, so every unit starts with legacyMode set.
        if (isLegacyMode())
            legacyMode = true;
        this.assetGroup = assetGroup;
        this.assetName = assetName;
        this.rootDir = rootDir;
        // assetKey must be set before isActiveVoice and the Setting lookup below, because both
        // read it.
        this.assetKey = assetGroup + assetName;
        this.activeVoice = isActiveVoice();
        state = WebAssetState.StateNone;
        // Zero means no download was saved for this key, so the status checks below are skipped.
        downloadId = Setting.loadLongOrZero(assetKey);
        if (downloadId != 0) {
            // The status is "" when the cursor is null or the id has no row. None of the branches
            // match that value, so the saved id stays in place.
            String status = queryDownloadStatus(false);
            if (status.equalsIgnoreCase("STATUS_SUCCESSFUL")) {
                Setting.setLong(assetKey, 0);
                // The download finished while no instance was watching it. Installation runs only
                // when map.dat is absent from the asset folder.
                File mapFile = new File(getMapFilePath());
                if (!mapFile.exists()) {
                    onDownloadComplete();
                }
            } else if (status.equalsIgnoreCase("STATUS_RUNNING")) {
                // Reattaches the receiver and the observer so that completion and progress of the
                // running download are handled again.
                registerDownloadReceiver();
                startWatchingDownloads();
                state = WebAssetState.StateDownloading;
                notifyStatusChanged();
            } else if (status.equalsIgnoreCase("STATUS_FAILED") ||
                    status.equalsIgnoreCase("STATUS_PENDING") ||
                    status.equalsIgnoreCase("STATUS_PAUSED")) {
                // A failed, pending or paused leftover is forgotten and removed from the system
                // queue, not resumed.
                Setting.setLong(assetKey, 0);
                DownloadManager downloadManager = getDownloadManager();
                downloadManager.remove(downloadId);
            }
        }
    }

    //---------------------------------------------------------------------

    private void clearAssetFiles() {
        // Uses withTrailingSlash, so rootDir and assetGroup need no trailing separator here. The
        // group folder is handled before the asset folder inside it. An IOException is swallowed,
        // so startDownload continues anyway.
        File rootDir = new File(SystemHelper.withTrailingSlash(this.rootDir) + assetGroup);
        File assetDir = new File(SystemHelper.withTrailingSlash(this.rootDir) + SystemHelper.withTrailingSlash(assetGroup) + assetName);
        try {
            SystemHelper.ensureDirectory(rootDir);
            SystemHelper.ensureDirectory(assetDir);
        } catch (IOException e) {
            // ignored
        }
    }

    private String readStatus(Cursor c) {
        String result = "";
        // Turns the integer status into the constant's name so callers can compare strings. Any
        // unlisted value yields "", which no caller's branch matches. The cursor must already be
        // on a row.
        int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int status = c.getInt(statusIndex);
        int reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
        c.getInt(reasonIndex);
        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                result = "STATUS_SUCCESSFUL";
                break;
            case DownloadManager.STATUS_PAUSED:
                result = "STATUS_PAUSED";
                break;
            case DownloadManager.STATUS_PENDING:
                result = "STATUS_PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                result = "STATUS_RUNNING";
                break;
            case DownloadManager.STATUS_FAILED:
                result = "STATUS_FAILED";
                break;
            default:
        }
        return result;
    }

    //---------------------------------------------------------------------
    // Voice stub flags and phrases
    //---------------------------------------------------------------------

    /***
     * "03" voice flag control, clears it to false
     *
     * @param assetType voice asset type
     */
    public static void clear03VoiceFlag(AssetType assetType) {
        // The setting key is the enum constant name plus a suffix, here "assetVoice03". Calls with
        // non-voice types change nothing.
        if (assetType != AssetType.assetVoice)
            return;
        Setting.setBoolean(AssetType.assetVoice.name() + "03", false);
    }

    /***
     * PavelVoice flag control, sets it to true
     * @param assetType voice asset type
     */
    public static void setPavelVoiceFlag(AssetType assetType) {
        if (assetType != AssetType.assetVoice)
            return;
        // Uses the key "assetVoicePavelVoice". The voice package installer clears this flag after
        // a successful install of an asset named PavelVoice.
        Setting.setBoolean(AssetType.assetVoice.name() + "PavelVoice", true);
    }

    /***
     * PavelVoice flag control, clears it to false
     * @param assetType voice asset type
     */
    public static void clearPavelVoiceFlag(AssetType assetType) {
        if (assetType != AssetType.assetVoice)
            return;
        Setting.setBoolean(AssetType.assetVoice.name() + "PavelVoice", false);
    }

    /***
     * "03" voice flag reader
     *
     * @param assetType voice asset type
     * @return true if flag is on, false for other asset types
     */
    public static boolean is03VoiceFlagSet(AssetType assetType) {
        if (assetType != AssetType.assetVoice)
            return false;
        return Setting.isFlagOn(AssetType.assetVoice.name() + "03");
    }

    /***
     * PavelVoice flag reader
     *
     * @param assetType voice asset type
     * @return true if flag is off, false for other asset types
     */
    public static boolean isPavelVoiceFlagSet(AssetType assetType) {
        if (assetType != AssetType.assetVoice)
            return false;
        return Setting.isFlagOff(AssetType.assetVoice.name() + "PavelVoice");
    }

    //---------------------------------------------------------------------

    private String getDownloadDir() {
        String dir;
        // With alternate storage, the cache folder path is returned unchanged and becomes the
        // folder the FileObserver watches. Otherwise the result is the asset folder, such as
        // "/data/maps/Europe/France/".
        if (useAltStorage) {
            dir = SystemHelper.getCacheDirPath();
            return String.format(Locale.US,  "%s",  dir);
        }
        return String.format(Locale.US, "%s%s/%s/", rootDir, assetGroup, assetName);
    }

    private String getDownloadFilePath() {
        String filePath;
        if (useAltStorage) {
            filePath = SystemHelper.getCacheDirPath();
            // The cache path is joined to "download.dat" without adding a separator, so it must
            // end with one. The map and package paths always stay under rootDir, which is why
            // installation from the cache folder copies instead of renaming.
            return String.format(Locale.US, "%s%s", filePath, "download.dat");
        }
        return String.format(Locale.US, "%s%s/%s/%s", rootDir, assetGroup, assetName,
                "download.dat");
    }

    private String getMapFilePath() {
        return String.format(Locale.US, "%s%s/%s/%s", rootDir, assetGroup, assetName, "map.dat");
    }

    private String getPackageFilePath() {
        return String.format(Locale.US, "%s%s/%s/%s", rootDir, assetGroup, assetName,
                "package.vpk");
    }

    /**
     * May return null. enqueueDownload checks for that before enqueueing.
     */
    private DownloadManager getDownloadManager() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void stopWatchingDownloads() {
        // Clearing the field makes repeated calls no-ops.
        if (downloadObserver == null)
            return;
        downloadObserver.stopWatching();
        downloadObserver = null;
    }

    private void unregisterReceivers() {
        // Nulling each field after unregistering makes a second call a no-op.
        if (downloadReceiver != null) {
            app.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (completionReceiver != null) {
            app.unregisterReceiver(completionReceiver);
            completionReceiver = null;
        }
    }

    private void advanceRetryCounter() {
        // Because isLegacyMode returns true, this returns before counting.
        if (isLegacyMode())
            return;
        // When counting does run, legacyMode toggles on the third, sixth, ninth retry and so on,
        // so the counter reaching 3 switches the method and 6 switches it back.
        retryCounter++;
        // switch the download method after every third retry
        if (retryCounter % 3 == 0)
            legacyMode = !legacyMode;
    }

    void setStorageCallback(WebAssetManager.StorageCallback storageCallback) {
        this.storageCallback = storageCallback;
    }

    private void notifyStatusChanged() {
        // status was changed - let's refresh our UI
        ArrayList<WebAssetManager.StorageCallbackData> data = new ArrayList<>();
        data.add(new WebAssetManager.StorageCallbackData(this.assetKey, state, 0, false));
        if (storageCallback != null)
            storageCallback.onStatusChanged(data);
        // The manager is notified even when no storageCallback is set. The true flag separates
        // status changes from progress updates, which pass false.
        WebAssetManager.INSTANCE.notifyAssetCallbacks(this, true);
    }

    protected void notifyProgress() {
        if (storageCallback != null) {
            // Passes the constants 50 and 250, not the progress field.
            storageCallback.onProgress(assetKey, 50, 250);
        }
        WebAssetManager.INSTANCE.notifyAssetCallbacks(this, false);
    }

    private long enqueueDownload(Context context) {
        // Removes any leftover file so DownloadManager writes to an empty destination.
        deleteDownloadFile();
        Uri uri = Uri.parse(download.getUrl());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        String title = "download.dat";
        request.setTitle(title);
        request.setVisibleInDownloadsUi(true);
        // Allows the download over both mobile and Wi-Fi networks.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                DownloadManager.Request.NETWORK_WIFI);
        String notificationText = context.getString(R.string.app_name) + " - maps and data.";
        request.setDescription(notificationText);
        File downloadFile = new File(getDownloadFilePath());
        Uri downloadUri = Uri.fromFile(downloadFile);
        // The destination is the asset folder, or the cache folder if an earlier SecurityException
        // already set useAltStorage.
        request.setDestinationUri(downloadUri);
        long enqueueResult = 0;
        try {
            DownloadManager downloadManager = getDownloadManager();
            if (downloadManager != null) {
                enqueueResult = downloadManager.enqueue(request);
                // Saving the id lets the constructor of a later instance find this download again.
                Setting.setLong(assetKey, enqueueResult);
            }
        } catch (SecurityException se) {
            // The flag is set before deleteDownloadFile and getDownloadFilePath run, so both
            // already resolve to the cache folder for the second attempt.
            useAltStorage = true;
            deleteDownloadFile();
            Uri altUri = Uri.parse(download.getUrl());
            DownloadManager.Request altRequest = new DownloadManager.Request(altUri);
            String altTitle = "download.dat";
            altRequest.setTitle(altTitle);
            altRequest.setVisibleInDownloadsUi(true);
            altRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                    DownloadManager.Request.NETWORK_WIFI);
            String altNotificationText = context.getString(R.string.app_name) + " - maps and data.";
            altRequest.setDescription(altNotificationText);
            File downloadFile1 = new File(getDownloadFilePath());
            Uri downloadUri1 = Uri.fromFile(downloadFile1);
            altRequest.setDestinationUri(downloadUri1);
            try {
                DownloadManager downloadManager = getDownloadManager();
                if (downloadManager != null) {
                    enqueueResult = downloadManager.enqueue(altRequest);
                    Setting.setLong(assetKey, enqueueResult);
                }
            } catch (SecurityException | IllegalArgumentException ex) {
                // If the retry also fails, the toast shows the first SecurityException, not the
                // second exception.
                UIHelper.showShortToast(context, se.toString());
            }
        } catch (IllegalArgumentException ex) {
            UIHelper.showShortToast(context, ex.toString());
        }
        // Returns 0 when enqueueing failed or the manager was null; startDownload treats 0 as not
        // enqueued.
        return enqueueResult;
    }

    private boolean isUpdateAvailable() {
        boolean updateAvailable = false;
        // Only installed units in StateDownloaded are checked.
        if (this.isDownloaded() && (this.state == WebAssetState.StateDownloaded)) {
            // forbid to refresh if remote has no version info available
            if ((this.remoteMajor == 0) && (this.remoteMinor == 0))
                return false;
            // Any difference counts, not just a newer remote: installed 3.2 with remote 3.1 gives
            // true, and remote 0.0 gives false through the check above.
            if ((this.installedMajor != this.remoteMajor) ||
                    (this.installedMinor != this.remoteMinor))
                updateAvailable = true;
        }
        return updateAvailable;
    }

    void markDownloaded() {
        // downloaded must be set before refreshFileSize, which returns early while it is false.
        this.downloaded = true;
        this.state = WebAssetState.StateDownloaded;
        refreshFileSize();
    }

    private boolean isLegacyMode() {
        return true;
    }

    private void refreshFileSize() {
        // do not calculate if we dont have downloaded package yet
        if (!this.isDownloaded())
            return; 
        // For maps, fileSize keeps its old value when map.dat is missing.
        if (this.assetType == AssetType.assetMap) {
            File mapFile = new File(getMapFilePath());
            if (mapFile.exists())
                setFileSize(mapFile.length());
        } else if (this.assetType == AssetType.assetVoice) {
            // For voice assets, the size comes from the native side for the files of the package.
            setFileSize(WebAssetManager.nativeGetPackageFilesSize(getPackageFilePath()));
        }
    }

    private void startWatchingDownloads() {
        // Watches the same folder the download is written to, which is the cache folder under
        // alternate storage.
        String downloadDirPath = getDownloadDir();
        downloadObserver = new DownloadsObserver(downloadDirPath);
        downloadObserver.startWatching();
    }

    /**
     * The completion broadcast covers every system download, so only a matching id is handled; the
     * receiver and observer are torn down once the broadcast for this id arrives.
     */
    private void registerDownloadReceiver() {
        IntentFilter completionFilter =
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras give -1.
                long id1 = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == id1) {
                    // Re-queries the status of this unit's own id instead of trusting the
                    // broadcast.
                    String status = queryDownloadStatus(false);
                    if (status.equalsIgnoreCase("STATUS_SUCCESSFUL")) {
                        // Success starts the background install; the saved id is cleared right
                        // after, without waiting for the install.
                        onDownloadComplete();
                    } else if (status.equalsIgnoreCase("STATUS_FAILED")) {
                        DownloadManager downloadManager = getDownloadManager();
                        downloadManager.remove(downloadId);
                        onDownloadFailed(false);
                    } else if (status.equalsIgnoreCase("STATUS_PENDING")) {
                        DownloadManager downloadManager = getDownloadManager();
                        downloadManager.remove(downloadId);
                        onDownloadFailed(false);
                    } else if (status.equalsIgnoreCase("STATUS_PAUSED")) {
                        DownloadManager downloadManager = getDownloadManager();
                        downloadManager.remove(downloadId);
                        onDownloadFailed(false);
                    } else {
                        // Any other status, including "" when the row is gone, only removes the
                        // entry and leaves the state without a failure callback.
                        DownloadManager downloadManager = getDownloadManager();
                        downloadManager.remove(downloadId);
                    }
                    // Clears the saved id and tears down the receiver and the observer after any
                    // outcome for this id.
                    Setting.setLong(assetKey, 0);
                    unregisterReceivers();
                    stopWatchingDownloads();
                }
            }
        };
        app.registerReceiver(downloadReceiver, completionFilter);
    }

    //---------------------------------------------------------------------

    private void verifyAndInstallMap() {
        // Set before the worker starts, so isInstalling reports true as soon as this method
        // returns.
        installing = true;
        Runnable verifyRunnable = new Runnable() {
            @Override
            public void run() {
                verifying = true;
                // The UI sees 100 through the posted notification while the checksum runs.
                progress = 100;
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatusChanged();
                    } // update progress to 100% here
                });
                // The checksum is taken on download.dat, wherever it lives, before anything
                // installed is touched.
                final boolean verificationFailed = !WebAssetManager.nativeVerifyImageChecksum(
                        getDownloadFilePath());
                progress = 0;
                verifying = false;
                if (verificationFailed) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // clearFlags is false because the old map is still in place at this
                            // point, so the downloaded flag is kept.
                            onDownloadFailed(false);
                        }
                    });
                    installing = false;
                    return;
                }
                MapFormat filemf = WebAssetManager.nativeGetMapFormatVersion(getDownloadFilePath());
                int maxFormat = WebAssetManager.INSTANCE.getMinFormat();
                // A file whose major format exceeds the value from getMinFormat is rejected: with
                // 5 from the manager, format 6 fails and 5 passes. The minor format is not
                // checked.
                if (maxFormat < filemf.getMajor()) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDownloadFailed(false);
                        }
                    });
                    installing = false;
                    return;
                }

                // The old image is removed from the native side before its file is deleted. From
                // here on a failure leaves no installed map.
                WebAssetManager.nativeRemoveImage(assetGroup, assetName, getMapFilePath());
                deleteMapFile();
                boolean isRenamed = false;
                File downloadedMap = new File(getDownloadFilePath());
                File map = new File(getMapFilePath());

                // From the cache folder the file is copied and the cache copy is always deleted in
                // finally. Otherwise download.dat is renamed to map.dat in the same folder.
                if (useAltStorage) {
                    try {
                        FileCopier.copy(downloadedMap, map);
                        isRenamed = true;
                    } catch (IOException ioe2) {
                        isRenamed = false;
                    } finally {
                        deleteDownloadFile();
                    }
                } else {
                    isRenamed = downloadedMap.renameTo(map);
                }

                // On success the new image is registered, the flags are set, versions are read
                // from the new map.dat, and refreshStatus may mark an update if remote versions
                // differ.
                if (isRenamed) {
                    WebAssetManager.nativeAddImage(assetGroup, assetName, getMapFilePath());
                    markDownloaded();
                    loadVersionInfo();
                    refreshStatus();
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyStatusChanged();
                            if (showMessageOnInstall) {
                                showRestartMessage();
                            }
                            // Runs on the main thread to continue with the next queued unit.
                            WebAssetManager.INSTANCE.autoStartUnit();
                        }
                    });
                } else {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // clearFlags is true because the old map was already deleted, so the
                            // unit must stop reporting itself as downloaded.
                            onDownloadFailed(true);
                        }
                    });
                }
                // Cleared on the worker, so it can turn false before the posted runnables run.
                installing = false;
            }
        };
        Thread verifyThread = new Thread(verifyRunnable);
        verifyThread.start();
    }

    private void verifyAndInstallPackage() {
        installing = true;
        Runnable verifyRunnable = new Runnable() {
            @Override
            public void run() {
                verifying = true;
                progress = 100;
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatusChanged();
                    } // update progress to 100% here
                });
                final boolean verificationFailed = !WebAssetManager.nativeVerifyPackageChecksum(
                        getDownloadFilePath());
                progress = 0;
                verifying = false;
                if (verificationFailed) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDownloadFailed(false);
                        }
                    });
                    installing = false;
                    return;
                }
                // The old phrases and package are removed before the new package is moved into
                // place. Failures after this point therefore pass clearFlags true.
                deleteVoicePhrases();
                deletePackageFile();
                boolean isRenamed = false;
                File downloadedPack = new File(getDownloadFilePath());
                File pack = new File(getPackageFilePath());
                if (useAltStorage) {
                    try {
                        FileCopier.copy(downloadedPack, pack);
                        isRenamed = true;
                    } catch (IOException ioe2) {
                        isRenamed = false;
                    } finally {
                        deleteDownloadFile();
                    }
                } else {
                    isRenamed = downloadedPack.renameTo(pack);
                }
                if (isRenamed) {
                    boolean isUnpacked =
                            WebAssetManager.nativeUnpackPackage(getPackageFilePath());
                    if (isUnpacked) {
                        markDownloaded();
                        loadVersionInfo();
                        refreshStatus();
                        // Installing any voice clears the "03" flag; the PavelVoice flag is
                        // cleared only for an asset with that name, compared case-insensitively.
                        clear03VoiceFlag(AssetType.assetVoice);
                        if (assetName.equalsIgnoreCase("PavelVoice"))
                            clearPavelVoiceFlag(AssetType.assetVoice);
                        AudioEngine engine = AudioEngine.INSTANCE;
                        // The audio engine is stopped and loaded with this voice on the worker
                        // thread, with the language taken from assetGroup.
                        engine.stop();
                        engine.loadVoice(getLanguageState(), assetKey);
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyStatusChanged();
                                if (showMessageOnInstall) {
                                    showRestartMessage();
                                }
                                WebAssetManager.INSTANCE.autoStartUnit();
                            }
                        });
                    } else {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDownloadFailed(true);
                            }
                        });
                    }
                } else {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onDownloadFailed(true);
                        }
                    });
                }
                installing = false;
            }
        };
        Thread verifyThread = new Thread(verifyRunnable);
        verifyThread.start();
    }

    protected void onDownloadComplete() {
        // An unfinished WebAssetDownload is restarted instead of installed. When download is null,
        // as after a resume from the constructor, verification starts directly.
        if (download != null && !download.isReady()) {
            // restart the download
            download.start();
            return;
        }
        // Asset types other than map and voice do nothing here.
        if (this.assetType == AssetType.assetMap) {
            verifyAndInstallMap();
        } else if (this.assetType == AssetType.assetVoice) {
            verifyAndInstallPackage();
        }
    }

    protected void onDownloadFailed(boolean clearFlags) {
        // The partial file is deleted and the state rolled back before the host switch and retry
        // count. autoStartUnit runs last, after the UI is notified.
        deleteDownloadFile();
        resetState();
        WebAssetManager mgr = WebAssetManager.INSTANCE;
        mgr.switchHost();
        advanceRetryCounter();
        if (clearFlags) {
            this.state = WebAssetState.StateNone; // so isDownloaded returns false
            this.downloaded = false;
        }
        notifyStatusChanged();
        mgr.autoStartUnit();
    }

    private void deleteDownloadFile() {
        File downloadFile = new File(getDownloadFilePath());
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
    }

    private void resetState() {
        progress = 0;
        // Also clears the saved download id, so a later instance will not try to resume it.
        Setting.setLong(assetKey, 0);
        // Downloading and queued states fall back to StateNone, their update variants to
        // StateDownloadedNeedUpdate, and every other state, including StateDownloaded, to
        // StateNone.
        switch (state) {
            case StateDownloading:
                state = WebAssetState.StateNone;
                break;
            case StateUpdateDownloading:
                state = WebAssetState.StateDownloadedNeedUpdate;
                break;
            case StateQueue:
                state = WebAssetState.StateNone;
                break;
            case StateUpdateQueue:
                state = WebAssetState.StateDownloadedNeedUpdate;
                break;
            default:
                state = WebAssetState.StateNone;
                break;
        }
        refreshStatus();
    }

    //---------------------------------------------------------------------
    // functional methods
    //---------------------------------------------------------------------

    void loadVersionInfo() {
        // Reads both the content version and the format version from the installed file, so it
        // must run after the file has been moved or unpacked. isUpdateAvailable compares the
        // result with the remote versions set through the setters.
        if (this.assetType == AssetType.assetMap) {
            MapFormat installedMF = WebAssetManager.nativeGetMapVersion(getMapFilePath());
            MapFormat fileMF = WebAssetManager.nativeGetMapFormatVersion(getMapFilePath());
            installedMajor = installedMF.getMajor();
            installedMinor = installedMF.getMinor();
            formatMajor = fileMF.getMajor();
            formatMinor = fileMF.getMinor();
        } else if (this.assetType == AssetType.assetVoice) {
            MapFormat installedMF = WebAssetManager.nativeGetPackageVersion(getPackageFilePath());
            MapFormat fileMF = WebAssetManager.nativeGetPackageFormatVersion(getPackageFilePath());
            installedMajor = installedMF.getMajor();
            installedMinor = installedMF.getMinor();
            formatMajor = fileMF.getMajor();
            formatMinor = fileMF.getMinor();
        }
    }

    public LanguageState getLanguageState() {
        LanguageState result;
        // Group names match case-insensitively. Any unknown group falls back to English.
        if (assetGroup.equalsIgnoreCase("RussianVoice"))
            result = new LanguageState("ru", "Русский");
        else if (assetGroup.equalsIgnoreCase("EnglishVoice"))
            result = new LanguageState("en", "English");
        else if (assetGroup.equalsIgnoreCase("DeutschVoice"))
            result = new LanguageState("de", "Deutsch");
        else if (assetGroup.equalsIgnoreCase("UkrainianVoice"))
            result = new LanguageState("uk", "Українська мова");
        else
            result = new LanguageState("en", "English");
        return result;
    }

    public void startDownload() {
        // Prepares the group and asset folders before anything is written there.
        this.clearAssetFiles();
        download = new WebAssetDownload(this);
        if (legacyMode) {
            download.start();
        } else {
            // DownloadManager path; with legacyMode set by the constructor this branch is not
            // taken here.
            downloadId = enqueueDownload(NavApplication.get().getApplicationContext());
            // Returns without changing the state or notifying, so the unit stays in its current
            // state.
            if (downloadId == 0) // download could not be enqueued
                return;
            String status = queryDownloadStatus(false);
            // A download that is already failed or paused right after enqueueing is removed and
            // forgotten, again without a state change.
            if (status.equalsIgnoreCase("STATUS_FAILED") ||
                    status.equalsIgnoreCase("STATUS_PAUSED")) {
                DownloadManager downloadManager = getDownloadManager();
                downloadManager.remove(downloadId);
                Setting.setLong(assetKey, 0);
                return;
            }
            registerDownloadReceiver();
            startWatchingDownloads();
        }
        // Queued and fresh units become StateDownloading, update variants become
        // StateUpdateDownloading, and other states stay as they are.
        if (state == WebAssetState.StateNone)
            state = WebAssetState.StateDownloading;
        else if (state == WebAssetState.StateDownloadedNeedUpdate)
            state = WebAssetState.StateUpdateDownloading;
        else if (state == WebAssetState.StateQueue)
            state = WebAssetState.StateDownloading;
        else if (state == WebAssetState.StateUpdateQueue)
            state = WebAssetState.StateUpdateDownloading;
        this.notifyStatusChanged();
    }

    public void cancel() {
        // Only the checksum step blocks cancelling; installing is not checked here.
        if (verifying)
            return;
        if (legacyMode) {
            if (download != null)
                download.cancel();
        } else {
            DownloadManager downloadManager = getDownloadManager();
            downloadManager.remove(downloadId);
            unregisterReceivers();
            stopWatchingDownloads();
        }
        // Rolls the state back like a failure, but does not delete download.dat or call
        // autoStartUnit.
        resetState();
        this.notifyStatusChanged();
        WebAssetManager.INSTANCE.switchHost();
        advanceRetryCounter();
    }

    public MapBoundBox getRegionBBox()
    {
        // The region key joins group and name the same way as assetKey.
        return NavigationEngine.nativeGetRegionBBox(assetGroup + assetName);
    }
    
    public void setRemoteMajor(int remoteMajor) { this.remoteMajor = remoteMajor; }

    public void setRemoteMinor(int remoteMinor) { this.remoteMinor = remoteMinor; }

    public boolean isAutoRenew() { return autoRenew; }

    public void setAutoRenew(boolean autoRenew) {this.autoRenew = autoRenew; }

    public boolean isDownloaded() {
        return this.downloaded;
    }

    private void showRestartMessage() {
        Context context = NavApplication.get().getApplicationContext();
        String restartMessage = context.getString(R.string.ResetAppAfterMapInstall);
        UIHelper.showShortToast(NavApplication.get().getApplicationContext(), restartMessage);
    }

    boolean containsPoint(MapPoint coords) {
        // The native call takes longitude before latitude.
        return NavigationEngine.nativeIsRegionContainsPoint(assetGroup + assetName, coords.getLon(),
                coords.getLat());
    }

    public void deleteMapFile() {
        File mapFile = new File(this.getMapFilePath());
        if (mapFile.exists())
            mapFile.delete();
    }

    public void deletePackageFile() {
        File packFile = new File(this.getPackageFilePath());
        if (packFile.exists())
            packFile.delete();
    }

    public void deleteAssetFiles() {
        // Removes installed content only; download.dat is left alone.
        if (this.assetType == AssetType.assetMap) {
            deleteMapFile();
        } else if (this.assetType == AssetType.assetVoice) {
            deletePackageFile();
            deleteVoicePhrases();
        }
    }

    public void remove2() {
        if (this.assetType == AssetType.assetMap) {
            // For maps, the image is unregistered natively before its file is deleted. The state
            // then clears and the queue continues.
            WebAssetManager.nativeRemoveImage(assetGroup, assetName, getMapFilePath());
            deleteAssetFiles();
            this.state = WebAssetState.StateNone; // so isDownloaded returns false
            this.downloaded = false;
            WebAssetManager.INSTANCE.autoStartUnit();
            this.notifyStatusChanged();
        } else if (this.assetType == AssetType.assetVoice) {
            deleteAssetFiles();
            // Clears the native voice id and reloads audio; the engine is then stopped and
            // reloaded again after the status update.
            setActiveVoice(false);
            this.state = WebAssetState.StateNone; // so isDownloaded returns false
            this.downloaded = false;
            WebAssetManager.INSTANCE.autoStartUnit();
            this.notifyStatusChanged();
            AudioEngine engine = AudioEngine.INSTANCE;
            engine.stop();
            engine.reload();
        }
    }

    public void deleteVoicePhrases() {
        for (IntVoicePhrase vp : IntVoicePhrase.values()) {
            // Builds one path per phrase id with the .m4a extension inside the asset folder;
            // phrases without a file are skipped.
            File phraseFile = new File(String.format(Locale.US,
                            "%s%s/%s/%s", rootDir, assetGroup, assetName,
                    vp.getIdString() + ".m4a"));
            if (phraseFile.exists()) {
                phraseFile.delete();
            }
        }
    }

    public void setRootDir(String rootDir) { this.rootDir = rootDir; }
    public String getRootDir() { return rootDir; }

    public boolean isShowMessageOnInstall() { return showMessageOnInstall; }

    public void setShowMessageOnInstall(boolean showMessageOnInstall) {
        this.showMessageOnInstall = showMessageOnInstall;
    }

    @Override
    public int compareTo(Object object) {
        // A null argument passes the cast but fails in compareByIndex when sortOrder is read.
        WebAssetUnit another = (WebAssetUnit) object;
        return this.compareByIndex(another);
    }

    public int compareByIndex(WebAssetUnit another) {
        // Lower sortOrder sorts first: 2 against 5 gives -3. Equal orders fall back to comparing
        // assetKey strings.
        int comp = this.sortOrder - another.sortOrder;
        if (comp != 0)
            return comp;
        return this.assetKey.compareTo(another.assetKey);
    }

    public void refreshStatus() {
        // if installed and our native-backed info does not match remote versions
        // let's change status to available update
        if (this.isUpdateAvailable()) {
            // Only ever moves the state to StateDownloadedNeedUpdate; it never moves it back.
            this.state = WebAssetState.StateDownloadedNeedUpdate;
        }
    }

    public void setCancelRequested(boolean cancelRequested) {
        this.cancelRequested = cancelRequested;
    }

    public WebAssetState getState() { return state; }

    public boolean isActive() { return this.state != WebAssetState.StateNone; }

    boolean isQueued() {
        return (this.state == WebAssetState.StateQueue) || (this.state == WebAssetState.StateUpdateQueue);
    }

    boolean isDownloading() {
        return (this.state == WebAssetState.StateDownloading) || (this.state == WebAssetState.StateUpdateDownloading);
    }

    public boolean isInstalling() {
        return installing;
    }

    public void enqueueForDownload() {
        // A new unit is queued, and an installed unit needing an update gets the update queue
        // state. Other states are left unchanged but are still notified.
        if (this.state == WebAssetState.StateNone)
            this.state = WebAssetState.StateQueue;
        else if (this.needsUpdate())
            this.state = WebAssetState.StateUpdateQueue;
        this.notifyStatusChanged();
    }

    boolean needsUpdate() {
        return this.isDownloaded() && (this.state == WebAssetState.StateDownloadedNeedUpdate);
    }

    public long getFileSize() { return this.fileSize; }

    public void setFileSize(long size) { this.fileSize = size; }

    public AssetType getAssetType() { return assetType; }

    public void setActiveVoice(boolean activeVoice) {
        this.activeVoice = activeVoice;
        // For maps, only the field is stored.
        if (assetType == AssetType.assetMap)
            return;
        if (assetType == AssetType.assetVoice) {
            // Deactivating passes an empty id. Either way the audio engine reloads.
            NavigationEngine.nativeSetUseVoiceId(activeVoice ? assetKey : "");
            AudioEngine engine = AudioEngine.INSTANCE;
            engine.reload();
            // Activating a voice also turns voice output on; deactivating leaves that setting
            // unchanged.
            if (activeVoice) {
                Setting.setVoiceEnabled(true);
            }
        }
    }

    public boolean isActiveVoice() {
        if (assetType == AssetType.assetVoice) {
            // Asks the navigation engine for the current voice id and compares it with assetKey,
            // ignoring case.
            return assetKey.equalsIgnoreCase(NavigationEngine.nativeGetUseVoiceId());
        }
        return false;
    }

    /**
     * If object represents the same asset, returns true.
     *
     * @param obj object to test
     * @return true if objects have equal assetKey fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        WebAssetUnit other = (WebAssetUnit) obj;
        // Equality depends only on assetKey, so group "AB" with name "C" equals group "A" with
        // name "BC", since both give "ABC".
        return this.assetKey.equals(other.assetKey);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same key.
        return this.assetKey.hashCode();
    }

    public String getAssetName() { return assetName; }

    public String getAssetGroup() { return assetGroup; }

    public void setTargetProgress(int targetProgress) { this.targetProgress = targetProgress; }

    public int getTargetProgress() { return targetProgress; }

    public void setPrevProgress(int prevProgress) { this.prevProgress = prevProgress; }

    public int getPrevProgress() { return prevProgress; }
    
    public int getFormatMajor() { return formatMajor; }

    public int getFormatMinor() { return formatMinor; }
    //---------------------------------------------------------------------

    public boolean isKeepFiles() { return keepFiles; }

    public void setKeepFiles(boolean keepFiles) { this.keepFiles = keepFiles; }

    public boolean isVerifying() { return this.verifying; }

    //---------------------------------------------------------------------
    // Download process observer
    //---------------------------------------------------------------------

    private class DownloadsObserver extends FileObserver {
        /**
         * Several event kinds are subscribed, but onEvent acts only on MODIFY.
         */
        private static final int flags = FileObserver.MODIFY |
                FileObserver.CLOSE_WRITE | FileObserver.OPEN |
                FileObserver.MOVED_FROM | FileObserver.DELETE;
        public DownloadsObserver(String path) {
            super(path, flags);
        }

        @Override
        public void onEvent(int event, String path) {
            // A null path comes with events on the watched folder itself.
            if (path == null) {
                return;
            }
            // The path is relative to the watched folder, so only the download file in that folder
            // counts.
            if (path.equalsIgnoreCase("download.dat")) {
                if (event != FileObserver.MODIFY) // not useful for incrementing
                    return; // exit
                // refresh progress only on every 50th write to keep the UI thread responsive
                if (++observerEventCount % 50 != 0)
                    return; // exit
                // first update current progress
                queryDownloadStatus(true); // this will update outer variable 'progress'
                // call UI thread to refresh asset overview controller
                MainThreadHandler.post(new Runnable() {
                    // The progress read on the observer thread is announced on the main thread.
                    @Override
                    public void run() {
                        notifyProgress();
                    }
                });
            }
        }
    }

    //---------------------------------------------------------------------

    private void updateProgressFromCursor(Cursor cursor) {
        // The result is a fraction: 25 MB out of 100 MB gives 0.25.
        long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        // When the system reports no total size, the stored fileSize is used instead. If that is
        // also 0, the float division yields NaN or Infinity instead of throwing.
        if (total <= 0)
            total = this.fileSize;
        progress = downloaded / (float) total;
    }

    private String queryDownloadStatus(boolean updateProgress) {
        String result = "";
        DownloadManager.Query query = new DownloadManager.Query();
        // Queries only the current downloadId, so the result refers to this unit's latest system
        // download.
        query.setFilterById(downloadId);
        DownloadManager downloadManager = getDownloadManager();
        Cursor c = downloadManager.query(query);
        // A null cursor or a missing row both give "".
        if (c == null)
            return "";
        if (c.moveToFirst()) {
            result = readStatus(c);
            if (updateProgress)
                updateProgressFromCursor(c);
        }
        // The cursor is closed on every path that received one.
        c.close();
        return result;
    }

    /**
     * startDownload moves StateNone and StateQueue to StateDownloading and the update variants to
     * StateUpdateDownloading. A successful install ends in StateDownloaded, and refreshStatus can
     * turn that into StateDownloadedNeedUpdate.
     */
    public enum WebAssetState {
        StateNone,
        StateFailed,
        StateDownloading,
        StateUpdateDownloading,
        StateDownloaded,
        StateDownloadedNeedUpdate,
        StateQueue,
        StateUpdateQueue
    }
}
