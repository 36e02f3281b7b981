/*
 * Tracks one map region, keyed by region code plus region id, through download, verification and
 * installation, and reports each state change to a StorageCallback. A download either streams the
 * file through the DownloadFileFromURL AsyncTask (legacyMode) or goes through the system
 * DownloadManager, whose id is stored through Setting so a later instance can resume or discard
 * the job. Both paths write download.dat, and verifyAndInstall then checks its checksum and format
 * on a worker thread, moves it to map.dat and posts the outcome to the main thread. Failures and
 * cancellations call resetState, rotate the server URL in MapManager and, in fail, let queued
 * downloads continue; the state enum keeps first downloads apart from updates of an installed map.
 */
package com.norbetra.antiradar.downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.support.annotation.NonNull;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.core.MapBoundBox;
import com.norbetra.antiradar.core.MapFormat;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.storage.FileUtil;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import unnamed.MainThreadHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Ordered by sortOrder and then by mapKey, while equality and hashing use mapKey alone, so two
 * units for the same region collide in sets and maps whatever their state.
 */
public class MapUnit implements Comparable<MapUnit>
{
    // ==============================================================
    // Constants
    // ==============================================================

    private static final NavApplication navApp = NavApplication.get();

    // ==============================================================
    // Introduced classes
    // ==============================================================

    enum MapState
    {
        /**
         * StateNone means no job and no installed map in use; resetState and fail fall back to it.
         */
        StateNone,
        StateFailed,
        StateDownloading,
        /**
         * Update variants mark an installed map being replaced, so resetState returns them to
         * StateDownloadedNeedUpdate instead of StateNone.
         */
        StateUpdateDownloading,

        StateDownloaded,
        StateDownloadedNeedUpdate,

        /**
         * Queued states are set by queue() and promoted to the matching downloading state by
         * startDownload.
         */
        StateQueue,
        StateUpdateQueue,
    }

    // ==============================================================
    // Fields
    // ==============================================================

    public float progress;

    public MapState state;

    /**
     * Format major version of the installed map.dat, filled in by readVersions.
     */
    private int formatMajor;
    private String regionCode;
    private String regionId;
    private long totalSize;

    private String basePath;
    private boolean downloaded;
    /**
     * Version of the installed map file, compared with newMajor/newMinor in needsUpdate.
     */
    private int majorVersion;
    private int minorVersion;
    /**
     * Version offered by the server; both values at zero means no information, and needsUpdate
     * then reports false.
     */
    private int newMajor;
    private int newMinor;
    private boolean verifying;
    private boolean autoUpdate;
    private boolean notifyUser;
    private boolean pausedFlag;

    /**
     * Set once DownloadManager rejects the per-region destination with a SecurityException; from
     * then on download.dat lives in the internal download directory and installation copies the
     * file instead of renaming it.
     */
    private boolean sandboxed = false;
    private boolean installing = false;

    /**
     * DownloadManager job id, 0 meaning none; it is persisted through Setting under mapKey so a
     * later instance can find the job.
     */
    private long downloadId;
    /**
     * When true, startDownload streams the file with DownloadFileFromURL instead of enqueueing a
     * DownloadManager job.
     */
    private boolean legacyMode = false;

    public int revision;
    public int version;
    public int sortOrder;
    MapManager.StorageCallback storageCallback;
    /**
     * Watches the download directory for writes to download.dat so progress can be refreshed while
     * DownloadManager runs.
     */
    private FileObserver directoryObserver;
    private BroadcastReceiver completionReceiver;
    private BroadcastReceiver extraReceiver;
    private int retryCounter = 0;

    private DownloadFileFromURL downloadTask;

    public String mapKey;
    public String label;
    public String archiveName;
    public String displayName;
    public String packageName;

    // ==============================================================
    // Constructor
    // ==============================================================

