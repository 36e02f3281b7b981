/*
 * Keeps the catalogue of downloadable map and voice units, grouped by group name, and drives their
 * download, queueing and update checks. init scans units already on disk and parses the saved map
 * list into unitsByName. It then fetches a fresh list on a background thread and reparses it once
 * that list replaces the old file; failures in that download and in parsing rotate the host. The
 * names list is a snapshot of unitsByName's keys taken at the end of loadMapList, and nearly every
 * query and fill method walks groups through it. A location observer, once registered with
 * observeLocation, starts downloads for flagged units covering the current position when their
 * period has passed.
 */
package com.norbetra.antiradar.downloader;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.UpdateStateObserver;
import com.norbetra.antiradar.core.IntVoicePhrase;
import com.norbetra.antiradar.core.MapFormat;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.downloader.WebAssetUnit.WebAssetState;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

import unnamed.MainThreadHandler;

/**
 * As a single-element enum, the whole app shares INSTANCE, and the constructor runs once when the
 * enum class is initialised.
 */
public enum WebAssetManager {
	INSTANCE;

	/**
	 * Group names in the order methods iterate them; refilled from unitsByName's sorted keys only
	 * at the end of loadMapList, so groups registered by scanLocalUnits are not visited until the
	 * list has been loaded.
	 */
	private final List<String> names;
	/**
	 * Server base URLs that switchHost rotates through; filled in init.
	 */
	private final List      hosts;
	/**
	 * Base URL used by buildMapListUrl and buildVersionUrl; it is empty until init sets it.
	 */
	private       String    host;

	/**
	 * Highest accepted format major: units whose format major is greater are skipped while parsing
	 * the list and deleted from disk during scans.
	 */
	private       int       minFormat;
	private       int       minRevision;

	              /**
	               * Group name to an ArrayList of WebAssetUnit; being a TreeMap, its keys come out
	               * in case-sensitive String order, while findUnit compares them
	               * case-insensitively.
	               */
	              Map       unitsByName;
	/**
	 * Forwards location updates to autoDownloadUnits once observeLocation registers it.
	 */
	private final UpdateStateObserver locationObserver;

	private       double    lastUpdateTime;
	/**
	 * Together with versionMinor, gives the v<major>.<minor> segment of the map-list URL and the
	 * exact format a RussiaSpeedcams unit must carry to be kept.
	 */
	private       int       versionMajor;
	private       int       versionMinor;
	/**
	 * Holds a timestamp in seconds (set through setUpdateInterval from currentTimeSeconds), not a
	 * duration; autoDownloadUnits adds the mode's period to it to find when the next check is due.
	 */
	private       double    updateInterval;
	/**
	 * Auto-update selector; getUpdateInterval maps 1, 2 and 3 to seconds and any other value to 0.
	 */
	private       int       mode;
	/**
	 * Set once scanLocalUnits finishes; loadMapListSafely will not parse until it is true.
	 */
	private       boolean   filesScanned;
	/**
	 * True after loadMapList or refreshMapList completes a parse; downloadMapList uses it to
	 * choose between a refresh and a full load, and autoDownloadUnits waits for it.
	 */
	private       boolean   listLoaded;
	/**
	 * Shared counter rewritten by loadMapList, refreshMapList, countReadyUnits and autoStartUnit,
	 * so getReadyCount returns whichever ran last; countReadyUnits counts only one asset type.
	 */
	private       int       readyCount;
	private       boolean   hasReadyUnits;
	/**
	 * When true, startDownload queues a unit instead of starting it while another unit is
	 * downloading.
	 */
	public        boolean   autoDownload;

	/**
	 * Set by the startup download thread after its attempt, successful or not; autoDownloadUnits
	 * does nothing until then.
	 */
	private boolean updateAttempted;
	/**
	 * updateCompleted and updateInProgress are also written by MapListRefreshTask from its worker
	 * thread at the end of a manual refresh.
	 */
	boolean updateCompleted;
	boolean updateInProgress;
	/**
	 * Incremented for each unit autoDownloadUnits selects; starts are skipped once it passes 24.
	 */
	int downloadCounter;

    /**
     * Sets only in-memory defaults; hosts, versions and the unit catalogue are filled in by init.
     */
    WebAssetManager() {
        names = new ArrayList();
        hosts = new ArrayList();
        host = "";
        minFormat = 0;
        minRevision = 0;
        versionMajor = 0;
        versionMinor = 0;
        autoDownload = true;
        downloadCounter = 0;
        unitsByName = new TreeMap();
        locationObserver = new UpdateStateObserver() {
            @Override
            public void updateState() {
                WebAssetManager.this.autoDownloadUnits();
            }
        };
    }

