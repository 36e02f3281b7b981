/*
 * Downloads one asset file on a worker thread into download.dat, inside the unit's group and name
 * folder under its root directory. start resets the flags and the unit's progress, then starts a
 * thread whose fetch opens the URL built by getUrl, streams the body in 16 KiB reads, updates
 * unit.progress and posts progress notices to the main thread. When fetch returns, ready takes its
 * result and the unit's completion or failure handler is posted. cancel sets a volatile flag that
 * the loop, the thread and each posted task check, so a cancelled transfer posts no result.
 */
package com.norbetra.antiradar.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import unnamed.MainThreadHandler;

/**
 * Fetches one asset's file over plain HTTP into download.dat beside its final place, reporting the
 * fraction received to the unit and ending with the unit's completion or failure handler on the UI
 * thread. A cancelled transfer reports nothing.
 */
class WebAssetDownload {
    /**
     * Each read fills at most this many bytes; progress is posted at most once per 64 KiB
     * received, so roughly once per four full reads.
     */
    private static final int BUF_SIZE = 16 * 1024;

    private final WebAssetUnit unit;
    /**
     * Volatile because cancel and isReady may run on another thread while the worker reads and
     * writes these flags.
     */
    private volatile boolean cancelled;
    /**
     * Set only by the worker after fetch returns, and only when the transfer was not cancelled.
     */
    private volatile boolean ready;
    /**
     * Kept so cancel can interrupt the worker; it stays null until the first start.
     */
    private Thread thread;

    WebAssetDownload(WebAssetUnit unit) {
        this.unit = unit;
    }

    /**
     * Assets sit beside the map list on the current host: {host}/v{major}.{minor}/prod/group/name/file,
     * where the file is map.dat for a map and package.vpk for a voice package.
     */
    String getUrl() {
        String listUrl = WebAssetManager.INSTANCE.buildMapListUrl();
        // Drops the last path segment, the list's own file name, so {host}/v1.2/prod/<list file>
        // gives {host}/v1.2/prod; the list URL must contain a '/', or substring throws.
        String base = listUrl.substring(0, listUrl.lastIndexOf('/'));
        // Any type other than assetVoice gets map.dat.
        String fileName = unit.getAssetType() == AssetType.assetVoice ? "package.vpk" : "map.dat";
        return String.format(Locale.US, "%s/%s/%s/%s", base, unit.getAssetGroup(), unit.getAssetName(), fileName);
    }

    private String getDownloadFilePath() {
        // The root dir is joined directly to the group, so it must end with a path separator for
        // the file to land inside it.
        return String.format(Locale.US, "%s%s/%s/%s", unit.getRootDir(), unit.getAssetGroup(), unit.getAssetName(), "download.dat");
    }

    /**
     * True once the whole file has been received and the transfer was not cancelled.
     */
    boolean isReady() {
        // Checking the file too makes this false if download.dat has been removed since the
        // transfer finished.
        return ready && !cancelled && new File(getDownloadFilePath()).exists();
    }

    void start() {
        // The reset comes before the thread starts, so a restarted download never shows the
        // previous run's ready flag or progress.
        cancelled = false;
        ready = false;
        unit.progress = 0;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = fetch();
                // After a cancel, ready stays false and nothing is posted.
                if (cancelled) {
                    return;
                }
                ready = ok;
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel can arrive after the post but before this runs, so the flag is
                        // checked again on the main thread.
                        if (cancelled) {
                            return;
                        }
                        if (ok) {
                            unit.onDownloadComplete();
                        } else {
                            unit.onDownloadFailed(false);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    void cancel() {
        cancelled = true;
        if (thread != null) {
            // The loop stops at its next read once it sees the flag; interrupt only adds to that.
            thread.interrupt();
        }
    }

    private boolean fetch() {
        File target = new File(getDownloadFilePath());
        File parent = target.getParentFile();
        // A missing folder that cannot be created fails the download before any connection is
        // opened.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // Any status other than 200 counts as failure and leads to onDownloadFailed(false).
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength returns -1 when the server gives no length, so the unit's listed
            // size is used. If that is also 0 or less, no progress is posted until the end sets 1.
            long total = connection.getContentLength();
            if (total <= 0) {
                total = unit.getFileSize();
            }
            long received = 0;
            long lastReported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[BUF_SIZE];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    // Returning here closes both streams through try-with-resources but leaves the
                    // partial download.dat on disk.
                    if (cancelled) {
                        return false;
                    }
                    out.write(buffer, 0, length);
                    received += length;
                    // For example, with total 1,000,000, the first notice goes out at 65,536 bytes
                    // received, with progress 0.0655.
                    if (total > 0 && received - lastReported >= 64 * 1024) {
                        lastReported = received;
                        // Clamped because the byte count can pass total when the fallback size is
                        // smaller than the actual body.
                        unit.progress = Math.min(1f, received / (float) total);
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!cancelled) {
                                    unit.notifyProgress();
                                }
                            }
                        });
                    }
                }
            }
            if (cancelled) {
                return false;
            }
            // Set to 1 even when the total was unknown and no notice was posted along the way.
            unit.progress = 1f;
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        } finally {
            // Runs on every path, including the early returns for a bad status and for a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