    public MapUnit(String code, String id, String storagePath)
    {
        super();

        if (isLegacySupported()) {
            legacyMode = true;
        }

        regionCode = code;
        regionId   = id;
        basePath   = storagePath;

        // The key joins code and id with no separator; it indexes the stored download id, equality
        // and every callback.
        mapKey     = getRegionCode() + getRegionId();
        state      = MapState.StateNone;

        // A non-zero stored id means an earlier instance started a DownloadManager job; its status
        // decides whether to install it, reattach to it or discard it.
        downloadId = Setting.getDownloadId(mapKey);
        if (downloadId != 0)
        {
            final String status = queryStatus(false);

            if (status.equalsIgnoreCase("STATUS_SUCCESSFUL")) {
                // Clear the download identifier from now on.
                Setting.setDownloadId(mapKey, 0);

                // The map file is missing; verify and install the downloaded one.
                if (!new File(getMapFilePath()).exists()) {
                    verifyAndInstall();
                }
            }
            else
            if (status.equalsIgnoreCase("STATUS_RUNNING")) {
                // Reattaching the completion receiver and directory observer lets this instance
                // finish the running job.
                registerCompletionReceiver();
                startObserving();
                state = MapState.StateDownloading;
                notifyStatusChanged(); // In case an activity exists.
            }
            else
            if (status.equalsIgnoreCase("STATUS_FAILED")) {
                // Failed, pending and paused jobs are removed and forgotten rather than resumed;
                // an empty status matches no branch and leaves the stored id in place.
                Setting.setDownloadId(mapKey, 0);
                getDownloadManager().remove(downloadId);
            }
            else
            if (status.equalsIgnoreCase("STATUS_PENDING")) {
                Setting.setDownloadId(mapKey, 0);
                getDownloadManager().remove(downloadId);
            }
            else
            if (status.equalsIgnoreCase("STATUS_PAUSED")) {
                Setting.setDownloadId(mapKey, 0);
                getDownloadManager().remove(downloadId);
            }
        }
    }

    // ==============================================================
    // Private methods (utility)
    // ==============================================================

    private void readProgress(Cursor cursor)
    {
        // Reads bytes so far and the total from the current cursor row; when DownloadManager does
        // not know the total yet (<= 0) the size from setTotalSize is used. Example: 3 MB of 12 MB
        // gives progress 0.25.
        long so_far = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long total  = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

        if (total <= 0) {
            total = getTotalSize();
        }

        progress = (float)so_far / total;
    }

    private void stopObserving()
    {
        // Clearing the reference makes a second call do nothing.
        if (directoryObserver != null) {
            directoryObserver.stopWatching();
            directoryObserver = null;
        }
    }

    /**
     * Returns the status name of the downloadId row, or an empty string when the query yields no
     * cursor or no row; callers compare with equalsIgnoreCase, so an empty result matches none of
     * their branches. With readProgress true it also updates progress from the same row.
     */
    private String queryStatus(boolean readProgress)
    {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        DownloadManager downloadManager = getDownloadManager();
        Cursor cursor = downloadManager.query(query);

        String statusName = "";

        if (cursor == null) {
            return statusName;
        }

        if (cursor.moveToFirst())
        {
            statusName = statusName(cursor);

            if (readProgress) {
                readProgress(cursor);
            }
        }
        // The cursor is closed on both the found and the not-found path before returning.
        cursor.close();

        return statusName;
    }

    private boolean isLegacySupported()
    {
        return true;
    }

    /**
     * When isLegacySupported is false, every third call flips between the streaming and
     * DownloadManager paths; fail and cancelDownload call it right after rotating the server URL.
     */
    private void toggleLegacy()
    {
        if (isLegacySupported()) {
            return;
        }

        retryCounter++;
        if (retryCounter % 3 == 0) {
            legacyMode = !legacyMode;
        }
    }

    private void notifyProgress()
    {
        if (storageCallback != null) {
            storageCallback.onProgress(mapKey, 50, 250);
        }
    }

    private void notifyStatusChanged()
    {
        // Sends a one-entry change list carrying the current state; nothing is sent while no
        // callback is set.
        ArrayList<MapManager.StorageCallbackData> changes = new ArrayList<>();
        changes.add(new MapManager.StorageCallbackData(mapKey, state, 0, false));

        if (storageCallback != null) {
            storageCallback.onStatusChanged(changes);
        }
    }

    private void deleteTempFiles()
    {
        // Calls prepareDirectory on basePath/regionCode and then on basePath/regionCode/regionId,
        // parent first; an IOException is ignored, so startDownload carries on even when
        // preparation fails.
        final String folderName = SystemHelper.appendSlash(basePath) + regionCode;
        final String mapName    = SystemHelper.appendSlash(basePath) + SystemHelper.appendSlash(regionCode) + regionId;

        final File dir = new File(folderName);
        final File map = new File(mapName);
        try {
            SystemHelper.prepareDirectory(dir);
            SystemHelper.prepareDirectory(map);
        } catch (IOException e) {
            // Ignore
        }
    }

