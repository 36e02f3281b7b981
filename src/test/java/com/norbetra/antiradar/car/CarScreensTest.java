/*
 * Robolectric tests of the car screens, run in the androidx.car.app test host. Each test gets a
 * fresh TestCarContext; its TestScreenManager records pushed screens, and last() reads the top
 * one. Clicks and toggles are sent through the model's delegates, and the main looper is then
 * idled so posted handlers run. Results are checked in the static native engine flags, in the
 * display mode, in the posted permission notification, and in the lifecycle of a missing-assets
 * screen whose units finish downloading.
 */
package com.norbetra.antiradar.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.navigation.model.MapWithContentTemplate;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import com.norbetra.antiradar.MainMap;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.car.asset.AssetsViewBuilder;
import com.norbetra.antiradar.car.permission.RequestPermissionsActivity;
import com.norbetra.antiradar.car.view.MapScreen;
import com.norbetra.antiradar.car.view.RoadObjectsView;
import com.norbetra.antiradar.car.view.options.OptionsView;
import com.norbetra.antiradar.downloader.AssetType;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;
import com.norbetra.antiradar.util.display.DisplayManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import unnamed.HelpView;
import unnamed.NightModeView;
import unnamed.NotificationIds;
import unnamed.WidgetOptionsView;

/** The car screens in androidx.car.app's test host. */
@RunWith(RobolectricTestRunner.class)
public class CarScreensTest {

    /**
     * Shared by every delegate call; it relies on the interface's default methods, so the
     * callbacks it receives do nothing.
     */
    private final OnDoneCallback done = new OnDoneCallback() { };
    private TestCarContext car;

    @Before
    public void setUp() {
        // A new car context per test keeps the pushed-screen list from carrying over between
        // tests.
        car = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
    }

    private List<Screen> pushed() {
        // The test screen manager records every push in order, including screens the app pushes
        // itself.
        return car.getCarService(TestScreenManager.class).getScreensPushed();
    }

    private Screen last() {
        // The most recent push; this throws if nothing has been pushed yet.
        return pushed().get(pushed().size() - 1);
    }

    private void click(Item row) {
        ((Row) row).getOnClickDelegate().sendClick(done);
        // Runs the click handler's posted work before any assertion reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Always sends checked = true, whatever the row currently shows.
     */
    private void toggle(Item row) {
        ((Row) row).getToggle().getOnCheckedChangeDelegate().sendCheckedChange(true, done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionShowsTheMapOnTheCarAndAsksForLocationOnThePhone() {
        Application app = RuntimeEnvironment.getApplication();
        SessionController session = new SessionController(new NavCarSession(), car, new Intent());
        // RESUMED passes through create and start, which pushes the map screen and switches to car
        // mode.
        session.moveToState(Lifecycle.State.RESUMED);

        assertTrue(last() instanceof MapScreen);
        assertTrue(DisplayManager.get(app).isCarMode());
        // The permission notification's content intent is read back through the shadows of the
        // notification and its PendingIntent.
        Intent asked = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationIds.permissionNotificationId).contentIntent).getSavedIntent();
        assertEquals(RequestPermissionsActivity.class.getName(), asked.getComponent().getClassName());

        // The first action in the map's action strip opens the road objects grid.
        List<Action> actions = ((NavigationTemplate) last().onGetTemplate()).getActionStrip().getActions();
        actions.get(0).getOnClickDelegate().sendClick(done);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last() instanceof RoadObjectsView);

        session.moveToState(Lifecycle.State.DESTROYED);
        // Once the session is destroyed, the phone no longer reports a car display.
        assertFalse(DisplayManager.get(app).hasCarDisplay());
    }

    /** What the installer does once a map is in place: mark it downloaded and tell the listeners. */
    private static void installed(WebAssetUnit unit) throws Exception {
        // Both methods are private, so they are called by reflection, marking first and then
        // notifying with success set to true.
        Method markDownloaded = WebAssetUnit.class.getDeclaredMethod("markDownloaded");
        markDownloaded.setAccessible(true);
        markDownloaded.invoke(unit);
        Method notify = WebAssetManager.class.getDeclaredMethod("notifyAssetCallbacks", WebAssetUnit.class, boolean.class);
        notify.setAccessible(true);
        notify.invoke(WebAssetManager.INSTANCE, unit, true);
    }

