package com.norbetra.antiradar;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.norbetra.antiradar.common.CommonIntroFragment;

import permission.core.PermissionHelper;
import permission.dialog.PermissionSettingsDialog;

/**
 * The launcher activity. It asks for the permissions the app needs, copies the render assets,
 * shows the introduction once, then opens MainActivity with the intent's action and extras and
 * finishes. Without the permissions it shows the settings dialog, whose cancel closes it.
 */
public class StartActivity extends AppCompatActivity implements CommonIntroFragment.IntroDialogListener {

    /**
     * The request code PermissionHelper.handlePermissionResult acts on.
     */
    private static final int REQUEST_PERMISSIONS = 14;
    private static final String ACTION_FORCE_SPLIT = "forceSplit";

    private static boolean started;
    private static boolean firstStart;

    /**
     * True when the latest launch was the first one in this process.
     */
    public static boolean isFirstStart() {
        return firstStart;
    }

    /**
     * Opens the app through this activity; extras put on the intent reach MainActivity.
     */
    public static Intent createMainIntent() {
        return new Intent(NavApplication.get(), StartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstStart = !started;
        started = true;

        if (!PermissionHelper.hasRequiredPermissions()) {
            if (savedInstanceState == null) {
                PermissionHelper.requestRequiredPermissions(this, REQUEST_PERMISSIONS);
            }
            return;
        }
        proceed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions granted in the system settings while the dialog was open.
        final DialogFragment dialog = PermissionSettingsDialog.findDialog(this);
        if (dialog != null && PermissionHelper.hasRequiredPermissions()) {
            dialog.dismissAllowingStateLoss();
            proceed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        if (PermissionHelper.hasRequiredPermissions()) {
            proceed();
        } else {
            PermissionSettingsDialog.showDialog(this);
        }
    }

    private void proceed() {
        NavApplication.get().initResources(false);
        if (!IntroFragment.showOn(this, this)) {
            openMain();
        }
    }

    @Override
    public void onIntroDone() {
        openMain();
    }

    private void openMain() {
        if (isFinishing()) {
            return;
        }
        final Intent source = getIntent();
        final Intent intent = new Intent(this, MainActivity.class);
        if (source != null) {
            intent.setAction(source.getAction());
            if (source.getExtras() != null) {
                intent.putExtras(source.getExtras());
            }
            if (ACTION_FORCE_SPLIT.equals(source.getAction())) {
                intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        startActivity(intent);
        finish();
    }
}