    /**
     * Maps the DownloadManager status code to the string the callers compare; any other code
     * yields an empty string.
     */
    private String statusName(Cursor cursor)
    {
        int    columnIndex;
        int    status;
        String statusName;

        columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        status = cursor.getInt(columnIndex);
        columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        cursor.getInt(columnIndex);

            switch (status)
            {
                case DownloadManager.STATUS_PENDING:
                    statusName = "STATUS_PENDING";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    statusName = "STATUS_RUNNING";
                    break;
                case DownloadManager.STATUS_PAUSED:
                    statusName = "STATUS_PAUSED";
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    statusName = "STATUS_SUCCESSFUL";
                    break;
                case DownloadManager.STATUS_FAILED:
                    statusName = "STATUS_FAILED";
                    break;

                default:
                    statusName = "";
                    break;
            }

        return statusName;
    }

    /**
     * Directory watched by DownloadsObserver, matching the parent of getDownloadFilePath in both
     * modes. basePath must end with a separator, as no slash is inserted between it and the region
     * code.
     */
    private String getDownloadDir()
    {
        String name;

        if (sandboxed) {
            String fullPath = SystemHelper.getInternalDownloadDir();
            name = String.format(Locale.US, "%s", fullPath);
        }
        else {
            name = String.format(Locale.US,"%s%s/%s/", basePath, getRegionCode(), getRegionId());
        }

        return name;
    }

    private String getMapFilePath()
    {
        // Installed map location: with basePath "/maps/", code "AB" and id "7" this gives
        // "/maps/AB/7/map.dat".
        String fileName = String.format(Locale.US,"%s%s/%s/%s", basePath, getRegionCode(), getRegionId(), "map.dat");
        return fileName;
    }

    private String getMapUrl()
    {
        // Uses the current server path from MapManager, which switchToNextServerUrl rotates after
        // failures and cancellations.
        String fileName = String.format(Locale.US,"%s/%s/%s/%s", MapManager.INSTANCE.getServerPath(), getRegionCode(), getRegionId(), "map.dat");
        return fileName;
    }

