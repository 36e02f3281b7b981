/*
 * Robolectric tests of the settings root, PrefMainFragment, and of how PrefActivity gets in and
 * out of it. They cover the row summaries and each row's target screen, Back at the root with and
 * without background work, and the two ways of being sent straight to the purchase screen.
 * Navigation goes through the SettingsScreens helpers and the looper is idled after each step.
 * Results are read from the fragment shown, the action bar title, and the activities or services
 * recorded by Robolectric shadows.
 */
package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.norbetra.antiradar.ExitActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.downloader.WebAssetFragment;
import com.norbetra.antiradar.profile.AppProfileFragment;
import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.service.MainServiceTrigger;
import com.norbetra.antiradar.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PrefMainFragmentTest {

    /** The list's summaries, each row's screen, Back to the list with its title. */
    @Test
    public void theListShowsItsSummariesAndEachRowOpensItsScreen() {
        // A username and secret are stored before start so the list has an account to show. commit
        // writes synchronously, so the values are in place before the activity reads them.
        NavApplication.prefs().edit().putString("AppUsername", "driver7").putString("AppSecret", "s").commit();
        PrefActivity activity = start(true);
        assertTrue(shown(activity) instanceof PrefMainFragment);
        assertNotNull(find(shown(activity).getView(), "driver7"));
        // The profile row's summary is the road-profile title, then ": ", then the lowercased
        // cruiser name.
        assertNotNull(find(shown(activity).getView(), activity.getString(R.string.str_road_profile_title) + ": "
                + activity.getString(R.string.str_cruiser).toLowerCase()));
        // the device check of the first commit's code passes, so the buy row is gone
        assertNull(pref(activity, R.string.PREF_APP_KEY_BUY));

        // Pairs each row title with the fragment class it must open. The loop below taps each row,
        // checks the class, goes back, and checks that both the root fragment and its title are
        // restored.
        Object[][] rows = {
                {R.string.str_pref_cat_profile, AppProfileFragment.class},
                {R.string.str_pref_cat_general, PrefGeneralFragment.class},
                {R.string.str_map, WebAssetFragment.class},
                {R.string.str_radar_detector, PrefRadarDetectorFragment.class},
                {R.string.str_iab_title, PrefIABFragment.class},
                {R.string.str_pref_cat_gui, PrefSpeedometerFragment.class},
                {R.string.str_pref_cat_navigation, PrefNavigationFragment.class},
                {R.string.str_userdata, PrefUserDataFragment.class},
                {R.string.str_pref_about_about_title, PrefAboutProgram.class},
                {R.string.str_pref_correct_base, com.norbetra.antiradar.preference.database.PrefCorrectRadarBase.class},
        };
        // The root title is captured once, before any row is opened, so each return can be
        // compared with it.
        String rootTitle = activity.getSupportActionBar().getTitle().toString();
        for (Object[] row : rows) {
            tap(activity, (Integer) row[0]);
            assertEquals(row[1], shown(activity).getClass());
            activity.onBackPressed();
            idle();
            assertTrue(shown(activity) instanceof PrefMainFragment);
            assertEquals(rootTitle, activity.getSupportActionBar().getTitle().toString());
        }
    }

    /** Back at the root with background work on: the service stops and the app exits. */
    @Test
    public void backAtTheRootStopsTheServiceAndExits() {
        AppPreferences.setWorkBackground(true);
        MainServiceTrigger.setServiceActive(true);
        // Takes the service intent queued when the service was marked active and builds the
        // service from it. Starting it is what allows isStoppedBySelf to be checked later.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        MainService service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
        PrefActivity activity = start(true);
        tap(activity, R.string.str_pref_cat_general);
        // The first Back only leaves General for the root, so no activity may be started.
        activity.onBackPressed();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The second Back, at the root with background work on, stops the service itself and
        // launches ExitActivity.
        activity.onBackPressed();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ExitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A hardware Back pressed on the list closes the settings only: no exit, the service keeps running. */
    @Test
    public void hardwareBackAtTheRootOnlyClosesTheSettings() {
        PrefActivity activity = start(true);
        // A full key press is sent, both down and up. The result is an ordinary finish with no
        // ExitActivity started.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The main screen's purchase prompt opens the purchase screen at once, a yourappscheme link two seconds later. */
    @Test
    public void purchaseExtraAndLinkOpenThePurchaseScreen() {
        // With the SettingsShowPurchase extra set, the purchase screen is shown as soon as setup
        // completes.
        Intent prompt = new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class).putExtra("SettingsShowPurchase", true);
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class, prompt).setup().get();
        assertTrue(shown(activity) instanceof PrefIABFragment);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("yourappscheme://premium"));
        activity = Robolectric.buildActivity(PrefActivity.class, link).setup().get();
        idle();
        // With the link, the root is shown first. Only after the main looper's clock moves forward
        // two seconds does the purchase screen open, and Back from it returns to the root.
        assertTrue(shown(activity) instanceof PrefMainFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(activity) instanceof PrefIABFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof PrefMainFragment);
    }
}
