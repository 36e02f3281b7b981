/*
 * Builds what an earlier run leaves behind, then opens the main screen to check the app acts on it
 * without the user. keep registers the account, stores the credentials, posts a route for the
 * driver and saves that route as a JSON file whose key is recorded; start opens MainActivity
 * through MainScreen.open and hands the map a surface through the shadow surface holder. One test
 * expects the saved route restored and a server-side correction answer shown; the other posts a
 * newer route first and expects it offered instead, with neither route's status changed.
 */
package com.norbetra.antiradar.profile;

import static com.norbetra.antiradar.view.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.view.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import server.StandInServer;

/** A start with the session an earlier run kept: the app signs in again by itself, without the user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class KeptSessionTest {

    /** What an earlier run of the user left: the account and a route taken (saved in its file), the kept credentials. */
    static long keep(String email, String password) throws Exception {
        // Started here rather than in a @Before, since keep is the first step of each test.
        StandInServer.start();
        // The bare observer ignores the outcome; the wait below checks the server's account map
        // instead.
        AppProfile.INSTANCE.register(email, password, "en", new AuthService.OnInvokeObserver());
        until(() -> StandInServer.profile().accounts.containsKey(email));
        AppPreferences.setAppLoginCredentials(email, password);
        AppPreferences.copyCredentialsToLogin();
        long route = RoutePanelTest.postRoute(email);
        String folder = RuntimeEnvironment.getApplication().getFilesDir() + "/";
        String key = email.replaceAll("[^a-zA-Z0-9]", "") + "_" + route;
        Setting.setWritableFolder(folder);
        // The route is fetched from the server's delivery-assignment endpoint and written as
        // folder + key + ".json", the name the key set below refers to.
        try (InputStream in = new URL(AppProfile.getUrl() + "delivery-assignment/" + route).openStream()) {
            Files.write(Paths.get(folder + key + ".json"), in.readAllBytes());
        }
        Setting.setSavedRouteKey(key);
        return route;
    }

    /** Opens the main screen as the launcher does; the device gives the map its surface. */
    static MainActivity start() {
        MainActivity activity = MainScreen.open();
        // The map's view is the first child of map_fragment_container; surfaceCreated goes to
        // every registered callback before the size change, the order Android reports a new
        // surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ((ViewGroup) activity.findViewById(R.id.map_fragment_container)).getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, 320, 470);
        return activity;
    }

    @Test
    public void savedRouteIsRestoredAndFeedbackShownAtStart() throws Exception {
        String email = "gus@example.org";
        long route = keep(email, "gus-pw1");
        // userId is set to the server's id for this account, tying the accepted, unprocessed
        // answer to the user who signs in.
        StandInServer.profile().corrections.add(JsonParser.parseString("{\"id\":900,\"userId\":"
                + StandInServer.profile().accounts.get(email).id + ",\"latitude\":50.25,\"longitude\":30.5,\"timestamp\":0,"
                + "\"type\":\"Correction\",\"status\":\"Accepted\",\"description\":\"Turned round\",\"processed\":false}").getAsJsonObject());
        MainActivity activity = start();

        // the sign-in finds the saved route: it is offered for cancelling, then put back on the map
        View panel = activity.findViewById(R.id.suggestPanel);
        until(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.route_cancel_button), ((TextView) activity.findViewById(R.id.suggestAction)).getText().toString());
        // Status 2 is the value RoutePanelTest marks as accepted.
        until(() -> AppProfile.INSTANCE.isRouteReady() && RoutePanelTest.status(route) == 2);

        // the sync tells of the moderator's answer, which the main screen shows
        TextView detail = activity.findViewById(R.id.infoCameraDescription);
        until(() -> "Turned round".equals(String.valueOf(detail.getText())));
    }

    @Test
    public void aNewerRouteOnTheServerIsOfferedAndTheSavedOneNotRestored() throws Exception {
        long saved = keep("hal@example.org", "hal-pw1");
        long newer = RoutePanelTest.postRoute("hal@example.org");
        MainActivity activity = start();

        View panel = activity.findViewById(R.id.suggestPanel);
        until(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.route_request_button), ((TextView) activity.findViewById(R.id.suggestAction)).getText().toString());
        // Waits 3 seconds so a late restore or status change would have happened before the
        // checks.
        MainScreen.wait(3000);
        assertFalse(AppProfile.INSTANCE.isRouteReady());
        // status gives 0 for a route without a "status" field, so a sum of 0 means neither route
        // received one.
        assertEquals(0, RoutePanelTest.status(saved) + RoutePanelTest.status(newer));
    }
}
