/*
 * Follows one camera correction from the app to StandInServer, back as an answer through a sync,
 * onto the main screen's info panel, and back to the server as processed. The test plays the
 * moderator by editing the server's stored JSON object, then calls AppProfile.INSTANCE.synchronize
 * and waits on its success callback. The panel waits for the map's render event and a delay, so
 * the test calls onRenderCreated on each NavFragment and moves the main looper's clock forward.
 */
package com.norbetra.antiradar.profile;

import static com.norbetra.antiradar.profile.ProfileScreenTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.norbetra.antiradar.AppState;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavFragment;
import com.norbetra.antiradar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import server.StandInServer;

/** The answer to a user's correction, from the server to the main screen's panel and back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CorrectionFeedbackTest {

    @Test
    public void acceptedCorrectionIsShownAndMarkedProcessed() throws Exception {
        // Permissions are granted before the activity is built, so its setup already has them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoutePanelTest.signIn("fay@example.org", "fay-pw1");
        AppProfile.INSTANCE.addCameraCorrection(1, 30.5, 50.25, 90, 60, CameraCorrection.CameraCorrectionKind.Rotate, "180");
        // The correction is found by latitude 50.25, the third value passed to
        // addCameraCorrection, which the server stores under "lat".
        until(() -> StandInServer.profile().corrections.stream().anyMatch(c -> c.get("lat").getAsDouble() == 50.25));
        // The last stored correction is taken as the one just sent; this same object is later
        // checked for "processed".
        JsonObject correction = StandInServer.profile().corrections.get(StandInServer.profile().corrections.size() - 1);
        correction.addProperty("status", "Accepted");              // the moderator's answer
        correction.addProperty("description", "Turned round");
        // A one-element array lets the anonymous observer set a flag that the lambda given to
        // until can read.
        final boolean[] synced = {false};
        AppProfile.INSTANCE.synchronize(new AuthService.OnSyncObserver() {
            public void onSyncSuccess() { synced[0] = true; }
            public void onSyncFail(String message) { }
            public void onSyncProgress(String message) { }
        });
        until(() -> synced[0]);

        assertTrue(AppState.INSTANCE.getCurrentSettings().isMuted());   // there is feedback to show

        // the map's first frame (the renderer's event); the main screen looks 2 s later
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NavFragment) ((NavFragment) fragment).onRenderCreated();
        }
        // Moves the main looper's clock 3 seconds on, past the 2-second delay, so the delayed task
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView detail = activity.findViewById(R.id.infoCameraDescription);
        until(() -> "Turned round".equals(String.valueOf(detail.getText())));
        assertEquals(activity.getString(R.string.correction_title), ((TextView) activity.findViewById(R.id.infoCameraTitle)).getText().toString());

        activity.findViewById(R.id.infoCameraSubmit).performClick();
        // The submit tap must mark the very object held here; the next line checks the server's
        // list still contains it.
        until(() -> correction.get("processed").getAsBoolean());
        assertTrue(StandInServer.profile().corrections.contains(correction));
    }
}
