/*
 * Raises and tracks one activity's permission and notice dialogs: background location, drawing
 * over other apps, Bluetooth, location service and country notices. checkPermissions runs its
 * checks in a fixed order, and all but the Bluetooth one first ask hasVisibleDialog, so a dialog
 * raised earlier in the call holds back later ones. The GPS, overlay and optimization dialogs each
 * have a dismissed flag, set by a button, a cancel or a delayed timeout task, that stops
 * checkPermissions from raising them again on this instance. The Prompt listener classes write
 * promptDialog and promptDismissed directly.
 */
package com.norbetra.antiradar.util;

import unnamed.MainThreadHandler;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.MapAddress;
import com.norbetra.antiradar.location.LocationAnalyzer;
import permission.core.PermissionHelper;

public class RequestHelper {
    /**
     * Package-private so PromptConfirmListener can pass it on; it is the context of every dialog
     * and starts each settings screen and permission request.
     */
    Activity activity;

    /**
     * Package-private, like promptDismissed, because the Prompt listener classes clear and flag
     * it; hasVisibleDialog and dismissAllDialogs treat it like the other six dialogs.
     */
    Dialog promptDialog;
    private Dialog intentDialog;
    private Dialog overlayDialog;
    private Dialog gpsDialog;
    private Dialog optimizationDialog;
    private Dialog countryDialog;
    private Dialog settingsDialog;
    /**
     * Set by the location-service dialog's Next button or by cancelling it, never by its positive
     * button; read through isIntentDeclined and reset through setIntentDeclined.
     */
    private boolean intentDeclined = false;
    boolean promptDismissed;
    /**
     * These flags last only as long as this instance; once one is true, checkPermissions skips
     * that dialog even while the permission is still missing.
     */
    private boolean overlayDismissed;
    private boolean gpsDismissed;
    private boolean optimizationDismissed;

    public RequestHelper(Activity activity) {
        this.activity = activity;
    }

    public static void prepare(Context context) {
        // No-op.
    }

