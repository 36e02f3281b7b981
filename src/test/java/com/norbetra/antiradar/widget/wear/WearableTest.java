package com.norbetra.antiradar.widget.wear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.norbetra.antiradar.ExitActivity;
import com.norbetra.antiradar.service.MainService;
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
    public void connectWatch() {
        Wearable.reset();
        Wearable.connectWatch("watch", "capability_radar");
    }

    @Test
    public void watchStartsTheServiceHearsItIsReadySwitchesForegroundAndStopsTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WearableMessageService service = Robolectric.buildService(WearableMessageService.class).create().get();
        service.onMessageReceived(fromWatch("/start_up_service"));
        idle();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Collections.singletonList("watch /notify_is_ready"), Wearable.SENT);

        // In the background a passing object short of its alert state is not sent; in the foreground it is.
        Field made = MainServiceTrigger.class.getDeclaredField("wearable");
        made.setAccessible(true);
        WearableTransport transport = (WearableTransport) made.get(null);
        DriveInfo passing = new DriveInfo(60, 5, new CameraRecord(2, 1, 169, 0, 60, 300), null);
        service.onMessageReceived(fromWatch("/wearable_background"));
        transport.sendState(passing);
        service.onMessageReceived(fromWatch("/wearable_foreground"));
        transport.sendState(passing);
        assertEquals(Arrays.asList("watch /notify_is_ready", "watch /update_wearable_state"), Wearable.SENT);

        service.onMessageReceived(fromWatch("/stop_service"));
        assertEquals(ExitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void transportSendsTheDriveStateAndFollowsTheWatchInAndOutOfAmbient() throws Exception {
        WearableTransport transport = new WearableTransport(RuntimeEnvironment.getApplication());
        transport.register();
        idle();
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

        assertEquals(Arrays.asList("watch /update_wearable_state", "watch /update_wearable_time",
                "watch /update_wearable_state", "watch /background_notification"), Wearable.SENT);
        assertEquals(50, new JSONObject(new String(Wearable.SENT_DATA.get(0))).getInt("speed"));
        assertEquals(51, new JSONObject(new String(Wearable.SENT_DATA.get(2))).getInt("speed"));
    }
}
