/*
 * Checks the main screen's suggested-route panel against a route the server holds: offered,
 * requested (status 2), offered again for cancelling after a pause and resume, cancelled, and
 * reported done (status 14) on arrival. signIn and postRoute serve other profile tests too,
 * registering and signing in a user and posting a delivery route over HTTP; status reads a route's
 * status from StandInServer's route map. Arrival is simulated by reading NavApplication's private
 * onRouteArriveObserver field by reflection and calling its onRouteArrive method.
 */
package com.norbetra.antiradar.profile;

import static com.norbetra.antiradar.profile.ProfileScreenTest.idle;
import static com.norbetra.antiradar.profile.ProfileScreenTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StandInServer;

/** The suggested-route panel of the main screen, fed by the delivery route kept by the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RoutePanelTest {

    /** Signs in as the profile screen does; the delivery route's sign-in follows it. */
    static void signIn(String email, String password) throws Exception {
        // Starts the server and clears the session itself, so callers need no @Before.
        StandInServer.start();
        AppProfile.clearSession();
        final boolean[] registered = {false};
        // Both callbacks set the flag, so an address that fails to register still lets signIn go
        // on to the sign-in.
        AppProfile.INSTANCE.register(email, password, "en", new AuthService.OnInvokeObserver() {
            public void onInvokeSuccess() { registered[0] = true; }
            public void onInvokeFail(AuthService.AuthErrorCode code, String message) { registered[0] = true; }
        });
        until(() -> registered[0]);
        AppPreferences.setAppLoginCredentials(email, password);
        AppProfile.INSTANCE.signIn(new AuthService.OnSignObserver() {
            // Credentials are copied to the login side only on success; the wait below needs both
            // hasAppCredentials and FirebaseInstance.INSTANCE.isSignedIn.
            public void onSignSuccess() { AppPreferences.copyCredentialsToLogin(); }
            public void onSignFail(AuthService.AuthErrorCode code, String message) { }
            public void onInvalidToken() { }
            public void onSignCredentialsFails() { }
        }, true);
        until(() -> AppPreferences.hasAppCredentials() && FirebaseInstance.INSTANCE.isSignedIn());
    }

    /** What the dispatcher does: posts a delivery route for a driver. */
    static long postRoute(String user) throws Exception {
        // Three points and two instructions whose interval pairs index into the coordinate list;
        // "Depot" and "Harbour" are what the panel shows.
        String body = "{\"user\":\"" + user + "\",\"start\":\"Depot\",\"end\":\"Harbour\",\"distance\":\"5000\","
                + "\"assignment\":{\"coordinates\":[{\"lat\":50.0,\"lng\":30.0},{\"lat\":50.01,\"lng\":30.0},{\"lat\":50.01,\"lng\":30.02}],"
                + "\"instructions\":[{\"interval\":[0,1],\"distance\":\"1100\",\"time\":\"60000\",\"text\":\"Continue\",\"street_name\":\"A\"},"
                + "{\"interval\":[1,2],\"distance\":\"1400\",\"time\":\"90000\",\"text\":\"Turn right\",\"street_name\":\"B\"}]}}";
        HttpURLConnection connection = (HttpURLConnection) new URL(AppProfile.getUrl() + "delivery-assignment").openConnection();
        // setDoOutput(true) makes HttpURLConnection send the body as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Every non-digit is stripped and the rest parsed as the id: an answer of {"id":42} gives
        // 42.
        return Long.parseLong(answer.replaceAll("\\D", ""));
    }

    static int status(long route) {
        // A route without a "status" field counts as 0.
        return StandInServer.profile().routes.get(route).has("status")
                ? StandInServer.profile().routes.get(route).get("status").getAsInt() : 0;
    }

    @Test
    public void requestCancelAndArrive() throws Exception {
        signIn("erin@example.org", "route-pw");
        long route = postRoute("erin@example.org");
        // Granted before the activity is built, so its setup already has them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View panel = activity.findViewById(R.id.suggestPanel);

        // the server's route is offered: its start, end and length
        until(() -> panel.getVisibility() == View.VISIBLE);
        // suggestName shows the route's start and suggestDate its end.
        assertEquals("Depot", ((TextView) activity.findViewById(R.id.suggestName)).getText().toString());
        assertEquals("Harbour", ((TextView) activity.findViewById(R.id.suggestDate)).getText().toString());
        assertEquals(activity.getString(R.string.route_request_button), ((TextView) activity.findViewById(R.id.suggestAction)).getText().toString());

        // request: the route is loaded and applied, the server hears "accepted" (2)
        activity.findViewById(R.id.suggestAction).performClick();
        // The request is complete when the server holds status 2 and the panel has closed.
        until(() -> status(route) == 2 && panel.getVisibility() == View.GONE);
        assertTrue(AppProfile.INSTANCE.isRouteReady());

        // back on the main screen the saved route can be cancelled
        controller.pause().resume();
        until(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.route_cancel_button), ((TextView) activity.findViewById(R.id.suggestAction)).getText().toString());

        activity.findViewById(R.id.suggestAction).performClick();
        until(() -> panel.getVisibility() == View.GONE);
        assertFalse(AppProfile.INSTANCE.isRouteReady());
        // arriving (the engine's event) reports "done" (14) through the subscribed observer
        Field field = NavApplication.class.getDeclaredField("onRouteArriveObserver");
        field.setAccessible(true);
        Object observer = field.get(NavApplication.get());
        Method arrive = observer.getClass().getDeclaredMethod("onRouteArrive");
        arrive.setAccessible(true);
        arrive.invoke(observer);
        // The done status reaches the server even though the route was cancelled above.
        until(() -> status(route) == 14);
        // Runs whatever the looper still holds before the test ends.
        idle();
    }
}
