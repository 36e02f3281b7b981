/*
 * Keeps the catalog of downloadable map units, grouped by country, and decides when each one is
 * downloaded, queued or refreshed. init sets the server list and the supported format version,
 * then scans the writable folder for map files already on disk. It then loads the cached map list
 * and fetches a fresh copy on a background thread, moving to the other server when a step fails.
 * Both the disk scan and the list fill unitsByCountry, and countryIds, which loadMapList rebuilds
 * from its keys, is what most queries iterate. Location updates call autoDownloadUnits, which
 * starts downloads for units around the current position once the list is loaded and the first
 * fetch attempt has ended.
 */
package com.norbetra.antiradar.downloader;

import android.app.Activity;
import android.location.Location;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.UpdateStateObserver;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import unnamed.MainThreadHandler;

public enum MapManager
{
	/**
	 * Single enum constant, so every caller shares one catalog and one set of download flags.
	 */
	INSTANCE;

	/**
	 * Country keys copied from unitsByCountry by loadMapList; loops index unitsByCountry with
	 * these without a null check, which holds because each entry came from the map's key set.
	 */
	private final List<String> countryIds = new ArrayList<>();
	/**
	 * Candidate servers that switchToNextServerUrl alternates between.
	 */
	private final List<String> serverUrls = new ArrayList<>();
	private String serverUrl = "";
	private int majorVersion = 0;
	private int minorVersion = 0;
	public boolean allowParallelDownload = true;
	/**
	 * Set by downloadMapListAsync on every exit path; autoDownloadUnits does nothing until it is
	 * true.
	 */
	private boolean updateFinished;
	private boolean mapListLoaded;
	/**
	 * Set at the end of scanWritableFolder; both list loaders refuse to run before it, so disk
	 * units are registered first.
	 */
	private boolean storageScanned;
	/**
	 * Counts automatic download attempts; autoDownloadUnits starts a download only while this is
	 * at most 24.
	 */
	int autoDownloadCount = 0;
	/**
	 * Both flags are written by refreshMapListAsync on each exit path: done is set and running is
	 * cleared.
	 */
	boolean mapListUpdateDone;
	boolean mapListUpdateRunning;
	/**
	 * Sorted map, so countryIds comes out in key order.
	 */
	Map<String, ArrayList<MapUnit>> unitsByCountry = new TreeMap<>();
	private int storageOption;
	/**
	 * Time in seconds of the last automatic refresh; autoDownloadUnits adds getUpdatePeriod to it
	 * to decide whether a refresh is due.
	 */
	private double updateThreshold;
	/**
	 * Number of paused units with a pending update, recomputed by loadMapList, updateMapList and
	 * resumeQueuedDownloads.
	 */
	private int readyUnitCount;
	/**
	 * Registered with LocationAnalyzer in init, so each state update re-runs autoDownloadUnits.
	 */
	private final UpdateStateObserver updateStateObserver = new UpdateStateObserver() {
		@Override
		public void updateState() {
			autoDownloadUnits();
		}
	};

	boolean isDownloadAllowed(MapUnit unit, Activity activity) {
		return true;
	}

	/**
	 * Checks run in order: permission, free space, then the Crimea rule. A null activity, as
	 * autoDownloadUnits passes, suppresses dialogs but still blocks. Without parallel downloads a
	 * unit is queued while another downloads; resumeQueuedDownloads starts it later.
	 */
	void startDownload(MapUnit unit, Activity activity) {
		if (!isDownloadAllowed(unit, activity)) {
			return;
		}

		if (!hasFreeSpace(unit, activity)) {
			return;
		}

		boolean isCrimea = isCrimeaConflict(unit.getRegionId());
		if (isCrimea) {
			if (activity != null) {
				showWarningDialog(activity);
			}
			return;
		}

		if (!allowParallelDownload) {
			if (hasUnitUpdating()) {
				unit.queue();
			} else {
				unit.startDownload();
			}
		} else {
			unit.startDownload();
		}
	}

	/**
	 * startDownload shows this only when the activity is non-null, because automatic downloads
	 * have no screen to attach a dialog to.
	 */
	void showWarningDialog(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.r(R.string.dialog_title_warn);
		builder.h(R.string.warn_crimea);
		builder.o(android.R.string.ok, null);
		builder.u();
	}

