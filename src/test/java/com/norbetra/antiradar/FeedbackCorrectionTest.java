/*
 * Checks that the server's answers to a signed-in user's corrections reach the main screen's info
 * panel one at a time. The test stores two answers for the account in StandInServer's profile,
 * opens the main screen and asks it to inform the user. It then waits for the panel to appear.
 * Submitting the accepted answer marks it processed and brings up the rejected one; View on map
 * followed by Dismiss hides the panel and leaves the rejected answer unprocessed.
 */
package com.norbetra.antiradar;

import static com.norbetra.antiradar.view.MainScreen.idle;
import static com.norbetra.antiradar.view.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norbetra.antiradar.view.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** The correction-feedback panel (view.FeedbackCorrection): the server's answers to the user's corrections. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackCorrectionTest {

    /**
     * Builds one correction answer as the server's profile holds it; the fixed coordinates 55.5
     * and 37.25 are what the panel later prints with six decimals as "55.500000, 37.250000", and
     * processed starts false so the test can watch the submit change it.
     */
    private static JsonObject answer(long userId, long id, String status, String description) {
        JsonObject correction = new JsonObject();
        correction.addProperty("id", id);
        correction.addProperty("userId", userId);
        correction.addProperty("latitude", 55.5);
        correction.addProperty("longitude", 37.25);
        correction.addProperty("timestamp", 1.7e9);
        correction.addProperty("type", "NewCamera");
        correction.addProperty("status", status);
        correction.addProperty("description", description);
        correction.addProperty("note", "");
        correction.addProperty("processed", false);
        return correction;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void answersAreShownOneByOneSubmitMarksThemProcessedAndDismissHides() throws Exception {
        MainScreen.signIn("feedback@example.org");
        // The account id comes from the profile after sign-in, so both answers belong to the user
        // the app shows them to.
        long user = StandInServer.profile().accounts.get("feedback@example.org").id;
        JsonObject accepted = answer(user, 9001, "Accepted", "Camera added");
        JsonObject rejected = answer(user, 9002, "Rejected", "No camera there");
        StandInServer.profile().corrections.add(accepted);
        StandInServer.profile().corrections.add(rejected);
        MainActivity activity = MainScreen.open();
        AppState.INSTANCE.getCurrentSettings().setMuted(true);
        View panel = activity.findViewById(R.id.infoCameraForm);

        // Starts the check directly; until() then polls until the panel becomes visible before any
        // text is read.
        activity.shouldUserBeInform();
        until(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.correction_title), text(activity, R.id.infoCameraTitle));
        assertEquals("Camera added", text(activity, R.id.infoCameraDescription));
        // The location text is also the failure message, so a mismatch shows what the panel
        // printed.
        assertTrue(text(activity, R.id.infoCameraLocation), text(activity, R.id.infoCameraLocation).contains("55.500000, 37.250000"));

        activity.findViewById(R.id.infoCameraSubmit).performClick();
        // The submit is observed on the object the test added to the profile, whose processed flag
        // turns true once the server handles the request.
        until(() -> accepted.get("processed").getAsBoolean());
        // A fixed wait gives the panel time to switch to the next answer before its texts are
        // compared.
        MainScreen.wait(1200);
        // The rejected answer shows the error title instead of the correction title.
        assertEquals(activity.getString(R.string.correction_title_error), text(activity, R.id.infoCameraTitle));
        assertEquals("No camera there", text(activity, R.id.infoCameraDescription));

        activity.findViewById(R.id.infoCameraViewOnMap).performClick();
        activity.findViewById(R.id.infoCameraDismiss).performClick();
        MainScreen.wait(1200);
        assertEquals(View.GONE, panel.getVisibility());
        // Dismiss, unlike submit, does not mark the shown answer processed.
        assertFalse(rejected.get("processed").getAsBoolean());
    }
}
