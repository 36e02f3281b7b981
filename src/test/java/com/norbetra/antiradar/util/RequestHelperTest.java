/*
 * Starts MainActivity repeatedly under Robolectric with chosen permission grants and stored
 * counters. It then checks which start-up dialogs appear, what their buttons launch or request,
 * and how permission results change the stored settings. Each startMain initialises the platform
 * and core, builds the activity and idles the main looper, so the prompts are already shown when
 * it returns. The counters in NavApplication.prefs and the Setting values persist across starts
 * within a test, which is what lets repeated starts count towards silencing a prompt.
 */
package com.norbetra.antiradar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/** The start-up prompts MainActivity shows through RequestHelper, and the permission results PermissionHelper handles. */
@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {

    /**
     * The two foreground location permissions come first and background location last; the second
     * test grants only the first two, so only background location is missing.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    private static MainActivity startMain() {
        NavApplication.get().initPlatformAndCore();                            // the launcher started the engine
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the posted work that shows the prompts, so the dialogs can be inspected as
        // soon as startMain returns.
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Dialog dialog) {
        // The title is read from the alertTitle view of the AppCompat alert layout, found by its
        // id.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The overlay prompt closes itself after 15 s; "Next" counts towards silencing it; "Settings" asks with 3453. */
    @Test
    public void overlayPromptClosesItselfAndItsResultIsKept() {
        // With location granted and overlays refused, the overlay prompt is due and its counter
        // starts cleared. The Bluetooth counter is preset to 3, and the test expects the overlay
        // prompt to be the latest dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        ShadowSettings.setCanDrawOverlays(false);
        Setting.setOverlapWindowsPermissionAsk(false);
        Setting.setBackgroundWidgetSizeType(1);
        SystemHelper.setWindowOverlapErrorAnnoying(false);
        NavApplication.prefs().edit().putInt("bluetoothPermissionAnnoying", 3).apply();

        startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_overlap_windows_title), title(dialog));
        // idleFor moves the main looper clock forward 15 s, which runs the delayed dismissal the
        // prompt scheduled when it was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(dialog.isShowing());

        for (int i = 0; i < 3; i++) {                                          // "Next" three times: not asked again
            startMain();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Each click is idled before the next start, so the counter update is stored before
            // the activity reads it again.
            idle();
        }
        assertTrue(AppPreferences.isWindowOverlapErrorAnnoying());
        // ShadowDialog.reset clears the dialogs recorded so far, so a null latest dialog after the
        // next start proves that start showed none.
        ShadowDialog.reset();
        startMain();
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Clearing the counter brings the prompt back, so its "Settings" button can be tested.
        SystemHelper.setWindowOverlapErrorAnnoying(false);
        MainActivity main = startMain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(3453, request.requestCode);
        assertFalse(Setting.isOverlapWindowsPermission());
        ShadowSettings.setCanDrawOverlays(true);                               // granted in the system settings
        // RESULT_CANCELED is delivered on purpose. The result for this request re-checks
        // canDrawOverlays, so the stored flag follows the system setting rather than the result
        // code.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Setting.isOverlapWindowsPermission());
        Setting.setBackgroundWidgetSizeType(0);                                // the engine's store outlives the test
    }

    /** Foreground location only: the background-location and Bluetooth prompts ask; each request's own answer decides. */
    @Test
    public void withoutBackgroundLocationAndBluetoothThePromptsAsk() {
        // Foreground location is granted while background location and both Bluetooth permissions
        // are denied, so both the background-location prompt and the Bluetooth prompt are due.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION[0], LOCATION[1]);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION[2], Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        ShadowSettings.setCanDrawOverlays(true);
        // Both prompts' counters start at zero, and workBackground is stored as true alongside
        // them.
        NavApplication.prefs().edit().putInt("backgroundLocationErrorAnnoying", 0).putInt("bluetoothPermissionAnnoying", 0)
                .putBoolean("workBackground", true).apply();
        SystemHelper.setWindowOverlapErrorAnnoying(true);                      // the other counter doesn't silence it
        // Bluetooth start, Bluetooth stop and the Bluetooth permission flag are all switched on,
        // so the start-up check has something to turn off when access is missing.
        AppPreferences.setStartOnBluetooth(true);
        AppPreferences.setStopOnBluetooth(true);
        Setting.setBluetoothPermission(true);

        MainActivity main = startMain();
        assertFalse(Setting.isBluetoothPermission());                          // without Bluetooth access
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The two prompts are the last two dialogs shown, with background location shown before
        // Bluetooth, so this indexing also pins their order.
        AlertDialog bluetooth = (AlertDialog) shown.get(shown.size() - 1);
        AlertDialog background = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals(main.getString(R.string.permission_request), title(background));
        assertEquals(main.getString(R.string.permission_optimization_title), title(bluetooth));

        // Accepting the background prompt makes the activity request permissions; the shadow
        // records that request, whose list must contain background location.
        background.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));    // the Bluetooth prompt closes itself
        assertFalse(bluetooth.isShowing());
        // This answer carries only the foreground location permissions under code 14, and it
        // leaves the Bluetooth start option on, because each answer is judged by the permissions
        // it carries.
        main.onRequestPermissionsResult(14, new String[]{LOCATION[0], LOCATION[1]},  // a start-up location answer
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(AppPreferences.isStartOnBluetooth());

        main = startMain();
        shown = ShadowDialog.getShownDialogs();
        ((AlertDialog) shown.get(shown.size() - 1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, asked[0]);
        // Denying both Bluetooth permissions under the same code 14 turns Bluetooth start and stop
        // off and turns the all-devices option on.
        main.onRequestPermissionsResult(14, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertFalse(AppPreferences.isStartOnBluetooth());
        assertFalse(AppPreferences.isStopOnBluetooth());
        assertTrue(AppPreferences.isBluetoothAllDevices());
    }
}
