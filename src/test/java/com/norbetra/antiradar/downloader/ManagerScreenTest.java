package com.norbetra.antiradar.downloader;

import static com.norbetra.antiradar.downloader.AssetListTest.install;
import static com.norbetra.antiradar.downloader.AssetListTest.start;
import static com.norbetra.antiradar.downloader.AssetListTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.core.MapBoundBox;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import server.DownloadEndpoints;

/** The maps/voices manager inside the settings, against the stand-in asset server. */
@RunWith(RobolectricTestRunner.class)
public class ManagerScreenTest {
    /**
     * Set by `openSettings`, which must run before `find`, `tap` or `back`.
     */
    private PrefActivity activity;

    @After
    public void release() {
        if (DownloadEndpoints.hold != null) {
            DownloadEndpoints.hold.countDown();
            DownloadEndpoints.hold = null;
        }
    }

    /**
     * Searches children from last to first; later children are drawn on top, so the topmost
     * matching text is found first.
     */
    private View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View find(String text) {
        // Idles 100 ms of looper time first, so screens and lists that are still opening have
        // settled.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return find(activity.getWindow().getDecorView(), text);
    }

    /** Taps a row (or button) by its text, as a person would. */
    private void tap(String text) {
        View view = find(text);
        assertNotNull(text, view);
        // Climbs from the text to the first ancestor that handles clicks, usually the whole row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openSettings() {
        // 100000 blocks with 50000 free for both the writable folder and the files folder, so
        // free-space checks pass.
        ShadowStatFs.registerStats(NavigationEngine.nativeGetWritableFolder(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(SystemHelper.getAppFilesPath(), 100000, 50000, 50000);
        activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
    }

    private static File mapFile(String group, String name) {
        return new File(NavigationEngine.nativeGetWritableFolder() + group + "/" + name + "/map.dat");
    }

    @Test
    public void rootShowsUnitsNearTheLastPositionThenGroupsAndBackReturns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        berlin.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
        // Forgets the analyzer's cached location and manager, so it reads the last known position
        // set on the shadow manager.
        for (String name : new String[] {"lastLocation", "locationManager"}) {
            Field field = LocationAnalyzer.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(LocationAnalyzer.INSTANCE, null);
        }
        // A box from 13 to 14 and from 52 to 53 holds the position 13.40, 52.52, so Berlin's group
        // counts as near.
        EngineValues.nativeKeep("RegionBBoxGermanyBerlin", new MapBoundBox(13.0, 53.0, 14.0, 52.0));
        start();
        openSettings();
        tap("Maps");
        // Before any list is opened, the root already offers the group near the position.
        assertNotNull("the map near the position", find("Germany"));
        tap("Download maps");
        tap("Germany");
        assertNotNull(find("Berlin"));
        assertNotNull(find("Munich"));
        // Each back press leaves one level: group, then the download list, then the maps screen
        // back to the settings root.
        back();
        assertNull(find("Munich"));
        assertNotNull(find("Germany"));
        back();
        assertNotNull(find("Download maps"));
        back();
        assertNotNull(find("Radar detector"));
    }

    @Test
    public void downloadUpdateExploreAndDeleteMaps() throws Exception {
        install("Germany", "Berlin", "asset 0050 0500");
        start();
        openSettings();
        tap("Maps");
        tap("Download maps");
        tap("Germany");
        tap("Munich");
        tap("Download");
        WebAssetUnit munich = WebAssetManager.INSTANCE.findUnit("Germany", "Munich");
        until(() -> munich.getState() == WebAssetUnit.WebAssetState.StateDownloaded);
        assertTrue(mapFile("Germany", "Munich").exists());
        // A finished download leaves no partial `download.dat` beside the map.
        assertFalse(new File(mapFile("Germany", "Munich").getParent(), "download.dat").exists());

        WebAssetUnit berlin = WebAssetManager.INSTANCE.findUnit("Germany", "Berlin");
        // Berlin was installed with a header different from the list's, so it needs an update.
        assertEquals(WebAssetUnit.WebAssetState.StateDownloadedNeedUpdate, berlin.getState());
        tap("Berlin");
        tap("Update");
        until(() -> berlin.getState() == WebAssetUnit.WebAssetState.StateDownloaded);
        assertEquals(0, WebAssetManager.INSTANCE.countReadyUnits(AssetType.assetMap));

        tap("Munich");
        tap("Delete map");
        assertFalse(mapFile("Germany", "Munich").exists());
        assertEquals(WebAssetUnit.WebAssetState.StateNone, munich.getState());

        // The bounding box has to be known for "Show on map" to send the region to the main
        // screen.
        EngineValues.nativeKeep("RegionBBoxGermanyBerlin", new MapBoundBox(13.0, 53.0, 14.0, 52.0));
        tap("Berlin");
        tap("Show on map");
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shown.getComponent().getClassName());
        assertNotNull(shown.getSerializableExtra("show_on_map"));
    }

