package com.norbetra.antiradar.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** The asset list from the stand-in server at start. */
@RunWith(RobolectricTestRunner.class)
public class AssetListTest {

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
        Field loaded = WebAssetManager.class.getDeclaredField("listLoaded");
        loaded.setAccessible(true);
        loaded.set(WebAssetManager.INSTANCE, false);
        NavApplication.get().initNativePlatform();
        NavApplication.get().initNativeCore();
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
        System.out.println("writable " + NavigationEngine.nativeGetWritableFolder());
        assertTrue(new File(SystemHelper.getFilesDirPath() + "maplst.txt").exists());
        assertNotNull(WebAssetManager.INSTANCE.findUnit("EnglishVoice", "PavelVoice"));
        assertEquals(1, WebAssetManager.INSTANCE.countReadyUnits(AssetType.assetMap));
    }
}
