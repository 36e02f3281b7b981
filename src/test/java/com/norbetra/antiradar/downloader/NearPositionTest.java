/*
 * Robolectric tests for downloads driven by the device position, the map centre and the settings
 * list. The first test installs an outdated base, starts the location analyzer on a simulated GPS
 * fix over the base's box, and waits for the base to be downloaded once the update period is due.
 * The second drives the main screen's suggest panel through two show-on-map intents. The third
 * triggers a list refresh from the settings screen. All three share the WebAssetManager and
 * LocationAnalyzer singletons and AssetListTest's start, install and until helpers.
 */
package com.norbetra.antiradar.downloader;

import static com.norbetra.antiradar.downloader.AssetListTest.install;
import static com.norbetra.antiradar.downloader.AssetListTest.start;
import static com.norbetra.antiradar.downloader.AssetListTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapBoundBox;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.preference.rd.PrefRadarDetectorFragment;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.view.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The downloads that follow the position and the map: auto-download, the suggest panel, the manual list refresh. */
@RunWith(RobolectricTestRunner.class)
public class NearPositionTest {

    @Test
    public void outdatedBaseUnderThePositionDownloadsOnceTheUpdatePeriodIsDue() throws Exception {
        // Gives the photo path 100000 blocks, 50000 of them free and available, so storage queries
        // in the test do not depend on the host's disk.
        ShadowStatFs.registerStats(SystemHelper.getAppPhotoPath(), 100000, 50000, 50000);
        // The box spans longitude 37.0 to 38.0 and latitude 55.0 to 56.0, so the centre 37.6,
        // 55.75 and the later fix both fall inside it.
        EngineValues.nativeKeep("RegionBBoxRussiaRussiaSpeedcams", new MapBoundBox(37.0, 56.0, 38.0, 55.0));
        EngineValues.nativeKeep("LocationCenter", new MapPoint(37.6, 55.75));
        install("Russia", "RussiaSpeedcams", "asset 0050 0504");
        Setting.setAutoUpdatePeriod(3);
        // 3600 seconds back: the base counts as updated one hour ago.
        Setting.setAutoUpdateTime(SystemHelper.currentTimeSeconds() - 3600);
        start();
        // The base is looked up only after the manager's private updateAttempted flag is set, so
        // the start-up update pass has already run.
        until(() -> ReflectionHelpers.getField(WebAssetManager.INSTANCE, "updateAttempted"));
        WebAssetUnit base = WebAssetManager.INSTANCE.findUnit("Russia", "RussiaSpeedcams");

        // The analyzer needs the fine-location permission and an enabled GPS provider before
        // start() can register for fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The analyzer lives for the whole JVM: it starts afresh on this test's app.
        ReflectionHelpers.setField(LocationAnalyzer.INSTANCE, "locationManager", null);
        // Clearing running and setting lost lets start() begin again and the simulated fix arrive
        // after a lost state.
        ReflectionHelpers.setField(LocationAnalyzer.INSTANCE, "running", false);
        ReflectionHelpers.setField(LocationAnalyzer.INSTANCE, "lost", true);
        LocationAnalyzer.INSTANCE.start();
        // Same point as the stored location centre, inside the region's box.
        Location moscow = new Location(LocationManager.GPS_PROVIDER);
        moscow.setLatitude(55.75);
        moscow.setLongitude(37.6);
        shadowOf(manager).simulateLocation(moscow);
        // Gives the looper time to deliver the fix before the state is checked.
        MainScreen.wait(100);
        // Updated an hour ago, the 14-day period is not due.
        assertEquals(WebAssetUnit.WebAssetState.StateDownloadedNeedUpdate, base.getState());

        // The 30-minute period (as the settings list sets it) is due at the next found or lost fix.
        WebAssetManager.INSTANCE.setMode(1);
        // Waits for the analyzer's next fix after the mode change; the download runs after that,
        // so until() polls for the final state.
        MainScreen.wait(21000);
        until(() -> base.getState() == WebAssetUnit.WebAssetState.StateDownloaded);
        // A successful auto-update stamps the current time, so the stored time now falls within
        // the last 60 seconds.
        assertTrue(Setting.getAutoUpdateTime() > SystemHelper.currentTimeSeconds() - 60);
    }

