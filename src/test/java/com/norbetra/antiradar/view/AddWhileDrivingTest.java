/*
 * Signs in, sets the add-button type, and stores an in-motion object through
 * EngineValues.nativeKeep before opening the main screen. It then taps the road-accident add
 * button. The upload is checked in two steps: no object of kind objects/live is on the server
 * after 5000 ms, and one with record type 234 appears after 1100 ms more. A second tap opens the
 * editor, which shows as the camera position view becoming visible.
 */
package com.norbetra.antiradar.view;

import static com.norbetra.antiradar.view.MainScreen.idle;
import static com.norbetra.antiradar.view.MainScreen.object;
import static com.norbetra.antiradar.view.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** Adding a hazard while driving with the main screen's add button (widget.menu.ButtonAdd). */
@RunWith(RobolectricTestRunner.class)
public class AddWhileDrivingTest {

    @Test
    public void aTapAddsAtThePositionUploadsAfterTheDelayAndASecondTapOpensTheEditor() throws Exception {
        MainScreen.signIn("driver@example.org");
        Setting.setAddLiveObjectButtonType(5);
        // The object is kept under this key for the whole test and cleared with null at its end.
        EngineValues.nativeKeep("AddLiveObjectInMotion", object(4, 234, 0, "", 30.5, 50.4));
        MainActivity activity = MainScreen.open();
        View accident = activity.findViewById(R.id.btn_add_live_road_accident);
        assertEquals(View.VISIBLE, accident.getVisibility());

        accident.performClick();
        idle();
        MainScreen.wait(5000);
        // Objects without a kind field are skipped before their kind is read, since Gson's get
        // returns null for a missing member.
        assertFalse(StandInServer.profile().objects.stream().anyMatch(o -> o.has("kind") && o.get("kind").getAsString().equals("objects/live")));
        MainScreen.wait(1100);
        until(() -> StandInServer.profile().objects.stream().anyMatch(o -> o.has("kind") && o.get("kind").getAsString().equals("objects/live")
                && o.get("recordType").getAsInt() == 234));

        // The second tap on the same button opens the editor instead of adding another object.
        accident.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cam_position).getVisibility());
        EngineValues.nativeKeep("AddLiveObjectInMotion", null);
    }
}