	static private void showNoSpaceDialog(final Activity activity) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.r(R.string.dialog_title_warn);
		builder.h(R.string.warn_no_space);
		builder.o(android.R.string.ok, null);
		builder.u();
	}

	/**
	 * True as soon as any unit in a listed country is downloading; null ids and countries without
	 * a list are skipped.
	 */
	public boolean hasUnitUpdating() {
		for (String countryName : countryIds) {
			if (countryName == null) {
				continue;
			}

			final ArrayList<MapUnit> units = unitsByCountry.get(countryName);
			if (units == null) {
				continue;
			}

			for (MapUnit unit : units) {
				if (unit.isDownloading()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Same scan as hasUnitUpdating, but it tests isInstalling instead.
	 */
	public boolean hasUnitInProgress() {
		for (String countryName : countryIds) {
			if (countryName == null) {
				continue;
			}

			final ArrayList<MapUnit> units = unitsByCountry.get(countryName);
			if (units == null) {
				continue;
			}

			for (MapUnit unit : units) {
				if (unit.isInstalling()) {
					return true;
				}
			}
		}

		return false;
	}

	@Nullable
	MapUnit findUnit(String countryId, final String regionId) {
		for (final String key : unitsByCountry.keySet()) {
			if (!key.equalsIgnoreCase(countryId)) {
				continue;
			}

			for (final MapUnit unit : unitsByCountry.get(key)) {
				if (unit.getRegionId().equalsIgnoreCase(regionId)) {
					return unit;
				}
			}
		}

		return null;
	}

	boolean hasMapFile(final String countryId, final String regionId) {
		return new File(getMapFilePath(countryId, regionId)).exists();
	}

	/**
	 * Returns true only for one of the two Crimea region ids, and only while the other variant is
	 * downloaded, downloading or queued. For example, asking about the RU id while the UA unit is
	 * queued gives true. The scan returns false at once if a listed country has no unit list.
	 */
	boolean isCrimeaConflict(final String unitId) {
		boolean isUA = false;
		boolean isRU = false;
		if (unitId.equalsIgnoreCase("UARepublicOfCrimea")) {
			isUA = true;
		} else if (unitId.equalsIgnoreCase("RURepublicOfCrimea")) {
			isRU = true;
		}

		if (isUA || isRU) {
			for (String countryName : countryIds) {
				final ArrayList<MapUnit> units = unitsByCountry.get(countryName);
				if (units == null) {
					return false;
				}

				for (final MapUnit unit : units) {
					if (unit == null) {
						continue;
					}
					if (unit.isDownloaded()
							|| unit.state == MapUnit.MapState.StateDownloading
							|| unit.state == MapUnit.MapState.StateQueue) {
						if (unit.getRegionId().equalsIgnoreCase("UARepublicOfCrimea")
								&& unitId.equalsIgnoreCase("RURepublicOfCrimea")) {
							return true;
						}

						if (unit.getRegionId().equalsIgnoreCase("RURepublicOfCrimea")
								&& unitId.equalsIgnoreCase("UARepublicOfCrimea")) {
							return true;
						}
					}
				}

			}
		}

		return false;
	}

	/**
	 * Loads only once and only after the disk scan. Any exception, including a malformed line,
	 * moves serverUrl to the other entry.
	 */
	private void tryLoadMapList() {
		if (!mapListLoaded && storageScanned) {
			try {
				loadMapList();
			} catch (Exception ex) {
				switchToNextServerUrl();
			}
		}
	}

	/**
	 * Refreshes versions of a list already loaded; like tryLoadMapList, a failure switches the
	 * server.
	 */
	void reloadMapListIfLoaded() {
		if (mapListLoaded && storageScanned) {
			try {
				updateMapList();
			} catch (final Exception ex) {
				switchToNextServerUrl();
			}
		}
	}

	/**
	 * Used as a content check on a downloaded list: true only if some line contains the marker
	 * text. A missing file gives false.
	 */
	final boolean hasRussiaSpeedcams(final String path) {
		final File file = new File(path);
		try {
			final Scanner scanner = new Scanner(file);
			Boolean hasRussiaSpeedcams = false;

			while (scanner.hasNextLine()) {
				final String string = scanner.nextLine();
				if (string.contains("RussiaSpeedcams")) {
					hasRussiaSpeedcams = true;
					break;
				}
			}

			scanner.close();
			return hasRussiaSpeedcams;
		} catch (final FileNotFoundException ex) {
			return false;
		}
	}

	/**
	 * With the values set in init this is the server URL followed by /v5.0/prod.
	 */
	public String getServerPath() {
		return String.format(Locale.US, "%s/v%d.%d/%s", serverUrl, majorVersion, minorVersion, "prod");
	}

	String getMapListUrl() {
		return String.format(Locale.US, "%s/v%d.%d/%s/%s", serverUrl, majorVersion, minorVersion, "prod", "maplst.txt");
	}

	/**
	 * Runs off the main thread. Each failure (download, content check, rename) switches server and
	 * still sets updateFinished, so autoDownloadUnits is not blocked forever. The temp file is
	 * renamed over the real list, so a bad download never replaces the cached one.
	 */
	void downloadMapListAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String tempFile = getTempMapListPath();
				boolean successed = SystemHelper.downloadFile(getMapListUrl(), tempFile);

				if (!successed) {
					switchToNextServerUrl();
					updateFinished = true;
					return;
				}

				if (!hasRussiaSpeedcams(tempFile)) {
					switchToNextServerUrl();
					updateFinished = true;
					return;
				}

				final File outFile = new File(getMapListPath());
				successed = new File(tempFile).renameTo(outFile);

				if (!successed) {
					switchToNextServerUrl();
					updateFinished = true;
					return;
				}

				// When the list is already loaded, only versions are refreshed, and that runs on
				// this background thread.
				if (mapListLoaded){
					reloadMapListIfLoaded();
				} else {
					// The first load fills the units and country ids that the UI iterates, so it
					// runs on the UI thread.
					MainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							tryLoadMapList();
						}
					});
				}
				updateFinished = true;
			}
		}).start();
	}

	/**
	 * Same download, check and rename as downloadMapListAsync, but failures keep the current
	 * server and only signal completion through mapListUpdateDone and mapListUpdateRunning.
	 */
	void refreshMapListAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String tempFile = getTempMapListPath();
				boolean successed = SystemHelper.downloadFile(getMapListUrl(), tempFile);

				if (!successed) {
					mapListUpdateDone = true;
					mapListUpdateRunning = false;
					return;
				}

				if (!hasRussiaSpeedcams(tempFile)) {
					mapListUpdateDone = true;
					mapListUpdateRunning = false;
					return;
				}

				final File outFile = new File(getMapListPath());
				successed = new File(tempFile).renameTo(outFile);

				if (!successed) {
					mapListUpdateDone = true;
					mapListUpdateRunning = false;
					return;
				}

				reloadMapListIfLoaded();
				mapListUpdateDone = true;
				mapListUpdateRunning = false;
			}
		}).start();
	}

	/**
	 * Picks the first URL that differs from the current one, ignoring case; with two entries this
	 * toggles between them. If no entry differs, serverUrl stays as it is.
	 */
	void switchToNextServerUrl() {
		for (final String url: serverUrls) {
			if (!url.equalsIgnoreCase(serverUrl)) {
				serverUrl = url;
				break;
			}
		}
	}

	/**
	 * Groups units under their getRegionCode value, creating the list on first use; the country
	 * comparisons elsewhere match against this key.
	 */
	void addUnit(final MapUnit unit) {
		ArrayList<MapUnit> units = unitsByCountry.get(unit.getRegionCode());
		if (units == null) {
			units = new ArrayList<>();
			unitsByCountry.put(unit.getRegionCode(), units);
		}
		units.add(unit);
	}

	// Update period in seconds for the selected option
	private double getUpdatePeriod() {
		// Option 1 gives 3*60*10 = 1800 s, option 2 gives 43200 s, option 3 gives 1209600 s. Any
		// other value gives 0, so a refresh is due whenever the stored threshold is in the past.
		switch (storageOption) {
			case 1:
				return 3 * 60 * 10;
			case 2:
				return 12 * 3600;
			case 3:
				return 14 * 24 * 3600;
			default:
				return 0;
		}
	}

	/**
	 * A stored option of 0 is replaced by 1 and written back, so later reads see a real option.
	 */
	private void loadSettings() {
		storageOption = Setting.getStorageOption();
		if (storageOption == 0) {
			setStorageOption(1);
		}
		updateThreshold = Setting.getUpdateThreshold();
	}

	/**
	 * Only works when the detail level is below 14. It keeps paused units in state None,
	 * Downloading or Queue that hold the map center and have no Crimea conflict. Later matches
	 * overwrite earlier ones, so the last match in key order is returned, or null.
	 */
	public MapUnit findCurrentUnit() {
		MapUnit retVal = null;
		double detailLevel = NavigationEngine.nativeGetDetailLevel();

		if (14.0 > detailLevel) {
			MapPoint centerPoint = NavigationEngine.nativeGetMapCenter();
			for (String countryId : countryIds) {
				final ArrayList<MapUnit> units = unitsByCountry.get(countryId);
				for (final MapUnit unit : units) {
					if (!unit.isPaused()
							|| (unit.state != MapUnit.MapState.StateNone
								&& unit.state != MapUnit.MapState.StateDownloading
								&& unit.state != MapUnit.MapState.StateQueue)
							|| isCrimeaConflict(unit.getRegionId())
							|| !unit.containsPoint(centerPoint)) {
						continue;
					}
					retVal = unit;
				}
			}
		}
		return retVal;
	}

	/**
	 * Each line is split on '/' into exactly eight fields; other lines are skipped. Example:
	 * 1024/V1/A0/E1/0203/0500/RU/Moscow gives size 1024, setPaused(true), setNotifyUser(false),
	 * setAutoUpdate(true), new version 2.3 and format 5.0. Version fields shorter than four
	 * characters or non-numeric text throw out of the method.
	 */
	void loadMapList() {
		final File inFile = new File(getMapListPath());
		if (!inFile.exists()) {
			return;
		}

		Scanner scanner = null;
		try {
			readyUnitCount = 0;
			scanner = new Scanner(inFile);
			while (scanner.hasNextLine()) {
				String string = scanner.nextLine();
				// size/V?/A?/E?/MMmm/MMmm/country/region
				String[] arr = string.split("/");
				if (arr.length != 8) {
					continue;
				}
				String size = arr[0];
				boolean autoUpdate = arr[1].equalsIgnoreCase("V1");
				boolean notify = arr[2].equalsIgnoreCase("A1");
				boolean download = arr[3].equalsIgnoreCase("E1");
				String accountMajor = arr[4].substring(0, 2);
				String accountMinor = arr[4].substring(2, 4);
				String formatMajor = arr[5].substring(0, 2);
				String formatMinor = arr[5].substring(2, 4);
				String countryId = arr[6];
				String regionId = arr[7];

				// Rejects ids that would change the directory when formatted into getMapFilePath.
				if (!isPathSegment(countryId) || !isPathSegment(regionId)) {
					continue;
				}

				// Entries whose format major is above the supported majorVersion are ignored, so
				// with 5 a format of 06xx is skipped.
				if (majorVersion < Integer.parseInt(formatMajor)) {
					continue;
				}

				// Units found on disk by scanWritableFolder are updated in place. Only these
				// existing units get checkUpdateNeeded and can count toward readyUnitCount.
				MapUnit unit = findUnit(countryId, regionId);
				if (unit == null) {
					unit = new MapUnit(countryId, regionId, NavigationEngine.nativeGetWritableFolder());

					unit.setPaused(autoUpdate);
					unit.setNotifyUser(notify);
					unit.setAutoUpdate(download);
					unit.noopFlag(true);

					unit.setTotalSize(Integer.parseInt(size));
					unit.setNewMajor(Integer.parseInt(accountMajor));
					unit.setNewMinor(Integer.parseInt(accountMinor));
					unit.noopIndex(Integer.parseInt(formatMajor));
					unit.noopCount(Integer.parseInt(formatMinor));

					addUnit(unit);
				} else {
					unit.setPaused(autoUpdate);
					unit.setNotifyUser(notify);
					unit.setAutoUpdate(download);
					unit.noopFlag(true);

					unit.setTotalSize(Integer.parseInt(size));
					unit.setNewMajor(Integer.parseInt(accountMajor));
					unit.setNewMinor(Integer.parseInt(accountMinor));
					unit.noopIndex(Integer.parseInt(formatMajor));
					unit.noopCount(Integer.parseInt(formatMinor));
					unit.checkUpdateNeeded();
					if (unit.isPaused() && unit.isUpdatePending()) {
						readyUnitCount++;
					}
				}
			}
		} catch (final FileNotFoundException ignored) {
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

		// Rebuilt after parsing so countries found both on disk and in the list become visible to
		// every loop over countryIds.
		countryIds.clear();
		countryIds.addAll(unitsByCountry.keySet());
		mapListLoaded = true;
	}

	/**
	 * Only touches units already in the catalog, refreshing versions and pending-update state;
	 * list entries for unknown units are ignored, and countryIds is left as it is.
	 */
	void updateMapList() {
		final File inFile = new File(getMapListPath());
		if (!inFile.exists()) {
			return;
		}

		Scanner scanner = null;
		try {
			readyUnitCount = 0;
			scanner = new Scanner(inFile);
			while (scanner.hasNextLine()) {
				String string = scanner.nextLine();
				String[] arr = string.split("/");
				if (arr.length != 8) {
					continue;
				}
				String accountMajor = arr[4].substring(0, 2);
				String accountMinor = arr[4].substring(2, 4);
				String formatMajor = arr[5].substring(0, 2);
				String formatMinor = arr[5].substring(2, 4);
				String countryId = arr[6];
				String regionId = arr[7];

				if (majorVersion < Integer.parseInt(formatMajor)) {
					continue;
				}

				MapUnit unit = findUnit(countryId, regionId);
				if (unit != null) {
					unit.setNewMajor(Integer.parseInt(accountMajor));
					unit.setNewMinor(Integer.parseInt(accountMinor));
					unit.noopIndex(Integer.parseInt(formatMajor));
					unit.noopCount(Integer.parseInt(formatMinor));
					unit.checkUpdateNeeded();
					if (unit.isPaused() && unit.isUpdatePending()) {
						readyUnitCount++;
					}
				}
			}
		} catch (final FileNotFoundException ignored) {
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

		mapListLoaded = true;
	}

	/**
	 * Expects the layout writable-folder/country/region/files. Each region directory is handled
	 * once, at its first regular file (see the break). A region not yet known is registered only
	 * if its map.dat exists and passes the checks. With loadPaths, known units have their image
	 * re-added and every listed unit gets the current base path.
	 */
	public void scanWritableFolder(final boolean loadPaths) {
		File folder = new File(NavigationEngine.nativeGetWritableFolder());
		File[] countryFiles = folder.listFiles();

		// An unreadable folder still counts as scanned, so list loading can go ahead.
		if (countryFiles == null) {
			storageScanned = true;
			return;
		}

		for (File cf : countryFiles) {
			if (!cf.isDirectory()) {
				continue;
			}

			final String countryId = cf.getName();
			File[] regionFiles = cf.listFiles();
			if (regionFiles == null) {
				continue;
			}
			for (File rf : regionFiles) {
				final String regionId = rf.getName();
				if (!rf.isDirectory()) {
					continue;
				}
				File[] mapFiles = rf.listFiles();
				if (mapFiles == null) {
					continue;
				}
				for (File mf : mapFiles) {
					if (mf.isDirectory()) {
						continue;
					}

					MapUnit unit = findUnit(countryId, regionId);
					if (unit == null) {
						if (hasMapFile(countryId, regionId)) {
							unit = new MapUnit(countryId, regionId, NavigationEngine.nativeGetWritableFolder());
							unit.readVersions();
							// Needs majorVersion set first, as init does; a file with a newer
							// format major than supported is deleted rather than registered.
							if (unit.getFormatMajor() > this.majorVersion) {
								unit.deleteMapFile();
							} else if (unit.getRegionId().equalsIgnoreCase("SouthFederalDistrict")) {
								unit.deleteMapFile();
							} else {
								unit.markDownloaded();
								addUnit(unit);

								String imagePath = getMapFilePath(countryId, regionId);
								nativeAddImage(countryId, regionId, imagePath);
							}
						}
					} else if (loadPaths) {
						final String imagePath = getMapFilePath(countryId, regionId);
						nativeAddImage(countryId, regionId, imagePath);
					}
					break;
				}
			}
		}

		if (loadPaths) {
			final String writableFolder = NavigationEngine.nativeGetWritableFolder();
			for (String countryId : countryIds) {
				for (final MapUnit unit : unitsByCountry.get(countryId)) {
					unit.setBasePath(writableFolder);
				}
			}
		}

		storageScanned = true;
	}

	/**
	 * Clears the output, then adds active paused units. Within a country it stops right after the
	 * first one that is also auto-updating, so units after it are left out.
	 */
	public void collectUpdatableUnits(List<MapUnit> allUnits) {
		allUnits.clear();
		for (String countryId : countryIds) {
			for (final MapUnit unit : unitsByCountry.get(countryId)) {
				if (unit.isActive() && unit.isAutoUpdate() && unit.isPaused()) {
					allUnits.add(unit);
					unit.sortOrder = 1;
					break;
				} else if (unit.isActive() && unit.isPaused()) {
					allUnits.add(unit);
					unit.sortOrder = 1;
				}
			}
		}
	}

	/**
	 * Appends without clearing, and unlike collectUpdatableUnits it adds every active paused unit
	 * of the matching country.
	 */
	public void collectUpdatableInCountry(List<MapUnit> allUnits, MapUnit unit) {
		for (String countryId : countryIds) {
			if (!countryId.equalsIgnoreCase(unit.getRegionCode())) {
				continue;
			}

			for (final MapUnit u : unitsByCountry.get(countryId)) {
				if (u.isActive() && u.isAutoUpdate() && u.isPaused()) {
					allUnits.add(u);
					u.sortOrder = 2;
					continue;
				}
				if (u.isActive() && u.isPaused()) {
					allUnits.add(u);
					u.sortOrder = 2;
				}
			}
		}
	}

	/**
	 * Like collectUpdatableUnits without the active test: adds paused units and stops each country
	 * at the first auto-updating one.
	 */
	public void collectDownloadableUnits(List<MapUnit> allUnits) {
		allUnits.clear();
		for (String countryId : countryIds) {
			for (final MapUnit unit : unitsByCountry.get(countryId)) {
				if (unit.isAutoUpdate() && unit.isPaused()) {
					allUnits.add(unit);
					unit.sortOrder = 2;
					break;
				} else if (unit.isPaused()) {
					allUnits.add(unit);
					unit.sortOrder = 2;
				}
			}
		}
	}

	/**
	 * Clears the output and adds every paused unit whose country matches the given unit's region
	 * code, ignoring case.
	 */
	public void collectUnitsInCountry(List<MapUnit> allUnits, MapUnit unit) {
		allUnits.clear();
		for (String countryId : countryIds) {
			if (!countryId.equalsIgnoreCase(unit.getRegionCode())) {
				continue;
			}
			for (final MapUnit u : unitsByCountry.get(countryId)) {
				if (u.isPaused()) {
					allUnits.add(u);
					u.sortOrder = 2;
				}
			}
		}
	}

	/**
	 * At most one unit per country: the first paused unit that contains the point (x, y).
	 */
	public void collectUnitsAtPoint(List<MapUnit> allUnits, double x, double y) {
		allUnits.clear();
		MapPoint point = new MapPoint(x, y);
		for (String countryId : countryIds) {
			for (final MapUnit unit : unitsByCountry.get(countryId)) {
				if (unit.isPaused() && unit.containsPoint(point)) {
					allUnits.add(unit);
					unit.sortOrder = 0;
					break;
				}
			}
		}
	}

	/**
	 * Saves to Setting too, so loadSettings reads the same value on the next start.
	 */
	public void setStorageOption(int option) {
		storageOption = option;
		Setting.setStorageOption(option);
	}

	public void setUpdateThreshold(double value) {
		updateThreshold = value;
		Setting.setUpdateThreshold(value);
	}

	/**
	 * Only paused units receive the callback; the others keep whatever they had.
	 */
	public void setStorageCallback(StorageCallback callback) {
		for (String countryId : countryIds) {
			for (final MapUnit unit : unitsByCountry.get(countryId)) {
				if (unit.isPaused()) {
					unit.setStorageCallback(callback);
				}
			}
		}
	}


	/**
	 * majorVersion must be set before scanWritableFolder, which compares disk files against it.
	 * The cached list loads synchronously before the background fetch, and the observer is added
	 * last, after settings are loaded.
	 */
	public void init() {
		SystemHelper.currentTimeSeconds();

		serverUrls.add("http://maps-primary.example/files");
		serverUrls.add("http://maps-mirror.example/files");

		serverUrl = "http://maps-primary.example/files";
		majorVersion = 5;
		minorVersion = 0;

		scanWritableFolder(false);
		tryLoadMapList();
		downloadMapListAsync();
		loadSettings();

		LocationAnalyzer.INSTANCE.addObserver(updateStateObserver);
	}

	public int getReadyUnitCount() {
		return readyUnitCount;
	}

	/**
	 * Example: option 2 gives 43200 s; a threshold of 1000 and a current time of 50000 give 44200
	 * < 50000, so a refresh is due. Units that notify the user and contain the location start
	 * downloading if in state None, or NeedUpdate while a refresh is due. The counter is not reset
	 * here, so past 24 matches nothing more starts.
	 */
	private void autoDownloadUnits() {
		if (!mapListLoaded || !updateFinished) {
			return;
		}

		final double nicheSpace = SystemHelper.currentTimeSeconds();
		final boolean renewSpace = (updateThreshold + getUpdatePeriod() < nicheSpace);

		final MapPoint point = NavigationEngine.nativeGetLocationCenter();
		for (final String countryId : countryIds) {
			for (MapUnit unit : unitsByCountry.get(countryId)) {
				if (!unit.isNotifyUser() || !unit.containsPoint(point)) {
					continue;
				}

				if (unit.state == MapUnit.MapState.StateNone
						|| (unit.state == MapUnit.MapState.StateDownloadedNeedUpdate && renewSpace)) {

					autoDownloadCount++;
					if (autoDownloadCount <= 24) {
						startDownload(unit, null);
					}
					if (renewSpace) {
						setUpdateThreshold(nicheSpace);
					}
				}
			}
		}

		// Stores the current time even when no unit matched, so the next refresh waits a full
		// period.
		if (renewSpace) {
			setUpdateThreshold(nicheSpace);
		}
	}

	/**
	 * Recounts ready units first. Then, only when nothing is downloading, it starts the first
	 * queued unit and stops, keeping one download at a time for queued units.
	 */
	public void resumeQueuedDownloads() {
		readyUnitCount = 0;

		for (String countryId : countryIds) {
			final ArrayList<MapUnit> units = unitsByCountry.get(countryId);
			for (final MapUnit unit : units) {
				if (unit.isPaused() && unit.isUpdatePending()) {
					readyUnitCount++;
				}
			}
		}

		if (hasUnitUpdating()) {
			return;
		}

		for (String countryId : countryIds) {
			final ArrayList<MapUnit> units = unitsByCountry.get(countryId);
			for (final MapUnit unit : units) {
				if (unit.isQueued()) {
					unit.startDownload();
					return;
				}
			}
		}
	}

	/**
	 * True if any paused unit with a pending update shares the given unit's region code, compared
	 * ignoring case.
	 */
	public boolean hasReadyUnitInCountry(final MapUnit unit) {
		for (final String countryName : countryIds) {
			final ArrayList<MapUnit> units = unitsByCountry.get(countryName);
			if (!countryName.equalsIgnoreCase(unit.getRegionCode())) {
				continue;
			}

			for (final MapUnit u : units) {
				if (u.isPaused() && u.isUpdatePending()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Status snapshot for one unit, as passed in a list to StorageCallback.onStatusChanged.
	 */
	public static class StorageCallbackData {
		public final String countryId;
		public final MapUnit.MapState status;
		public final int errorCode;
		public final boolean isLeafNode;

		public StorageCallbackData(final String countryId,
								   final MapUnit.MapState status,
								   final int errorCode,
								   final boolean isLeafNode) {
			this.countryId = countryId;
			this.status = status;
			this.errorCode = errorCode;
			this.isLeafNode = isLeafNode;
		}
	}

	/**
	 * Listener given to paused units through setStorageCallback.
	 */
	public interface StorageCallback {

		void onStatusChanged(final List<StorageCallbackData> units);

		void onProgress(final String countryId,
						final long localSize,
						final long remoteSize);
	}

	/**
	 * Counts paused, active units in the given unit's country; sizeDownloadedInCountry sums their
	 * sizes instead.
	 */
	public int countDownloadedInCountry(final MapUnit unit) {
		int result = 0;

		for (String countryName : countryIds) {
			final ArrayList<MapUnit> units = unitsByCountry.get(countryName);
			if (!countryName.equalsIgnoreCase(unit.getRegionCode())) {
				continue;
			}

			for (final MapUnit u : units) {
				if (u.isPaused() && u.isActive()) {
					result++;
				}
			}
		}

		return result;
	}

	public long sizeDownloadedInCountry(final MapUnit unit) {
		long result = 0L;

		for (String countryName : countryIds) {
			ArrayList<MapUnit> units = unitsByCountry.get(countryName);
			if (!countryName.equalsIgnoreCase(unit.getRegionCode())) {
				continue;
			}

			for (final MapUnit u : units) {
				if (u.isPaused() && u.isActive()) {
					result += u.getTotalSize();
				}
			}
		}

		return result;
	}

	/**
	 * Counts paused units in the given unit's country, active or not.
	 */
	public int countUnitsInCountry(final MapUnit unit) {
		int result = 0;

		for (String countryName : countryIds) {
			ArrayList<MapUnit> units = unitsByCountry.get(countryName);
			if (!countryName.equalsIgnoreCase(unit.getRegionCode())) {
				continue;
			}

			for (final MapUnit u : units) {
				if (u.isPaused()) {
					result++;
				}
			}
		}

		return result;
	}

	/**
	 * Total size of paused, active units across all countries.
	 */
	public long getDownloadedSize() {
		long result = 0;

		for (String countryName : countryIds) {
			ArrayList<MapUnit> units = unitsByCountry.get(countryName);
			for (final MapUnit unit : units) {
				if (unit.isPaused() && unit.isActive()) {
					result += unit.getTotalSize();
				}
			}
		}

		return result;
	}

	/**
	 * Total size of every paused unit in the given unit's country.
	 */
	public long sizeOfCountryUnits(final MapUnit unit) {
		long result = 0;

		for (String countryName : countryIds) {
			ArrayList<MapUnit> units = unitsByCountry.get(countryName);
			if (!countryName.equalsIgnoreCase(unit.getRegionCode())) {
				continue;
			}

			for (final MapUnit u : units) {
				if (u.isPaused()) {
					result += u.getTotalSize();
				}
			}
		}

		return result;
	}

	/**
	 * Free space must be strictly greater than this unit's size plus every downloading or queued
	 * unit's size. For example, 100 plus a queued 50 needs more than 150. If the free-space call
	 * throws IllegalArgumentException, the result is false and the no-space dialog shows when an
	 * activity is given.
	 */
	boolean hasFreeSpace(final MapUnit unit, final Activity activity) {
		long totalSize = unit.getTotalSize();

		for (String countryName : countryIds) {
			final ArrayList<MapUnit> units = unitsByCountry.get(countryName);
			for (final MapUnit u : units) {
				if (u.isDownloading() || u.isQueued()) {
					totalSize += u.getTotalSize();
				}
			}
		}

		boolean result = false;
		try {
			result = SystemHelper.getFreeSpace(NavigationEngine.nativeGetWritableFolder()) > totalSize;
		} catch (IllegalArgumentException ignored) {}

		if (!result) {
			if (activity != null) {
				showNoSpaceDialog(activity);
			}
		}

		return result;
	}

	public int getStorageOption() {
		return storageOption;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * Returns the native creation date, scaled by 1000, for the first downloaded, notifying unit
	 * that holds the last location. It returns 0 with no location or no match, and returns 0 at
	 * once if a listed country has no unit list.
	 */
	public long getImageCreationTime() {
		Location location = LocationAnalyzer.INSTANCE.getLastLocation();
		if (location == null) {
			return 0L;
		}

		// MapPoint takes longitude first, then latitude.
		MapPoint point = new MapPoint(location.getLongitude(), location.getLatitude());
		for (String countryId : countryIds) {
			final ArrayList<MapUnit> units = unitsByCountry.get(countryId);
			if (units == null) {
				return 0L;
			}

			for (final MapUnit unit : units) {
				if (unit != null
						&& unit.isDownloaded()
						&& unit.isNotifyUser()
						&& unit.containsPoint(point)) {

					String mapPath = getMapFilePath(unit.getRegionCode(), unit.getRegionId());
					return nativeGetImageCreationDate(mapPath) * 1000L;
				}
			}
		}

		return 0L;
	}

	private static boolean isPathSegment(final String name) {
		return !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	/**
	 * No separator is inserted after the writable folder, so that path must already end with one;
	 * the result looks like folder + RU/Moscow/map.dat.
	 */
	String getMapFilePath(String countryId, String regionId) {
		return String.format(Locale.US, "%s%s/%s/%s", NavigationEngine.nativeGetWritableFolder(), countryId, regionId, "map.dat");
	}

	String getMapListPath() {
		return String.format(Locale.US, "%s%s", SystemHelper.getDataFolder(), "maplst.txt");
	}

	/**
	 * The download goes here first, then renameTo moves it to getMapListPath.
	 */
	String getTempMapListPath() {
		return String.format(Locale.US, "%s%s", SystemHelper.getDataFolder(), "maplsttemp.txt");
	}

	public native static void nativeRemoveAllImages();
	public native static void nativeAddImage(String countryId, final String regionId, String basePath);
	public native static void nativeRemoveImage(String countryId, final String regionId, String basePath);
	public native static long nativeGetImageCreationDate(String basePath);
	public native static boolean nativeVerifyImageChecksum(String basePath);
}
