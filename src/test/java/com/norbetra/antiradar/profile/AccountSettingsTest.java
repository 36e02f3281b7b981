/*
 * Drives the account settings screen and checks, against the accounts StandInServer keeps, that a
 * password change and a confirmed deletion reach the server. The screen helpers come from
 * ProfileScreenTest and share its static activity field, so openAccountSettings must run before
 * any tap or type on the view it returns. Both tests end by waiting until AppPreferences no longer
 * reports credentials, and only then read the server's account map.
 */
package com.norbetra.antiradar.profile;

import static com.norbetra.antiradar.profile.ProfileScreenTest.activity;
import static com.norbetra.antiradar.profile.ProfileScreenTest.idle;
import static com.norbetra.antiradar.profile.ProfileScreenTest.shown;
import static com.norbetra.antiradar.profile.ProfileScreenTest.signUpAndIn;
import static com.norbetra.antiradar.profile.ProfileScreenTest.tap;
import static com.norbetra.antiradar.profile.ProfileScreenTest.type;
import static com.norbetra.antiradar.profile.ProfileScreenTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** Profile → Settings (the account): change the password, delete the account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AccountSettingsTest {

    /**
     * Runs before each test, so every test registers its fresh address on a started server after
     * the session is cleared.
     */
    @Before
    public void startServer() throws Exception {
        StandInServer.start();
        AppProfile.clearSession();
    }

    /** Signs in and opens the account settings from the signed-in profile screen. */
    static View openAccountSettings(String email) throws Exception {
        View profile = signUpAndIn(email, "first-pw");
        tap(profile, R.id.actionButton);
        // shown() reads the fragment in R.id.fragment_content of ProfileScreenTest.activity, so
        // the test fails here if the action button opened another screen.
        assertTrue(shown() instanceof AppProfileSettingsFragment);
        return shown().getView();
    }

    @Test
    public void changePasswordThenSignInAgain() throws Exception {
        View screen = openAccountSettings("carl@example.org");
        tap(screen, R.id.button_change_password);
        // The first tap only reveals the password fields; a later tap, once both fields match,
        // submits.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.passwordLayout).getVisibility());
        type(screen, R.id.passwordEdit, "second-pw");
        type(screen, R.id.repeatPasswordEdit, "other-pw");
        // With "second-pw" and "other-pw" the button is not clickable, so nothing could be sent
        // yet.
        assertFalse(screen.findViewById(R.id.button_change_password).isClickable());   // passwords differ

        type(screen, R.id.repeatPasswordEdit, "second-pw");
        assertTrue(screen.findViewById(R.id.button_change_password).isClickable());
        tap(screen, R.id.button_change_password);
        until(() -> !AppPreferences.hasAppCredentials());
        assertEquals("second-pw", StandInServer.profile().accounts.get("carl@example.org").password);
    }

    @Test
    public void deleteAccountAfterConfirmation() throws Exception {
        View screen = openAccountSettings("dora@example.org");
        tap(screen, R.id.button_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // idle() lets the main looper run anything the negative click queued, so the account is
        // checked only after that work.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(StandInServer.profile().accounts.containsKey("dora@example.org"));

        tap(screen, R.id.button_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !AppPreferences.hasAppCredentials());
        // The account leaves the server's map only after the positive click, unlike the cancelled
        // attempt above.
        assertFalse(StandInServer.profile().accounts.containsKey("dora@example.org"));
    }
}