    /**
     * Reads line by line and stops at the first line containing the substring RussiaSpeedcams; a
     * missing file gives false. Both download paths use it to reject a fetched list before it
     * replaces the saved one.
     */
    final boolean fileContainsRussiaSpeedcams(String str) {
        Scanner scanner;
        boolean z = false;
        try {
            scanner = new Scanner(new File(str));
            Boolean valueOf = Boolean.valueOf(false);
            while (scanner.hasNextLine()) {
                if (scanner.nextLine().contains("RussiaSpeedcams")) {
                    valueOf = Boolean.valueOf(true);
                    break;
                }
            }
            scanner.close();
            if (valueOf.booleanValue()) {
                z = true;
            }
            return z;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Maps live under the engine's writable folder and every other type under the app files path;
     * scanLocalUnits and new WebAssetUnit instances use this same choice, so the disk layout and
     * lookups agree.
     */
    private String getStorageFolder(AssetType assetType) {
        return assetType == AssetType.assetMap ? NavigationEngine.nativeGetWritableFolder() : SystemHelper.getAppFilesPath();
    }

    /**
     * Parses the saved list only on the first call after files have been scanned; scanning first
     * means units already on disk get merged rather than created twice. Any exception thrown while
     * parsing, such as a malformed field, is caught and the host is switched, leaving listLoaded
     * false so a later call can retry.
     */
    private void loadMapListSafely() {
        if (!this.listLoaded && this.filesScanned) {
            try {
                loadMapList();
            } catch (Exception e) {
                switchHost();
            }
        }
    }

    private void loadSettings() {
        this.mode = Setting.getAutoUpdatePeriod();
        // A stored mode of 0 is replaced with 1 and written back, so getUpdateInterval yields 1800
        // seconds instead of 0.
        if (this.mode == 0) {
            setMode(1);
        }
        this.updateInterval = Setting.getAutoUpdateTime();
    }

    private static void showNoSpaceDialog(Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.dlg_title_error).setMessage(R.string.dlg_download_no_free_space).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Runs on each location update once the list is loaded and the first list download has been
     * tried. shouldRefresh compares the stored check time plus the mode period with now: in mode
     * 1, with a stored time of 1000 and now at 2900, 1000 + 1800 = 2800 < 2900, so it is true.
     */
    private void autoDownloadUnits() {
        if (this.listLoaded && this.updateAttempted) {
            double now = SystemHelper.currentTimeSeconds();
            boolean shouldRefresh = getUpdateInterval() + this.updateInterval < now;
            MapPoint center = NavigationEngine.nativeGetLocationCenter();
            // Only units flagged A1 in the list (isShowMessageOnInstall) that cover the location
            // centre are considered; a unit in StateNone is fetched at once, and one needing an
            // update only when the period has passed.
            for (String assetGroup : this.names) {
                Iterator it = ((ArrayList) this.unitsByName.get(assetGroup)).iterator();
                while (it.hasNext()) {
                    WebAssetUnit unit = (WebAssetUnit) it.next();
                    if (unit.isShowMessageOnInstall() && unit.containsPoint(center)) {
                        if (unit.getState() == WebAssetState.StateNone || (unit.getState() == WebAssetState.StateDownloadedNeedUpdate && shouldRefresh)) {
                            // The counter grows for every qualifying unit, but only the first 24
                            // actually start; later ones still clear updateCompleted and reset the
                            // stored time.
                            int downloadCount = this.downloadCounter + 1;
                            this.downloadCounter = downloadCount;
                            if (downloadCount <= 24) {
                                startDownload(unit, null);
                            }
                            this.updateCompleted = false;
                            // Storing now restarts the period, so a later call within it sees
                            // shouldRefresh false and leaves outdated units alone.
                            setUpdateInterval(now);
                        }
                    }
                }
            }
            // Even when nothing was downloaded, a passed period restarts the clock.
            if (shouldRefresh) {
                this.updateCompleted = false;
                setUpdateInterval(now);
            }
        }
    }

    /**
     * JNI entry points; the image calls take a group, a name and the map.dat path built by
     * getMapFilePath.
     */
    public static native void nativeAddImage(String assetGroup, String assetName, String mapFilePath);

    public static native long nativeGetImageCreationDate(String mapFilePath);

    public static native MapFormat nativeGetMapFormatVersion(String filePath);

    public static native MapFormat nativeGetMapVersion(String mapFilePath);

    public static native long nativeGetPackageFilesSize(String packageFilePath);

    public static native MapFormat nativeGetPackageFormatVersion(String packageFilePath);

    public static native MapFormat nativeGetPackageVersion(String packageFilePath);

    public static native void nativeRemoveAllImages();

    public static native void nativeRemoveImage(String assetGroup, String assetName, String mapFilePath);

    public static native boolean nativeUnpackPackage(String packageFilePath);

    public static native boolean nativeVerifyImageChecksum(String downloadFilePath);

    public static native boolean nativeVerifyPackageChecksum(String downloadFilePath);

    // Update period in seconds for the selected mode
    private double getUpdateInterval() {
        // Mode 1 gives 1800 s (30 minutes), mode 2 gives 43200 s (12 hours) and mode 3 gives
        // 1209600 s (14 days); any other mode gives 0, which makes a check in autoDownloadUnits
        // due as soon as the stored time is in the past.
        int mode = this.mode;
        if (mode != 1) {
            if (mode != 2) {
                if (mode == 3) {
                    return 1209600.0d;
                }
                return 0.0d;
            }
            return 43200.0d;
        }
        return 1800.0d;
    }

    String buildMapListUrl() {
        // After init this yields <host>/v5.4/prod/maplst.txt; the host part changes whenever
        // switchHost runs.
        return String.format(Locale.US, "%s/v%d.%d/%s/%s", this.host, this.versionMajor, this.versionMinor, "prod", "maplst.txt");
    }

    /**
     * Returns the native creation date, multiplied by 1000, of the first downloaded A1-flagged
     * unit whose assetKey matches. It returns 0 if none matches, or as soon as a group in names
     * has no list.
     */
    public long getRussiaSpeedcamsDate() {
        for (String assetGroup : this.names) {
            ArrayList arrayList = (ArrayList) this.unitsByName.get(assetGroup);
            if (arrayList == null) {
                return 0;
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                WebAssetUnit unit = (WebAssetUnit) it.next();
                if (unit != null && unit.isDownloaded() && unit.isShowMessageOnInstall() && unit.assetKey.equalsIgnoreCase("RussiaRussiaSpeedcams")) {
                    return nativeGetImageCreationDate(getMapFilePath(unit.getAssetGroup(), unit.getAssetName())) * 1000;
                }
            }
        }
        return 0;
    }

    String getMapListPath() {
        // No separator is inserted, so the result relies on getFilesDirPath ending with one; the
        // temp path below is built the same way in the same folder, which is where renameTo moves
        // it from.
        return String.format(Locale.US, "%s%s", SystemHelper.getFilesDirPath(), "maplst.txt");
    }

    String getTempMapListPath() {
        return String.format(Locale.US, "%s%s", SystemHelper.getFilesDirPath(), "maplst_temp.txt");
    }

    String getMapFilePath(String assetGroup, String assetName) {
        // Layout is <writable folder><group>/<name>/map.dat; scanLocalUnits and hasUnitFiles read
        // this path and the native image calls receive it.
        return String.format(Locale.US, "%s%s/%s/%s", NavigationEngine.nativeGetWritableFolder(), assetGroup, assetName, "map.dat");
    }

    /**
     * Accepts a name only if it can be a single directory level: non-null, non-empty, not . or ..,
     * and without slash, backslash or NUL. loadMapList applies it to the group and name from the
     * downloaded list before they go into storage paths, so a line with the group ../x is skipped.
     */
    private static boolean isPathSegment(String segment) {
        return segment != null && !segment.isEmpty() && !segment.equals(".") && !segment.equals("..")
                && segment.indexOf('/') < 0 && segment.indexOf('\\') < 0 && segment.indexOf('\0') < 0;
    }

    public WebAssetUnit findUnitToDownload() {
        // Returns null unless the engine's detail level is below 14. Groups are walked in names
        // order and the first match wins: a kept unit that is absent, downloading or queued and
        // passes isCrimeaConflict, if it is a map covering the map centre, a voice with
        // is03VoiceFlagSet, or PavelVoice with isPavelVoiceFlagSet; otherwise a voice unit
        // updating or needing an update while is03VoiceFlagSet is true.
        if (14.0d > NavigationEngine.nativeGetDetailLevel()) {
            MapPoint mapCenter = NavigationEngine.nativeGetMapCenter();
            for (String assetGroup : this.names) {
                Iterator it = ((ArrayList) this.unitsByName.get(assetGroup)).iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    WebAssetUnit unit = (WebAssetUnit) it.next();
                    // This branch takes units that are not kept, or that are in any state other
                    // than None, Downloading and Queue; only voice units mid-update or needing one
                    // can be returned from it.
                    if (!unit.isKeepFiles() || (unit.getState() != WebAssetState.StateNone && unit.getState() != WebAssetState.StateDownloading && unit.getState() != WebAssetState.StateQueue)) {
                        if (unit.getAssetType() == AssetType.assetVoice && (unit.getState() == WebAssetState.StateUpdateDownloading || unit.getState() == WebAssetState.StateDownloadedNeedUpdate)) {
                            if (WebAssetUnit.is03VoiceFlagSet(AssetType.assetVoice)) {
                                return unit;
                            }
                        }
                    } else if (!isCrimeaConflict(unit.getAssetName())) {
                        if (unit.getAssetType() == AssetType.assetMap) {
                            if (unit.containsPoint(mapCenter)) {
                                return unit;
                            }
                        }
                        if (unit.getAssetType() == AssetType.assetVoice) {
                            if (WebAssetUnit.is03VoiceFlagSet(AssetType.assetVoice)) {
                                return unit;
                            }
                        }
                        if (unit.getAssetType() == AssetType.assetVoice) {
                            if ("PavelVoice".equalsIgnoreCase(unit.getAssetName())) {
                                if (WebAssetUnit.isPavelVoiceFlagSet(AssetType.assetVoice)) {
                                    return unit;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public WebAssetUnit findDownloadedUnit(AssetType assetType) {
        // Returns the first unit of the type whose isActiveVoice is true, skipping null names and
        // groups without a list.
        for (String assetGroup : this.names) {
            if (assetGroup != null) {
                ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
                if (groupUnits != null) {
                    Iterator it = groupUnits.iterator();
                    while (it.hasNext()) {
                        WebAssetUnit unit = (WebAssetUnit) it.next();
                        if (unit.getAssetType() == assetType && unit.isActiveVoice()) {
                            return unit;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Order matters: both scans must finish and set filesScanned before loadMapListSafely parses
     * the saved list, so units on disk get list data merged in. downloadMapList then fetches a new
     * list on a separate thread, and loadSettings reads the auto-update mode and stored time.
     * Calling init twice appends the hosts again.
     */
    public void init() {
        this.lastUpdateTime = SystemHelper.currentTimeSeconds();
        this.hosts.add(AppProfile.serverUrl("http://primary.example/assets"));
        this.hosts.add(AppProfile.serverUrl("http://mirror.example"));
        this.host = AppProfile.serverUrl("http://primary.example/assets");
        this.minFormat = 5;
        this.minRevision = 0;
        this.versionMajor = 5;
        this.versionMinor = 4;
        scanLocalUnits(AssetType.assetMap, false);
        scanLocalUnits(AssetType.assetVoice, false);
        loadMapListSafely();
        downloadMapList();
        loadSettings();
    }

    WebAssetUnit findUnit(String assetGroup, String assetName) {
        // Case-insensitive linear match on group and name across all keys of unitsByName, not just
        // names, so freshly registered groups are found too; returns the first match or null.
        Set<String> keySet = this.unitsByName.keySet();
        for (String group : keySet) {
            if (group.equalsIgnoreCase(assetGroup)) {
                Iterator it = ((ArrayList) this.unitsByName.get(group)).iterator();
                while (it.hasNext()) {
                    WebAssetUnit unit = (WebAssetUnit) it.next();
                    if (unit.getAssetName().equalsIgnoreCase(assetName)) {
                        return unit;
                    }
                }
            }
        }
        return null;
    }

    boolean hasUnitFiles(String assetGroup, String assetName, AssetType assetType) {
        File file;
        // A map counts as present when its map.dat exists, and a voice when the .m4a file for
        // PHRASE_YOU_ARE_IN_A_RADAR_ZONE exists under the app files path; any other type gives
        // false.
        if (assetType == AssetType.assetMap) {
            file = new File(getMapFilePath(assetGroup, assetName));
        } else if (assetType != AssetType.assetVoice) {
            file = null;
        } else {
            file = new File(String.format(Locale.US, "%s%s/%s/%s", SystemHelper.getAppFilesPath(), assetGroup, assetName, IntVoicePhrase.PHRASE_YOU_ARE_IN_A_RADAR_ZONE.getIdString() + ".m4a"));
        }
        return (file == null || !file.exists()) ? false : true;
    }

    public boolean isSiblingReady(WebAssetUnit webAssetUnit) {
        // True when any kept unit in the argument's group, compared case-insensitively, needs an
        // update; units are not compared with the argument, so it can match itself.
        for (String assetGroup : this.names) {
            ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
            if (assetGroup.equalsIgnoreCase(webAssetUnit.getAssetGroup())) {
                Iterator it = groupUnits.iterator();
                while (it.hasNext()) {
                    WebAssetUnit unit = (WebAssetUnit) it.next();
                    if (unit.isKeepFiles() && unit.needsUpdate()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean hasPendingUpdate() {
        // True as soon as any unit reports isDownloading; startDownload and autoStartUnit use it
        // so that, when queueing, only one download runs at a time.
        for (String assetGroup : this.names) {
            if (assetGroup != null) {
                ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
                if (groupUnits != null) {
                    Iterator it = groupUnits.iterator();
                    while (it.hasNext()) {
                        if (((WebAssetUnit) it.next()).isDownloading()) {
                            return true;
                        }
                    }
                    continue;
                }
            }
        }
        return false;
    }

    public boolean hasAnyNeedsAttention() {
        // Same walk as hasPendingUpdate, but it checks isInstalling.
        for (String assetGroup : this.names) {
            if (assetGroup != null) {
                ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
                if (groupUnits != null) {
                    Iterator it = groupUnits.iterator();
                    while (it.hasNext()) {
                        if (((WebAssetUnit) it.next()).isInstalling()) {
                            return true;
                        }
                    }
                    continue;
                }
            }
        }
        return false;
    }

    public boolean isRussiaSpeedcamsReady() {
        // Needs a downloaded map unit named RussiaSpeedcams in state Downloaded or
        // DownloadedNeedUpdate; returns false early if a group in names has no list.
        for (String assetGroup : this.names) {
            ArrayList arrayList = (ArrayList) this.unitsByName.get(assetGroup);
            if (arrayList == null) {
                return false;
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                WebAssetUnit unit = (WebAssetUnit) it.next();
                if (unit.isDownloaded() && unit.getAssetType() == AssetType.assetMap && (unit.getState() == WebAssetState.StateDownloaded || unit.getState() == WebAssetState.StateDownloadedNeedUpdate) && unit.getAssetName().equalsIgnoreCase("RussiaSpeedcams")) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isCrimeaConflict(String assetName) {
        // Only UARepublicOfCrimea and RURepublicOfCrimea can conflict: asking about one returns
        // true when the other is downloaded, downloading or queued. With RURepublicOfCrimea
        // queued, asking about UARepublicOfCrimea gives true, while asking about
        // RURepublicOfCrimea gives false. Any other name returns false without scanning.
        if (assetName.equalsIgnoreCase("UARepublicOfCrimea") || assetName.equalsIgnoreCase("RURepublicOfCrimea")) {
            for (String assetGroup : this.names) {
                ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
                if (groupUnits == null) {
                    return false;
                }
                Iterator it = groupUnits.iterator();
                while (it.hasNext()) {
                    WebAssetUnit unit = (WebAssetUnit) it.next();
                    if (unit != null) {
                        if (unit.isDownloaded() || unit.getState() == WebAssetState.StateDownloading || unit.getState() == WebAssetState.StateQueue) {
                            // Matches UA held while RU is asked; the inner test handles the
                            // reverse pair.
                            if (!unit.getAssetName().equalsIgnoreCase("UARepublicOfCrimea") || !assetName.equalsIgnoreCase("RURepublicOfCrimea")) {
                                if (unit.getAssetName().equalsIgnoreCase("RURepublicOfCrimea") && assetName.equalsIgnoreCase("UARepublicOfCrimea")) {
                                    return true;
                                }
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    void reloadMapListOnError() {
        // Used after a new list has been saved when the catalogue is already loaded;
        // refreshMapList only updates units already known. Exceptions while parsing switch the
        // host.
        if (this.listLoaded && this.filesScanned) {
            try {
                refreshMapList();
            } catch (Exception e) {
                switchHost();
            }
        }
    }

    public void fillDownloadedList(AssetType assetType, List units) {
        // Clears the list, then for each group adds kept units of the type with sortOrder 2; once
        // an added unit is also auto-renewing, the rest of that group is skipped.
        units.clear();
        for (String assetGroup : this.names) {
            Iterator it = ((ArrayList) this.unitsByName.get(assetGroup)).iterator();
            while (it.hasNext()) {
                WebAssetUnit unit = (WebAssetUnit) it.next();
                if (unit.getAssetType() == assetType) {
                    if (unit.isAutoRenew() && unit.isKeepFiles()) {
                        units.add(unit);
                        unit.sortOrder = 2;
                        break;
                    } else if (unit.isKeepFiles()) {
                        units.add(unit);
                        unit.sortOrder = 2;
                    }
                }
            }
        }
    }

    public void fillSiblingList(List units, WebAssetUnit webAssetUnit) {
        // Clears the list and adds every kept unit of the argument's group, of any type, with
        // sortOrder 2.
        units.clear();
        for (String assetGroup : this.names) {
            if (assetGroup.equalsIgnoreCase(webAssetUnit.getAssetGroup())) {
                for (WebAssetUnit unit : (ArrayList<WebAssetUnit>) this.unitsByName.get(assetGroup)) {
                    if (unit.isKeepFiles()) {
                        units.add(unit);
                        unit.sortOrder = 2;
                    }
                }
            }
        }
    }

    public void scanLocalUnits(AssetType assetType, boolean isAutoUpdate) {
        // Walks <storage folder>/<group>/<name>/ and, for each plain file in a name folder,
        // registers that group and name as a downloaded unit if its map or voice file exists. A
        // missing or unreadable storage folder still sets filesScanned, so loading can go on.
        File[] listFiles = new File(getStorageFolder(assetType)).listFiles();
        if (listFiles == null) {
            this.filesScanned = true;

            return;
        }
        for (File file : listFiles) {
            if (file.isDirectory()) {
                String name = file.getName();
                File[] listFiles2 = file.listFiles();
                if (listFiles2 != null) {
                    for (File file2 : listFiles2) {
                        String name2 = file2.getName();
                        if (file2.isDirectory()) {
                            File[] listFiles3 = file2.listFiles();
                            if (listFiles3 != null) {
                                for (File file3 : listFiles3) {
                                    if (!file3.isDirectory()) {
                                        // Because the check runs per file, the first file in a
                                        // folder registers the unit and later files find it; with
                                        // isAutoUpdate, later files and already known units are
                                        // passed to nativeAddImage.
                                        if (findUnit(name, name2) == null) {
                                            if (hasUnitFiles(name, name2, assetType)) {
                                                WebAssetUnit webAssetUnit = new WebAssetUnit(assetType, name, name2, getStorageFolder(assetType));
                                                webAssetUnit.loadVersionInfo();
                                                // With minFormat 5, a unit reporting format major 6
                                                // is deleted and one reporting 5 is kept; a kept
                                                // RussiaSpeedcams unit must also report exactly
                                                // versionMajor.versionMinor, or it is deleted.
                                                if (this.minFormat < webAssetUnit.getFormatMajor()) {
                                                    webAssetUnit.deleteAssetFiles();
                                                } else if (!webAssetUnit.getAssetName().equalsIgnoreCase("RussiaSpeedcams") || (this.versionMajor == webAssetUnit.getFormatMajor() && this.versionMinor == webAssetUnit.getFormatMinor())) {
                                                    webAssetUnit.markDownloaded();
                                                    registerUnit(webAssetUnit);
                                                    if (assetType == AssetType.assetMap) {
                                                        nativeAddImage(name, name2, getMapFilePath(name, name2));
                                                    }
                                                } else {
                                                    webAssetUnit.deleteAssetFiles();
                                                }
                                            }
                                        } else if (isAutoUpdate) {
                                            nativeAddImage(name, name2, getMapFilePath(name, name2));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (isAutoUpdate) {
            // After an auto-update scan, every unit in the groups already in names is pointed at
            // the current writable folder.
            String nativeGetWritableFolder = NavigationEngine.nativeGetWritableFolder();
            for (String str : this.names) {
                for (WebAssetUnit rootDir : (ArrayList<WebAssetUnit>) this.unitsByName.get(str)) {
                    rootDir.setRootDir(nativeGetWritableFolder);
                }
            }
        }
        this.filesScanned = true;
    }

    public void fillAvailableList(AssetType assetType, List units) {
        // Like fillDownloadedList, but it also requires isActive and sets sortOrder 1; an active,
        // kept, auto-renewing unit ends its group's contribution.
        units.clear();
        for (String assetGroup : this.names) {
            Iterator it = ((ArrayList) this.unitsByName.get(assetGroup)).iterator();
            while (it.hasNext()) {
                WebAssetUnit unit = (WebAssetUnit) it.next();
                if (unit.getAssetType() == assetType) {
                    if (unit.isActive() && unit.isAutoRenew() && unit.isKeepFiles()) {
                        units.add(unit);
                        unit.sortOrder = 1;
                        break;
                    } else if (unit.isActive() && unit.isKeepFiles()) {
                        units.add(unit);
                        unit.sortOrder = 1;
                    }
                }
            }
        }
    }

    public void fillSiblingAvailable(List units, WebAssetUnit webAssetUnit) {
        // Appends without clearing; both branches add any active, kept unit of the argument's
        // group with sortOrder 2, whether it auto-renews or not.
        for (String assetGroup : this.names) {
            if (assetGroup.equalsIgnoreCase(webAssetUnit.getAssetGroup())) {
                for (WebAssetUnit unit : (ArrayList<WebAssetUnit>) this.unitsByName.get(assetGroup)) {
                    if (unit.isActive() && unit.isAutoRenew() && unit.isKeepFiles()) {
                        units.add(unit);
                        unit.sortOrder = 2;
                    } else if (unit.isActive() && unit.isKeepFiles()) {
                        units.add(unit);
                        unit.sortOrder = 2;
                    }
                }
            }
        }
    }

    // Line format: size/V?/A?/E?/remote version/format version/group/name[/type]
    void loadMapList() {
        File file = new File(getMapListPath());
        if (!file.exists()) {
            return;
        }
        try {
            this.readyCount = 0;
            Scanner scanner = new Scanner(file);
            while (scanner.hasNextLine()) {
                String[] split = scanner.nextLine().split("/");
                // Lines with any other field count are ignored.
                if (split.length == 8 || split.length == 9) {
                    String str2 = split[0];
                    boolean equalsIgnoreCase = split[1].equalsIgnoreCase("V1");
                    boolean equalsIgnoreCase2 = split[2].equalsIgnoreCase("A1");
                    boolean equalsIgnoreCase3 = split[3].equalsIgnoreCase("E1");
                    String str3 = split[4].substring(0, 2);
                    String str4 = split[4].substring(2, 4);
                    String str5 = split[5].substring(0, 2);
                    String str6 = split[5].substring(2, 4);
                    String str7 = split[6];
                    String str8 = split[7];
                    AssetType assetType2 = AssetType.assetMap;
                    if (split.length == 9) {
                        // The type field is a 1-based index into AssetType.values(); when the
                        // field is absent, the unit is a map.
                        assetType2 = AssetType.values()[Integer.parseInt(split[8]) - 1];
                    }
                    // Group and name must be single path segments and the format major at most
                    // minFormat; RussiaSpeedcams must also match versionMajor.versionMinor
                    // exactly, so with 5.4 a line with format 0503 is skipped.
                    if (isPathSegment(str7) && isPathSegment(str8) && this.minFormat >= Integer.parseInt(str5)) {
                        if (!str8.equalsIgnoreCase("RussiaSpeedcams") || (this.versionMajor == Integer.parseInt(str5) && this.versionMinor == Integer.parseInt(str6))) {
                            WebAssetUnit findUnit = findUnit(str7, str8);
                            // New units take every field from the line; known units, for example
                            // from scanLocalUnits, are updated in place and re-evaluated, and
                            // readyCount counts those that are kept and need an update.
                            if (findUnit == null) {
                                WebAssetUnit webAssetUnit = new WebAssetUnit(assetType2, str7, str8, getStorageFolder(assetType2));
                                webAssetUnit.setKeepFiles(equalsIgnoreCase);
                                webAssetUnit.setShowMessageOnInstall(equalsIgnoreCase2);
                                webAssetUnit.setAutoRenew(equalsIgnoreCase3);
                                webAssetUnit.setCancelRequested(true);
                                webAssetUnit.setFileSize(Integer.parseInt(str2));
                                webAssetUnit.setRemoteMajor(Integer.parseInt(str3));
                                webAssetUnit.setRemoteMinor(Integer.parseInt(str4));
                                webAssetUnit.setPrevProgress(Integer.parseInt(str5));
                                webAssetUnit.setTargetProgress(Integer.parseInt(str6));
                                registerUnit(webAssetUnit);
                            } else {
                                findUnit.setKeepFiles(equalsIgnoreCase);
                                findUnit.setShowMessageOnInstall(equalsIgnoreCase2);
                                findUnit.setAutoRenew(equalsIgnoreCase3);
                                findUnit.setCancelRequested(true);
                                findUnit.setFileSize(Integer.parseInt(str2));
                                findUnit.setRemoteMajor(Integer.parseInt(str3));
                                findUnit.setRemoteMinor(Integer.parseInt(str4));
                                findUnit.setPrevProgress(Integer.parseInt(str5));
                                findUnit.setTargetProgress(Integer.parseInt(str6));
                                findUnit.refreshStatus();
                                if (findUnit.isKeepFiles() && findUnit.needsUpdate()) {
                                    this.readyCount++;
                                }
                            }
                        }
                    }
                }
            }
            scanner.close();
        } catch (FileNotFoundException e) {
        }
        // names is rebuilt from the map's sorted keys, so it now includes groups registered both
        // from disk and from this list.
        this.names.clear();
        this.names.addAll(this.unitsByName.keySet());
        this.hasReadyUnits = this.readyCount > 0;
        this.listLoaded = true;
    }

    void refreshMapList() {
        // Reparses the saved list but only updates the remote and format versions of units already
        // known; lines for unknown units add nothing and names is left as it is.
        File file = new File(getMapListPath());
        if (!file.exists()) {
            return;
        }
        try {
            this.readyCount = 0;
            Scanner scanner = new Scanner(file);
            while (scanner.hasNextLine()) {
                String[] split = scanner.nextLine().split("/");
                if (split.length == 8 || split.length == 9) {
                    String str = split[4].substring(0, 2);
                    String str2 = split[4].substring(2, 4);
                    String str3 = split[5].substring(0, 2);
                    String str4 = split[5].substring(2, 4);
                    String str5 = split[6];
                    String str6 = split[7];
                    if (this.minFormat >= Integer.parseInt(str3)) {
                        if (!str6.equalsIgnoreCase("RussiaSpeedcams") || (this.versionMajor == Integer.parseInt(str3) && this.versionMinor == Integer.parseInt(str4))) {
                            WebAssetUnit findUnit = findUnit(str5, str6);
                            if (findUnit != null) {
                                findUnit.setRemoteMajor(Integer.parseInt(str));
                                findUnit.setRemoteMinor(Integer.parseInt(str2));
                                findUnit.setPrevProgress(Integer.parseInt(str3));
                                findUnit.setTargetProgress(Integer.parseInt(str4));
                                findUnit.refreshStatus();
                                if (findUnit.isKeepFiles() && findUnit.needsUpdate()) {
                                    this.readyCount++;
                                }
                            }
                        }
                    }
                }
            }
            scanner.close();
        } catch (FileNotFoundException e) {
        }
        this.hasReadyUnits = this.readyCount > 0;
        this.listLoaded = true;
    }

    public void collectUnitsNearPoint(AssetType assetType, List units, double longitude, double latitude) {
        // Clears the list and adds at most one unit per group: the first kept unit of the type
        // covering the point, with sortOrder 0. MapPoint takes longitude first.
        units.clear();
        MapPoint mapPoint = new MapPoint(longitude, latitude);
        for (String assetGroup : this.names) {
            Iterator it = ((ArrayList) this.unitsByName.get(assetGroup)).iterator();
            while (it.hasNext()) {
                WebAssetUnit unit = (WebAssetUnit) it.next();
                if (unit.getAssetType() == assetType && unit.isKeepFiles() && unit.containsPoint(mapPoint)) {
                    units.add(unit);
                    unit.sortOrder = 0;
                    break;
                }
            }
        }
    }

    public void setMode(int mode) {
        // Updates memory and persists through Setting, so loadSettings reads the same value on the
        // next start.
        this.mode = mode;
        Setting.setAutoUpdatePeriod(mode);
    }

    public void setUpdateInterval(double updateTime) {
        // Takes a timestamp in seconds, which is stored and persisted; autoDownloadUnits passes
        // the current time.
        this.updateInterval = updateTime;
        Setting.setAutoUpdateTime(updateTime);
    }

    /**
     * Immutable record of one unit's status change, passed in lists to
     * StorageCallback.onStatusChanged.
     */
    public static class StorageCallbackData {
        public final int errorCode;
        public final boolean isLeafNode;
        public final String primaryId;
        public final WebAssetState status;

        public StorageCallbackData(String primaryId, WebAssetState status, int errorCode, boolean isLeafNode) {
            this.primaryId = primaryId;
            this.status = status;
            this.errorCode = errorCode;
            this.isLeafNode = isLeafNode;
        }
    }

    /**
     * Per-unit listener, installed on chosen units by setCallbackForUnits.
     */
    public interface StorageCallback {
        void onProgress(String assetKey, long progress, long total);

        void onStatusChanged(List<StorageCallbackData> changes);
    }

    /**
     * Manager-wide listener; notifyAssetCallbacks calls onStatusChanged or onProgress, keyed by
     * assetKey.
     */
    public interface AssetCallback {
        void onProgress(String key, float progress);

        void onStatusChanged(WebAssetState state, String key);
    }

    private final List<AssetCallback> assetCallbacks = new ArrayList<>();

    public void addCallback(AssetCallback callback) {
        // A callback already registered is not added again, so a listener is told once per event
        // even if added twice.
        if (!this.assetCallbacks.contains(callback)) {
            this.assetCallbacks.add(callback);
        }
    }

    public void removeCallback(AssetCallback callback) {
        this.assetCallbacks.remove(callback);
    }

    // Tells every registered AssetCallback about one unit, keyed by its assetKey
    void notifyAssetCallbacks(WebAssetUnit unit, boolean statusChanged) {
        // Iterating over a copy lets a callback add or remove callbacks during notification
        // without breaking the loop.
        for (AssetCallback callback : new ArrayList<>(this.assetCallbacks)) {
            if (statusChanged) {
                callback.onStatusChanged(unit.getState(), unit.assetKey);
            } else {
                callback.onProgress(unit.assetKey, unit.progress);
            }
        }
    }

    // Starts a manual refresh of the map list unless one is already running
    public void setCustomUpdateRequested(boolean requested) {
        // A false argument does nothing, and requests made while a refresh runs are dropped;
        // MapListRefreshTask clears updateInProgress on every return path.
        if (!requested || this.updateInProgress) {
            return;
        }
        this.updateInProgress = true;
        this.updateCompleted = false;
        new Thread(new MapListRefreshTask(this)).start();
    }

    public void setCallbackForUnits(StorageCallback storageCallback, boolean keepFiles) {
        for (String assetGroup : this.names) {
            for (WebAssetUnit webAssetUnit : (ArrayList<WebAssetUnit>) this.unitsByName.get(assetGroup)) {
                // The two tests together pass only when a unit's isKeepFiles equals keepFiles, so
                // one call covers either the kept units or the others, never both.
                if (!keepFiles || webAssetUnit.isKeepFiles()) {
                    if (keepFiles || !webAssetUnit.isKeepFiles()) {
                        webAssetUnit.setStorageCallback(storageCallback);
                    }
                }
            }
        }
    }

    void showUpdateErrorDialog(Activity activity) {
        // Shown by startDownload when isCrimeaConflict blocks a download and an Activity was
        // given.
        new AlertDialog.Builder(activity).setTitle(R.string.dlg_title_error).setMessage(R.string.toast_map_update_error).setPositiveButton(android.R.string.ok, null).show();
    }

    public void startDownload(WebAssetUnit webAssetUnit, Activity activity) {
        // Checks run in order: canDownload, free space, then isCrimeaConflict. Dialogs appear only
        // when an Activity is given, so autoDownloadUnits passes null. With autoDownload on and
        // another unit downloading, the unit is queued rather than started.
        if (!canDownload(webAssetUnit, activity)) {
            return;
        }
        if (!hasEnoughSpace(webAssetUnit, activity)) {
            return;
        }
        if (isCrimeaConflict(webAssetUnit.getAssetName())) {
            if (activity != null) {
                showUpdateErrorDialog(activity);
            }
            return;
        }
        if (!this.autoDownload) {
            webAssetUnit.startDownload();
        } else if (hasPendingUpdate()) {
            webAssetUnit.enqueueForDownload();
        } else {
            webAssetUnit.startDownload();
        }
    }

    void registerUnit(WebAssetUnit webAssetUnit) {
        // Creates the group's list on first use and appends without a duplicate check; loadMapList
        // and scanLocalUnits call findUnit first.
        ArrayList arrayList = (ArrayList) this.unitsByName.get(webAssetUnit.getAssetGroup());
        if (arrayList == null) {
            arrayList = new ArrayList();
            this.unitsByName.put(webAssetUnit.getAssetGroup(), arrayList);
        }
        arrayList.add(webAssetUnit);
    }

    public void observeLocation() {
        // Must be called for autoDownloadUnits to run at all; nothing here removes the observer.
        LocationAnalyzer.INSTANCE.addObserver(this.locationObserver);
    }

    // Switches to the first known host that differs from the current one
    void switchHost() {
        // With the two hosts from init this alternates: on the first it moves to the second, and
        // on the second back to the first. The match ignores case; if the current host equals no
        // entry, the first entry is taken, and with no hosts it stays unchanged.
        Iterator it = this.hosts.iterator();
        while (true) {
            if (it.hasNext()) {
                String candidate = (String) it.next();
                if (!candidate.equalsIgnoreCase(this.host)) {
                    this.host = candidate;
                    break;
                }
            } else {
                break;
            }
        }
    }

    public int countReadyUnits(AssetType assetType) {
        // Counts kept units of one type that need an update, storing the count in the shared
        // readyCount before returning it.
        this.readyCount = 0;
        for (String assetGroup : this.names) {
            if (assetGroup != null) {
                ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
                if (groupUnits != null) {
                    Iterator it = groupUnits.iterator();
                    while (it.hasNext()) {
                        WebAssetUnit unit = (WebAssetUnit) it.next();
                        if (unit.getAssetType() == assetType && unit.isKeepFiles() && unit.needsUpdate()) {
                            this.readyCount++;
                        }
                    }
                    continue;
                }
            }
        }
        return this.readyCount;
    }

    public void resumeRussiaSpeedcams() {
        // Targets map units that are not kept and whose assetKey is RussiaRussiaSpeedcams: it
        // starts their download if they need an update and otherwise shows the installed toast.
        // The download is started directly, without startDownload's space and queue checks.
        for (String str : this.names) {
            if (str != null) {
                ArrayList arrayList = (ArrayList) this.unitsByName.get(str);
                if (arrayList != null) {
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        WebAssetUnit unit = (WebAssetUnit) it.next();
                        if (unit.getAssetType() == AssetType.assetMap && !unit.isKeepFiles() && unit.assetKey.equalsIgnoreCase("RussiaRussiaSpeedcams")) {
                            if (unit.needsUpdate()) {
                                unit.startDownload();
                            } else {
                                UIHelper.showShortToast(NavApplication.get().getApplicationContext(), NavApplication.get().getApplicationContext().getString(R.string.toast_speedcams_installed));
                            }
                        }
                    }
                    continue;
                }
            }
        }
    }

    boolean hasEnoughSpace(WebAssetUnit webAssetUnit, Activity activity) {
        // Needs free space strictly above this unit's size plus the sizes of every unit
        // downloading or queued. For a unit of 100 with others of 50 and 30 in progress, the total
        // is 180, so 180 free is not enough and 181 is. An IllegalArgumentException from the
        // free-space query counts as not enough.
        long fileSize = webAssetUnit.getFileSize();
        for (String assetGroup : this.names) {
            Iterator it = ((ArrayList) this.unitsByName.get(assetGroup)).iterator();
            while (it.hasNext()) {
                WebAssetUnit unit = (WebAssetUnit) it.next();
                if (unit.isDownloading() || unit.isQueued()) {
                    fileSize += unit.getFileSize();
                }
            }
        }
        boolean enoughSpace = false;
        try {
            if (SystemHelper.getFreeSpace(NavigationEngine.nativeGetWritableFolder()) > fileSize) {
                enoughSpace = true;
            }
        } catch (IllegalArgumentException e) {
        }
        if (!enoughSpace && activity != null) {
            showNoSpaceDialog(activity);
        }
        return enoughSpace;
    }

    boolean canDownload(WebAssetUnit webAssetUnit, Activity activity) {
        // Always allows the download; startDownload still calls it first.
        return true;
    }

    public void autoStartUnit() {
        // Recounts kept units needing an update into readyCount and hasReadyUnits, then, if
        // nothing is downloading, starts the first queued unit found in names order and stops.
        this.readyCount = 0;
        for (String assetGroup : this.names) {
            Iterator it = ((ArrayList) this.unitsByName.get(assetGroup)).iterator();
            while (it.hasNext()) {
                WebAssetUnit unit = (WebAssetUnit) it.next();
                if (unit.isKeepFiles() && unit.needsUpdate()) {
                    this.readyCount++;
                }
            }
        }
        this.hasReadyUnits = this.readyCount > 0;
        if (!hasPendingUpdate()) {
            boolean started = false;
            Iterator it2 = this.names.iterator();
            while (true) {
                if (it2.hasNext()) {
                    Iterator it3 = ((ArrayList) this.unitsByName.get(it2.next())).iterator();
                    while (true) {
                        if (!it3.hasNext()) {
                            break;
                        }
                        WebAssetUnit unit = (WebAssetUnit) it3.next();
                        if (unit.isQueued()) {
                            unit.startDownload();
                            started = true;
                            break;
                        }
                    }
                    if (started) {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    void downloadMapList() {
        // On a background thread, fetches the list to the temp file, rejects it unless it contains
        // RussiaSpeedcams, and renames it over the saved list; any failure switches the host for
        // the next attempt. On success, a loaded catalogue is refreshed on this thread, while a
        // first full load is posted to the main thread. updateAttempted is set on every path,
        // which enables autoDownloadUnits.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tempMapListPath = WebAssetManager.this.getTempMapListPath();
                if (!SystemHelper.downloadFile(WebAssetManager.this.buildMapListUrl(), tempMapListPath)) {
                    WebAssetManager.this.switchHost();
                    WebAssetManager.this.updateAttempted = true;
                } else if (!WebAssetManager.this.fileContainsRussiaSpeedcams(tempMapListPath)) {
                    WebAssetManager.this.switchHost();
                    WebAssetManager.this.updateAttempted = true;
                } else if (!new File(tempMapListPath).renameTo(new File(WebAssetManager.this.getMapListPath()))) {
                    WebAssetManager.this.switchHost();
                    WebAssetManager.this.updateAttempted = true;
                } else {
                    if (WebAssetManager.this.listLoaded) {
                        WebAssetManager.this.reloadMapListOnError();
                    } else {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WebAssetManager.this.loadMapListSafely();
                            }
                        });
                    }
                    WebAssetManager.this.updateAttempted = true;
                }
            }
        }).start();
    }

    public String buildVersionUrl(int major, int minor) {
        // Same host and prod layout as buildMapListUrl, but with the version from the caller and
        // no file name.
        return String.format(Locale.US, "%s/v%d.%d/%s", this.host, major, minor, "prod");
    }

    public int getReadyCount() {
        return this.readyCount;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Every known unit of the type, in list order.
     */
    public List<WebAssetUnit> getAssetUnits(AssetType assetType) {
        List<WebAssetUnit> units = new ArrayList<>();
        for (String name : this.names) {
            ArrayList group = (ArrayList) this.unitsByName.get(name);
            // Groups without a list are skipped rather than failing.
            if (group == null) {
                continue;
            }
            for (Object unit : group) {
                if (((WebAssetUnit) unit).getAssetType() == assetType) {
                    units.add((WebAssetUnit) unit);
                }
            }
        }
        return units;
    }

    public List getReadyUnits(AssetType assetType) {
        // Collects kept and active units of the type from the groups in names; null names and
        // missing lists are skipped.
        List readyUnits = new ArrayList();
        for (String assetGroup : this.names) {
            if (assetGroup != null) {
                ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
                if (groupUnits != null) {
                    Iterator it = groupUnits.iterator();
                    while (it.hasNext()) {
                        WebAssetUnit unit = (WebAssetUnit) it.next();
                        if (unit.getAssetType() == assetType && unit.isKeepFiles() && unit.isActive()) {
                            readyUnits.add(unit);
                        }
                    }
                    continue;
                }
            }
        }
        return readyUnits;
    }

    public long getReadySize(AssetType assetType) {
        // Sums getFileSize over the kept, active units of the type.
        long totalSize = 0;
        for (String assetGroup : this.names) {
            Iterator it = ((ArrayList) this.unitsByName.get(assetGroup)).iterator();
            while (it.hasNext()) {
                WebAssetUnit unit = (WebAssetUnit) it.next();
                if (unit.getAssetType() == assetType && unit.isKeepFiles() && unit.isActive()) {
                    totalSize += unit.getFileSize();
                }
            }
        }
        return totalSize;
    }

    public int countSiblingReady(WebAssetUnit webAssetUnit) {
        // Counts kept units in the argument's group, of any type or state, the argument included
        // if it is kept.
        int count = 0;
        for (String assetGroup : this.names) {
            ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
            if (assetGroup.equalsIgnoreCase(webAssetUnit.getAssetGroup())) {
                Iterator it = groupUnits.iterator();
                while (it.hasNext()) {
                    if (((WebAssetUnit) it.next()).isKeepFiles()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public long sumSiblingSize(WebAssetUnit webAssetUnit) {
        // Sums the file sizes of the units countSiblingReady counts.
        long totalSize = 0;
        for (String assetGroup : this.names) {
            ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
            if (assetGroup.equalsIgnoreCase(webAssetUnit.getAssetGroup())) {
                Iterator it = groupUnits.iterator();
                while (it.hasNext()) {
                    WebAssetUnit unit = (WebAssetUnit) it.next();
                    if (unit.isKeepFiles()) {
                        totalSize += unit.getFileSize();
                    }
                }
            }
        }
        return totalSize;
    }

    public int countSiblingAvailable(WebAssetUnit webAssetUnit) {
        // Like countSiblingReady, but only units that are also active count.
        int count = 0;
        for (String assetGroup : this.names) {
            ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
            if (assetGroup.equalsIgnoreCase(webAssetUnit.getAssetGroup())) {
                Iterator it = groupUnits.iterator();
                while (it.hasNext()) {
                    WebAssetUnit unit = (WebAssetUnit) it.next();
                    if (unit.isKeepFiles() && unit.isActive()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public long sumSiblingAvailableSize(WebAssetUnit webAssetUnit) {
        // Sums the file sizes of the units countSiblingAvailable counts.
        long totalSize = 0;
        for (String assetGroup : this.names) {
            ArrayList groupUnits = (ArrayList) this.unitsByName.get(assetGroup);
            if (assetGroup.equalsIgnoreCase(webAssetUnit.getAssetGroup())) {
                Iterator it = groupUnits.iterator();
                while (it.hasNext()) {
                    WebAssetUnit unit = (WebAssetUnit) it.next();
                    if (unit.isKeepFiles() && unit.isActive()) {
                        totalSize += unit.getFileSize();
                    }
                }
            }
        }
        return totalSize;
    }

    public int getMinFormat() {
        // Returns 5 after init; units whose format major is above it are skipped or deleted.
        return this.minFormat;
    }
}