    @Test
    public void downloadCancelThenInstallAndUseAVoice() throws Exception {
        // An empty voice id means no voice is in use before the test.
        NavigationEngine.nativeSetUseVoiceId("");
        start();
        openSettings();
        tap("General");
        tap("Download voices");
        // The title shows on the General row and again on the screen it opens, so it is tapped
        // twice.
        tap("Download voices");
        tap("EnglishVoice");
        // With the latch set, the download endpoint waits, so the voice stays in its downloading
        // state.
        DownloadEndpoints.hold = new CountDownLatch(1);
        tap("Download");
        WebAssetUnit voice = WebAssetManager.INSTANCE.findUnit("EnglishVoice", "PavelVoice");
        assertTrue(voice.isDownloading());
        tap("EnglishVoice");
        tap("Cancel download");
        // Cancelling resets the state at once, while the transfer is still held.
        assertEquals(WebAssetUnit.WebAssetState.StateNone, voice.getState());
        // Releases the held transfer and gives it 300 ms; `find` then idles the looper so any late
        // callback runs.
        DownloadEndpoints.hold.countDown();
        DownloadEndpoints.hold = null;
        Thread.sleep(300);
        find("EnglishVoice");
        // The released transfer must not bring the cancelled download back.
        assertEquals(WebAssetUnit.WebAssetState.StateNone, voice.getState());

        tap("EnglishVoice");
        tap("Download");
        until(() -> voice.getState() == WebAssetUnit.WebAssetState.StateDownloaded);
        // Voices go into the files folder, not the maps' writable folder.
        File folder = new File(SystemHelper.getAppFilesPath() + "EnglishVoice/PavelVoice");
        assertTrue(new File(folder, "package.vpk").exists());
        assertTrue(new File(folder, "you_are_in_a_radar_zone.m4a").exists());
        tap("EnglishVoice");
        tap("Use this voice");
        // The voice id in use is group and name joined: "EnglishVoice" + "PavelVoice".
        assertEquals("EnglishVoicePavelVoice", NavigationEngine.nativeGetUseVoiceId());
    }
    @Test
    public void mapsMoveToTheOtherStorageOnlyWhenThereIsRoom() throws Exception {
        install("Germany", "Berlin", "asset 0100 0500");
        // A voice file in the files folder shows that moving the maps leaves the voices where they
        // are.
        File phrase = new File(SystemHelper.getAppFilesPath() + "EnglishVoice/PavelVoice/you_are_in_a_radar_zone.m4a");
        phrase.getParentFile().mkdirs();
        assertTrue(phrase.createNewFile());
        start();
        File before = mapFile("Germany", "Berlin");
        File externalFiles = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        String external = externalFiles.getPath() + "/ContraCam/";
        openSettings();
        tap("Maps");
        tap("Move maps to another storage");
        // The storage rows are named by their path, so the external path is tapped as text.
        tap(external);
        // Nothing free there: the screen says so and nothing moves.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.map_store_place_no_space), message.getText().toString());
        assertTrue(before.exists());

        // With room registered, the move is tried again after going back to the root.
        ShadowStatFs.registerStats(externalFiles, 100000, 50000, 50000);
        back();
        back();
        tap("Maps");
        tap("Move maps to another storage");
        tap(external);
        // The move ends by switching the writable folder to the external path, for both the
        // setting and the engine.
        until(() -> external.equals(Setting.getWritableFolder()));
        assertTrue(new File(external + "Germany/Berlin/map.dat").exists());
        assertFalse(before.exists());
        assertTrue("the voices stay", phrase.exists());
        assertEquals(external, NavigationEngine.nativeGetWritableFolder());
        assertTrue(WebAssetManager.INSTANCE.findUnit("Germany", "Berlin").isDownloaded());
    }
}
