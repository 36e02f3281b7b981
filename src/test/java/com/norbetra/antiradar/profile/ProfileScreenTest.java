/*
 * Uses the settings screen's profile row as a person would, registering, signing in, syncing,
 * signing out and recovering a password against StandInServer, and supplies the static helpers the
 * other profile tests import. The helpers share the static activity field: openProfile builds a
 * PrefActivity and stores it there, and shown, signUpAndIn and the tests read it, so openProfile
 * must run first. A click is followed by idle, which runs what the main looper has queued; server
 * answers come later, so until polls a condition while letting the looper run.
 */
package com.norbetra.antiradar.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonParser;

import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Settings → Profile row, against the stand-in server, as a person uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ProfileScreenTest {

    /**
     * Replaced by each openProfile call and read by shown and the tests until the next one.
     */
    static PrefActivity activity;

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    /**
     * Runs every task the main looper has queued so far, such as fragment changes a click posts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the server's answer has arrived. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds, each letting the main looper run; a
        // condition already true skips the loop entirely.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails with this message when the 500 rounds pass without the condition holding.
        assertTrue("no answer from the server", done.getAsBoolean());
    }

    static Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Opens the settings and taps the profile row. */
    static View openProfile() {
        activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) shown();
        // The profile row is found by the key string R.string.PREF_USER; idle lets the click's
        // fragment change happen before shown() is read again.
        settings.findPreference(activity.getString(R.string.PREF_USER)).performClick();
        idle();
        return shown().getView();
    }

    static void tap(View screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * Unlike tap, no idle follows; the next tap's idle runs whatever the text change queued.
     */
    static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Registers and signs in through the profile screen; returns the screen. */
    static View signUpAndIn(String email, String password) throws Exception {
        View screen = openProfile();
        // With the next tap, moves from the welcome buttons to the registration form.
        tap(screen, R.id.actionButton);                 // welcome → sign-in form
        tap(screen, R.id.registerButton);
        type(screen, R.id.email, email);
        type(screen, R.id.password, password);
        type(screen, R.id.repeatPassword, password);
        tap(screen, R.id.actionButton);
        // Registration is done when the server holds the address and the action button shows the
        // sign-in label again, so the same form now signs in.
        until(() -> StandInServer.profile().accounts.containsKey(email)
                && activity.getString(R.string.Login).equals(text(screen, R.id.actionButton)));
        type(screen, R.id.email, email);
        type(screen, R.id.password, password);
        tap(screen, R.id.actionButton);
        until(() -> AppPreferences.hasAppCredentials());
        return screen;
    }

    @Test
    public void registerSignInSyncAndSignOut() throws Exception {
        AppProfile.clearSession();
        View screen = openProfile();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.welcomButtonsPanel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.emailLayout).getVisibility());

        tap(screen, R.id.actionButton);
        tap(screen, R.id.registerButton);
        // The address is typed with capitals; the lookup below uses it in lower case.
        type(screen, R.id.email, "Ann@Example.org");
        type(screen, R.id.password, "secret1");
        type(screen, R.id.repeatPassword, "secret1");
        tap(screen, R.id.actionButton);
        until(() -> ShadowToast.showedToast(activity.getString(R.string.RegistrationSuccess)));
        assertEquals("secret1", StandInServer.profile().accounts.get("ann@example.org").password);

        // a wrong password is refused
        type(screen, R.id.email, "ann@example.org");
        type(screen, R.id.password, "wrong");
        tap(screen, R.id.actionButton);
        until(() -> ShadowToast.showedToast(activity.getString(R.string.auth_error_credentials)));
        assertFalse(AppPreferences.hasAppCredentials());

        // the right one signs in: account name, statistics from the server, synchronised
        StandInServer.profile().objects.clear();
        StandInServer.profile().objects.add(JsonParser.parseString("{\"userId\":0}").getAsJsonObject());
        type(screen, R.id.password, "secret1");
        tap(screen, R.id.actionButton);
        until(() -> text(screen, R.id.speedCamValue).matches("0 \\(.* - 1\\)"));
        assertEquals("ann@example.org", text(screen, R.id.accountNameView));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logoutButton).getVisibility());
        // The first sync follows sign-in with no tap; tapping the status view starts a second,
        // counted on the server as 2.
        until(() -> StandInServer.profile().accounts.get("ann@example.org").syncCount == 1);
        until(() -> AppPreferences.getProfileSyncTime() != 0);
        tap(screen, R.id.syncStatusView);
        until(() -> StandInServer.profile().accounts.get("ann@example.org").syncCount == 2);
        until(() -> text(screen, R.id.syncStatusView).startsWith(activity.getString(R.string.profile_status)));

        // Sign-out is checked right after tap's idle, with no wait on the server.
        tap(screen, R.id.logoutButton);
        assertFalse(AppPreferences.hasAppCredentials());
        assertEquals(View.GONE, screen.findViewById(R.id.logoutButton).getVisibility());
    }

    @Test
    public void recoverPasswordOfKnownAccountOnly() throws Exception {
        AppProfile.clearSession();
        // Cleared so that the emptiness check and index 0 below concern only this test's requests.
        StandInServer.profile().recoveries.clear();
        View screen = openProfile();
        tap(screen, R.id.actionButton);
        tap(screen, R.id.recoverButton);
        type(screen, R.id.email, "nobody@example.org");
        tap(screen, R.id.actionButton);
        until(() -> ShadowToast.showedToast(activity.getString(R.string.auth_error_unknown)));
        // An unknown address is refused and leaves no recovery recorded.
        assertTrue(StandInServer.profile().recoveries.isEmpty());

        // signUpAndIn opens its own profile screen; the openProfile call after it builds a fresh,
        // signed-in one whose logout button is tapped.
        signUpAndIn("bob@example.org", "pw12345");
        screen = openProfile();
        tap(screen, R.id.logoutButton);
        tap(screen, R.id.recoverButton);
        type(screen, R.id.email, "bob@example.org");
        tap(screen, R.id.actionButton);
        until(() -> !StandInServer.profile().recoveries.isEmpty());
        // The server records the address the recovery was asked for.
        assertEquals("bob@example.org", StandInServer.profile().recoveries.get(0));
    }
}
