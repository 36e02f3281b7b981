/*
 * Robolectric test of the correct-the-radar-base screen, run as a guest against the local
 * StandInServer. It presets the chat switch and quick-button type, opens the screen through
 * RadarDetectorSettingsTest's shared activity, and checks the reputation text, the video link
 * after its confirmation, the chat row with its switch, the segmented quick-button control, and
 * the guest's empty "my corrections" page.
 */
package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.RadarDetectorSettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.preference.database.PrefCorrectRadarBase;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.view.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * Settings list → Correct the radar base: the reputation texts, a video after the confirmation, the regional chat and its
 * switch, the quick button's type, and for a guest no corrections count and an empty "my corrections".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CorrectRadarBaseTest {

    @Test
    public void textsVideoChatSwitchAndQuickButton() throws Exception {
        // The screen may reach the network, so the local server runs before the activity is built.
        StandInServer.start();
        // Clearing the session makes the user a guest, which hides the corrections count and
        // empties "my corrections".
        AppProfile.clearSession();
        Setting.setRegionalChatEnabled(true);
        Setting.setExecutiveButtonType(0);
        // tap and idle work on this shared static activity, so it is replaced before use.
        RadarDetectorSettingsTest.activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        androidx.fragment.app.Fragment shown = RadarDetectorSettingsTest.tap(R.string.PREF_NAV_KEY_CORRECTBASELIST);
        assertTrue(shown instanceof PrefCorrectRadarBase);
        View screen = shown.getView();
        assertEquals(RadarDetectorSettingsTest.activity.getString(R.string.op_reputation_for_new),
                ((TextView) screen.findViewById(R.id.new_object_reputation)).getText().toString());

        screen.findViewById(R.id.new_object_video).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent video = shadowOf(RadarDetectorSettingsTest.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The started VIEW intent carries the video link, checked by its ending.
        assertTrue(video.getDataString().endsWith("QA_Fc0QitDQ"));

        // The regional chat opens from its row while the switch is on.
        screen.findViewById(R.id.regional_chat).performClick();
        assertEquals(com.norbetra.antiradar.chat.RegionalChatActivity.class.getName(),
                shadowOf(RadarDetectorSettingsTest.activity).getNextStartedActivity().getComponent().getClassName());
        // With the switch off, the same row no longer starts any activity.
        screen.findViewById(R.id.regional_chat_switch).performClick();
        assertFalse(Setting.isRegionalChatEnabled());
        screen.findViewById(R.id.regional_chat).performClick();
        assertEquals(null, shadowOf(RadarDetectorSettingsTest.activity).getNextStartedActivity());

        ((ViewGroup) screen.findViewById(R.id.segmented_view)).getChildAt(2).performClick();
        assertEquals(1, Setting.getExecutiveButtonType());
        assertEquals(RadarDetectorSettingsTest.activity.getString(R.string.op_executive_button_photo),
                ((TextView) screen.findViewById(R.id.executive_button_type)).getText().toString());

        // The corrections count hides asynchronously for a guest, so it is polled rather than
        // checked once.
        MainScreen.until(() -> screen.findViewById(R.id.corrections_count).getVisibility() == View.GONE);

        // A guest's corrections: none, without asking the server.
        screen.findViewById(R.id.my_corrections_frame).performClick();
        idle();
        // The tapped frame replaces the content fragment; its view shows the "no corrections"
        // text.
        View own = RadarDetectorSettingsTest.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
        assertEquals(View.VISIBLE, own.findViewById(R.id.no_any_corrections).getVisibility());
    }
}