    @Test
    public void missingAssetsScreenClosesWhenItsUnitsAreDownloadedEvenWhilePaused() throws Exception {
        // Ends with a slash, since each unit is given this root.
        String root = RuntimeEnvironment.getApplication().getFilesDir() + "/";
        WebAssetUnit berlin = new WebAssetUnit(AssetType.assetMap, "Germany", "Berlin", root);
        WebAssetUnit munich = new WebAssetUnit(AssetType.assetMap, "Germany", "Munich", root);
        Screen screen = new AssetsViewBuilder(car).setDownloaderType(AssetsViewBuilder.DownloaderType.FirstLaunch)
                .setAssets(Arrays.asList(berlin, munich)).build();
        // As the session shows it: over the map.
        car.getCarService(TestScreenManager.class).push(new MapScreen(car, new SurfaceRenderer(car)));
        // Pushed after the map, so the assets screen sits on top as it would in the session.
        car.getCarService(TestScreenManager.class).push(screen);
        // The controller drives the screen's lifecycle directly, apart from the manager's stack.
        ScreenController controller = new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);

        installed(berlin);
        // Munich is still missing, so the screen stays open.
        assertEquals(Lifecycle.State.RESUMED, screen.getLifecycle().getCurrentState());
        controller.moveToState(Lifecycle.State.STARTED);
        installed(munich);
        // Every unit is now downloaded, but while paused (STARTED) the screen does not close yet.
        assertEquals(Lifecycle.State.STARTED, screen.getLifecycle().getCurrentState());
        controller.moveToState(Lifecycle.State.RESUMED);
        // Back in RESUMED, it sees that all its units are done and closes itself.
        assertEquals(Lifecycle.State.DESTROYED, screen.getLifecycle().getCurrentState());
    }

    @Test
    public void roadObjectsGridTogglesACategoryInTheEngine() {
        RoadObjectsView view = new RoadObjectsView(car, new SurfaceRenderer(car));
        new ScreenController(view).moveToState(Lifecycle.State.RESUMED);
        // Read before the click, so the test works whichever state the category starts in.
        boolean before = RadarDetectorEngine.nativeGetRoadObjects()[5].isEnabled();

        // The grid sits inside the map-with-content template.
        GridTemplate grid = (GridTemplate) ((MapWithContentTemplate) view.onGetTemplate()).getContentTemplate();
        // The fourth cell is the parking category, entry 5 of the engine's list.
        ((androidx.car.app.model.GridItem) grid.getSingleList().getItems().get(3)).getOnClickDelegate().sendClick(done);
        shadowOf(Looper.getMainLooper()).idle();
        // A single click must flip entry 5 in the engine.
        assertEquals(!before, RadarDetectorEngine.nativeGetRoadObjects()[5].isEnabled());
    }

    @Test
    public void optionsTogglesWriteToTheEngineAndRowsOpenTheirScreens() {
        OptionsView view = new OptionsView(car, new SurfaceRenderer(car));
        new ScreenController(view).moveToState(Lifecycle.State.RESUMED);
        // Sets known starting values: contrast off, warm on, transparent buildings off; each
        // toggle below must flip its value.
        MainMap.nativeSetContrastColors(false, true);
        MainMap.nativeSetWarmColors(true, true);
        NavigationEngine.nativeSetTransparentBuildings(false, true);

        List<Item> items = ((ListTemplate) ((MapWithContentTemplate) view.onGetTemplate()).getContentTemplate())
                .getSingleList().getItems();
        // Rows 2, 3 and 4 are the contrast, warm and transparent-buildings toggles, in that order.
        toggle(items.get(2));
        toggle(items.get(3));
        toggle(items.get(4));
        assertTrue(MainMap.nativeIsContrastColors());
        assertFalse(MainMap.nativeIsWarmColors());
        assertTrue(NavigationEngine.nativeIsTransparentBuildings());

        // Rows 0, 1 and 5 each push their own screen, checked one after another on the top of the
        // stack.
        click(items.get(0));
        assertTrue(last() instanceof WidgetOptionsView);
        click(items.get(1));
        assertTrue(last() instanceof NightModeView);
        click(items.get(5));
        assertTrue(last() instanceof HelpView);
    }
}
