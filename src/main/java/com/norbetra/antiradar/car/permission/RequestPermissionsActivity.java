/*
 * Asks for location permission and closes itself once coarse location is granted. Creating the
 * activity registers a result launcher and starts the request for coarse and fine location at
 * once. The request result and every resume both run the same check, which cancels the permission
 * notification and finishes. A button opens this app's system settings page, so a user who denied
 * the prompt can grant it there and the check on returning finishes the activity.
 */
package com.norbetra.antiradar.car.permission;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BaseActivity;
import com.norbetra.antiradar.util.permission.PermHelper;

import java.util.Map;

import unnamed.NotificationIds;

public class RequestPermissionsActivity extends BaseActivity {

    private static final String[] permissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private ActivityResultLauncher<String[]> permissionLauncher;

    @Override
    protected void safeOnCreate(Bundle savedInstanceState) {
        super.safeOnCreate(savedInstanceState);
        this.setContentView(R.layout.act_request_permission);

        findViewById(R.id.btn_grant_permissions).setOnClickListener(this::onGrantClicked);

        // Registration happens during creation because activity result launchers must be
        // registered before the activity is started.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult
        );
        permissionLauncher.launch(permissions);
    }

    @Override
    protected void safeOnDestroy() {
        super.safeOnDestroy();

        permissionLauncher.unregister();
        permissionLauncher = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPermissionsAndFinish();
    }

    private void onPermissionsResult(Map<String, Boolean> map) {
        checkPermissionsAndFinish();
    }

    private void checkPermissionsAndFinish() {
        // Only coarse location is checked, so granting approximate location alone is enough to
        // finish.
        if (!PermHelper.hasCoarseLocation(this)) {
            return;
        }
        NotificationManagerCompat.from(this)
                .cancel(NotificationIds.permissionNotificationId);
        finish();
    }

    private void onGrantClicked(View view) {
        openAppSettings();
    }

    private void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package URI points the settings screen at this app's own detail page.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
