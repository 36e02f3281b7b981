/*
 * Checks the vote panel that comes up after a hazard is approached and then passed, and what a
 * vote leads to. pass keeps a HazardState under "HazardsState" with direction 1 and then 2, each
 * followed by a location update, then clears it and waits for the panel to animate. The tests
 * click an answer and wait for the StandInServer profile's votes or corrections to grow by one, or
 * poll the panel's visibility over looper time. Setting.setVoteMode is set to 0 where a panel is
 * expected; mode 1 and type 1 bring up no panel.
 */
package com.norbetra.antiradar.view.vote;

import static com.norbetra.antiradar.view.MainScreen.idle;
import static com.norbetra.antiradar.view.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;

import com.google.gson.JsonObject;
import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.view.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** The vote panel over the main screen and, on a confirmed camera, the menu of correction buttons. */
@RunWith(RobolectricTestRunner.class)
public class VoteViewTest {

    /**
     * Every hazard here can be voted on, is hidden, faces 90 degrees and has max_speed 60, which
     * is the maxSpeed the rotate correction is checked for.
     */
    private static HazardState hazard(int type, int eDirection) {
        HazardState hazard = new HazardState();
        hazard.canVote = true;
        hazard.type = type;
        hazard.subType = 2;
        hazard.lon = 37.61734;
        hazard.lat = 55.75;
        hazard.dir = 90;
        hazard.max_speed = 60;
        hazard.eDirection = eDirection;
        hazard.hidden = true;
        return hazard;
    }

    /** The hazard approached (direction 1), then passed (2): the panel comes up. */
    private static void pass(MainActivity activity, int type) {
        // Direction 1 then 2: approach and then pass, each read by the screen on its own location
        // update.
        for (int direction = 1; direction <= 2; direction++) {
            EngineValues.nativeKeep("HazardsState", new HazardState[]{hazard(type, direction)});
            activity.onLocationUpdated(new Location("gps"));
            idle();
        }
        // Cleared so the next location update sees no hazards; the 600 ms wait lets the panel's
        // show animation run.
        EngineValues.nativeKeep("HazardsState", null);
        MainScreen.wait(600);
    }

    private static boolean shown(View panel) {
        return panel.getVisibility() == View.VISIBLE;
    }

    private static boolean hidesWithin(View panel, int ms) {
        // Polls every 100 ms until the panel is hidden or the time is used up, e.g. 3000 ms allows
        // at most 30 waits.
        for (int t = 0; t < ms && shown(panel); t += 100) {
            MainScreen.wait(100);
        }
        return !shown(panel);
    }

    @Test
    public void aPassedHazardAsksForAVoteThatReachesTheServerAndHides() throws Exception {
        StandInServer.start();
        Setting.setVoteMode(0);
        MainActivity activity = MainScreen.open();
        View panel = activity.findViewById(R.id.voting_controls);
        int votes = StandInServer.profile().votes.size();

        pass(activity, 232);
        assertTrue(shown(panel));
        // The second answer sends a vote with agree false, checked once the vote count grows by
        // one.
        activity.findViewById(R.id.voting_text_two).performClick();
        until(() -> StandInServer.profile().votes.size() == votes + 1);
        assertEquals(false, StandInServer.profile().votes.get(votes).get("agree").getAsBoolean());
        assertTrue(hidesWithin(panel, 3000));

        pass(activity, 233);
        assertTrue(shown(panel));
        // Unanswered, it hides itself 8 s after showing (the animations here run somewhat behind the clock).
        MainScreen.wait(7000);
        // Still shown after 7 s, so it must hide during the next 6 s of polling.
        assertTrue(shown(panel));
        assertTrue(hidesWithin(panel, 6000));
    }

    @Test
    public void confirmingACameraOpensTheCorrectionMenuWhoseTapSendsACorrection() throws Exception {
        StandInServer.start();
        Setting.setVoteMode(0);
        MainActivity activity = MainScreen.open();
        int votes = StandInServer.profile().votes.size();
        int corrections = StandInServer.profile().corrections.size();

        pass(activity, 169);
        // The first answer agrees; on type 169 this must then show the rotate button among the
        // location buttons.
        activity.findViewById(R.id.voting_text_one).performClick();
        until(() -> StandInServer.profile().votes.size() == votes + 1);
        assertTrue(StandInServer.profile().votes.get(votes).get("agree").getAsBoolean());
        MainScreen.wait(600);

        View container = activity.findViewById(R.id.location_layout_button_container);
        View rotate = container.findViewById(R.id.location_imageview_rotate);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        rotate.performClick();
        // The rotate tap must send one correction of kind Rotate carrying the hazard's limit of
        // 60.
        until(() -> StandInServer.profile().corrections.size() == corrections + 1);
        JsonObject correction = StandInServer.profile().corrections.get(corrections);
        assertEquals("Rotate", correction.get("kind").getAsString());
        assertEquals(60, correction.get("maxSpeed").getAsInt());
    }

    @Test
    public void onlyVotableTypesPassedBothWaysAskAndVoteModeOneAsksNothing() {
        MainActivity activity = MainScreen.open();
        View panel = activity.findViewById(R.id.voting_controls);
        Setting.setVoteMode(0);

        // Only the passed direction, without an approach first: no panel may appear.
        EngineValues.nativeKeep("HazardsState", new HazardState[]{hazard(232, 2)});
        activity.onLocationUpdated(new Location("gps"));
        EngineValues.nativeKeep("HazardsState", null);
        MainScreen.wait(600);
        assertFalse(shown(panel));

        // Type 1 passed both ways still brings up no panel.
        pass(activity, 1);
        assertFalse(shown(panel));

        // Vote mode 1 keeps the panel down even for type 234; mode 0 is restored afterwards.
        Setting.setVoteMode(1);
        pass(activity, 234);
        assertFalse(shown(panel));
        Setting.setVoteMode(0);
    }
}
