/*
 * Drives the running MainService with simulated GPS locations while hazards are handed to the
 * engine through EngineValues.nativeKeep. It then checks what reaches the user: speech, floating
 * cards over other apps, the lock-screen activity, the background widget and broadcasts to a car
 * launcher. The state involved lives in process-wide statics (Setting, MainService,
 * LocationAnalyzer, the kept engine values), so MainServiceTest.reset runs before and after every
 * test. Each test starts the service before calling fix, because fix sends its location through
 * the location manager the analyzer holds only once the service has started.
 */
package com.norbetra.antiradar.service;

import static com.norbetra.antiradar.service.MainServiceTest.fix;
import static com.norbetra.antiradar.service.MainServiceTest.overlays;
import static com.norbetra.antiradar.service.MainServiceTest.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.MapPlaceholderActivity;
import com.norbetra.antiradar.OnLockedScreenActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RoadObjectsActivity;
import com.norbetra.antiradar.StartActivity;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.VoiceLanguage;
import com.norbetra.antiradar.preference.PrefHazardVisualListAdapter;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.voice.VoiceEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** What the running service does with the engine's hazards at each fix. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    private Application app;

    @After
    public void tearDown() throws Exception {
        // Resetting again after the test keeps this class's service, location listener and kept
        // hazards from reaching whichever test class runs next in the same JVM.
        MainServiceTest.reset();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainServiceTest.reset();
        // These settings are static and reset leaves them alone, so each test pins them. Alerts go
        // to the floating cards instead of the lock screen, the overlay permission setting is on,
        // and the background alert size and position are 0.
        Setting.setAlertUnlockScreen(false);
        Setting.setOverlapWindowsPermission(true);
        Setting.setBackgroundAlertSize(0);
        Setting.setBackgroundAlertPosition(0);
    }

    /**
     * Builds a hazard moving at speed 80 under a max-speed sign with limit 60, flagged for local
     * notification and open to votes; only type, distance and position vary. The order is
     * longitude then latitude, the reverse of fix, so hazard(1, 0.2, 37.6, 55.7) lies at latitude
     * 55.7, longitude 37.6, the spot fix(55.70, 37.60) reports.
     */
    static HazardState hazard(int type, double dist, double lon, double lat) {
        HazardState hazard = new HazardState();
        hazard.localNotification = true;
        hazard.signType = 0;
        hazard.hazardSign = HazardState.HazardSign.MAX_SPEED_SIGN;
        hazard.type = type;
        hazard.dist = dist;
        hazard.speed = 80;
        hazard.max_speed = 60;
        hazard.lon = lon;
        hazard.lat = lat;
        hazard.canVote = true;
        return hazard;
    }

    /** The speech engine of the app, made ready by the device (English and German installed). */
    public static TextToSpeech readyVoice() throws Exception {
        // Registers English and German both in the engine's language list and with the shadow
        // speech engine, so neither side reports them missing.
        EngineValues.nativeKeep("VoiceSupportedLanguages", new VoiceLanguage[]{new VoiceLanguage("en", "English"), new VoiceLanguage("de", "Deutsch")});
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        // The engine keeps its TextToSpeech in a private field of the singleton, so it is read by
        // reflection rather than built anew.
        Field field = VoiceEngine.class.getDeclaredField("tts");
        field.setAccessible(true);
        TextToSpeech tts = (TextToSpeech) field.get(VoiceEngine.INSTANCE);
        // Robolectric never finishes speech initialisation on its own; calling the listener with
        // SUCCESS plays the device's part.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Clears whatever initialisation spoke, so a later getLastSpokenText shows only what the
        // test's locations caused.
        shadowOf(tts).clearLastSpokenText();
        return tts;
    }

    /** Spoken in the background and, in the foreground, only on the settings and road object screens. */
    @Test
    public void hazardsAreAnnouncedInTheBackgroundAndOnTheNamedScreensOnly() throws Exception {
        startService();
        Setting.setOverlapWindowsPermission(false);
        TextToSpeech tts = readyVoice();
        EngineValues.nativeKeep("VoiceNotifications", new String[]{"Speed camera ahead"});
        // One hazard at the spot of the first location, with the phrase above as the engine's
        // spoken text for it.
        EngineValues.nativeKeep("HazardsState", new HazardState[]{hazard(1, 0.2, 37.6, 55.7)});

        // No activity is up yet, so the app counts as being in the background and the phrase is
        // spoken.
        fix(55.70, 37.60);
        assertEquals("Speed camera ahead", shadowOf(tts).getLastSpokenText());

        // A screen outside the named ones is now in the foreground. Clearing the last spoken text
        // first lets the null below mean nothing new was spoken.
        ActivityController<MapPlaceholderActivity> other = Robolectric.buildActivity(MapPlaceholderActivity.class).setup();
        shadowOf(tts).clearLastSpokenText();
        fix(55.71, 37.61);
        assertNull(shadowOf(tts).getLastSpokenText());
        // Destroying the activity means it no longer counts as the foreground screen when the next
        // one opens.
        other.pause().stop().destroy();

        // The road objects screen, opened in its road-object list mode, is one of the screens
        // where speech continues. Each call to fix also moves the position by 0.01 degrees and the
        // clock by a second.
        Robolectric.buildActivity(RoadObjectsActivity.class, new Intent(app, RoadObjectsActivity.class)
                .putExtra("hazardListMode", PrefHazardVisualListAdapter.HazardListMode.HAZARD_MODE_ROAD_OBJECT.getValue())).setup();
        fix(55.72, 37.62);
        assertEquals("Speed camera ahead", shadowOf(tts).getLastSpokenText());
    }

    /** The floating cards: a tap pauses them for 15 s, a long press blocks, like hides the vote and it isn't offered again there. */
    @Test
    public void overlayCardsPauseBlockAndVote() throws Exception {
        startService();
        // Two hazards placed south of the equator, away from the reported locations; the card
        // offers a vote panel for each, A and B.
        EngineValues.nativeKeep("HazardsState", new HazardState[]{hazard(232, 0.05, 151.2, -33.9), hazard(233, 0.08, 151.3, -33.8)});
        fix(55.70, 37.60);
        // Idling a second lets the card's fade-in finish before its views are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // faded in
        View overlay = overlays().get(0);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.secondaryButton).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.votePanelA).getVisibility());

        // A like on panel A hides that panel at once.
        overlay.findViewById(R.id.btnLikeA).performClick();
        assertEquals(View.GONE, overlay.findViewById(R.id.votePanelA).getVisibility());
        // A long press on the secondary button blocks the hazard, which a toast confirms.
        overlay.findViewById(R.id.secondaryButton).performLongClick();
        assertEquals(app.getString(R.string.message_danger_blocked), ShadowToast.getTextOfLatestToast());

        overlay.findViewById(R.id.primaryButton).performClick(); // mutes the first and pauses
        // The card is removed within the second of idling, and a new location during the pause
        // draws no card.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(overlays().isEmpty());
        fix(55.71, 37.61);
        assertTrue(overlays().isEmpty());
        // Moving the recorded pause start back by 15000 ms makes the pause look 15 s old without
        // waiting on the clock.
        MainService.pausedAtMillis -= 15000; // 15 s later
        // Two more locations after the pause bring the card back, and its vote panels then show
        // whether each place was voted on before.
        fix(55.72, 37.62);
        fix(55.73, 37.63);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, overlays().get(0).findViewById(R.id.votePanelA).getVisibility()); // voted already
        assertEquals(View.VISIBLE, overlays().get(0).findViewById(R.id.votePanelB).getVisibility()); // another place south of the equator
    }

    /** With the setting on and the screen locked, the alert opens over the lock screen instead of the cards. */
    @Test
    public void lockedScreenOpensTheLockScreenAlert() throws Exception {
        startService();
        Setting.setAlertUnlockScreen(true);
        // Putting the keyguard in restricted input mode is how Robolectric reports a locked screen
        // to code that asks KeyguardManager.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        EngineValues.nativeKeep("HazardsState", new HazardState[]{hazard(1, 0.2, 37.6, 55.7)});
        fix(55.70, 37.60);

        // The alert arrives as an activity start rather than as a floating card.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(OnLockedScreenActivity.class.getName(), alert.getComponent().getClassName());
        assertTrue(overlays().isEmpty());
        // Plays the system's part by turning the started intent into a running activity; the next
        // location then fills its first sign distance.
        ActivityController<OnLockedScreenActivity> screen = Robolectric.buildActivity(OnLockedScreenActivity.class, alert).setup();
        fix(55.71, 37.61);
        assertFalse(((TextView) screen.get().findViewById(R.id.signDistance1)).getText().toString().isEmpty());
        // Destroying the screen must clear the static isActive flag, which reset also clears
        // between tests.
        screen.pause().stop().destroy();
        assertFalse(OnLockedScreenActivity.isActive);
    }

    /** The small window of the background: shown while the app is hidden, with the nearest hazard; passed mobile cameras are asked about. */
    @Test
    public void backgroundWidgetFollowsTheAppAndTheHazardsAndAsksForVotes() throws Exception {
        // These settings are made before the service starts, and setCanDrawOverlays grants the
        // system permission that an overlay window needs.
        Setting.setOverlapWindowsPermission(false);
        Setting.setBackgroundWidgetSizeType(1);
        ShadowSettings.setCanDrawOverlays(true);
        startService();
        // With no activity up, the widget is the only overlay. An activity in the foreground
        // removes it, and pausing and stopping that activity brings it back.
        assertEquals(1, overlays().size());
        ActivityController<MapPlaceholderActivity> screen = Robolectric.buildActivity(MapPlaceholderActivity.class).setup();
        assertTrue(overlays().isEmpty());
        screen.pause().stop();
        assertEquals(1, overlays().size());

        // The same mobile camera is sent first with eDirection 1 and then with eDirection 2. The
        // confirm row stays hidden for 1 and appears for 2.
        HazardState mobile = hazard(232, 0.3, 37.6, 55.7);
        mobile.eDirection = 1;
        EngineValues.nativeKeep("HazardsState", new HazardState[]{mobile});
        fix(55.70, 37.60);
        View widget = overlays().get(0);
        // The widget's texts are joined and searched for the hazard's limit of 60 in the current
        // speed format.
        assertTrue(text(widget).contains(DistanceFormatter.formatSpeed(60))); // the camera's limit
        // The confirm button is found by its label, and visibility is checked on its parent, the
        // row that holds it.
        View confirm = find(widget, app.getString(R.string.background_widget_vote_confirm));
        assertEquals(View.GONE, ((View) confirm.getParent()).getVisibility());

        mobile.eDirection = 2;
        EngineValues.nativeKeep("HazardsState", new HazardState[]{mobile});
        fix(55.71, 37.61);
        assertEquals(View.VISIBLE, ((View) confirm.getParent()).getVisibility());
        // Confirming hides the row again.
        confirm.performClick();
        assertEquals(View.GONE, ((View) confirm.getParent()).getVisibility());
    }

    /** A car launcher's focus starts a session that gets the hazards; its commands act. */
    @Test
    public void carLauncherGetsTheHazardsAndItsCommandsAct() throws Exception {
        startService();
        Setting.setOverlapWindowsPermission(false);
        // saveBoolean is private and no screen writes location_persistent, so it is set by
        // reflection; the last line of the test sets it back to false.
        Method save = Setting.class.getDeclaredMethod("saveBoolean", String.class, boolean.class);
        save.setAccessible(true);
        save.invoke(null, "location_persistent", true); // no screen sets it
        HazardState camera = hazard(1, 0.5, 37.6, 55.7);
        EngineValues.nativeKeep("HazardsState", new HazardState[]{camera});

        // A focus broadcast from the launcher starts a session, and idling delivers it to the
        // receiver before the location is sent.
        app.sendBroadcast(new Intent("com.norbetra.antiradar.action.AGAMA_LAUNCHER").putExtra("agama_focus", true));
        ShadowLooper.idleMainLooper();
        fix(55.70, 37.60);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the one sent for this location.
        Intent alert = sent.get(sent.size() - 1);
        assertEquals("com.norbetra.antiradar.AGAMA_BROAD", alert.getAction());
        assertEquals("altergames.carlauncher", alert.getPackage());
        assertTrue(alert.getBooleanExtra("active_alert", false));
        // The hazard's 0.5 is in miles: 0.5 × 1609.344 m is 804.672, which the broadcast carries
        // as 804, while formatDistance shows the same 0.5 as 805.
        assertEquals(804, alert.getIntExtra("distance", 0));
        assertEquals(60.0, alert.getDoubleExtra("speed_limit", 0), 0);
        assertEquals(1, alert.getIntExtra("color", -1)); // 80 over a limit of 60

        app.sendBroadcast(new Intent("com.norbetra.antiradar.action.AGAMA_LAUNCHER").putExtra("agama_focus", false));
        ShadowLooper.idleMainLooper();
        // Its latitude must match this location's 55.71, sent after the session ended.
        fix(55.71, 37.61);
        sent = shadowOf(app).getBroadcastIntents();
        Intent position = sent.get(sent.size() - 1); // the session ended: speed and position only
        assertEquals("altergames.carlauncher", position.getPackage());
        assertFalse(position.hasExtra("active_alert"));
        assertEquals(55.71, position.getDoubleExtra("lat", 0), 1e-9);

        // Command 10 opens StartActivity. After the service is stopped, command 11 sent through
        // the CAR_LAUNCHER action starts MainService again.
        app.sendBroadcast(new Intent("com.norbetra.antiradar.action.AGAMA_LAUNCHER").putExtra("agama_command", 10));
        ShadowLooper.idleMainLooper();
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        MainServiceTrigger.stopService();
        app.sendBroadcast(new Intent("com.norbetra.antiradar.action.CAR_LAUNCHER").putExtra("car_launcher_command", 11));
        ShadowLooper.idleMainLooper();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        save.invoke(null, "location_persistent", false);
    }

    /**
     * Depth-first search that visits children in index order and returns the first TextView whose
     * text equals the given string, or null when no view matches. contentEquals compares
     * characters, so styled text still matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Joins the text of every TextView in depth-first order, each followed by a space, so a test
     * can check that a value appears anywhere in the view tree.
     */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.append(text(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