    /**
     * Checks the seven dialogs in field order and stops at the first one showing. A showing dialog
     * counts only while the activity is not finishing, so a finishing activity yields false, as
     * does any exception.
     */
    public boolean hasVisibleDialog() {
        try {
            if (intentDialog != null && intentDialog.isShowing() && !activity.isFinishing()) {
                return true;
            } else if (gpsDialog != null && gpsDialog.isShowing() && !activity.isFinishing()) {
                return true;
            } else if (overlayDialog != null && overlayDialog.isShowing() && !activity.isFinishing()) {
                return true;
            } else if (optimizationDialog != null && optimizationDialog.isShowing() && !activity.isFinishing()) {
                return true;
            } else if (promptDialog != null && promptDialog.isShowing() && !activity.isFinishing()) {
                return true;
            } else if (countryDialog != null && countryDialog.isShowing() && !activity.isFinishing()) {
                return true;
            } else if (settingsDialog != null && settingsDialog.isShowing() && !activity.isFinishing()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean isIntentDeclined() {
        return intentDeclined;
    }

    /**
     * Because show() marks a dialog as showing at once, a dialog raised by an earlier check makes
     * the later hasVisibleDialog guards skip while the activity is not finishing.
     */
    public void checkPermissions() {
        // Background-location dialog: it needs this instance not to have dismissed it, no visible
        // dialog, isBackgroundLocationErrorAnnoying false, background work switched on, and
        // background location not yet granted.
        if (!gpsDismissed) {
            if (!hasVisibleDialog()) {
                if (!AppPreferences.isBackgroundLocationErrorAnnoying() && AppPreferences.isWorkInBackground()) {
                    if (!PermissionHelper.hasBackgroundLocationAccess()) {
                        showGpsDialog();
                    }
                }
            }
        }
        if (!overlayDismissed) {
            if (!hasVisibleDialog()) {
                // Overlay check, API 23 and up: it also needs the stored ask flag off, the overlay
                // counter not annoying, and either a nonzero widget size type (stored default 2)
                // or local notifications in hazard profile 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean canDrawOverlays = Settings.canDrawOverlays(activity);
                    if (!canDrawOverlays && !Setting.isOverlapWindowsPermissionAsk()) {
                        if (!AppPreferences.isWindowOverlapErrorAnnoying()) {
                            if ((Setting.getBackgroundWidgetSizeType() != 0) || RadarDetectorEngine.nativeGetHazardProfile(0).isLocalNotifications()) {
                                showOverlayDialog();
                            }
                        }
                    }
                }
            }
        }
        // API 31 and up: a stored Bluetooth grant is reset when runtime access is missing, so
        // after this step the stored flag does not claim access the system lacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Setting.isBluetoothPermission()) {
                if (!PermissionHelper.hasBluetoothAccess()) {
                    Setting.setBluetoothPermission(false);
                }
            }

            // This branch does not ask hasVisibleDialog, so the Bluetooth dialog can open while a
            // dialog from an earlier check is showing.
            if (AppPreferences.isStartOnBootEnabled() || AppPreferences.isStartOnBluetooth()) {
                if (!optimizationDismissed) {
                    if (!AppPreferences.isBluetoothPermissionAnnoying()) {
                        if (!PermissionHelper.hasBluetoothAccess()) {
                            showOptimizationDialog();
                        }
                    }
                }
            }
        }
        if (!hasVisibleDialog()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Country notice: only while the device is marked unsupported and the session
                // count is 0, 1 or 2; with no last known location nothing is shown.
                if (!AppPreferences.isSupportedOnDevice() && AppPreferences.getAppSessionCount() < 3) {
                    Location location = LocationAnalyzer.INSTANCE.getLastLocation();
                    if (location != null) {
                        // The geocoder takes longitude first, then latitude.
                        MapAddress mapAddress = NavigationEngine.nativeGeocodePoint(location.getLongitude(), location.getLatitude());

                        // The match ignores case, so RUSSIA or russia also selects this message.
                        if (mapAddress.getCountry().equalsIgnoreCase("Russia")) {
                            showCountryDialog(R.string.message_country_russia);
                        } else {
                            mapAddress.getCountry().equalsIgnoreCase("Uzbekistan");
                        }
                        showCountryDialog(R.string.message_country_not_supported);
                    }
                }
            }
        }
    }

    /**
     * Stores the overlay grant as false before leaving for the system screen; handleOverlayResult
     * stores true once the grant is seen.
     */
    private void requestOverlayPermission() {
        Setting.setOverlapWindowsPermission(false);

        // The package: URI opens the overlay screen on this app's own entry, and
        // startActivityForResult returns the outcome to the activity under request code 3453.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));

        activity.startActivityForResult(intent, 3453);
    }

    /**
     * Makes the same Bluetooth permission request, with code 14, as the optimization dialog's
     * positive button, but leaves the stored Bluetooth flag as it is.
     */
    public void openBatterySettings() {
        PermissionHelper.requestBluetoothPermissions(activity, 14);
    }

    /**
     * The location-service dialog has no timeout task and no dismissed flag, so each call while it
     * is hidden builds a new one. Its Next button counts toward the location annoyance check, a
     * cancel does not, and the positive button starts the given intent.
     */
    public void showIntentDialog(Intent intent) {
        if (intentDialog == null || !intentDialog.isShowing()) {
            intentDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.no_location_service_title)
                    .setMessage(R.string.no_location_service_info)
                    .setNegativeButton(R.string.action_next, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            intentDeclined = true;
                            AppPreferences.incrementLocationErrorAnnoying();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            intentDeclined = true;
                        }
                    })
                    .setPositiveButton(2131886904, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (intentDialog != null) {
                                intentDialog.dismiss();
                            }
                            intentDialog = null;

                            activity.startActivity(intent);
                        }
                    }).show();
        }
    }

    public void setIntentDeclined(boolean value) {
        intentDeclined = value;
    }

    /**
     * Each timeout task acts only if its dialog is still showing, so a dialog that was already
     * answered keeps the state its listener set. Closing with dismiss() does not fire the cancel
     * listener, so the flag is set here by hand.
     */
    private final Runnable overlayTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (overlayDialog != null && overlayDialog.isShowing()) {
                overlayDialog.dismiss();

                overlayDismissed = true;
                overlayDialog = null;
            }
        }
    };

    private final Runnable optimizationTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (optimizationDialog != null && optimizationDialog.isShowing()) {
                optimizationDialog.dismiss();

                optimizationDismissed = true;
                optimizationDialog = null;
            }
        }
    };

    /**
     * The prompt timeout follows the same pattern; cancelPendingTasks removes it with the other
     * three.
     */
    private final Runnable promptTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (promptDialog != null && promptDialog.isShowing()) {
                promptDialog.dismiss();

                promptDismissed = true;
                promptDialog = null;
            }
        }
    };

    private final Runnable gpsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (gpsDialog != null && gpsDialog.isShowing()) {
                gpsDialog.dismiss();

                gpsDismissed = true;
                gpsDialog = null;
            }
        }
    };
    
    /**
     * Its cancel listener does nothing, so closing the notice with back sets no flag and a later
     * checkPermissions may show it again. The button label joins two strings with one space,
     * turning "Buy" and "X" into "Buy X".
     */
    private void showCountryDialog(int id) {
        if (countryDialog == null || !countryDialog.isShowing()) {
            countryDialog = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(id)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    })
                    .setPositiveButton(String.format("%s %s", activity.getString(R.string.action_buy), activity.getString(R.string.product_speedcams_ru)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // The reference is dropped first, then the purchase is
                                    // recorded and the profile reset, so countryDialog is already
                                    // null when showSettingsDialog runs.
                                    if (countryDialog != null) {
                                        countryDialog.dismiss();
                                    }
                                    countryDialog = null;

                                    AppPreferences.markRussianSpeedcamsPurchased();

                                    SystemHelper.resetProfile();

                                    showSettingsDialog();
                                }
                            }).show();
        }
    }

    /**
     * Follow-up notice after the country purchase; cancelling it sets nothing, and its button
     * hands a text to SystemHelper.shareText.
     */
    private void showSettingsDialog() {
        if (settingsDialog == null || !settingsDialog.isShowing()) {
            settingsDialog = new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.settings_address_info)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    })
                    .setPositiveButton(String.format("%s", activity.getString(R.string.action_face)),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    if (settingsDialog != null) {
                                        settingsDialog.dismiss();
                                    }
                                    settingsDialog = null;

                                    SystemHelper.shareText(activity, R.string.settings_change_address_info);
                                }
                            }).show();
        }
    }

    private void showGpsDialog() {
        if (gpsDialog != null && gpsDialog.isShowing()) {
            return;
        }

        gpsDialog = new AlertDialog.Builder(activity).setTitle(R.string.permission_request)
                .setMessage(R.string.permission_background_location_request_info)
                .setNegativeButton(R.string.action_next, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        AppPreferences.incrementBackgroundLocationErrorAnnoying();
                        gpsDismissed = true;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        gpsDismissed = true;
                    }
                })
                .setPositiveButton(R.string.action_access, new DialogInterface.OnClickListener() {
                    // The flag is set as well, so a later checkPermissions does not ask again
                    // after the location request with code 1.
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (gpsDialog != null) {
                            gpsDialog.dismiss();
                        }
                        gpsDialog = null;
                        gpsDismissed = true;

                        PermissionHelper.requestLocationPermissions(activity, 1);
                    }
                }).show();

        // Each show posts one timeout with a delay of 15 * 1_000 = 15000; an early return above
        // posts none.
        MainThreadHandler.runLater(gpsTimeoutTask, 15 * 1_000);
    }

    /**
     * Same flow as showGpsDialog, with the Bluetooth annoyance counter and a reset of the stored
     * Bluetooth flag before the request.
     */
    private void showOptimizationDialog() {
        if (optimizationDialog != null && optimizationDialog.isShowing()) {
            return;
        }

        optimizationDialog = new AlertDialog.Builder(activity).setTitle(R.string.permission_optimization_title)
                .setMessage(R.string.permission_optimization_info)
                .setNegativeButton(R.string.action_next, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        AppPreferences.incrementBluetoothPermissionAnnoying();
                        optimizationDismissed = true;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        optimizationDismissed = true;
                    }
                })
                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (optimizationDialog != null) {
                            optimizationDialog.dismiss();
                        }
                        optimizationDialog = null;
                        optimizationDismissed = true;

                        Setting.setBluetoothPermission(false);

                        PermissionHelper.requestBluetoothPermissions(activity, 14);
                    }
                }).show();

        MainThreadHandler.runLater(optimizationTimeoutTask, 15 * 1_000);
    }

    /**
     * Same flow as showGpsDialog; its Next button raises the window-overlap counter, which
     * PromptNegativeListener also raises.
     */
    private void showOverlayDialog() {
        if (overlayDialog != null && overlayDialog.isShowing()) {
            return;
        }

        overlayDialog = new AlertDialog.Builder(activity).setTitle(R.string.permission_overlap_windows_title)
                .setMessage(R.string.permission_overlap_windows_info)
                .setNegativeButton(R.string.action_next, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        AppPreferences.incrementWindowOverlapErrorAnnoying();
                        overlayDismissed = true;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        overlayDismissed = true;
                    }
                })
                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (overlayDialog != null) {
                            overlayDialog.dismiss();
                        }
                        overlayDialog = null;
                        overlayDismissed = true;

                        requestOverlayPermission();
                    }
                }).show();

        MainThreadHandler.runLater(overlayTimeoutTask, 15 * 1_000);
    }

    /**
     * Each timeout is a final field, so the instance a show method posted is the one removed here;
     * a dialog left open stays open and its flag stays unset.
     */
    public void cancelPendingTasks() {
        MainThreadHandler.cancelTask(gpsTimeoutTask);
        MainThreadHandler.cancelTask(overlayTimeoutTask);
        MainThreadHandler.cancelTask(promptTimeoutTask);
        MainThreadHandler.cancelTask(optimizationTimeoutTask);
    }

    /**
     * On API 23 and up a granted overlay is stored as true. If it is not granted and the ask flag
     * is set, the flag is cleared and the screen opened once more, so a second refusal brings no
     * further request. Below API 23 there is no runtime overlay grant, so true is stored.
     */
    public void handleOverlayResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canDrawOverlays = Settings.canDrawOverlays(activity);

            if (canDrawOverlays) {
                Setting.setOverlapWindowsPermission(true);
            } else if (Setting.isOverlapWindowsPermissionAsk()) {
                Setting.setOverlapWindowsPermissionAsk(false);

                requestOverlayPermission();
            }
        } else {
            Setting.setOverlapWindowsPermission(true);
        }
    }

    /**
     * Closes each showing dialog but keeps all references and flags, so intentDeclined and the
     * dismissed flags are unchanged. Nothing is closed while the activity is finishing, and an
     * exception silently skips the remaining dialogs.
     */
    public void dismissAllDialogs() {
        try {
            if (intentDialog != null && intentDialog.isShowing() && !activity.isFinishing()) {
                intentDialog.dismiss();
            }

            if (gpsDialog != null && gpsDialog.isShowing() && !activity.isFinishing()) {
                gpsDialog.dismiss();
            }

            if (overlayDialog != null && overlayDialog.isShowing() && !activity.isFinishing()) {
                overlayDialog.dismiss();
            }

            if (optimizationDialog != null && optimizationDialog.isShowing() && !activity.isFinishing()) {
                optimizationDialog.dismiss();
            }

            if (promptDialog != null && promptDialog.isShowing() && !activity.isFinishing()) {
                promptDialog.dismiss();
            }

            if (countryDialog != null && countryDialog.isShowing() && !activity.isFinishing()) {
                countryDialog.dismiss();
            }

            if (settingsDialog != null && settingsDialog.isShowing() && !activity.isFinishing()) {
                settingsDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }
}