    private DownloadManager getDownloadManager()
    {
        //noinspection all
        return (DownloadManager) navApp.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    // ==============================================================
    // Public methods
    // ==============================================================

    @Override
    public int compareTo(@NonNull MapUnit other)
    {
        final String otherMapKey = other.mapKey;

        // Ties on sortOrder are broken by mapKey, so the ordering agrees with equals.
        final int sortDiff = this.sortOrder - other.sortOrder;
        if (sortDiff != 0) {
            return sortDiff;
        }
        else {
            return this.mapKey.compareTo(otherMapKey);
        }
    }

    boolean containsPoint(MapPoint latlon)
    {
        final String region = getRegionCode() + getRegionId();
        // The native engine receives the concatenated key and the longitude before the latitude.
        return NavigationEngine.nativeIsRegionContainsPoint(region, latlon.getLon(), latlon.getLat());
    }

    public void remove2()
    {
        // The image is detached from the native manager before map.dat is deleted, and MapManager
        // then starts any queued downloads.
        MapManager.nativeRemoveImage(getRegionCode(), getRegionId(), getMapFilePath());
        deleteMapFile();

        state = MapState.StateNone;
        downloaded = false;

        MapManager.INSTANCE.resumeQueuedDownloads();
        notifyStatusChanged();
    }

    public String getRegionCode() {
        return regionCode;
    }

    public int getFormatMajor() {
        return formatMajor;
    }

    void readVersions()
    {
        // Both the content version and the format version are read from the installed map.dat; of
        // the format, only the major part is kept.
        MapFormat mapver = NavigationEngine.nativeGetMapVersion(getMapFilePath());
        MapFormat format = NavigationEngine.nativeGetMapFormatVersion(getMapFilePath());

        majorVersion = mapver.getMajor();
        minorVersion = mapver.getMinor();
        formatMajor  = format.getMajor();
        format.getMinor();
    }

    /**
     * readVersions needs map.dat in place, so this runs only after installation; restoreTotalSize
     * then replaces the server size with the file length.
     */
    void markDownloaded()
    {
        downloaded = true;
        state = MapState.StateDownloaded;

        readVersions();
        restoreTotalSize();
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getRegionId() {
        return regionId;
    }

    /**
     * Only StateDownloaded can move to StateDownloadedNeedUpdate here; other states are kept.
     */
    public void checkUpdateNeeded()
    {
        if (needsUpdate()) {
            state = MapState.StateDownloadedNeedUpdate;
        }
    }

    public MapBoundBox getBoundBox()
    {
        final String mapKey = getRegionCode() + getRegionId();
        final MapBoundBox bbox = NavigationEngine.nativeGetRegionBBox(mapKey);
        return bbox;
    }

    public boolean isNotifyUser() {
        return notifyUser;
    }

    public boolean isActive() {
        // Any state other than StateNone counts, including queued and downloaded states.
        return (state != MapState.StateNone);
    }

    boolean isDownloading() {
        return (state == MapState.StateDownloading || state == MapState.StateUpdateDownloading);
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isInstalling() {
        return installing;
    }

    boolean isQueued() {
        return (state == MapState.StateQueue || state == MapState.StateUpdateQueue);
    }

    /**
     * queue() uses this to decide whether an installed map goes into StateUpdateQueue.
     */
    boolean isUpdatePending()
    {
        return (downloaded && state == MapState.StateDownloadedNeedUpdate);
    }

    /**
     * Only mapKey is compared, matching hashCode and the tie-break in compareTo.
     */
    @SuppressWarnings("all")
    @Override
    public boolean equals(Object obj)
    {
        // Check for reference equality.
        if (this == obj) {
            return true;
        }

        // Check for null.
        if (obj == null) {
            return false;
        }

        // Only MapUnit objects can be equal.
        if (MapUnit.class != obj.getClass()) {
            return false;
        }

        // Cast the object to target class.
        MapUnit other = (MapUnit)obj;

        // Compare the attributes.
        return mapKey.equals(other.mapKey);
    }

    public boolean isVerifying() {
        return verifying;
    }

    public boolean isPaused() {
        return pausedFlag;
    }

    /**
     * The result of delete is not checked, so a file that cannot be deleted stays where it is
     * without any report.
     */
    public void deleteMapFile()
    {
        File mapFile = new File(getMapFilePath());

        if (mapFile.exists()) {
            mapFile.delete();
        }
    }

    @Override
    public int hashCode() {
        // Use as the map key.
        return mapKey.hashCode();
    }

    public void noopFlag(boolean mode)
    {
    }

    public void noopIndex(int no)
    {
    }

    public void noopCount(int no)
    {
    }

    public void setNotifyUser(boolean value) {
        notifyUser = value;
    }

    /**
     * Every path is derived from basePath on each call, so a new value takes effect at the next
     * path lookup, including lookups made by a running download.
     */
    public void setBasePath(String value) {
        basePath = value;
    }

    public void setAutoUpdate(boolean value) {
        autoUpdate = value;
    }

    /**
     * Server-reported size used as the divisor for streaming progress and as the fallback in
     * readProgress; restoreTotalSize overwrites it with the installed file length.
     */
    public void setTotalSize(long value) {
        totalSize = value;
    }

    public void setNewMajor(int value) {
        newMajor = value;
    }

    public void setNewMinor(int value) {
        newMinor = value;
    }

    void setStorageCallback(MapManager.StorageCallback callback)
    {
        storageCallback = callback;
    }

    public void setPaused(boolean value) {
        pausedFlag = value;
    }

    // ==============================================================
    // Callback classes/methods
    // ==============================================================

    private class DownloadsObserver extends FileObserver
    {
        /**
         * Several events are subscribed, but onEvent acts only on MODIFY.
         */
        private static final int flags = FileObserver.MODIFY |
                                            FileObserver.CLOSE_WRITE |
                                                FileObserver.OPEN |
                                                    FileObserver.MOVED_FROM |
                                                        FileObserver.DELETE;

        public DownloadsObserver(final String path) {
            super(path, flags);
        }

        @Override
        public void onEvent(final int event, final String path)
        {
            // FileObserver reports names relative to the watched directory, so the bare file name
            // identifies the download file.
            if (path == null)
                return;

           if (!path.equalsIgnoreCase("download.dat"))
                return;

            if (event == FileObserver.MODIFY)
            {
                // onEvent runs on FileObserver's own thread, which is why the notification is
                // posted to the main thread; the counter is static, so the every-50th cadence is
                // shared by all units.
                observedEvents++;

                // Only report every 50th modification.
                if (observedEvents % 50 == 0)
                {
                    // Refreshes the progress field from DownloadManager before the notification is
                    // posted.
                    queryStatus(true);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            notifyProgress();
                        }
                    };
                    MainThreadHandler.post(runnable);
                }
            }
        }
    }

    /**
     * Shared by every MapUnit and never reset, so the 50-event cadence carries over between
     * downloads.
     */
    static long observedEvents = 0;

    /**
     * Streams the map from getMapUrl into download.dat on the AsyncTask background thread and
     * hands a completed file to verifyAndInstall of the unit passed to execute.
     */
    static class DownloadFileFromURL extends AsyncTask<MapUnit, String, String>
    {
        private MapUnit unit;

        /**
         * Set when the transfer throws, so onPostExecute skips installation; failure handling is
         * posted separately from the catch block.
         */
        private boolean wasFault;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(MapUnit... params)
        {
            wasFault = false;
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try
            {
                // Initiate
                unit = params[0];
                URL url = new URL(unit.getMapUrl());

                URLConnection connection = url.openConnection();
                connection.connect();

                // Progress is computed against the size the unit already knows, not a length
                // reported by the server.
                long filesize = unit.totalSize;

                // Download the file in chunks
                inputStream = new BufferedInputStream(url.openStream(), 8192);

                outputStream = new FileOutputStream(params[0].getDownloadFilePath());

                byte data[] = new byte[8192];
                long read_total = 0;
                long read_cycle = 0;

                int count;
                while ((count = inputStream.read(data)) != -1)
                {
                    // Notify progress every 500 reads to reduce the work done in the UI thread.
                    // Notice a read value means up to 8K, its maximum buffer size.
                    ++read_cycle;
                    read_total += count;
                    // With 8 KB reads, 500 reads cover up to 4,096,000 bytes between updates; for
                    // example 4,096,000 bytes read of a 16,384,000-byte total publishes "25".
                    if (read_cycle % 500 == 0)
                    {
                        // This will trigger onProgressUpdate() callback.
                        publishProgress("" + (int) ((read_total * 100) / filesize));
                    }

                    // After cancel the loop exits normally; AsyncTask then calls the empty
                    // onCancelled instead of onPostExecute, so nothing is installed.
                    if (isCancelled()) {
                        break;
                    }

                    // Write io buffer to output file
                    outputStream.write(data, 0, count);
                }

                // The streams are closed again in finally; closing an already closed stream does
                // nothing.
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            }
            catch (Exception e)
            {
                // Any exception, such as a malformed URL or a missing destination folder, posts
                // fail(false) to the main thread, which deletes the partial file and resets the
                // state.
                wasFault = true;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        unit.fail(false);
                    }
                };
                MainThreadHandler.post(runnable);
            }
            finally
            {
                try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) { }
                try { if (inputStream != null) inputStream.close(); } catch (IOException ignored) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String message)
        {
            if (wasFault) {
                return;
            }

            // Runs on the main thread; verifyAndInstall moves the heavy work onto its own thread.
            unit.verifyAndInstall();
        }

