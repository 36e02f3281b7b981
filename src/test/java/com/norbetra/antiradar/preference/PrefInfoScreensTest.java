package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import unnamed.UserSession;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PrefInfoScreensTest {

    /** Radar detector → voting: the type reaches the engine and brings its options. */
    @Test
    public void voteSettingsReachTheEngine() {
        // The engine's vote type and mobile-only flag are reset first, so the asserts below see
        // only what the taps changed.
        RadarDetectorEngine.nativeSetRadarDetectorVoteType(0);
        RadarDetectorEngine.nativeSetRadarDetectorVoteMobileOnly(false);
        PrefActivity activity = start(true);
        tap(activity, R.string.str_radar_detector);
        tap(activity, R.string.str_menu_vote_list);
        assertTrue(shown(activity) instanceof PrefVoteFragment);

        choose(activity, "Voting", "Voice");
        assertEquals(1, RadarDetectorEngine.nativeGetRadarDetectorVoteType());
        tap(activity, R.string.str_pref_vote_onlymobile_title);
        assertTrue(RadarDetectorEngine.nativeIsRadarDetectorVoteMobileOnly());
        // Going back returns to the previous radar detector screen, whose view must now contain
        // the chosen "Voice" entry.
        activity.onBackPressed();
        idle();
        assertNotNull(find(shown(activity).getView(), "Voice"));
    }

    /** The purchase screen shows what its own code computes; nothing turns premium on. */
    @Test
    public void purchaseScreenShowsItsOwnStateAndPremiumStaysOff() {
        PrefActivity activity = start(true);
        tap(activity, R.string.str_iab_title);
        assertTrue(shown(activity) instanceof PrefIABFragment);
        // The purchase screen must contain its purchased-status text.
        assertNotNull(find(shown(activity).getView(), activity.getString(R.string.pref_iap_purchased_status_text)));
        assertFalse(UserSession.isPremium());
    }

    /** About: version and support status, a link opens outside, copyrights open the bundled page. */
    @Test
    public void aboutShowsVersionLinksAndCopyrights() throws Exception {
        PrefActivity activity = start(true);
        tap(activity, R.string.str_pref_about_about_title);
        // The version line is the label followed by a space and the build's version string.
        assertNotNull(find(shown(activity).getView(), activity.getString(R.string.txt_app_version) + " 3.8.14-Google"));
        assertNotNull(find(shown(activity).getView(), activity.getString(R.string.txt_supported_on_device)));

        tap(activity, "Telegram news");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link is opened with ACTION_VIEW on a "tg" URI rather than inside the settings
        // screens.
        assertEquals("tg", link.getData().getScheme());

        tap(activity, "Copyrights");
        assertTrue(shown(activity) instanceof PrefCopyrightsFragment);
        assertBundledPage(activity, "copyrights.html");
    }

    /** General → install voices: the help page that ships with the app. */
    @Test
    public void voiceHelpShowsTheBundledPage() throws Exception {
        PrefActivity activity = start(true);
        tap(activity, R.string.str_pref_cat_general);
        tap(activity, "Install voices");
        assertTrue(shown(activity) instanceof PrefVoiceHelpFragment);
        assertBundledPage(activity, "google_tts_help.html");
    }

    /** The object editor's share menu: type 2 gets the raised-limit entry first and shares as text; type 3 only uploads. */
    @Test
    public void objectShareMenuListsTheEntriesOfTheType() {
        PrefActivity activity = start(true);
        // Loads a type 2 object into the editor. idle lets the queued UI work finish before the
        // toolbar is used.
        activity.updateMapObject(true, object(2), 0);
        idle();
        ListView items = openShareMenu(activity);
        // Type 2 gives five entries, with raised-limit first and "other type" last. Clicking entry
        // 0 must start a share chooser.
        assertEquals(5, items.getCount());
        assertEquals(activity.getString(R.string.speed_rising_limit), items.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.other_type_title), items.getItemAtPosition(4));
        items.performItemClick(null, 0, 0);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        activity.updateMapObject(true, object(3), 0);
        idle();
        items = openShareMenu(activity);
        // Type 3 gives a single entry, the upload one.
        assertEquals(1, items.getCount());
        assertEquals(activity.getString(R.string.upload_on_planner), items.getItemAtPosition(0));
    }

    /**
     * Clicks the Share item found in the toolbar, lets the main looper run, and returns the list
     * view of the AlertDialog that click opened.
     */
    private static ListView openShareMenu(PrefActivity activity) {
        find(activity.findViewById(R.id.toolbar), activity.getString(R.string.share), true).performClick();
        idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Builds a MapObject where only the type varies. Every other argument is fixed, including a
     * single coordinate and the title "Camera".
     */
    private static MapObject object(int type) {
        return new MapObject(1, type, 0, 0, 60, 0, 0, 0, 0, 0, 0, true, 0L, 0L,
                new MapObjectCoord[]{new MapObjectCoord(37.61, 55.75)}, "Camera", "", "", "", "", "", "");
    }

    private static void assertBundledPage(PrefActivity activity, String page) throws Exception {
        WebView web = shown(activity).getView().findViewById(R.id.web);
        assertEquals("file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
        activity.getAssets().open(page).close();
    }
}
