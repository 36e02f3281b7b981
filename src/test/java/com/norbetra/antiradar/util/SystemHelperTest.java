/*
 * Opens the settings screens through SettingsScreens and reaches About by finding its title text.
 * It then checks the intents started by the share, support-mail and link views. The second test
 * seeds stored credentials, a quick setting and a download mode, then calls clearAndConfirm. The
 * credentials must go at once, while the profile reset waits for the dialog's positive button.
 */
package com.norbetra.antiradar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.preference.SettingsScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The About screen's share and support links, and the sign-out that clears the credentials and resets the profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SystemHelperTest {

    /**
     * Clicks the view, runs the posted work, then returns the next started activity intent, which
     * the shadow gives as null if nothing was started.
     */
    private static Intent tap(PrefActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutLinksOpenTheirIntents() {
        PrefActivity activity = SettingsScreens.start(true);
        View about = SettingsScreens.find(activity.findViewById(R.id.fragment_content), activity.getString(R.string.str_pref_about_about_title));
        while (!about.isClickable()) about = (View) about.getParent();
        about.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The share tap starts a chooser, so the actual send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = tap(activity, R.id.about_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.txt_share_about_text), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent mail = tap(activity, R.id.about_support_email);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals("com.whatsapp", tap(activity, R.id.txt_whatsapp_group).getPackage());
        assertEquals(Intent.ACTION_VIEW, tap(activity, R.id.txt_twitter).getAction());
    }

    @Test
    public void signOutClearsTheCredentialsAndTheConfirmedResetRestoresTheProfile() {
        PrefActivity activity = SettingsScreens.start(true);
        // Credentials, quick setting 5 and mode 3 are set first, so each reset shows as a change
        // from a known value.
        NavApplication.prefs().edit().putString("AppUsername", "driver").putString("AppSecret", "secret").apply();
        RadarDetectorEngine.nativeApplyRadarDetectorQuickSetting(5, false);
        WebAssetManager.INSTANCE.setMode(3);

        SystemHelper.clearAndConfirm(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.hasAppCredentials());
        assertEquals(3, WebAssetManager.INSTANCE.getMode());                  // nothing reset before the answer

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only after the confirmation does the mode become 2 and the quick setting 0, both
        // different from the values seeded above.
        assertEquals(2, WebAssetManager.INSTANCE.getMode());
        assertEquals(0, RadarDetectorEngine.nativeGetRadarDetectorCurrentQuickSetting());
    }
}