        @Override
        protected void onProgressUpdate(String... message)
        {
            // Receives updates from doInBackground() method.
            unit.progress = Integer.parseInt(message[0]) / 100.0f;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    unit.notifyProgress();
                }
            };
            MainThreadHandler.post(runnable);
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Enqueues the map download in the system DownloadManager; returns its id, or 0 on failure.
    private long enqueueDownload(Context context)
    {
        // Delete file residues. (e.g. past downloaded file.)
        deleteDownloadFile();

        // id stays 0 when DownloadManager is unavailable or both attempts throw, and startDownload
        // treats 0 as a failed start.
        long id = 0;
        Uri url = Uri.parse(getMapUrl());
        DownloadManager.Request request = new DownloadManager.Request(url);
        request.setTitle("download.dat");
        request.setVisibleInDownloadsUi(true);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // The description is an app string resource followed by a fixed suffix.
        request.setDescription(context.getString(2131689725) + " - maps and data.");
        request.setDestinationUri(Uri.fromFile(new File(getDownloadFilePath())));

        try {

            DownloadManager downloadManager = getDownloadManager();
            if (downloadManager != null) {
                id = downloadManager.enqueue(request);
                // The id is persisted at once so that a restarted process can find the job in the
                // constructor.
                Setting.setDownloadId(mapKey, id);
            }
        }
        catch (SecurityException error0)
        {
            // Retry with the internal download folder from now on.
            sandboxed = true;

            // Delete file residues. (e.g. past downloaded file.)
            deleteDownloadFile();

            // Retry
            {
                // The request is rebuilt because getDownloadFilePath now resolves into the
                // internal download directory.
                Uri url2 = Uri.parse(getMapUrl());
                DownloadManager.Request request2 = new DownloadManager.Request(url2);
                request2.setTitle("download.dat");
                request2.setVisibleInDownloadsUi(true);
                request2.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request2.setDescription(context.getString(2131689725) + " - maps and data.");
                request2.setDestinationUri(Uri.fromFile(new File(getDownloadFilePath())));

                try {

                    DownloadManager downloadManager2 = getDownloadManager();
                    if (downloadManager2 != null) {
                        id = downloadManager2.enqueue(request2);
                        Setting.setDownloadId(mapKey, id);
                    }
                }
                catch (SecurityException | IllegalArgumentException error) {
                    // The message shown is the first SecurityException, not the error from the
                    // retry.
                    UIHelper.showMessage(context, error0.toString());
                }
            }
        }
        catch (IllegalArgumentException e) {
            UIHelper.showMessage(context, e.toString());
        }

        return id;
    }

    /**
     * Both download paths write here and verifyAndInstall reads from here; in sandboxed mode the
     * file sits directly in the internal download directory, whose path is used without adding a
     * separator.
     */
    private String getDownloadFilePath()
    {
        String name;

        if (sandboxed) {
            String fullPath = SystemHelper.getInternalDownloadDir();
            name = String.format(Locale.US, "%s%s", fullPath, "download.dat");
        }
        else {
            name = String.format(Locale.US,"%s%s/%s/%s", basePath, getRegionCode(), getRegionId(), "download.dat");
        }

        return name;
    }

    /**
     * Example: installed 3.1 with server 3.2 gives true, server 0.0 gives false as unknown, and
     * any state other than StateDownloaded gives false, so a map already flagged is not checked
     * again.
     */
    private boolean needsUpdate()
    {
        if (!(downloaded && state == MapState.StateDownloaded)) {
            return false;
        }
        if (newMajor == 0 && newMinor == 0) {
            return false;
        }

        return (majorVersion != newMajor || minorVersion != newMinor);
    }

    private void deleteDownloadFile()
    {
        File file = new File(getDownloadFilePath());

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Shows an app string resource as a message; verifyAndInstall calls this after a successful
     * install when notifyUser is set.
     */
    private void showError() {
        final String error = NavApplication.get().getApplicationContext().getString(2131689777);
        UIHelper.showMessage(NavApplication.get().getApplicationContext(), error);
    }

    private void registerCompletionReceiver()
    {
        // Register download completed event
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        completionReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The broadcast carries the id of the finished job, which is matched against this
                // unit's downloadId.
                long broadcastId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // The receiver is set for a general event, but we wait for just ours.
                if (downloadId == broadcastId)
                {
                    // Failed, pending and paused statuses remove the job and call fail(false); any
                    // other status, including an empty one, only removes the job without changing
                    // state.
                    final String status = queryStatus(false);

                    if (status.equalsIgnoreCase("STATUS_SUCCESSFUL")) {
                        verifyAndInstall();
                    }
                    else
                    if (status.equalsIgnoreCase("STATUS_FAILED")) {
                        getDownloadManager().remove(downloadId);
                        fail(false);
                    }
                    else
                    if (status.equalsIgnoreCase("STATUS_PENDING")) {
                        getDownloadManager().remove(downloadId);
                        fail(false);
                    }
                    else
                    if (status.equalsIgnoreCase("STATUS_PAUSED")) {
                        getDownloadManager().remove(downloadId);
                        fail(false);
                    }
                    else {
                        getDownloadManager().remove(downloadId);
                    }

                    // All jobs are done here, an app can now forget the previous download with the given id.
                    Setting.setDownloadId(mapKey,0);

                    // Receivers and the observer are released only for this unit's id, so
                    // broadcasts for other downloads leave them registered.
                    unregisterReceivers();
                    stopObserving();
                }
            }
        };

        navApp.registerReceiver(completionReceiver, filter);
    }

    /**
     * Clears progress and the stored id, then reverts the state: update states fall back to
     * StateDownloadedNeedUpdate so the installed map stays in use, and every other state becomes
     * StateNone.
     */
    private void resetState()
    {
        progress = 0.0f;

        // Clear the download identifier from now on.
        Setting.setDownloadId(mapKey, 0);

        switch (state) {

            case StateDownloading:
            case StateQueue:
                state = MapState.StateNone;
                break;

            case StateUpdateDownloading:
            case StateUpdateQueue:
                state = MapState.StateDownloadedNeedUpdate;
                break;

            default: state = MapState.StateNone; break;
        }

        checkUpdateNeeded();
    }

    /**
     * Watches the folder from getDownloadDir, which contains download.dat in both sandboxed and
     * regular modes.
     */
    private void startObserving()
    {
        // Monitor changes in the download directory.
        String folderName = getDownloadDir();

        directoryObserver = new DownloadsObserver(folderName);
        directoryObserver.startWatching();
    }

    /**
     * The partial file is deleted before resetState clears the stored id and reverts the state;
     * removeMap then forces StateNone and downloaded=false when map.dat is gone as well. The
     * server URL rotates, and queued downloads resume only after the status has been sent.
     */
    private void fail(boolean removeMap)
    {
        deleteDownloadFile();

        resetState();

        MapManager manager = MapManager.INSTANCE;
        manager.switchToNextServerUrl();
        toggleLegacy();

        if (removeMap) {
            state = MapState.StateNone;
            downloaded = false;
        }

        // Notify state changed
        notifyStatusChanged();
        manager.resumeQueuedDownloads();
    }

    /**
     * Runs the checksum, the format check and the file move on a new thread, and posts every state
     * change that callbacks see through MainThreadHandler. installing stays true until the worker
     * ends, while verifying covers only the checksum.
     */
    private void verifyAndInstall()
    {
        installing = true;

        Runnable runnable = new Runnable() {
            @Override
            public void run()
            {
                // Update UI
                verifying = true;
                progress = 100;

                Runnable statusTask = new Runnable() {
                    @Override
                    public void run() {
                        notifyStatusChanged();
                    }
                };
                MainThreadHandler.post(statusTask);

                // Verify checksum
                boolean checksumSucceeded = MapManager.nativeVerifyImageChecksum(getDownloadFilePath());
                progress = 0;
                verifying = false;

                if (!checksumSucceeded) {

                    Runnable failTask = new Runnable() {
                        @Override
                        public void run() {
                            fail(false);
                        }
                    };

                    // Note that "fail()" calls "notifyStatusChanged()" for us.
                    MainThreadHandler.post(failTask);
                    installing = false;
                    return;
                }

                // Make sure we use no outdated images.

                MapFormat mapFormat = NavigationEngine.nativeGetMapFormatVersion(getDownloadFilePath());
                int downloadedMajor = mapFormat.getMajor();
                // A download whose format major exceeds MapManager's major version is rejected:
                // installed 4 with downloaded 5 fails, while 5 with 5 or 5 with 4 goes on.
                int installedMajor = MapManager.INSTANCE.getMajorVersion();

                if (installedMajor < downloadedMajor) {

                    Runnable failTask = new Runnable() {
                        @Override
                        public void run() {
                            fail(false);
                        }
                    };

                    MainThreadHandler.post(failTask);
                    installing = false;
                    return;
                }

                // Move the map file from the temp directory to the installation directory.

                MapManager.nativeRemoveImage(getRegionCode(), getRegionId(), getMapFilePath());
                deleteMapFile();

                boolean fileMoved = false;

                File tempFile    = new File(getDownloadFilePath());
                File installFile = new File(getMapFilePath());

                // Sandboxed downloads are copied and the temp file is removed in finally even when
                // the copy fails; otherwise a rename moves the file.
                if (sandboxed) {
                    try {
                        FileUtil.copyFile(tempFile, installFile);
                        fileMoved = true;
                    }
                    catch (IOException e) {
                        fileMoved = false;
                    }
                    finally {
                        deleteDownloadFile();
                    }
                }
                else {
                    fileMoved = tempFile.renameTo(installFile);
                }

                if (fileMoved) {
                    // The new file is registered natively before markDownloaded reads its versions
                    // on the main thread.
                    MapManager.nativeAddImage(getRegionCode(), getRegionId(), getMapFilePath());

                    Runnable doneTask = new Runnable() {
                        @Override
                        public void run() {
                            // Validate and update state
                            markDownloaded();
                            // Checks again against newMajor/newMinor, so an install that still
                            // differs from the server version is marked for update right away.
                            checkUpdateNeeded();

                            notifyStatusChanged();
                            if (notifyUser) {
                                showError();
                            }

                            MapManager.INSTANCE.resumeQueuedDownloads();
                        }
                    };
                    MainThreadHandler.post(doneTask);
                }
                else {
                    Runnable failTask = new Runnable() {
                        @Override
                        public void run() {
                            fail(true);
                        }
                    };
                    MainThreadHandler.post(failTask);
                }

                installing = false;
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Each reference is cleared after unregistering, so a repeated call skips what is already
     * gone.
     */
    private void unregisterReceivers()
    {
        if (completionReceiver != null) {
            navApp.unregisterReceiver(completionReceiver);
            completionReceiver = null;
        }
        if (extraReceiver != null) {
            navApp.unregisterReceiver(extraReceiver);
            extraReceiver = null;
        }
    }

    /**
     * Leaves totalSize unchanged unless the unit is downloaded and map.dat exists.
     */
    private void restoreTotalSize()
    {
        // Retrieve the file size info.
        if (!downloaded) {
            return;
        }

        File mapFile = new File(getMapFilePath());

        if (!mapFile.exists()) {
            return;
        }

        setTotalSize(mapFile.length());
    }

    // ==============================================================
    // Public methods
    // ==============================================================

    public void startDownload()
    {
        // Prepares the region folders that download.dat is written into before either path starts.
        deleteTempFiles();

        if (legacyMode) {
            downloadTask = new DownloadFileFromURL();
            // The streaming task reports its own completion, so no receiver or observer is set up
            // on this path.
            downloadTask.execute(this);
        }
        else {
            downloadId = enqueueDownload(NavApplication.get().getApplicationContext());
            // 0 means enqueueDownload could not start a job; the state stays unchanged and no
            // status is sent.
            if (downloadId == 0) {
                return;
            }

            // A job already failed or paused right after enqueueing is dropped; pending, running
            // or unknown jobs get the receiver and observer.
            String status = queryStatus(false);

            if (status.equalsIgnoreCase("STATUS_FAILED")) {
                // Clear identifier for this failed download.
                getDownloadManager().remove(downloadId);
                Setting.setDownloadId(mapKey, 0);
                return;
            }
            else
            if (status.equalsIgnoreCase("STATUS_PAUSED")) {
                // Clear identifier for this paused download.
                getDownloadManager().remove(downloadId);
                Setting.setDownloadId(mapKey, 0);
                return;
            }
            else {
                registerCompletionReceiver();
                startObserving();
            }
        }

        // If we are still in non-activated state, update to downloading.
        if (state == MapState.StateNone)
            state = MapState.StateDownloading;
        else
        if (state == MapState.StateDownloadedNeedUpdate)
            state = MapState.StateUpdateDownloading;
        else
        if (state == MapState.StateQueue)
            state = MapState.StateDownloading;
        else
        if (state == MapState.StateUpdateQueue)
            state = MapState.StateUpdateDownloading;

        // Other states, such as StateDownloaded, are kept as they are, but the status is still
        // sent.
        notifyStatusChanged();
    }

    /**
     * A running verifyAndInstall cannot be stopped, so cancel is ignored while verifying;
     * otherwise both paths reset the state, send the status and rotate the server URL.
     */
    public void cancelDownload()
    {
        // Don't update UI in case we are in the verifying stage.
        if (verifying) {
            return;
        }

        if (legacyMode) {
            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
        }
        else {
            getDownloadManager().remove(downloadId);
            unregisterReceivers();
            stopObserving();
        }

        resetState();

        notifyStatusChanged();

        MapManager manager = MapManager.INSTANCE;
        manager.switchToNextServerUrl();
        toggleLegacy();
    }

    /**
     * Only an idle unit or an installed map awaiting update is queued; other states stay as they
     * are, but the status is still sent.
     */
    public void queue()
    {
        if (state == MapState.StateNone) {
            state =  MapState.StateQueue;
        }
        else
        if (isUpdatePending()) {
            state =  MapState.StateUpdateQueue;
        }

        notifyStatusChanged();
    }
}
