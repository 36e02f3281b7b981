package com.norbetra.antiradar.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** The asset list from the stand-in server at start. */
@RunWith(RobolectricTestRunner.class)
public class AssetListTest {

    /**
     * Up to 500 rounds of 20 ms, idling the main looper each round so results posted by the
     * manager's threads are applied.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Forgets the units of earlier apps in this JVM and starts the manager as NavApplication does. */
    static void start() throws Exception {
        StandInServer.start();
        for (String name : new String[] {"names", "hosts"}) {
            Field field = WebAssetManager.class.getDeclaredField(name);
            field.setAccessible(true);
            ((List<?>) field.get(WebAssetManager.INSTANCE)).clear();
        }
        WebAssetManager.INSTANCE.unitsByName.clear();
        // The writable folder is set before the native start, so installed maps are looked for in
        // this test's folder.
        Setting.setWritableFolder(SystemHelper.getAppPhotoPath());
        Field loaded = WebAssetManager.class.getDeclaredField("listLoaded");
        loaded.setAccessible(true);
        loaded.set(WebAssetManager.INSTANCE, false);
        NavApplication.get().initNativePlatform();
        NavApplication.get().initNativeCore();
        // Munich comes only from the server's list, so finding it means the list was loaded.
        until(() -> WebAssetManager.INSTANCE.findUnit("Germany", "Munich") != null);
    }

    /** An installed map of the given header (the engine stand-in's format), found at the next start. */
    static void install(String group, String name, String header) throws Exception {
        Setting.setWritableFolder(SystemHelper.getAppPhotoPath());
        File map = new File(SystemHelper.getAppPhotoPath() + group + "/" + name + "/map.dat");
        map.getParentFile().mkdirs();
        Files.write(map.toPath(), (header + "\n").getBytes());
    }

    @Test
    public void listIsReadFromTheServerAndCached() throws Exception {
        install("Germany", "Berlin", "asset 0050 0500");
        start();
        // The fetched list is kept as `maplst.txt` in the files folder.
        assertTrue(new File(SystemHelper.getFilesDirPath() + "maplst.txt").exists());
        assertNotNull(WebAssetManager.INSTANCE.findUnit("EnglishVoice", "PavelVoice"));
        // Only Berlin is installed, so one map is ready.
        assertEquals(1, WebAssetManager.INSTANCE.countReadyUnits(AssetType.assetMap));

        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The settings row joins its shown texts: title "Maps" and count "1" give "Maps 1".
        assertEquals("Maps 1", rowText(settings.getWindow().getDecorView(), "Maps"));
    }

    @Test
    public void listFetchedAtFirstStartChangesTheUnitsOnlyOnTheUiThread() throws Exception {
        install("Germany", "Berlin", "asset 0050 0500");
        start();
        // Waits for the first update from `start` to finish, so it cannot overlap the second one.
        until(() -> ReflectionHelpers.getField(WebAssetManager.INSTANCE, "updateAttempted"));
        // Removing the cache and resetting both flags makes `init` behave like a first start that
        // has to fetch the list.
        new File(SystemHelper.getFilesDirPath() + "maplst.txt").delete();
        WebAssetManager.INSTANCE.unitsByName.clear();
        ReflectionHelpers.setField(WebAssetManager.INSTANCE, "listLoaded", false);
        ReflectionHelpers.setField(WebAssetManager.INSTANCE, "updateAttempted", false);
        WebAssetManager.INSTANCE.init();
        // Sleeps without idling the main looper, so nothing the fetch posts to the UI thread runs
        // yet.
        for (int i = 0; i < 500 && !(boolean) ReflectionHelpers.getField(WebAssetManager.INSTANCE, "updateAttempted"); i++) {
            Thread.sleep(20);                                                  // the UI thread is busy meanwhile
        }
        // The units still hold only the installed Berlin map: the fetched list is waiting on the
        // UI thread.
        assertEquals(1, WebAssetManager.INSTANCE.getAssetUnits(AssetType.assetMap).size());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper runs, the list is applied and Munich appears.
        assertNotNull(WebAssetManager.INSTANCE.findUnit("Germany", "Munich"));
    }

    @Test
    public void speedCameraBaseResumesThenReportsInstalled() throws Exception {
        // Registers 100000 blocks with 50000 free for the writable folder, so the install sees
        // enough room.
        ShadowStatFs.registerStats(SystemHelper.getAppPhotoPath(), 100000, 50000, 50000);
        install("Russia", "RussiaSpeedcams", "asset 0050 0504");
        start();
        WebAssetUnit base = WebAssetManager.INSTANCE.findUnit("Russia", "RussiaSpeedcams");
        // The installed header is not the one in the list, so the base is marked as needing an
        // update.
        assertEquals(WebAssetUnit.WebAssetState.StateDownloadedNeedUpdate, base.getState());
        WebAssetManager.INSTANCE.resumeRussiaSpeedcams();
        // The install thread sets the state before it posts the toast, so both are waited for.
        until(() -> base.getState() == WebAssetUnit.WebAssetState.StateDownloaded
                && ShadowToast.getTextOfLatestToast() != null);                // the install thread posts the toast after the state
        assertTrue(WebAssetManager.INSTANCE.isRussiaSpeedcamsReady());
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.ResetAppAfterMapInstall), ShadowToast.getTextOfLatestToast());
        // Called again on an installed base, it only shows the installed toast, with no wait.
        WebAssetManager.INSTANCE.resumeRussiaSpeedcams();
        assertEquals(context.getString(R.string.toast_speedcams_installed), ShadowToast.getTextOfLatestToast());
    }

    /** The texts of the settings row that holds the given title. */
    private static String rowText(View view, String title) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = rowText(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
            if (view.getParent() instanceof androidx.recyclerview.widget.RecyclerView && texts(view).startsWith(title + " ")) {
                return texts(view).trim();
            }
        }
        return null;
    }

    /**
     * Each shown, non-empty TextView adds its text and a space, in child order; any other view
     * that is not a group adds nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + " " : "";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