    @Test
    public void suggestPanelOffersTheMapUnderTheMapCentreAndDownloadsIt() throws Exception {
        // Same free space as the first test, so the Munich download is not limited by the host's
        // disk.
        ShadowStatFs.registerStats(SystemHelper.getAppPhotoPath(), 100000, 50000, 50000);
        // Munich's box covers 11.0 to 12.0 by 48.0 to 48.5, which contains the point 11.57, 48.14
        // sent below.
        EngineValues.nativeKeep("RegionBBoxGermanyMunich", new MapBoundBox(11.0, 48.5, 12.0, 48.0));
        start();
        MainActivity activity = MainScreen.open();
        // Robolectric gives the map's SurfaceView a fake holder; the map is the first child of its
        // container.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ((ViewGroup) activity.findViewById(R.id.map_fragment_container)).getChildAt(0)).getFakeSurfaceHolder();
        // Every registered callback is told the surface exists, then the size is set, so the map
        // gets a 320 by 470 viewport.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 320, 470);
        TextView download = activity.findViewById(R.id.suggest_action_download);
        // No move has happened yet, so nothing is offered.
        assertFalse(download.isShown());

        // Another screen's "show on map" brings the main screen to a point in Munich: the voice is offered first.
        Intent intent = new Intent(activity, MainActivity.class)
                .putExtra(MainActivity.SHOW_ON_MAP, new MainActivity.ShowMapPointTask(11.57, 48.14, false));
        // onNewIntent is called reflectively with a copy, so `intent` stays untouched for the
        // second move.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(intent)));
        MainScreen.idle();
        View dismissVoice = activity.findViewById(R.id.suggest_action_use_voice);
        assertTrue(dismissVoice.isShown());
        // Dismissing the voice offer leaves the panel without a download offer until the map moves
        // again.
        dismissVoice.performClick();
        assertFalse(download.isShown());

        // Once the voice is dismissed, the next move offers the map under the centre.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        MainScreen.idle();
        assertTrue(download.isShown());
        assertFalse(dismissVoice.isShown());
        download.performClick();
        // The unit exists because the engine was handed Munich's box under its region key.
        WebAssetUnit munich = WebAssetManager.INSTANCE.findUnit("Germany", "Munich");
        MainScreen.until(() -> munich.getState() == WebAssetUnit.WebAssetState.StateDownloaded);
        MainScreen.idle();
        // After the download the whole panel hides, not only the button.
        assertFalse(activity.findViewById(R.id.suggest_panel).isShown());
    }

    @Test
    public void updateNowFetchesTheListAgain() throws Exception {
        start();
        // The downloaded asset list is cached under this name in the files directory.
        File cached = new File(SystemHelper.getFilesDirPath() + "maplst.txt");
        // Deleting it must succeed, which proves start() wrote it; its return then proves a fresh
        // fetch.
        assertTrue(cached.delete());
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        settings.showFragment(PrefRadarDetectorFragment.class, "", new Bundle());
        MainScreen.idle();
        // showFragment tags the fragment with its class name.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag(PrefRadarDetectorFragment.class.getName());
        ListPreference period = screen.findPreference(settings.getString(R.string.settings_update_hazards_period));
        // The list's "update now" entry (4) keeps the period and refreshes the list.
        assertFalse(period.callChangeListener("4"));
        // The file alone is not enough: the manager must also have finished its update before
        // updateCompleted is checked.
        until(() -> cached.exists() && !WebAssetManager.INSTANCE.updateInProgress);
        assertTrue(WebAssetManager.INSTANCE.updateCompleted);
    }
}
