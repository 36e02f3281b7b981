/*
 * Robolectric tests of the launch path and of the app's exit. Location permissions start out
 * denied, so StartActivity must ask for them; answer() plays the user's reply through the shadow
 * activity. When the user allows, the intro dialog is stepped through, MainActivity is started
 * with the launch extras carried over, and the core ends up initialized. When the user refuses, a
 * settings dialog appears, its cancel finishes the launcher, and the main screen asks again. The
 * exit test checks the task flags and that ExitActivity finishes at once and can be destroyed.
 */
package com.norbetra.antiradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.norbetra.antiradar.common.CommonIntroFragment;
import com.norbetra.antiradar.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import permission.dialog.PermissionSettingsDialog;

/** The launcher: permissions, the introduction, the engine and the main screen; and the app's end. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Denied at the start of each test, so the launcher cannot skip the permission request.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The person answers the permission request on screen. */
    private static void answer(StartActivity start, boolean allow) {
        // The last request the shadow recorded; it must carry code 14 and include fine location.
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        assertEquals(14, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int[] results = new int[request.requestedPermissions.length];
        // Every permission gets the same answer, as one tap on allow or deny would give.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting on the shadow application keeps later permission checks consistent with the
        // answer sent just after.
        if (allow) shadowOf(start.getApplication()).grantPermissions(request.requestedPermissions);
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    @Test
    public void allowedPermissionsLeadThroughTheIntroToTheMainScreen() {
        shadowOf(app).denyPermissions(LOCATION);
        // A marker extra, used to prove that StartActivity passes it on to MainActivity.
        Intent launch = StartActivity.createMainIntent().putExtra("purchaseNotification", "pleasePurchase");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        answer(start, true);
        // Fresh preferences in each test make this the first start, which is why the intro is
        // shown.
        assertTrue(StartActivity.isFirstStart());

        CommonIntroFragment intro = null;
        // Keeps the last intro fragment found; if none is attached, the assertNotNull below fails.
        for (Fragment fragment : start.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommonIntroFragment) intro = (CommonIntroFragment) fragment;
        }
        assertNotNull(intro);
        // The same button is clicked twice: once to go to the next page, then again to start.
        View action = intro.getDialog().findViewById(R.id.intro_action);
        action.performClick();                                                 // Next
        CompoundButton background = intro.getDialog().findViewById(R.id.intro_switch);
        assertTrue(background.isChecked());                                    // the work in the background, on
        background.performClick();
        // Flipping the switch writes the preference at once, before Start is pressed.
        assertFalse(AppPreferences.isWorkInBackground());
        action.performClick();                                                 // Start
        idle();

        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("pleasePurchase", main.getStringExtra("purchaseNotification"));
        assertTrue(start.isFinishing());

        // Built from the forwarded intent; by now the engine core must already be initialized.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(NavApplication.get().isCoreInitialized());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
    }

    @Test
    public void refusedPermissionsTakeTheRefusalPath() {
        shadowOf(app).denyPermissions(LOCATION);
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        answer(start, false);
        // After a refusal, the launcher must show the permission settings dialog.
        DialogFragment dialog = PermissionSettingsDialog.findDialog(start);
        assertNotNull(dialog);
        assertNotNull(dialog.getDialog());
        // Cancelling the dialog takes the refusal path, and the launcher finishes.
        dialog.getDialog().cancel();
        idle();
        assertTrue(start.isFinishing());
        // Drains every started intent; each must lack a component, so no app screen is opened.
        for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; ) {
            assertEquals(null, next.getComponent());                            // only the system's permission screen
        }

        // The main screen reached without them (revoked meanwhile) asks again and builds nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Same request code 14 as the launcher uses; the compass button having no listener shows
        // the map controls were not wired.
        assertEquals(14, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(main.findViewById(R.id.btn_compass).hasOnClickListeners());
    }

    @Test
    public void exitEndsTheTaskAndLeavesTheHostRunning() {
        // The exit intent is started on the application, not from an activity.
        ExitActivity.exitApplicationWithSystem(app);
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // The mask keeps only the two flags, so other flags don't matter, but both of these must
        // be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                exit.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        ActivityController<ExitActivity> controller = Robolectric.buildActivity(ExitActivity.class, exit).setup();
        // ExitActivity is already finishing right after setup.
        assertTrue(controller.get().isFinishing());
        // Drives the rest of the lifecycle to show that destroying it does not throw.
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }
}
