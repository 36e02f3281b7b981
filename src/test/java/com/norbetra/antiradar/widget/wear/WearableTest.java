/*
 * Checks the watch link. Messages from the watch are fed to
 * WearableMessageService.onMessageReceived, and drive states go out through a WearableTransport:
 * either one the test builds or the one MainServiceTrigger keeps in its static wearable field.
 * Wearable.SENT lists outgoing messages as "node path", SENT_DATA holds their bytes, and deliver()
 * plays a message from the watch. Before each test, the static field and the Wearable state are
 * cleared and a watch with capability_radar is connected, so no transport or sent message carries
 * over.
 */
package com.norbetra.antiradar.widget.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.ExitActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.RadarDetectorState;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.service.MainServiceTest;
import com.norbetra.antiradar.service.MainServiceTrigger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import unnamed.VisibilityState;

/** The watch link, through the Wearable stand-in (stubs/): a watch with capability_radar is connected. */
@RunWith(RobolectricTestRunner.class)
public class WearableTest {

    private static MessageEvent fromWatch(String path) {
        return new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return null; }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void connectWatch() throws Exception {
        Field made = MainServiceTrigger.class.getDeclaredField("wearable"); // process-wide: each test's watch asks anew
        made.setAccessible(true);
        // Static field, so the first argument is null.
        made.set(null, null);
        Wearable.reset();
        Wearable.connectWatch("watch", "capability_radar");
    }

    @Test
    public void watchStartsTheServiceHearsItIsReadySwitchesForegroundAndStopsTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WearableMessageService service = Robolectric.buildService(WearableMessageService.class).create().get();
        service.onMessageReceived(fromWatch("/start_up_service"));
        idle();
        // The watch's start request starts MainService.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Exactly one message so far: the ready notice back to the watch.
        assertEquals(Collections.singletonList("watch /notify_is_ready"), Wearable.SENT);

        // In the background a passing object short of its alert state is not sent; in the foreground it is.
        Field made = MainServiceTrigger.class.getDeclaredField("wearable");
        made.setAccessible(true);
        // Read after the start request, from the same static field the @Before method cleared.
        WearableTransport transport = (WearableTransport) made.get(null);
        DriveInfo passing = new DriveInfo(60, 5, new CameraRecord(2, 1, 169, 0, 60, 300), null);
        // The same passing object is sent twice. In the background nothing goes out, and in the
        // foreground one update_wearable_state follows, so SENT grows from one entry to two.
        service.onMessageReceived(fromWatch("/wearable_background"));
        transport.sendState(passing);
        service.onMessageReceived(fromWatch("/wearable_foreground"));
        transport.sendState(passing);
        assertEquals(Arrays.asList("watch /notify_is_ready", "watch /update_wearable_state"), Wearable.SENT);

        service.onMessageReceived(fromWatch("/stop_service"));
        // The stop request starts ExitActivity.
        assertEquals(ExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void transportSendsTheDriveStateAndFollowsTheWatchInAndOutOfAmbient() throws Exception {
        WearableTransport transport = new WearableTransport(RuntimeEnvironment.getApplication());
        transport.register();
        idle();
        // Cleared after register and idle, so the checks count only what the steps below send.
        Wearable.SENT.clear();
        Wearable.SENT_DATA.clear();
        transport.setVisibility(VisibilityState.VISIBILITY_FOREGROUND);

        transport.sendState(new DriveInfo(50, 5, null, null));
        Wearable.deliver("/wearable_enter_ambient", null);
        transport.sendState(new DriveInfo(51, 5, null, null));
        Wearable.deliver("/wearable_exit_ambient", null);
        // In the background the watch hears only of an object reaching its alert state.
        transport.setVisibility(VisibilityState.VISIBILITY_BACKGROUND);
        transport.sendState(new DriveInfo(60, 5, new CameraRecord(2, 1, 169, 0, 60, 300), null));
        transport.sendState(new DriveInfo(60, 5, new CameraRecord(2, 2, 169, 0, 60, 200), null));

        // Six steps give four messages, and both ambient changes happen between the state at index
        // 0 and the one at index 2. Of the two background sends, only one leads to a
        // background_notification.
        assertEquals(Arrays.asList("watch /update_wearable_state", "watch /update_wearable_time",
                "watch /update_wearable_state", "watch /background_notification"), Wearable.SENT);
        // The payloads at indexes 0 and 2 carry speeds 50 and 51; 51 is the speed sent while in
        // ambient.
        assertEquals(50, new JSONObject(new String(Wearable.SENT_DATA.get(0))).getInt("speed"));
        assertEquals(51, new JSONObject(new String(Wearable.SENT_DATA.get(2))).getInt("speed"));
    }

    /** The watch that started the service gets each fix's speed, tolerance and nearest hazard, and the stop with it. */
    @Test
    public void theStartedServiceSendsTheWatchEachFixsDriveStateAndStopsItWithTheService() throws Exception {
        MainServiceTest.reset();
        // The platform and core must initialize before the service is created.
        assertTrue(NavApplication.get().initPlatformAndCore());
        WearableMessageService watchLink = Robolectric.buildService(WearableMessageService.class).create().get();
        // The watch asks for the start first, so the started service has a watch to send to.
        watchLink.onMessageReceived(fromWatch("/start_up_service"));
        MainService service = MainServiceTest.createStartedService();

        HazardState camera = new HazardState();
        camera.localNotification = true;
        camera.type = 169;
        camera.max_speed = 60;
        camera.dist = 0.3;
        // The engine values are stored under their names, and the fix below makes the service read
        // them.
        EngineValues.nativeKeep("HazardsState", new HazardState[]{camera});
        EngineValues.nativeKeep("SpeedometerState", new SpeedometerState(60, false, false, false, false, 0, 20, 10,
                0, 0, 72, 0, 60, null, ""));
        EngineValues.nativeKeep("RadarDetectorState", new RadarDetectorState(null, 0, 20, 10, null));
        MainServiceTest.fix(55.75, 37.61);

        assertEquals("watch /update_wearable_state", Wearable.SENT.get(Wearable.SENT.size() - 1));
        JSONObject state = new JSONObject(new String(Wearable.SENT_DATA.get(Wearable.SENT_DATA.size() - 1)));
        // 72 and 20 are among the SpeedometerState arguments above, and 169 is the one hazard's
        // type. With a single hazard, the state has no "second".
        assertEquals(72, state.getInt("speed"));
        assertEquals(20, state.getInt("speedTolerance"));
        assertEquals(169, state.getJSONObject("first").getInt("type"));
        assertFalse(state.has("second"));

        MainServiceTrigger.stopService();
        service.onDestroy();
        idle();
        // Stopping the service ends with a stop message to the watch as the last one sent.
        assertEquals("watch /stop_wearable", Wearable.SENT.get(Wearable.SENT.size() - 1));
    }
}
