/*
 * Runs the map screen: it builds the control buttons over a map fragment, passes their taps to
 * static engine calls, and redraws the radar panel, voice alerts and vote prompt on every location
 * fix. Work that needs the map, mostly tasks carried in intents, waits in a stack and runs once
 * the renderer is active or reports that it was created or restored. Each of the six add buttons
 * has the engine record an object at the current motion and delays its upload by six seconds; a
 * further tap before then can cancel the upload and open the position editor, or change the
 * object's type. Timers on the main-thread handler hide buttons, close the rating prompt and start
 * the purchase screen, and onPause cancels several of them. Picture-in-picture, simple navigation
 * and HUD mirroring each hide or disable most controls, and leaving them shows or enables the
 * controls again.
 */
package com.norbetra.antiradar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.common.BaseActivity;
import com.norbetra.antiradar.common.MirroredRelativeLayout;
import com.norbetra.antiradar.common.MovingListener;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.HazardType;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.core.RadarDetectorState;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.downloader.SuggestDownloader;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.location.LocationAnalyzer;
import permission.core.PermissionHelper;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.preference.PrefHazardVisualListAdapter;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.profile.CameraCorrection;
import com.norbetra.antiradar.profile.ProfileSettings;
import com.norbetra.antiradar.profile.SuggestNewRoute;
import com.norbetra.antiradar.rating.AppRatingPrompt;
import com.norbetra.antiradar.display.RadarDetectorController;
import com.norbetra.antiradar.display.RouteInfoPanel;
import com.norbetra.antiradar.storage.StorageInfo;
import com.norbetra.antiradar.storage.StorageManager;
import unnamed.MainThreadHandler;
import com.norbetra.antiradar.util.ActionSheet;
import com.norbetra.antiradar.util.AngleHelper;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.FullScreenHelper;
import com.norbetra.antiradar.util.RequestHelper;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.permission.PermHelper;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.view.AddAudioNoticeButton;
import com.norbetra.antiradar.view.AddCameraWithPhotoButton;
import com.norbetra.antiradar.view.FeedbackCorrection;
import com.norbetra.antiradar.view.PointView;
import com.norbetra.antiradar.view.ZoomButton;
import com.norbetra.antiradar.view.vote.VoteView;
import com.norbetra.antiradar.widget.AnimationRectangle;
import com.norbetra.antiradar.widget.RotatingDrawable;
import com.norbetra.antiradar.widget.TransparentView;
import com.norbetra.antiradar.widget.card.CardPageSheetFragment;
import com.norbetra.antiradar.widget.menu.Button2d3d;
import com.norbetra.antiradar.widget.menu.ButtonAdd;
import com.norbetra.antiradar.widget.menu.ButtonInPosition;
import com.norbetra.antiradar.widget.menu.ButtonRecordTrack;
import com.norbetra.antiradar.widget.menu.ButtonSoundOnOff;
import com.norbetra.antiradar.widget.menu.CommonMenu;
import com.norbetra.antiradar.widget.menu.StartMenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Implements the map, compass, location and card-page callbacks itself, so the engines call
 * straight back into this activity. View.OnClickListener serves the plain ImageButtons and the
 * wrapper buttons that are given this activity.
 */
public class MainActivity extends BaseActivity implements View.OnTouchListener, NavFragment.MapRenderObserver,
        NavFragment.PointViewListener, NavApplication.CompassUpdatedObserver, LocationAnalyzer.ConsumeCallback,
        View.OnClickListener, NavigationEngine.CardPageActivationObserver {
    /**
     * Intent extra keys, each holding a Serializable MapTask that addTask queues. MOVE_TO_EDITING
     * must hold a MoveToEditingTask and REVEAL_IN_MARKET a RevealInMarketTask, or the cast in
     * addTask throws.
     */
    public final static String REVEAL_IN_MARKET = "reveal_in_market";
    public final static String SHOW_ON_MAP = "show_on_map";
    public final static String MOVE_TO_EDITING = "move_to_editing";
    /**
     * An intent action, not an extra: processIntent clears it and queues an EnterPipTask.
     */
    public final static String ACTION_FORCE_MINI_MAP = "forceMiniMap";
    /**
     * Read from resources through NavApplication.get() when the class is initialised, so the
     * application object must exist before MainActivity is first touched.
     */
    public final static int ANIMATION_DELAY = NavApplication.get().getResources().getInteger(R.integer.animation_delay);
    /**
     * Both 5-second delays restart on every call, because hideHorButtons and hideSNButtons cancel
     * the pending runnable before posting it again.
     */
    private static final long CLOSE_HOR_BUTTONS_DELAY = 5 * 1000L;
    private static final long HIDE_SN_BUTTONS_DELAY = 5 * 1000L;
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String EXTRA_UPDATE_COUNTRIES = ".extra.update.countries";
    /**
     * Key under which onSaveInstanceState stores requestHelper's intent-declined flag. The
     * creation hook reads it back, so a location-settings prompt the user declined stays declined
     * when the activity is recreated.
     */
    private static final String EXTRA_LOCATION_DIALOG_IS_ANNOYING = "LOCATION_DIALOG_IS_ANNOYING";
    /**
     * Set to true on an intent once one of its task extras has been queued and removed.
     */
    private static final String EXTRA_CONSUMED = "app.extra.intent.processed";
    /**
     * Request code for the microphone permission. onRequestPermissionsResult passes results with
     * only this code on to the audio notice button.
     */
    private static final int REQUEST_RECORD_AUDIO = 15;
    /**
     * Static, so it lasts for the whole process: processCorrections makes WebAssetManager's resume
     * call at most once, however often the activity is recreated.
     */
    private static boolean updateHazards = true;
    /**
     * Map work waiting for the renderer. A Stack pops in reverse order, so when several tasks are
     * waiting, the one added last runs first.
     */
    private final Stack<MapTask> mTasks = new Stack<>();
    private final StorageManager storageManager = new StorageManager();
    /**
     * True from onPause until the end of onResume. shouldUserBeInform and its async callback
     * return early while it is set.
     */
    private boolean onPause;
    /**
     * Set by startPurchase, so this activity instance opens the purchase screen at most once.
     */
    private boolean purchaseShown;
    /**
     * Posted 4 seconds after the rating dialog appears: it closes the dialog and lets
     * AppRatingPrompt record that the prompt was shown. The dialog's own button removes this
     * runnable, so cancelling early skips onShown.
     */
    @NonNull
    private final Runnable startUpNavigationDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (startUpNavigationDialog != null) {
                // Any exception from dismiss is dropped, so onShown still runs.
                try {
                    startUpNavigationDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
            AppRatingPrompt.onShown();
        }
    };
    private RequestHelper requestHelper;
    private ButtonRecordTrack btnRecordTrack;
    private MirroredRelativeLayout layout;
    private ImageButton btnExitSN;
    private ImageButton btnHUDSN;
    private ImageButton btnHorUp;
    private ImageButton btnHorDown;
    private ImageButton btnRoadObjects;
    private ImageButton btnRoadObjectsTwo;
    private ImageButton btnRoadObjectsThree;
    private ZoomButton btnZoomIn;
    private ZoomButton btnZoomOut;
    private ButtonSoundOnOff btnSound;
    private ImageButton emulateStop;
    private ImageButton emulatePause;
    private ImageButton emulatePlay;
    private ImageButton btnSimpleNav;
    private ButtonInPosition btnInPosition;
    /**
     * Handler of the in-position button: it checks permissions first, then restarts location with
     * follow mode off.
     */
    @NonNull
    private final View.OnClickListener rotateNavModeClickListener = new CurrentNavModeClickListener();
    private Button2d3d btn2d3d;
    private ImageButton btnCompass;
    private AnimationRectangle mAnimationRectangle;
    private boolean mIsFragmentContainer;
    private Toast toast;
    /**
     * Registered in onResume and removed in onPause, so notices arrive only while the activity is
     * in front. Each notice stores the current time as the map update time and refreshes the
     * position editor's labels.
     */
    @NonNull
    private final NavApplication.MapEndUpdatedObserver mapEndUpdatedObserver = new NavApplication.MapEndUpdatedObserver() {
        @Override
        public void mapEndUpdated() {
            final long time = System.currentTimeMillis();
            AppProfile.INSTANCE.setMapUpdateTime(time, false);

            updateCamPosition();
        }
    };
    /**
     * Rating prompt built by startUpNavigationApp; null until that method gets past its checks.
     */
    private AlertDialog startUpNavigationDialog;
    @Nullable
    private FeedbackCorrection feedbackCorrection;
    /**
     * Queue of corrections to show. shouldUserBeInform fills it, processCorrections shows and
     * removes the head entry, and an empty list is set back to null.
     */
    private List<CameraCorrection> cameraCorrections;
    @Nullable
    private PointView pointView;
    @Nullable
    private VoteView voteView;
    @Nullable
    private SuggestDownloader suggestDownloader;
    @Nullable
    private SuggestNewRoute suggestNewRoute;
    /**
     * Object added in motion whose upload is waiting for addPendingLiveObjectRunnable. Only the
     * latest such object is kept.
     */
    @Nullable
    private MapObject pendingMapObject;
    @NonNull
    private final View.OnClickListener addCameraClickListener = new AddCameraClickListener();
    @NonNull
    private final View.OnClickListener addLiveRoadAccidentListener = new AddLiveRoadAccidentListener();
    @NonNull
    private final View.OnClickListener addLiveRoadInformationListener = new AddLiveRoadInformationListener();
    @NonNull
    private final View.OnClickListener addLiveRoadWorksListener = new AddLiveRoadWorksListener();
    @NonNull
    private final View.OnClickListener addLiveSpeedCameraListener = new AddLiveSpeedCameraListener();
    @NonNull
    private final View.OnClickListener addLiveTrafficPostListener = new AddLiveTrafficPostListener();
    /**
     * Runs 6 seconds after addPendingMapObjectInMotion. Type 3 uploads the engine's last
     * speed-camera object rather than the field itself, type 4 uploads pendingMapObject, and any
     * other type uploads nothing.
     */
    @NonNull
    private final Runnable addPendingLiveObjectRunnable = new Runnable() {
        @Override
        public void run() {
            // Null when the add was cancelled after the runnable was posted.
            if (pendingMapObject == null) {
                return;
            }
            if (pendingMapObject.getType() == 3) {
                AppProfile.INSTANCE.uploadSpeedCamera(NavigationEngine.nativeGetLastSpeedCameraObject());
            } else if (pendingMapObject.getType() == 4) {
                AppProfile.INSTANCE.uploadLiveObject(MainActivity.this, pendingMapObject);
            }
        }
    };
    /**
     * Found or created in initMap; isMapRendererActive, onTouch, enterPip and the photo button all
     * depend on it.
     */
    @Nullable
    private NavFragment mapFragment;
    /**
     * Owns the radar panel and the current menu. getCurrentMenu uses it without a null check, so
     * menu calls need initViews to have run.
     */
    @Nullable
    private RadarDetectorController mRadarDetectorController;
    private RouteInfoPanel navigationController;
    private ButtonAdd btnAddCamera;
    private AddAudioNoticeButton audioNoticeButton;
    private ButtonAdd btnAddLiveRoadAccident;
    private ButtonAdd btnAddLiveRoadInformation;
    private ButtonAdd btnAddLiveRoadWorks;
    private ButtonAdd btnAddLiveSpeedCamera;
    private ButtonAdd btnAddLiveTrafficPost;
    private RotatingDrawable mToggleImage;
    /**
     * Hides the horizon buttons; hideHorButtons posts it 5 seconds after the last horizon-related
     * tap.
     */
    private Runnable mCloseHorButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.btnHorUp.setVisibility(View.GONE);
            MainActivity.this.btnHorDown.setVisibility(View.GONE);
        }
    };
    /**
     * Hides the simple-navigation exit and HUD buttons; hideSNButtons posts it.
     */
    private Runnable hideSNButtunsRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.btnExitSN.setVisibility(View.GONE);
            MainActivity.this.btnHUDSN.setVisibility(View.GONE);
        }
    };
    /**
     * Auto-hide for the add buttons: showAddLiveObjectsButtons posts it after ButtonAdd.timeout,
     * and hideAddLiveObjectsButtons cancels it.
     */
    @NonNull
    private final Runnable hideAddLiveButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            hideAddLiveObjectsButtons();
        }
    };
    /**
     * startPurchaseRunnable posts it one second after resume; onPause cancels it, so it does not
     * fire once the activity has left the front.
     */
    @NonNull
    private final Runnable purchaseRunnable = new Runnable() {
        @Override
        public void run() {
            startPurchase();
        }
    };
    private StartMenu mStartMenu;
    private TransparentView mTransparentView;
    /**
     * Position editor panel. It shows the limit, bearing, length and type of the object pinned in
     * the engine, and the map centre as coordinates.
     */
    @NonNull
    private View mCamPosition;
    private TextView camPositionType;
    private TextView camPositionLength;
    private TextView camPositionLimit;
    private TextView camPositionBearing;
    private TextView coordsInput;
    /**
     * Set when the editor opens. After a save or cancel, true puts the engine back into
     * follow-road navigation mode.
     */
    private boolean camPositionOnRoad;

    /**
     * Runs cat on /proc/cpuinfo in a child process and appends its output, read in 1024-byte
     * chunks, to a string. An IOException is printed, and the text read so far is returned.
     */
    private String ReadCPUinfo() {

        String result = "";
        ProcessBuilder cmd;

        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};

            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];

            while (in.read(re) != -1) {
                result = result + new String(re);
            }

            in.close();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Queues the task behind each task extra the intent carries, in the order SHOW_ON_MAP,
     * MOVE_TO_EDITING, REVEAL_IN_MARKET. An intent reopened from recents is skipped and keeps its
     * extras. Each queued extra is removed and EXTRA_CONSUMED is set, so reading the same intent
     * again queues nothing twice. Tasks run at once if the renderer is active; otherwise
     * onRenderCreate or onRenderRestore runs them.
     */
    private void addTask(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra(SHOW_ON_MAP)) {
                // The system sets FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY when the app is reopened
                // from recents with its old intent.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                    MapTask task = (MapTask) intent.getSerializableExtra(SHOW_ON_MAP);
                    mTasks.add(task);
                    // The extra is removed before the tasks run, so a later processIntent on this
                    // intent does not queue the task again.
                    intent.removeExtra(SHOW_ON_MAP);
                    if (isMapRendererActive()) {
                        runTasks();
                    }
                    intent.putExtra(EXTRA_CONSUMED, true);
                }
            }
        }

        if (intent != null) {
            if (intent.hasExtra(MOVE_TO_EDITING)) {
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                    MoveToEditingTask task = (MoveToEditingTask) intent.getSerializableExtra(MOVE_TO_EDITING);
                    mTasks.add(task);
                    intent.removeExtra(MOVE_TO_EDITING);
                    if (isMapRendererActive()) {
                        runTasks();
                    }
                    intent.putExtra(EXTRA_CONSUMED, true);
                }
            }
        }

        if (intent != null) {
            if (intent.hasExtra(REVEAL_IN_MARKET)) {
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                    RevealInMarketTask task = (RevealInMarketTask) intent.getSerializableExtra(REVEAL_IN_MARKET);
                    mTasks.add(task);
                    intent.removeExtra(REVEAL_IN_MARKET);
                    if (isMapRendererActive()) {
                        runTasks();
                    }
                    intent.putExtra(EXTRA_CONSUMED, true);
                }
            }
        }
    }

    /**
     * Queues a task built in code. It runs now if the renderer is active; otherwise it waits for a
     * render callback.
     */
    private void addTask(MapTask task) {
        mTasks.add(task);
        if (isMapRendererActive()) {
            runTasks();
        }
    }

    /**
     * Mirrors the whole layout for HUD use. While HUD is on, the exit and HUD buttons swap
     * backgrounds and are flipped with scaleX -1; turning it off restores both. The window's HUD
     * mode, its HUD flag and full screen are switched at the same time.
     */
    private void adjustHud(boolean on) {
        layout.setMirrored(on);
        layout.invalidate();

        btnHUDSN.setBackgroundResource(on ? R.drawable.simple_navi_exit_btn_selector : R.drawable.simple_navi_hud_btn_selector);
        btnExitSN.setBackgroundResource(on ? R.drawable.simple_navi_hud_btn_selector : R.drawable.simple_navi_exit_btn_selector);

        btnExitSN.setScaleX(on ? -1 : 1);
        btnHUDSN.setScaleX(on ? 1 * -1 : 1);

        if (on) {
            UIHelper.enableHudMode(this);
            UIHelper.setHudWindow(getWindow(), true);
            FullScreenHelper.enter(this);
        } else {
            UIHelper.disableHudMode(this);
            UIHelper.setHudWindow(getWindow(), false);
            FullScreenHelper.exit(this);
        }
    }

    /**
     * Switches the controls between the full map screen and simple navigation. On: the 2D/3D,
     * sound and record buttons are disabled, add-button images and the compass are hidden, the
     * system bars are hidden, and zoom and emulation buttons are turned off. Off: the bars and the
     * default add button come back and the position button is reset. The menu content and the
     * road-object buttons follow the same flag.
     */
    private void adjustSimpleNav(boolean on) {
        btn2d3d.setEnabledState(!on);
        btnSound.setEnabledState(!on);
        btnRecordTrack.setEnabledState(!on);
        btnAddCamera.setImageVisible(!on);

        if (on) {
            enterFullScreen(true);
            UIHelper.hideSystemBars(this);
            UIHelper.hide(btnCompass);
            btnAddLiveRoadAccident.setImageVisible(false);
            btnAddLiveRoadInformation.setImageVisible(false);
            btnAddLiveRoadWorks.setImageVisible(false);
            btnAddLiveTrafficPost.setImageVisible(false);
            btnAddLiveSpeedCamera.setImageVisible(false);
            btnInPosition.setInteractive(false);
        } else {
            enterFullScreen(false);
            UIHelper.showSystemBars(this);
            showDefaultAddButton();
            UIHelper.show(btnCompass);
            // Sets the fixed position 3 rather than reading the engine's current mode.
            btnInPosition.setPosition(3);
        }

        UIHelper.showIf(!on, btnSimpleNav);
        UIHelper.showIf(!on, btnRoadObjects);
        UIHelper.showIf(!on, btnRoadObjectsTwo);
        UIHelper.showIf(!on, btnRoadObjectsThree);
        UIHelper.showIf(!on, btnCompass);
        UIHelper.showIf(on, btnExitSN);
        UIHelper.showIf(on, btnHUDSN);

        // Runs after the engine has switched, because adjustZoomButtons reads the engine's
        // simple-navigation state.
        adjustZoomButtons();

        if (on) {
            btnZoomIn.setActive(false);
            btnZoomOut.setActive(false);
            showEmulateButtons(false);
            // Starts the 5-second timer that hides the exit and HUD buttons; a touch on the map
            // shows them again.
            hideSNButtons();
        } else {
            // Emulation buttons return only while a route emulation is still running.
            if (LocationAnalyzer.INSTANCE.isEmulating()) {
                showEmulateButtons(true);
            }
        }

        getCurrentMenu().setContentVisible(!on);
        if (!on) {
            refreshRoadObjects();
        }
    }

    /**
     * The null check covers calls before initControls, and layouts without a controls view. The
     * zoom buttons are active only outside simple navigation and with the zoom setting on.
     */
    private void adjustZoomButtons() {
        if (btnZoomIn == null || btnZoomOut == null) {
            return;
        }

        if (NavigationEngine.nativeIsSimpleNav() || !Setting.isShowZoomButtons()) {
            btnZoomIn.setActive(false);
            btnZoomOut.setActive(false);
        } else {
            btnZoomIn.setActive(true);
            btnZoomOut.setActive(true);
        }
    }

    private void cancelPurchaseRunnable() {
        MainThreadHandler.cancel(purchaseRunnable);
    }

    public static Intent createMainIntent() {
        return new Intent(NavApplication.get(), MainActivity.class);
    }

    public static Intent createShowMapIntent(Context context, String filename, boolean show) {
        return null;
    }

    public static Intent createUpdateMapsIntent() {
        return new Intent(NavApplication.get(), MainActivity.class).putExtra(EXTRA_UPDATE_COUNTRIES, true);
    }

    /**
     * index counts enabled objects only. Example: A enabled, B disabled, C enabled, index 1:
     * sizeEnabled reaches 2 at C, so C is toggled and the buttons are redrawn. With no enabled
     * objects it returns at once; an index past the last enabled object toggles nothing.
     */
    private void disableRoadObjectAtIndex(int index) {
        int roadObjectCountEnabled = RadarDetectorEngine.nativeGetEnabledRoadObjectsCount();
        if (roadObjectCountEnabled == 0) return;

        int i = 0, sizeEnabled = 0;
        HazardType[] currentRoadObjects = RadarDetectorEngine.nativeGetRoadObjects();

        for (int size = currentRoadObjects.length; i < size; i++) {
            if (currentRoadObjects[i].isEnabled()) sizeEnabled++;

            if ((index + 1) == sizeEnabled) {
                RadarDetectorEngine.nativeToggleRoadObject(i);
                refreshRoadObjects();
                break;
            }
        }
    }

    /**
     * Enters picture-in-picture with the aspect ratio chosen in the settings, and returns true
     * only if the request went through. It returns false below API 26, without the
     * picture-in-picture system feature, without the app-op permission, or when any call throws.
     */
    private boolean enterPipMode() {
        boolean result = false;
        try {
            // Check we have permission to do PiP
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
                    PermissionHelper.isPictureInPictureAllowed(this, AppOpsManager.OPSTR_PICTURE_IN_PICTURE)) {

                // Set up the aspect ratio we will use
                PictureInPictureParams.Builder pipBuilder = new PictureInPictureParams.Builder();

                int width, height;
                // Setting values map to width:height as 0 → 100:200 (1:2), 1 → 200:250 (4:5), 2 →
                // 1:1, 3 → 5:3, 4 → 2:1, and any other value falls back to 4:5.
                switch (Setting.getPipAspectRatio()) {
                    case 0:
                        width = 100;
                        height = 200;
                        break;

                    case 1:
                        width = 200;
                        height = 250;
                        break;

                    case 2:
                        width = 1;
                        height = 1;
                        break;

                    case 3:
                        width = 5;
                        height = 3;
                        break;

                    case 4:
                        width = 2;
                        height = 1;
                        break;

                    default:
                        width = 200;
                        height = 250;
                        break;
                }

                pipBuilder.setAspectRatio(new Rational(width, height)).build();

                // Android rejects aspect ratios outside its allowed range with an
                // IllegalArgumentException; the catch below turns that into a false result.
                enterPictureInPictureMode(pipBuilder.build());
                result = true;
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Finds the input inside the TextInputLayout with id block. A view without that block makes
     * the second lookup throw a NullPointerException.
     */
    private static EditText findInputAndInitBlock(View view) {
        TextInputLayout layout = view.findViewById(R.id.block);
        EditText input = layout.findViewById(R.id.input);
        return input;
    }

    /**
     * Menu of the radar controller; mRadarDetectorController must already exist, which initViews
     * ensures.
     */
    private CommonMenu getCurrentMenu() {
        return mRadarDetectorController.getMenu();
    }

    /**
     * Returns the object at the index-th enabled position, counted the same way as in
     * disableRoadObjectAtIndex, or null when fewer objects are enabled. Example: enabled flags
     * false, true, true and index 0 give the second entry.
     */
    private HazardType getEnabledRoadObjectByIndex(int roadObjectCountEnabled, int index) {
        int i = 0, sizeEnabled = 0;
        HazardType[] roadObjects = RadarDetectorEngine.nativeGetRoadObjects();
        for (int size = roadObjects.length; i < size; i++) {
            if (roadObjects[i].isEnabled()) sizeEnabled++;
            if ((index + 1) == sizeEnabled) return roadObjects[i];
        }
        return null;
    }

    /**
     * Cancels the pending auto-hide first, so a manual hide and the timer do not both run. Each
     * button then hides relative to the add-button position set in the settings.
     */
    private void hideAddLiveObjectsButtons() {
        MainThreadHandler.cancel(hideAddLiveButtonsRunnable);

        int addButtonPosition = Setting.getAddLiveObjectButtonType();

        btnAddCamera.hide(addButtonPosition);
        btnAddLiveRoadAccident.hide(addButtonPosition);
        btnAddLiveRoadInformation.hide(addButtonPosition);
        btnAddLiveRoadWorks.hide(addButtonPosition);
        btnAddLiveSpeedCamera.hide(addButtonPosition);
        btnAddLiveTrafficPost.hide(addButtonPosition);
    }

    private void hideCamPosition() {
        UIHelper.hide(mCamPosition);
    }

    /**
     * Hides nothing now: it restarts the 5-second timer after which the horizon buttons disappear.
     */
    private void hideHorButtons() {
        MainThreadHandler.cancel(mCloseHorButtonsRunnable);
        MainThreadHandler.postDelayed(mCloseHorButtonsRunnable, CLOSE_HOR_BUTTONS_DELAY);
    }

    /**
     * Restarts the 5-second timer after which the simple-navigation exit and HUD buttons
     * disappear.
     */
    private void hideSNButtons() {
        MainThreadHandler.cancel(hideSNButtunsRunnable);
        MainThreadHandler.postDelayed(hideSNButtunsRunnable, HIDE_SN_BUTTONS_DELAY);
    }

    /**
     * Wires the position editor once: save, cancel, coordinate entry, and the limit and type
     * steppers. Each stepper changes the edited camera in the engine and then rereads all labels
     * through updateCamPosition. The panel starts hidden. A layout without it leaves mCamPosition
     * null, which updateCamPosition and cancelEditingMapObject check for.
     */
    private void initCamPosition() {
        mCamPosition = findViewById(R.id.cam_position);
        if (mCamPosition == null) {
            return;
        }
        mCamPosition.findViewById(R.id.cam_position_save)
                .setOnClickListener(view -> {
                    // A pinned live object takes precedence over a pinned map object. Either way
                    // the edit is unpinned and saved, follow-road mode comes back if the editor
                    // was opened on the road, and the saved object is uploaded. The panel hides
                    // even when nothing was pinned.
                    if (NavigationEngine.nativeIsLiveObjectPinned()) {
                        NavigationEngine.nativeUnpinAndSaveEditedObject();
                        if (camPositionOnRoad) {
                            NavigationEngine.nativeSetNavigationFollowRoadMode();
                        }
                        AppProfile.INSTANCE.uploadLiveObject(MainActivity.this, NavigationEngine.nativeGetLastLiveObject());
                    } else if (NavigationEngine.nativeIsMapObjectPinned()) {
                        NavigationEngine.nativeUnpinAndSaveEditedObject();
                        if (camPositionOnRoad) {
                            NavigationEngine.nativeSetNavigationFollowRoadMode();
                        }
                        AppProfile.INSTANCE.uploadSpeedCamera(NavigationEngine.nativeGetLastSpeedCameraObject());
                    }
                    hideCamPosition();
                });
        mCamPosition.findViewById(R.id.cam_position_cancel)
                .setOnClickListener(view -> {
                    // Cancel unpins without saving, then restores follow-road mode the same way
                    // save does.
                    unpinMapObjectAndHideCamPosition();
                    if (camPositionOnRoad) {
                        NavigationEngine.nativeSetNavigationFollowRoadMode();
                    }
                });
        UIHelper.prepareBlock(mCamPosition);
        //noinspection ConstantConditions
        coordsInput = findInputAndInitBlock(mCamPosition);
        // The phone input type brings up a phone keypad for typing the "lat, lon" text.
        coordsInput.setInputType(InputType.TYPE_CLASS_PHONE);
        coordsInput.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // The keyboard's Done action applies the typed coordinates, as the update button below
        // does.
        coordsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateCameraPositionByCoords();
                    return true;
                }
                return false;
            }
        });
        // Losing focus closes the soft keyboard; once the field has no focus, updateCamPosition
        // overwrites it with the map centre again.
        coordsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        ImageButton button = mCamPosition.findViewById(R.id.cam_position_coords_update);
        button.setOnClickListener(view -> updateCameraPositionByCoords());
        button = mCamPosition.findViewById(R.id.cam_position_limit_plus);
        button.setOnClickListener(view -> {
            NavigationEngine.nativeIncreaseEditingCameraSpeedLimit();
            updateCamPosition();
        });
        button = mCamPosition.findViewById(R.id.cam_position_limit_minus);
        button.setOnClickListener(view -> {
            NavigationEngine.nativeDecreaseEditingCameraSpeedLimit();
            updateCamPosition();
        });
        button = mCamPosition.findViewById(R.id.cam_position_type_plus);
        button.setOnClickListener(view -> {
            NavigationEngine.nativeDecreaseEditingCameraCameraType();
            updateCamPosition();
        });
        button = mCamPosition.findViewById(R.id.cam_position_type_minus);
        button.setOnClickListener(view -> {
            NavigationEngine.nativeIncreaseEditingCameraCameraType();
            updateCamPosition();
        });
        camPositionLimit = mCamPosition.findViewById(R.id.cam_position_limit);
        camPositionBearing = mCamPosition.findViewById(R.id.cam_position_bearing);
        camPositionLength = mCamPosition.findViewById(R.id.cam_position_length);
        camPositionType = mCamPosition.findViewById(R.id.cam_position_type);
        UIHelper.hide(mCamPosition);
    }

    /**
     * Wraps the controls view's buttons and attaches their listeners. Sound, 2D/3D and
     * track-recording state are read from the engine only when the core is initialised; otherwise
     * each starts as false. A layout without a controls view returns before any button is created,
     * leaving every button field null.
     */
    private void initControls() {
        // initialize some views from UI
        layout = findViewById(R.id.layout);
        View controls = findViewById(R.id.controls);
        if (controls == null) {
            return;
        }

        boolean isSoundEnabled = false;
        boolean is2d3d = false;
        boolean isTrackRecording = false;
        if (NavApplication.get().isCoreInitialized()) {
            isSoundEnabled = Setting.isVoiceEnabled();
            is2d3d = NavigationEngine.nativeIs3d();
            isTrackRecording = NavigationEngine.nativeIsTrackRecording();
        }

        btnZoomIn = new ZoomButton(this, controls.findViewById(R.id.btn_zoom_in), true);
        btnZoomOut = new ZoomButton(this, controls.findViewById(R.id.btn_zoom_out), false);

        View btnView = controls.findViewById(R.id.btn_2d_3d);
        // Button2d3d gets the inverse of the engine's 3D flag, the same way onClick passes !is3d
        // to updateIcon.
        btn2d3d = new Button2d3d(btnView, this, !is2d3d);

        btnView = controls.findViewById(R.id.btn_in_position);
        btnInPosition = new ButtonInPosition(btnView, rotateNavModeClickListener);

        View buttonView = controls.findViewById(R.id.btn_add_camera);
        // Each ButtonAdd gets a slot index from 0 to 5 and a position constant; the camera has
        // slot 0 at the sixth position and the traffic post slot 1 at the first.
        btnAddCamera = new ButtonAdd(this, buttonView, addCameraClickListener, false, 0, ButtonAdd.AddObjectButtonPosition.PositionSixth, ButtonAdd.AddObjectButtonType.StationaryCamera);
        // The quick button chosen in the settings takes the camera button's place (0 keeps adding a camera).
        if (Setting.getExecutiveButtonType() == 1) {
            // registerLauncher needs mapFragment, which initMap has already set because initViews
            // calls it first.
            new AddCameraWithPhotoButton(this, buttonView).registerLauncher(mapFragment);
        } else if (Setting.getExecutiveButtonType() == 2) {
            audioNoticeButton = new AddAudioNoticeButton(this, buttonView);
        }

        buttonView = controls.findViewById(R.id.btn_add_live_road_accident);
        btnAddLiveRoadAccident = new ButtonAdd(this, buttonView, addLiveRoadAccidentListener, false, 5, ButtonAdd.AddObjectButtonPosition.PositionFifth, ButtonAdd.AddObjectButtonType.LiveRoadAccident);

        buttonView = controls.findViewById(R.id.btn_add_live_road_information);
        btnAddLiveRoadInformation = new ButtonAdd(this, buttonView, addLiveRoadInformationListener, false, 4, ButtonAdd.AddObjectButtonPosition.PositionFourth, ButtonAdd.AddObjectButtonType.LiveRoadInformation);

        buttonView = controls.findViewById(R.id.btn_add_live_road_works);
        btnAddLiveRoadWorks = new ButtonAdd(this, buttonView, addLiveRoadWorksListener, false, 3, ButtonAdd.AddObjectButtonPosition.PositionThird, ButtonAdd.AddObjectButtonType.LiveRoadWorks);

        buttonView = controls.findViewById(R.id.btn_add_live_speed_camera);
        btnAddLiveSpeedCamera = new ButtonAdd(this, buttonView, addLiveSpeedCameraListener, false, 2, ButtonAdd.AddObjectButtonPosition.PositionSecond, ButtonAdd.AddObjectButtonType.LiveSpeedCamera);

        buttonView = controls.findViewById(R.id.btn_add_live_traffic_post);
        btnAddLiveTrafficPost = new ButtonAdd(this, buttonView, addLiveTrafficPostListener, false, 1, ButtonAdd.AddObjectButtonPosition.PositionFirst, ButtonAdd.AddObjectButtonType.LiveTrafficPost);

        // Each add button sets its own visibility for the add-button position set in the settings.
        showDefaultAddButton();

        btnView = controls.findViewById(R.id.btn_sound);
        btnSound = new ButtonSoundOnOff(btnView, this, isSoundEnabled);

        btnRoadObjects = controls.findViewById(R.id.btn_road_objects);
        btnRoadObjects.setOnClickListener(this);

        btnRoadObjectsTwo = controls.findViewById(R.id.btn_road_objects_two);
        btnRoadObjectsTwo.setOnClickListener(this);

        btnRoadObjectsThree = controls.findViewById(R.id.btn_road_objects_three);
        btnRoadObjectsThree.setOnClickListener(this);

        btnView = controls.findViewById(R.id.btn_record_track);
        btnRecordTrack = new ButtonRecordTrack(btnView, this, isTrackRecording);

        btnCompass = controls.findViewById(R.id.btn_compass);
        btnCompass.setOnClickListener(this);
        // The compass image is a RotatingDrawable, so compassUpdated can turn it by angle. The
        // icon resource comes from the current theme.
        mToggleImage = new RotatingDrawable(getResources().getDrawable(ThemeManager.resolveThemeResourceId(this, R.attr.ic_compass_no_north)));
        btnCompass.setImageDrawable(mToggleImage);

        btnSimpleNav = controls.findViewById(R.id.btn_simple_nav);
        btnSimpleNav.setOnClickListener(this);
        // A long press on the simple-navigation button opens the settings instead of toggling the
        // mode.
        btnSimpleNav.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                openMenu();
                return true;
            }
        });

        btnHorUp = controls.findViewById(R.id.btn_hor_up);
        btnHorUp.setOnClickListener(this);

        btnHorDown = controls.findViewById(R.id.btn_hor_down);
        btnHorDown.setOnClickListener(this);

        btnExitSN = controls.findViewById(R.id.btn_hor_exit);
        btnExitSN.setOnClickListener(this);

        btnHUDSN = controls.findViewById(R.id.btn_hud);
        btnHUDSN.setOnClickListener(this);

        emulateStop = controls.findViewById(R.id.btn_emulate_stop);
        emulateStop.setOnClickListener(this);

        emulatePause = controls.findViewById(R.id.btn_emulate_pause);
        emulatePause.setOnClickListener(this);

        emulatePlay = controls.findViewById(R.id.btn_emulate_play);
        emulatePlay.setOnClickListener(this);
    }

    /**
     * TOGGLE resets the start menu, toggles the controller's menu and updates the fade overlay.
     * SETTINGS closes the start menu and opens preferences. Only on fragment-container layouts is
     * the start menu view added to the animation rectangle, which exists only there.
     */
    private void initMainMenu() {
        mStartMenu = new StartMenu(findViewById(R.id.menu), new CommonMenu.ItemClickListener<StartMenu.Item>() {
            @Override
            public void onItemClick(StartMenu.Item item) {
                switch (item) {
                    case TOGGLE:
                        mStartMenu.resetState();
                        toggleMenu();
                        break;

                    case SETTINGS:
                        openMenu();
                        break;
                }
            }
        });

        if (mIsFragmentContainer) {
            mAnimationRectangle = new AnimationRectangle(this);
            mAnimationRectangle.add(mStartMenu.getView());
        }
    }

    /**
     * A touch on the transparent overlay closes the current menu; the result of close becomes the
     * touch listener's result.
     */
    private void initMap() {
        mTransparentView = (TransparentView) findViewById(R.id.transparent_view);
        mTransparentView.setTouchListener(new TransparentView.Listener() {
            @Override
            public boolean onTouch() {
                return getCurrentMenu().close(true);
            }
        });

        // initialize main map fragment
        mapFragment = (NavFragment) getSupportFragmentManager().findFragmentByTag(NavFragment.class.getName());
        // A fragment found under the class-name tag is reused only while the engine still has a
        // render. Otherwise a new NavFragment replaces it in the container under the same tag.
        if (mapFragment == null || !NavigationEngine.nativeIsRenderCreated()) {
            final Bundle args = new Bundle();
            args.putBoolean("deep_link_launch", false);
            mapFragment = (NavFragment) Fragment.instantiate(this, NavFragment.class.getName(), args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.map_fragment_container, mapFragment, NavFragment.class.getName())
                    .commit();
        }

        View mapFragmentContainer = findViewById(R.id.map_fragment_container);
        if (mapFragmentContainer != null) {
            // Touches on the container go through onTouch, which shows the simple-navigation
            // buttons before passing the event to the fragment.
            mapFragmentContainer.setOnTouchListener(this);
            ViewGroup parent = ((ViewGroup) mapFragmentContainer.getParent());
        }

        // A tap on an object of the map activates its card page.
        MainMap.nativeAddCardPageActivationObserver(this);
    }

    private void initNavigationButtons() {
    }

    private void initPointView() {
        pointView = new PointView(this);
    }

    private void initReviewCorrection() {
        feedbackCorrection = new FeedbackCorrection(this);
        if (mIsFragmentContainer) {
            mAnimationRectangle.add(feedbackCorrection);
        }
    }

    private void initSuggestDownloader() {
        suggestDownloader = new SuggestDownloader(this);
        if (mIsFragmentContainer) {
            mAnimationRectangle.add(suggestDownloader);
        }
    }

    private void initSuggestNewRoute() {
        suggestNewRoute = new SuggestNewRoute(this);
        if (mIsFragmentContainer) {
            mAnimationRectangle.add(suggestNewRoute);
        }
    }

    /**
     * Order matters: initMap sets mapFragment before initControls passes it to the photo button,
     * and mRadarDetectorController must exist before any getCurrentMenu call. The radar panel is
     * made visible and the road-object buttons are drawn only after all views exist.
     */
    private void initViews() {
        initMap();
        initControls();
        initNavigationButtons();
        mRadarDetectorController = new RadarDetectorController(MainActivity.this);
        navigationController = new RouteInfoPanel(MainActivity.this);
        initMainMenu();
        initSuggestDownloader();
        initSuggestNewRoute();
        initCamPosition();
        mRadarDetectorController.setPanelVisible(true);
        refreshRoadObjects();

        // The started flag is process-wide, so the 2-second route load is scheduled only on the
        // first activity creation. A session kept from an earlier run signs in again in the
        // background first: that syncs the profile and finds the saved route.
        if (!NavApplication.get().isStarted()) {
            NavApplication.get().setStarted(true);
            if (AppPreferences.hasAppCredentials()) {
                AppProfile.INSTANCE.signIn(new AuthService.OnSignObserver() {
                    @Override
                    public void onSignSuccess() {
                        AppProfile.INSTANCE.synchronize(new AuthService.OnSyncObserver());
                    }

                    @Override
                    public void onSignFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                    }

                    @Override
                    public void onInvalidToken() {
                    }

                    @Override
                    public void onSignCredentialsFails() {
                    }
                }, false);
            }
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadInternalRoute();
                }
            }, 2 * 1000L);
        }

        // When the engine is already in picture-in-picture, the new controls are hidden at once.
        if (NavigationEngine.nativeIsPip()) {
            hideForPip();
        }
    }

    /**
     * Creates the vote view on first use; later calls return straight away.
     */
    private void initVoteView() {
        if (voteView != null) {
            return;
        }
        voteView = new VoteView(MainActivity.this);
        if (mIsFragmentContainer) {
            mAnimationRectangle.add(voteView);
        }
    }

    /**
     * The renderer counts as active only when the fragment exists, the engine has created its
     * render, and the fragment's context is created; until then tasks wait.
     */
    private boolean isMapRendererActive() {
        return (mapFragment != null && NavigationEngine.nativeIsRenderCreated() && mapFragment.isContextCreated());
    }

    /**
     * Puts back the route an earlier run saved, once the sign-in has found it.
     */
    private void loadInternalRoute() {
        AppProfile.INSTANCE.restoreRoute();
    }

    private void pauseRouteEmulation() {
        LocationAnalyzer.INSTANCE.pauseEmulation();
    }

    /**
     * Returns true once the intent carried a task extra or the mini-map action. Any of the three
     * task extras passes the whole intent to addTask, which queues every task extra present, not
     * only the one checked here. MOVE_TO_EDITING first opens the position editor off the road. A
     * null intent, or one with none of these, returns false.
     */
    private boolean processIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        if (intent.hasExtra(SHOW_ON_MAP)) {
            addTask(intent);
            return true;
        }

        if (intent.hasExtra(MOVE_TO_EDITING)) {
            showCamPosition(false);
            addTask(intent);
            return true;
        }

        if (intent != null && intent.hasExtra(REVEAL_IN_MARKET)) {
            addTask(intent);
            return true;
        }

        // The launch-modes widget's mini-map: the map goes into picture-in-picture once it is ready.
        if (ACTION_FORCE_MINI_MAP.equals(intent.getAction())) {
            // Clearing the action keeps a later call with the same intent from entering
            // picture-in-picture again.
            intent.setAction(null);
            addTask(new EnterPipTask());
            return true;
        }

        return false;
    }

    /**
     * Toggles track recording. Stopping saves the track, shows a toast and uploads the track.
     * Starting with no earlier tracks begins a new one. With earlier tracks, an action sheet asks:
     * option 0 starts a new track, option 1 continues the last one, and cancel records nothing.
     */
    private void recordTrack() {
        if (NavigationEngine.nativeIsTrackRecording()) {
            MapObject track = NavigationEngine.nativeStopRecordTrack();
            btnRecordTrack.setRecording(false);
            UIHelper.showToast(this, getString(R.string.track_file_saved));
            AppProfile.INSTANCE.uploadTrack(track);
        } else {
            if (NavigationEngine.nativeGetTracksCount() > 0) {
                List<String> trackChoise = new ArrayList<>();
                trackChoise.add(getString(R.string.start_new_track));
                trackChoise.add(getString(R.string.continue_track));

                ActionSheet
                        .newBuilder(this, getSupportFragmentManager())
                        .setCancelButtonTitle(getString(R.string.cancel))
                        .setOtherButtonTitles(trackChoise)
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                if (index == 0) {
                                    NavigationEngine.nativeStartRecordNewTrack();
                                    btnRecordTrack.setRecording(true);
                                    UIHelper.showToast(MainActivity.this, getString(R.string.track_record_started));
                                } else if (index == 1) {
                                    NavigationEngine.nativeContinueRecordLastTrack();
                                    btnRecordTrack.setRecording(true);
                                    UIHelper.showToast(MainActivity.this, getString(R.string.track_record_started));
                                }
                            }

                        })
                        .show();
            } else {
                NavigationEngine.nativeStartRecordNewTrack();
                btnRecordTrack.setRecording(true);
                UIHelper.showToast(this, getString(R.string.track_record_started));
            }
        }
    }

    /**
     * Fills up to three road-object buttons with the enabled objects in order and puts the add
     * icon on the first free slot. Example: with two enabled objects, the first two buttons show
     * their images and the third shows the add icon; with three or more there is no add slot and
     * only the first three appear. Skipped in picture-in-picture and when the buttons were never
     * created.
     */
    private void refreshRoadObjects() {
        if (NavigationEngine.nativeIsPip()) {
            return;
        }

        if (btnRoadObjectsTwo == null || btnRoadObjectsThree == null || btnRoadObjects == null) {
            return;
        }

        int roadObjectCount = RadarDetectorEngine.nativeGetEnabledRoadObjectsCount();

        if (roadObjectCount == 0) {
            UIHelper.hide(btnRoadObjectsTwo);
            UIHelper.hide(btnRoadObjectsThree);
            setRoadObjectsAdd(btnRoadObjects);
        } else if (roadObjectCount == 1) {
            UIHelper.show(btnRoadObjectsTwo);
            UIHelper.hide(btnRoadObjectsThree);
            setRoadObjectImage(btnRoadObjects, getEnabledRoadObjectByIndex(roadObjectCount, 0));
            setRoadObjectsAdd(btnRoadObjectsTwo);
        } else if (roadObjectCount == 2) {
            UIHelper.show(btnRoadObjectsTwo);
            UIHelper.show(btnRoadObjectsThree);
            setRoadObjectImage(btnRoadObjects, getEnabledRoadObjectByIndex(roadObjectCount, 0));
            setRoadObjectImage(btnRoadObjectsTwo, getEnabledRoadObjectByIndex(roadObjectCount, 1));
            setRoadObjectsAdd(btnRoadObjectsThree);
        } else if (roadObjectCount >= 3) {
            UIHelper.show(btnRoadObjectsTwo);
            UIHelper.show(btnRoadObjectsThree);
            setRoadObjectImage(btnRoadObjects, getEnabledRoadObjectByIndex(roadObjectCount, 0));
            setRoadObjectImage(btnRoadObjectsTwo, getEnabledRoadObjectByIndex(roadObjectCount, 1));
            setRoadObjectImage(btnRoadObjectsThree, getEnabledRoadObjectByIndex(roadObjectCount, 2));
        }
    }

    /**
     * Retry turns follow mode back on. Settings asks for location to be enabled only when GPS is
     * off, and does nothing otherwise.
     */
    private void revealNoLocation() {
        String message = String.format("%s\n\n\n%s", getString(R.string.error_no_location_or_not_found), getString(R.string.error_no_location_advice));

        DialogInterface.OnClickListener enableFollowMode = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LocationAnalyzer.INSTANCE.setFollowMode(true);
            }
        };
        DialogInterface.OnClickListener settings = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LocationAnalyzer locationAnalyzer = LocationAnalyzer.INSTANCE;
                if (!locationAnalyzer.isGpsEnabled()) {
                    locationAnalyzer.requestLocationEnable();
                }
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(R.string.settings, settings)
                .setPositiveButton(R.string.retry, enableFollowMode)
                .show();
    }

    /**
     * Clearing the declined flag lets onLocationError offer the location-settings dialog again;
     * location then restarts with follow mode off.
     */
    private void rotateNavigationModeClick() {
        requestHelper.setIntentDeclined(false);

        LocationAnalyzer locationAnalyzer = LocationAnalyzer.INSTANCE;
        locationAnalyzer.setFollowMode(false);
        locationAnalyzer.restart();
    }

    /**
     * Empties the stack in last-in, first-out order; the boolean each task returns is discarded.
     */
    private void runTasks() {
        while (!mTasks.isEmpty()) {
            MapTask task = mTasks.pop();
            task.run(this);
        }
    }

    /**
     * Applies the stored locale unless it is empty or "def" in any letter case; in those cases the
     * system locale stays.
     */
    private void setLocale() {
        final String locale = AppPreferences.getAppLocale();
        if (!locale.isEmpty() && !locale.equalsIgnoreCase("def")) {
            SystemHelper.setAppLocale(MainActivity.this, locale);
        }
    }

    /**
     * Finds the drawable by the hazard type's name, adding "_day" outside night mode; an unknown
     * name sets resource 0, which clears the image. Example: a type named n uses n at night and
     * n_day by day.
     */
    private void setRoadObjectImage(ImageButton imageButton, HazardType hazardType) {
        Integer drawable = UIHelper.getDrawableId(ThemeManager.isNightMode() ? hazardType.getName() : hazardType.getName() + "_day");
        if (drawable != null) {
            imageButton.setImageResource(drawable);
        } else {
            imageButton.setImageResource(0);
        }
    }

    private void setRoadObjectsAdd(ImageButton imageButton) {
        if (ThemeManager.isNightMode()) {
            imageButton.setImageResource(R.drawable.ic_add_night);
        } else {
            imageButton.setImageResource(R.drawable.ic_add_day);
        }
    }

    /**
     * Deselects every add button and schedules the auto-hide after ButtonAdd.timeout.
     */
    private void showAddLiveObjectsButtons() {
        btnAddCamera.setSelected(false);
        btnAddLiveRoadAccident.setSelected(false);
        btnAddLiveRoadInformation.setSelected(false);
        btnAddLiveRoadWorks.setSelected(false);
        btnAddLiveSpeedCamera.setSelected(false);
        btnAddLiveTrafficPost.setSelected(false);

        MainThreadHandler.postDelayed(hideAddLiveButtonsRunnable, ButtonAdd.timeout);
    }

    private void showDefaultAddButton() {
        int addButtonPosition = Setting.getAddLiveObjectButtonType();

        btnAddCamera.updateVisibility(addButtonPosition);
        btnAddLiveTrafficPost.updateVisibility(addButtonPosition);
        btnAddLiveSpeedCamera.updateVisibility(addButtonPosition);
        btnAddLiveRoadInformation.updateVisibility(addButtonPosition);
        btnAddLiveRoadWorks.updateVisibility(addButtonPosition);
        btnAddLiveRoadAccident.updateVisibility(addButtonPosition);
    }

    /**
     * Shows or hides both horizon buttons, then starts the 5-second auto-hide either way.
     */
    private void showHorButtons(boolean on) {
        UIHelper.showIf(on, btnHorUp);
        UIHelper.showIf(on, btnHorDown);

        hideHorButtons();
    }

    private void showLineFrame(boolean on, @Nullable Runnable finishListener) {
        mStartMenu.setFrameVisible(on, finishListener);
    }

    /**
     * A negative direction marks an object added without a known heading. A toast says so, the add
     * buttons hide 700 ms later, and true tells the caller to stop before scheduling an upload.
     */
    private boolean showNeedMotionAlert(MapObject lastLiveObject) {
        final double direction = lastLiveObject.getDir();
        if (direction < 0) {
            Toast.makeText(MainActivity.this, R.string.camera_angle_not_exists, Toast.LENGTH_LONG).show();
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideAddLiveObjectsButtons();
                }
            }, 700L);
            return true;
        }

        return false;
    }

    /**
     * purchaseShown is set before anything that can throw, so a failed start still counts as shown
     * for this instance. The preference is marked only after startActivity returns.
     */
    private void startPurchase() {
        try {
            this.purchaseShown = true;

            Intent intent = new Intent(MainActivity.this, PrefActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("SettingsShowPurchase", true);

            intent.putExtras(b);

            MainActivity.this.startActivity(intent);

            AppPreferences.setPurchaseFlowShowed05(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Two triggers. One is the intent extra purchaseNotification equal to pleasePurchase in any
     * letter case. The other is a device marked unsupported, whose flow has not yet been shown,
     * with 10 or more sessions. Either one posts the purchase start one second later, and the
     * extra also cancels an earlier post first.
     */
    private void startPurchaseRunnable() {
        if (this.purchaseShown) return;

        String notification = this.getIntent() == null ? null : this.getIntent().getStringExtra("purchaseNotification");
        if (notification != null && notification.equalsIgnoreCase("pleasePurchase")) {
            cancelPurchaseRunnable();
            MainThreadHandler.postDelayed(purchaseRunnable, 1 * 1000L);
        } else {
            if (!AppPreferences.isSupportedOnDevice() && !AppPreferences.isPurchaseFlowShowed05() && AppPreferences.getAppSessionCount() >= 10) {
                MainThreadHandler.postDelayed(purchaseRunnable, 1 * 1000L);
            }
        }
    }

    /**
     * Opens RoadObjectsActivity with the hazard list in road-object mode.
     */
    private void startRoadObjectActivity() {
        final Bundle bundle = new Bundle();
        bundle.putInt("hazardListMode", PrefHazardVisualListAdapter.HazardListMode.HAZARD_MODE_ROAD_OBJECT.getValue());
        startActivity(new Intent(MainActivity.this, RoadObjectsActivity.class).putExtras(bundle));
    }

    /**
     * Starts emulating along the prepared route; nothing happens without a ready route or while an
     * emulation is already running. The analyzer is prepared before it starts, the map flies to
     * the route point, and this activity is attached as listener for the emulated fixes.
     */
    private void startRouteEmulation() {
        final AppProfile profile = AppProfile.INSTANCE;
        if (!profile.isRouteReady()) {
            return;
        }

        final LocationAnalyzer locationAnalyzer = LocationAnalyzer.INSTANCE;
        if (locationAnalyzer.isEmulating()) {
            return;
        }

        locationAnalyzer.prepareEmulation();
        locationAnalyzer.startEmulation();

        final MapPoint point = profile.getRoutePoint();
        NavigationEngine.nativeMoveToPointFly(point.getLon(), point.getLat(), false);

        locationAnalyzer.attachListener(this);
    }

    /**
     * Shows the rating prompt only on the first creation in the process: the creation hook calls
     * this before initViews sets the started flag. The dialog cannot be dismissed by tapping
     * outside. It closes after 4 seconds through startUpNavigationDialogRunnable, or earlier by
     * its button, which also cancels that runnable.
     */
    private void startUpNavigationApp() {
        if (NavApplication.get().isStarted()) {
            return;
        }

        if (AppRatingPrompt.isDismissed()) {
            return;
        }

        if (!AppRatingPrompt.isReady()) {
            return;
        }

        String message = String.format(Locale.UK, "%s %s",
                UIHelper.formatText(MainActivity.this, AppRatingPrompt.getTitle()),
                getString(R.string.please_to_rate_settings));

        startUpNavigationDialog = new AlertDialog.Builder(MainActivity.this)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainThreadHandler.cancel(startUpNavigationDialogRunnable);
                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                })
                .create();
        startUpNavigationDialog.show();

        MainThreadHandler.postDelayed(startUpNavigationDialogRunnable, 4 * 1000L);
    }

    /**
     * Hides the emulation buttons, resets and stops the analyzer, and cancels the active route in
     * the engine.
     */
    private void stopRouteEmulation() {
        showEmulateButtons(false);
        LocationAnalyzer locationAnalyzer = LocationAnalyzer.INSTANCE;
        locationAnalyzer.resetEmulation();
        locationAnalyzer.stop();
        RouteEngine.nativeCancelRoute();
    }

    /**
     * The engine toggles HUD and returns the new state, which adjustHud applies to the views.
     */
    private void toggleHud() {
        final boolean on = NavigationEngine.nativeToggleHud();
        adjustHud(on);
    }

    /**
     * Toggles the menu, then matches the fade overlay to the menu's new open state.
     */
    private void toggleMenu() {
        getCurrentMenu().toggle(true);
        refreshFade();
    }

    /**
     * Closes the point view and any open position editor before the engine switches mode. Entering
     * applies the HUD mirror again if the engine's HUD flag is set; leaving removes the mirror
     * without toggling that flag. The radar controller then recomputes its route margin.
     */
    private void toggleSimpleNav() {
        hidePointView();
        cancelEditingMapObject();
        final boolean on = NavigationEngine.nativeToggleSimpleNav();
        adjustSimpleNav(on);

        if (on) {
            if (NavigationEngine.nativeIsHud()) {
                adjustHud(true);
            }
        } else {
            if (layout.isMirrored()) {
                adjustHud(false);
            }
        }
        if (mRadarDetectorController != null) {
            mRadarDetectorController.updateRouteMargin();
        }
    }

    private void updateServerProfile() {
        AppProfile.INSTANCE.syncServerSettings();
    }

    /**
     * Delays the upload of an object added in motion by 6 seconds. A new object cancels the
     * earlier timer, so only the latest upload is pending. A null object only clears the field; a
     * timer already posted then finds null and uploads nothing.
     */
    void addPendingMapObjectInMotion(MapObject cameraInMotion) {
        if (cameraInMotion == null) {
            pendingMapObject = null;
            return;
        }

        cancelAddPendingObject();
        pendingMapObject = cameraInMotion;
        MainThreadHandler.postDelayed(addPendingLiveObjectRunnable, 6 * 1000L);
    }

    /**
     * Drops the scheduled upload and the pending object; the add listeners call it before opening
     * the editor or removing the object.
     */
    void cancelAddPendingObject() {
        MainThreadHandler.cancel(addPendingLiveObjectRunnable);
        pendingMapObject = null;
    }

    /**
     * Unpins only when the editor panel exists and is on screen, so with no editor open it has no
     * effect.
     */
    void cancelEditingMapObject() {
        if (mCamPosition == null || !mCamPosition.isShown()) {
            return;
        }
        unpinMapObjectAndHideCamPosition();
    }

    /**
     * Hides the overlay at once and closes the start menu with animation; openMenu passes its next
     * step as finishListener.
     */
    public void closeMenu(@Nullable Runnable finishListener) {
        mTransparentView.hide();
        mStartMenu.close(true, finishListener);
    }

    /**
     * Turns the compass image to the new angle and shows the button again. A tap on the button
     * rotates the map to north and hides it until the next update.
     */
    @Override
    public void compassUpdated(float angle) {
        if (mToggleImage != null) {
            mToggleImage.setAngle(angle);
        }

        if (btnCompass != null) {
            UIHelper.show(btnCompass);
        }
    }

    /**
     * Checks if fragment with a given class name is currently shown.
     *
     * @param name class name of a {@link Fragment} to check
     * @return true if fragment is shown, false otherwise
     */
    public boolean containsFragment(@NonNull Class<? extends Fragment> name) {
        // The container flag is checked first, so non-container layouts get false here instead of
        // the exception from getFragment.
        return mIsFragmentContainer && getFragment(name) != null;
    }

    /**
     * On API 26 and later, publishes one dynamic shortcut that opens WidgetActivity.
     * setDynamicShortcuts replaces the app's whole list of dynamic shortcuts, so each creation
     * rewrites the same single entry.
     */
    void createDynamicShortcut() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager mShortcutManager = getSystemService(ShortcutManager.class);

            Intent widgetIntent = new Intent(this, WidgetActivity.class);
            widgetIntent.setAction(Intent.ACTION_VIEW);

            ShortcutInfo countDownShortcut = new ShortcutInfo.Builder(this, "backgroundWidgetShortcut")
                    .setShortLabel(getResources().getString(R.string.background_widget))
                    .setLongLabel(getResources().getString(R.string.background_widget))
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_widget))
                    .setIntent(widgetIntent)
                    .build();

            mShortcutManager.setDynamicShortcuts(Arrays.asList(
                    countDownShortcut
            ));
        }
    }

    /**
     * Immersive sticky keeps the bars hidden and lets a swipe show them for a moment; the visible
     * flag clears all three flags.
     */
    public void enterFullScreen(boolean on) {
        if (on) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Acts only when the core is up, the engine is not already in picture-in-picture, and the map
     * context exists. The system request comes first: only if it succeeds are the controls hidden,
     * the engine's flag toggled and the location analyzer told, so a refused request changes
     * nothing.
     */
    public void enterPip() {
        if (!NavApplication.get().isCoreInitialized()) return;
        if (NavigationEngine.nativeIsPip()) return;

        if (mapFragment != null && mapFragment.isContextCreated()) {
            if (!enterPipMode()) {
                return;
            }

            hideForPip();
            NavigationEngine.nativeTogglePip();
            LocationAnalyzer.INSTANCE.refreshPipState();
        }
    }

    /**
     * Restores the full set of controls, toggles the engine's picture-in-picture flag back, shows
     * the bars and updates the analyzer; skipped unless the engine is in picture-in-picture.
     */
    public void exitPip() {
        if (!NavApplication.get().isCoreInitialized()) return;
        if (!NavigationEngine.nativeIsPip()) return;

        adjustSimpleNav(false);
        NavigationEngine.nativeTogglePip();
        UIHelper.showSystemBars(this);
        LocationAnalyzer.INSTANCE.refreshPipState();
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    /**
     * Brings the map controls back into view.
     */
    public void appearControls() {
        final View controls = findViewById(R.id.controls);
        if (controls != null) {
            UIHelper.show(controls);
        }
    }

    /**
     * Asks for the microphone; the answer arrives in onRequestPermissionsResult with
     * REQUEST_RECORD_AUDIO.
     */
    public void requestRequestRecordAudioPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
    }

    /**
     * Opens the position editor of the object just added.
     */
    public void showEditorView(boolean onRoad, boolean liveObject, boolean animated) {
        showCamPosition(onRoad);
    }

    public void updateEditorView() {
        updateCamPosition();
    }

    /**
     * @param name to search
     * @return fragment if it is shown, null otherwise
     */
    @Nullable
    public Fragment getFragment(Class<? extends Fragment> name) {
        if (mIsFragmentContainer) {
            FragmentManager fm = getSupportFragmentManager();
            return fm.findFragmentByTag(name.getName());
        } else {
            throw new IllegalStateException("Must be called for tablets only!");
        }
    }

    public void hideDialogs() {
        if (requestHelper != null) {
            requestHelper.dismissAllDialogs();
        }
    }

    /**
     * Hides or disables every map control for the small picture-in-picture window; an exception
     * from the menu is ignored. exitPip brings the controls back through adjustSimpleNav(false).
     */
    void hideForPip() {
        UIHelper.hideSystemBars(getActivity());

        btn2d3d.setEnabledState(false);
        btnSound.setEnabledState(false);
        btnRecordTrack.setEnabledState(false);

        btnAddCamera.setImageVisible(false);
        btnAddLiveRoadAccident.setImageVisible(false);
        btnAddLiveRoadInformation.setImageVisible(false);
        btnAddLiveRoadWorks.setImageVisible(false);
        btnAddLiveTrafficPost.setImageVisible(false);
        btnAddLiveSpeedCamera.setImageVisible(false);
        btnInPosition.setInteractive(false);

        UIHelper.hide(btnSimpleNav);
        UIHelper.hide(btnRoadObjects);
        UIHelper.hide(btnRoadObjectsTwo);
        UIHelper.hide(btnRoadObjectsThree);
        UIHelper.hide(btnCompass);
        UIHelper.hide(btnExitSN);
        UIHelper.hide(btnHUDSN);

        btnZoomIn.setActive(false);
        btnZoomOut.setActive(false);

        showEmulateButtons(false);
        try {
            getCurrentMenu().setContentVisible(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes the soft keyboard of the window that holds the given view.
     */
    public void hideKeyboard(View focused) {
        Activity activity = this.getActivity();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    @Override
    public void hidePointView() {
        if (pointView != null) {
            pointView.setPanelVisible(false, false);
        }
    }

    public boolean isDialogsShowing() {
        return requestHelper != null && requestHelper.hasVisibleDialog();
    }

    public boolean isFragmentAttached() {
        Fragment fragment = mapFragment;
        return (fragment != null) && (fragment.isAdded());
    }

    /**
     * Does nothing when the always-permitted preference is set. Otherwise it starts the storage
     * manager with listeners: a completed move records in preferences that the maps are on
     * internal storage, while list changes and failures are ignored.
     */
    void migrationMapsToInternalStorage() {
        if (AppPreferences.isAlwaysPermitted()) {
            return;
        }
        storageManager.setListeners(
                this,
                new StorageManager.OnStorageListChangedListener() {
                    @Override
                    public void onStorageListChanged(List<StorageInfo> storageInfos, int currentStorageIndex) {
                    }
                },
                new MovingListener() {
                    @Override
                    public void movingCompleted(String oldLocation) {
                        AppPreferences.setMapsMovedToInternalStorage(true);
                    }

                    @Override
                    public void movingFailed(int movingStatus) {
                    }
                });

        storageManager.start();
    }

    /**
     * Handles three request codes. Code 1001 shows the result code in a toast unless it is 102 or
     * 103. Code 3453, on API 23 and later, stores that overlays are permitted once the system
     * reports the permission. Code 2 is the image pick for the point view: on success the image is
     * copied to the temp directory and uploaded, and any failure or cancel resets the upload and
     * reopens the panel.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode != 102 && resultCode != 103) {
                Toast.makeText(this, String.valueOf(resultCode), Toast.LENGTH_SHORT).show();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == 3453
                && Settings.canDrawOverlays(this)) {
            Setting.setOverlayPermitted(true);
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                Uri imageUri = data.getData();
                if (imageUri == null) {
                    return;
                }

                // The temp copy keeps the picked file's name, but its bytes are read through the
                // content resolver, not from the resolved path.
                String imagePath = SystemHelper.decodePath(SystemHelper.getPathFromUri(this, imageUri));
                String imageName = SystemHelper.getFileName(imagePath);
                String imageCopyPath = SystemHelper.getTempDir() + imageName;

                try {
                    InputStream is = getContentResolver().openInputStream(data.getData());
                    SystemHelper.copyStream(is, imageCopyPath);

                    File scaledImage = SystemHelper.scaleImage(new File(imageCopyPath), imagePath, 200);
                    // A null result from scaleImage stops the upload the same way an IOException
                    // does.
                    if (scaledImage == null) {
                        if (pointView != null) {
                            pointView.resetUploadState();
                            pointView.setPanelVisible(true, true);
                        }
                        return;
                    }
                } catch (IOException e) {
                    if (pointView != null) {
                        pointView.resetUploadState();
                        pointView.setPanelVisible(true, true);
                    }
                    return;
                }

                // The temp copy's path is the one uploaded.
                if (pointView != null) {
                    pointView.uploadImage(imageCopyPath);
                    pointView.setPanelVisible(true, false);
                }
            }
        } else if (requestCode == 2) {
            if (pointView != null) {
                pointView.resetUploadState();
                pointView.setPanelVisible(true, true);
            }
        }
    }

    /**
     * Back never finishes the activity: it tries picture-in-picture, and does nothing when that is
     * not possible.
     */
    @Override
    public void onBackPressed() {
        enterPip();
    }

    /**
     * Every click first closes the point view.
     */
    @Override
    public void onClick(View view) {
        hidePointView();

        switch (view.getId()) {
            // The engine returns the new 3D state; the horizon buttons appear only in 3D and hide
            // again after 5 seconds.
            case R.id.btn_2d_3d:
                final boolean is3d = NavFragment.nativeToggle2d3d();
                btn2d3d.updateIcon(!is3d);
                showHorButtons(is3d);
                break;

            // Each horizon step restarts the hide timer and syncs the settings to the server.
            case R.id.btn_hor_up:
                NavigationEngine.nativeHorUp();
                hideHorButtons();
                updateServerProfile();
                break;

            case R.id.btn_hor_down:
                NavigationEngine.nativeHorDown();
                hideHorButtons();
                updateServerProfile();
                break;

            // The simple-navigation exit button and its entry button share one toggle.
            case R.id.btn_hor_exit:
            case R.id.btn_simple_nav:
                toggleSimpleNav();
                break;

            case R.id.btn_hud:
                toggleHud();
                break;

            case R.id.btn_sound:
                boolean isNotVoiceEnabled = !Setting.isVoiceEnabled();
                Setting.setVoiceEnabled(isNotVoiceEnabled);
                btnSound.updateIcon(isNotVoiceEnabled);
                break;

            // The button hides after rotating the map to north; compassUpdated shows it again.
            case R.id.btn_compass:
                NavigationEngine.nativeRotateToNorth();
                UIHelper.hide(btnCompass);
                break;

            case R.id.btn_emulate_stop:
                stopRouteEmulation();
                break;

            case R.id.btn_emulate_pause:
                pauseRouteEmulation();
                break;

            case R.id.btn_emulate_play:
                startRouteEmulation();
                break;

            // A slot showing the add icon opens the object list; a slot showing an object disables
            // it. Slot one is the add slot with 0 enabled objects, slot two with 1, slot three
            // with 2. With fewer enabled objects a slot is hidden, and a click on it matches no
            // branch. Settings are synced either way.
            case R.id.btn_road_objects: {
                int roadObjectCount = RadarDetectorEngine.nativeGetEnabledRoadObjectsCount();

                if (roadObjectCount == 0) {
                    startRoadObjectActivity();
                } else if (roadObjectCount >= 1) {
                    disableRoadObjectAtIndex(0);
                }

                updateServerProfile();
                break;
            }

            case R.id.btn_record_track:
                recordTrack();
                break;

            case R.id.btn_road_objects_two: {
                int roadObjectCount = RadarDetectorEngine.nativeGetEnabledRoadObjectsCount();

                if (roadObjectCount == 1) {
                    startRoadObjectActivity();
                } else if (roadObjectCount >= 2) {
                    disableRoadObjectAtIndex(1);
                }

                updateServerProfile();
                break;
            }

            case R.id.btn_road_objects_three: {
                int roadObjectCount = RadarDetectorEngine.nativeGetEnabledRoadObjectsCount();

                if (roadObjectCount == 2) {
                    startRoadObjectActivity();
                } else if (roadObjectCount >= 3) {
                    disableRoadObjectAtIndex(2);
                }

                updateServerProfile();
                break;
            }
        }
    }

    /**
     * Removes the card-page observer added in initMap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainMap.nativeRemoveCardPageActivationObserver(this);
    }

    /**
     * A tapped map object opens its card sheet in the card-page container.
     */
    @Override
    public void onCardPageActivated(CapturedObject capturedObject) {
        CardPageSheetFragment.show(this, R.id.card_page_container, capturedObject);
    }

    /**
     * Offers the location settings unless the user declined them or marked the prompt as annoying.
     * Falls back to the security settings when no activity handles the location screen, and shows
     * nothing when neither screen resolves.
     */
    @Override
    public void onLocationError() {
        if (!requestHelper.isIntentDeclined() && !AppPreferences.isLocationErrorAnnoying()) {
            Intent intentLocationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (intentLocationSettings.resolveActivity(NavApplication.get().getPackageManager()) == null) {
                intentLocationSettings = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                if (intentLocationSettings.resolveActivity(NavApplication.get().getPackageManager()) == null) {
                    return;
                }
            }

            requestHelper.showIntentDialog(intentLocationSettings);
        }
    }

    @Override
    public void onLocationNotFound() {
        revealNoLocation();
    }

    /**
     * Every fix updates the route panel, the radar panel and the voice, then checks for a vote.
     * The radar panel gets only the hazards not marked hidden, while the audio engine gets the
     * full array, hidden ones included. The route panel shows and updates only while a route is
     * active.
     */
    @Override
    public void onLocationUpdated(@NonNull Location location) {
        if (navigationController != null) {
            if (RouteEngine.nativeIsRouteActive()) {
                navigationController.setVisible(true);
                navigationController.update();
            } else {
                navigationController.setVisible(false);
            }
        }

        HazardState[] speedcamDetectorHazards = RadarDetectorEngine.nativeGetHazardsState();
        List<HazardState> hazards = new ArrayList<>();
        if (speedcamDetectorHazards != null && speedcamDetectorHazards.length > 0) {
            for (HazardState hazardState : speedcamDetectorHazards) {
                if (!hazardState.hidden) {
                    hazards.add(hazardState);
                }
            }
        }

        SpeedometerState speedometerState = NavigationEngine.nativeGetSpeedometerState();
        RadarDetectorState radarDetector = NavigationEngine.nativeGetRadarDetectorState();

        if (mRadarDetectorController != null) {
            mRadarDetectorController.update(hazards, speedometerState, radarDetector);
        }

        AudioEngine.INSTANCE.playHazards(speedcamDetectorHazards, speedometerState, radarDetector.phrases, radarDetector.getSoundId());

        showVote(speedcamDetectorHazards);
    }

    /**
     * Closes any open editor, creates the point view on first use, and shows the tapped point.
     */
    @Override
    public void onLongTap(final String address, final double screenX, final double screenY, int mode, boolean blocked, MapObject mapObject) {
        cancelEditingMapObject();
        if (pointView == null) {
            initPointView();
        }
        pointView.showPoint(address, screenX, screenY, mode, blocked, mapObject);
    }

    @Override
    public void onNavigationModeChanged(int navigationMode) {
        if (btnInPosition != null) {
            btnInPosition.setPosition(navigationMode);
        }
    }

    /**
     * setIntent makes getIntent return the new intent, which startPurchaseRunnable reads on the
     * next resume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processIntent(intent);
    }

    /**
     * Stops what belongs to the foreground: dialogs, the purchase timer, the point view, the
     * editor, audio unless background work is on, the suggestion and route subscriptions, the
     * map-update observer and the helper's pending tasks. super.onPause runs last.
     */
    @Override
    protected void onPause() {
        hideDialogs();
        cancelPurchaseRunnable();
        hidePointView();

        cancelEditingMapObject();

        if (!AppPreferences.isWorkInBackground()) {
            AudioEngine.INSTANCE.stopAll();
        }

        if (suggestDownloader != null) {
            suggestDownloader.unregister();
        }

        if (suggestNewRoute != null) {
            suggestNewRoute.unsubscribeRoute();
        }

        if (feedbackCorrection != null) {
            feedbackCorrection.onShown();
        }

        if (pointView != null) {
            pointView.onDismissed();
        }

        // Set before the observer is removed, so a corrections load still in flight returns
        // without showing anything.
        onPause = true;
        NavApplication.get().removeObserver(mapEndUpdatedObserver);
        requestHelper.cancelPendingTasks();
        super.onPause();
    }

    /**
     * The super call needs API 26. Leaving picture-in-picture restores the full controls through
     * exitPip.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        if (!isInPictureInPictureMode) {
            exitPip();
        }
    }

    /**
     * On the first render: attaches storage and location to this activity, schedules the profile
     * check 2 seconds later, and runs tasks queued before the map was ready.
     */
    @Override
    public void onRenderCreate() {
        storageManager.attach(this);

        LocationAnalyzer.INSTANCE.attach(this, this);

        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shouldUserBeInform();
            }
        }, 2 * 1000L);

        runTasks();
    }

    /**
     * A restored render runs tasks queued while it was gone.
     */
    @Override
    public void onRenderRestore() {
        runTasks();
    }

    /**
     * Every result goes to PermissionHelper. Only the microphone request with a non-empty result
     * reaches the audio notice button, which exists only when the quick-button setting chose it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO && audioNoticeButton != null && grantResults.length > 0) {
            audioNoticeButton.permissionGranted(PermHelper.toPermissionState(permissions, grantResults));
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Re-applies engine state on return: road-object buttons, simple navigation and HUD, zoom
     * buttons, locale, subscriptions, emulation buttons, the map-update observer, the purchase
     * check and permissions. Most engine-backed steps are skipped without an initialised core.
     */
    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();

        boolean isSimpleNav = false;
        boolean isCoreInitialized = NavApplication.get().isCoreInitialized();
        if (isCoreInitialized) {
            isSimpleNav = NavigationEngine.nativeIsSimpleNav();
        }

        if (isCoreInitialized) {
            refreshRoadObjects();
        }

        if (isSimpleNav) {
            adjustSimpleNav(true);
            if (NavigationEngine.nativeIsHud()) {
                adjustHud(true);
            }
        }

        if (isCoreInitialized) {
            adjustZoomButtons();
        }

        setLocale();

        if (suggestDownloader != null) {
            suggestDownloader.register();
        }

        if (suggestNewRoute != null) {
            suggestNewRoute.subscribeRoute();
        }

        if (feedbackCorrection != null) {
            feedbackCorrection.onHidden();
        }

        if (pointView != null) {
            pointView.onRestored();
        }

        if (mRadarDetectorController != null) {
            mRadarDetectorController.hideMenu();
        }

        if (LocationAnalyzer.INSTANCE.isEmulating() && !isSimpleNav) {
            showEmulateButtons(true);
        }

        if (isCoreInitialized) {
            NavApplication.get().addObserver(mapEndUpdatedObserver);
            startPurchaseRunnable();

            // Marks the reset flag once for users whose first-install version equals 3814; the
            // check repeats on every resume, but marking happens only while the flag is unset.
            boolean showFeedbackToOldUser = AppPreferences.getFirstInstallVersion() == 3814;
            if (showFeedbackToOldUser) {
                if (!AppPreferences.isRustoreResetSettings()) {
                    AppPreferences.markRustoreResetSettings();
                }
            }

            requestHelper.checkPermissions();
        }
        // Cleared last, after the steps above, so shouldUserBeInform only acts in a fully resumed
        // activity.
        onPause = false;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if (!AppPreferences.isInstalledInCurrentVersion() && !AppPreferences.isShowFeedbackToOldUser06()
                && !AppPreferences.isShowFeedbackToOldUser06()) {
        }
    }

    /**
     * Saves whether the user declined the location-settings dialog; the creation hook reads it
     * back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_LOCATION_DIALOG_IS_ANNOYING, requestHelper.isIntentDeclined());
        super.onSaveInstanceState(outState);
    }

    /**
     * Attaches location here only when the render already exists; otherwise onRenderCreate does
     * it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (NavApplication.get().isCoreInitialized()) {
            if (NavigationEngine.nativeIsRenderCreated()) {
                LocationAnalyzer.INSTANCE.attach(this, this);
            }
            requestHelper.handleOverlayResult();
        }
    }

    /**
     * Keeps the location analyzer alive unless the activity is finishing. wasRunning is read
     * before that; if it was true and background work is on, the analyzer is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LocationAnalyzer locationAnalyzer = LocationAnalyzer.INSTANCE;
        boolean isLowPriority = locationAnalyzer.wasRunning();
        locationAnalyzer.setKeepAlive(!isFinishing());
        if (isLowPriority && AppPreferences.isWorkInBackground()) {
            locationAnalyzer.stop();
        }
    }

    /**
     * Any map touch in simple navigation shows the exit and HUD buttons for 5 seconds. The touch
     * then goes to the fragment, whose result decides whether it is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (NavApplication.get().isCoreInitialized() && NavigationEngine.nativeIsSimpleNav()) {
            showSNButtons();
        }

        return mapFragment != null && mapFragment.onTouch(v, event);
    }

    @Override
    public void onUserLeaveHint() {
    }

    /**
     * ignoreTimes is set when focus is lost outside picture-in-picture and cleared in every other
     * case.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!NavApplication.get().isCoreInitialized()) {
            return;
        }

        if (mapFragment != null) {
            mapFragment.ignoreTimes = !NavigationEngine.nativeIsPip() && !hasFocus;
        }
    }

    /**
     * Preferences start from the start menu's close callback, after the menu has closed.
     */
    void openMenu() {
        closeMenu(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.startActivity(new Intent(MainActivity.this, PrefActivity.class));
            }
        });
    }

    /**
     * Shows one camera correction per call: the head of the queue is shown and removed. An empty
     * queue sets the field to null, and a null field does nothing. The first accepted head entry
     * in the process makes the WebAssetManager resume call, guarded by the static updateHazards.
     */
    public void processCorrections() {
        if (cameraCorrections == null) {
            return;
        }

        if (cameraCorrections.isEmpty()) {
            cameraCorrections = null;
            return;
        }

        if (feedbackCorrection == null) {
            initReviewCorrection();
        }

        //noinspection ConstantConditions
        if (updateHazards && cameraCorrections.get(0).getStatus() == CameraCorrection.CameraCorrectionStatus.Accepted) {
            WebAssetManager.INSTANCE.resumeRussiaSpeedcams();
            updateHazards = false;
        }

        feedbackCorrection.showCorrection(cameraCorrections.get(0));
        cameraCorrections.remove(0);
    }

    /**
     * Destroys the map fragment's context first, then recreates the activity.
     */
    @Override
    public void recreate() {
        if (mapFragment != null) {
            mapFragment.destroyContext();
        }

        super.recreate();
    }

    public void refreshFade() {
        if (getCurrentMenu().isOpen()) {
            mTransparentView.show();
        } else {
            mTransparentView.hide();
        }
    }

    /**
     * While the rectangle is animating and the fragment is already present, only the callback
     * runs; otherwise the animation rectangle shows the fragment. Needs the fragment-container
     * layout, the only one where mAnimationRectangle exists.
     */
    @Override
    public void replaceFragment(@NonNull Class<? extends Fragment> fragmentClass, @Nullable Bundle args, @Nullable Runnable animOnCreateCallback) {
        if (mAnimationRectangle.isAnimating() && getFragment(fragmentClass) != null) {
            if (animOnCreateCallback != null) {
                animOnCreateCallback.run();
            }
        } else {
            mAnimationRectangle.showFragment(fragmentClass, args, animOnCreateCallback);
        }
    }

    /**
     * Calls the base activity's replace directly, without going through the animation rectangle.
     */
    public void replaceFragmentInternal(Class<? extends Fragment> fragmentClass, Bundle args) {
        super.replaceFragment(fragmentClass, args, null);
    }

    /**
     * Creation order: requestHelper and its restored flag, the layout, the container flag, the
     * application observer. Missing permissions are requested, or a message is shown, and the
     * method stops before any view is built. A core that cannot be initialised finishes the
     * activity. Otherwise the rating prompt runs before initViews, which sets the started flag
     * that the prompt checks.
     */
    @Override
    @SuppressLint("InlinedApi")
    @CallSuper
    protected void safeOnCreate(Bundle savedInstanceState) {
        super.safeOnCreate(savedInstanceState);

        requestHelper = new RequestHelper(this);

        if (savedInstanceState != null) {
            requestHelper.setIntentDeclined(savedInstanceState.getBoolean(EXTRA_LOCATION_DIALOG_IS_ANNOYING));
        }

        setContentView(R.layout.activity_main);
        mIsFragmentContainer = getResources().getBoolean(R.bool.is_fragment_container);

        NavApplication.get().addObserver(this);

        if (!PermissionHelper.hasRequiredPermissions()) {
            // Request code 14 is the same one the in-position button uses for its permission
            // request.
            if (!PermissionHelper.shouldShowPermissionRationale(this)) {
                PermissionHelper.requestRequiredPermissions(this, 14);
            } else {
                UIHelper.showMessage(this, getString(R.string.enable_external_storage));
            }
            return;
        }

        if (!NavApplication.get().isCoreInitialized() && !NavApplication.get().initPlatformAndCore()) {
            finish();
            return;
        }

        startUpNavigationApp();
        initViews();
        createDynamicShortcut();
        processIntent(getIntent());
    }

    /**
     * Runs 2 seconds after the first render and needs credentials, a resumed activity and current
     * settings. When mode is at least sensitivity on an unsupported device, a preference is marked
     * and an info dialog is shown, whose button confirms through SystemHelper. Corrections are
     * then loaded only when the settings report muted, and shown only if the activity is still
     * resumed when they arrive.
     */
    void shouldUserBeInform() {
        if (!AppPreferences.hasAppCredentials()) {
            return;
        }

        if (onPause) {
            return;
        }

        final ProfileSettings settings = AppState.INSTANCE.getCurrentSettings();
        if (settings == null) {
            return;
        }

        if ((settings.getMode() >= settings.getSensitivity()) && !AppPreferences.isSupportedOnDevice()) {
            AppPreferences.markRussianSpeedcamsPurchased();
            UIHelper.showInfoDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SystemHelper.confirmInform();
                }
            });
        }

        if (!settings.isMuted()) {
            return;
        }

        // The list is reused and cleared, so loadCameraCorrections fills an empty queue.
        if (cameraCorrections == null) {
            cameraCorrections = new ArrayList<>();
        }
        cameraCorrections.clear();

        AppProfile.INSTANCE.loadCameraCorrections(cameraCorrections, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode authErrorCode, String error) {
            }

            @Override
            public void onInvokeSuccess() {
                if (onPause) {
                    return;
                }
                processCorrections();
            }
        });
    }

    /**
     * Blanks all labels and the coordinate field, shows the panel, and fills the labels 2.5
     * seconds later. updateCamPosition returns early if the panel was hidden in the meantime or
     * nothing is pinned.
     */
    public void showCamPosition(boolean onRoad) {
        camPositionOnRoad = onRoad;
        camPositionLimit.setText("");
        camPositionBearing.setText("");
        camPositionLength.setText("");
        camPositionType.setText("");
        coordsInput.setText("");
        UIHelper.show(mCamPosition);
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCamPosition();
            }
        }, 2500);
    }

    void showEmulateButtons(boolean show) {
        UIHelper.showIf(show, emulateStop);
        UIHelper.showIf(show, emulatePause);
        UIHelper.showIf(show, emulatePlay);
    }

    /**
     * Shows the simple-navigation buttons and restarts their 5-second hide timer.
     */
    public void showSNButtons() {
        UIHelper.show(btnExitSN);
        UIHelper.show(btnHUDSN);

        hideSNButtons();
    }

    /**
     * Skipped for empty input or vote mode 1. Any hazard that allows a vote creates the vote view,
     * but only types 169 and 231 to 235 go further; 231 to 235 are the codes the add listeners
     * use. A hazard with eDirection 1 records its coordinate key, and a later report with
     * eDirection 2 and the same key shows the vote once and forgets the key.
     */
    void showVote(HazardState[] hazards) {
        if (hazards == null || hazards.length == 0) {
            return;
        }
        if (Setting.getVoteMode() == 1) {
            return;
        }
        for (HazardState hazard : hazards) {
            if (!hazard.canVote) {
                continue;
            }
            initVoteView();

            int type = hazard.type;
            if (type != 169 && type != 231 && type != 232 && type != 233 && type != 234 && type != 235) {
                continue;
            }

            // The key packs longitude and latitude at 1e-5 degree steps: longitude in the high 32
            // bits, latitude in the low bits. Example: lon 10.5 and lat 20.25 give 1050000 << 32 |
            // 2025000.
            final long coordsKey = (((long) (100000 * hazard.lon)) << 32 | (long) (100000 * hazard.lat));
            final int hazardDetection = hazard.eDirection;
            if (hazardDetection == 1) {
                voteView.getVisitedHazards().add(coordsKey);
            } else if (hazardDetection == 2) {
                if (voteView.getVisitedHazards().contains(coordsKey)) {
                    voteView.setHazard(hazard);
                    voteView.getVisitedHazards().remove(coordsKey);
                }
            }
        }
    }

    /**
     * Unpins without saving and hides the editor.
     */
    void unpinMapObjectAndHideCamPosition() {
        NavigationEngine.nativeUnpinEditedObject();
        hideCamPosition();

    }

    /**
     * Refreshes the editor only while it is visible and the engine has a pinned object. A pinned
     * map object takes precedence over a pinned live object.
     */
    void updateCamPosition() {
        if (mCamPosition == null || !mCamPosition.isShown()) {
            return;
        }
        if (!NavigationEngine.nativeIsLiveObjectPinned() && !NavigationEngine.nativeIsMapObjectPinned()) {
            return;
        }

        final MapPoint mapCenter = NavigationEngine.nativeGetMapCenter();
        // Writes "lat, lon" with Locale.UK so the decimal separator is a dot. A locale that uses a
        // decimal comma would add extra commas and break the two-field split in
        // updateCameraPositionByCoords. Text typed into the focused field is kept.
        if (!coordsInput.hasFocus()) coordsInput.setText(String.format(Locale.UK, "%f, %f", mapCenter.getLat(), mapCenter.getLon()));

        if (NavigationEngine.nativeIsMapObjectPinned()) {
            MapObject camera = NavigationEngine.nativeGetPinnedSpeedCamera();

            boolean isBackshoot = UIHelper.isBackshootType(camera.getRecordType());

            camPositionLimit.setText(String.format(Locale.UK, "%s: %d", getResources().getString(R.string.limit), camera.getLimit()));

            // compute bearing
            double rotation = isBackshoot ? Math.PI + NavigationEngine.nativeGetMapAngle() : NavigationEngine.nativeGetMapAngle();
            // The bearing is 180 minus the map angle in degrees, plus 180 more for map objects;
            // backshoot types first add pi to the angle. Example with map angle pi/2:
            // non-backshoot gives 270 and backshoot gives 90, before AngleHelper normalizes.
            double labelRotation = Math.toDegrees(Math.PI - rotation);
            camPositionBearing.setText(String.format(Locale.UK, "%s: %d", getResources().getString(R.string.bearing), (int) AngleHelper.normalize(labelRotation + 180)));
            camPositionLength.setText(String.format(Locale.UK, "%s: %d", getResources().getString(R.string.length), camera.getLength()));
            camPositionType.setText(UIHelper.getCameraTypeName(this, camera.getRecordType(), true));

        } else if (NavigationEngine.nativeIsLiveObjectPinned()) {
            MapObject camera = NavigationEngine.nativeGetPinnedLiveObject();

            camPositionLimit.setText(String.format(Locale.UK, "%s: %d", getResources().getString(R.string.limit), camera.getLimit()));

            // compute bearing
            double rotation = NavigationEngine.nativeGetMapAngle();
            // Live objects use the label angle without the extra 180: a map angle of pi/2 gives
            // 90.
            double labelRotation = Math.toDegrees(Math.PI - rotation);
            camPositionBearing.setText(String.format(Locale.UK, "%s: %d", getResources().getString(R.string.bearing), (int) AngleHelper.normalize(labelRotation)));
            camPositionLength.setText(String.format(Locale.UK, "%s: %d", getResources().getString(R.string.length), camera.getLength()));
            camPositionType.setText(UIHelper.getLiveObjectTypeName(this, camera.getRecordType(), true));
        }
    }

    /**
     * Parses "lat, lon" and moves the map there. Example: "55.5, 37.25" splits into two fields,
     * which trim to 55.5 and 37.25, and the map moves to lon 37.25, lat 55.5. Empty text, a field
     * count other than two, a value that fails to parse, or a zero in either value leaves the map
     * where it is.
     */
    void updateCameraPositionByCoords() {
        String text = coordsInput.getText().toString();
        if (text.length() == 0) {
            return;
        }
        String[] coords = text.split(",");
        if (coords.length != 2) {
            return;
        }
        String latString = coords[0].trim();
        String lonString = coords[1].trim();

        double latitude;
        double longitude;
        try {
            latitude = Double.valueOf(latString);
            longitude = Double.valueOf(lonString);
        } catch (NumberFormatException e) {
            return;
        }
        if (latitude == 0 || longitude == 0) {
            return;
        }

        SystemHelper.hideKeyboard(this);
        NavigationEngine.nativeMoveToPoint(longitude, latitude, true);
    }

    /**
     * Serializable so tasks can travel in intent extras, which means each implementation's fields
     * must be serializable too. runTasks does not use the result of run.
     */
    public interface MapTask extends Serializable {
        boolean run(MainActivity target);
    }

    public interface LeftAnimationTrackListener {
        void onTrackFinished(boolean toLeftSide);

        void onTrackLeftAnimation(float offsetPx);

        void onTrackStarted(boolean toLeftSide);
    }

    /**
     * The screen edge a map control sits at.
     */
    public enum ControlAlignment {
        LEFT,
        RIGHT
    }

    /**
     * Tap cycle of the camera button. While the button is marked shown, a tap opens the last added
     * camera in the editor, off the road when the button is selected, and drops the pending
     * upload. Otherwise an animated button becomes the default and the last live object is
     * removed, while a button that is not animated shows all the add buttons. A camera is then
     * added in motion and its upload scheduled; without coordinates, the missing-heading alert
     * shows and the button is not marked shown.
     */
    private class AddCameraClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (btnAddCamera.isShown()) {
                btnAddCamera.setShown(false);

                NavigationEngine.nativeEditLastAddedCamera();

                showCamPosition(!btnAddCamera.isSelected());

                cancelAddPendingObject();
                hideAddLiveObjectsButtons();
            } else {
                if (btnAddCamera.isAnimated()) {
                    btnAddCamera.saveAsDefault();

                    cancelAddPendingObject();
                    NavigationEngine.nativeRemoveLastLiveObject();

                    hideAddLiveObjectsButtons();
                } else {
                    showAddLiveObjectsButtons();
                }

                MapObject lastLiveObject = NavigationEngine.nativeAddCameraInMotion();

                if (lastLiveObject.getCoords() != null &&
                        lastLiveObject.getCoords().length > 0) {
                    addPendingMapObjectInMotion(lastLiveObject);
                } else {
                    // An object without coordinates has no heading: dir -1 makes
                    // showNeedMotionAlert show its toast.
                    lastLiveObject.setDir(-1);

                    // Report that direction is missing
                    showNeedMotionAlert(lastLiveObject);
                    return;
                }

                btnAddCamera.setShown(true);
            }
        }
    }

    /**
     * The same tap cycle for live objects of type 234. On an animated button, if the camera button
     * is the default, the last camera is removed and a new live object is added; otherwise the
     * last live object is changed to type 234 in place. A missing heading returns before the
     * button becomes the default or is marked shown.
     */
    private class AddLiveRoadAccidentListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (btnAddLiveRoadAccident.isShown()) {
                btnAddLiveRoadAccident.setShown(false);

                NavigationEngine.nativeEditLastAddedLiveObject();

                showCamPosition(!btnAddLiveRoadAccident.isSelected());

                cancelAddPendingObject();
                hideAddLiveObjectsButtons();
            } else {
                if (btnAddLiveRoadAccident.isAnimated()) {
                    if (btnAddCamera.isDefaultButton()) {
                        // Cant add from  btn motion removing camera if it was default position
                        cancelAddPendingObject();
                        NavigationEngine.nativeRemoveLastAddedSpeedCamera();
                        MapObject roadAccidentObject = NavigationEngine.nativeAddLiveObjectInMotion(234);

                        if (showNeedMotionAlert(roadAccidentObject)) return;

                        addPendingMapObjectInMotion(roadAccidentObject);
                    } else {
                        NavigationEngine.nativeUpdateLastLiveObject(234);
                        MapObject lastLiveObject = NavigationEngine.nativeGetLastLiveObject();

                        addPendingMapObjectInMotion(lastLiveObject);
                    }
                    btnAddLiveRoadAccident.saveAsDefault();
                    hideAddLiveObjectsButtons();
                } else {
                    showAddLiveObjectsButtons();

                    MapObject roadAccidentObject = NavigationEngine.nativeAddLiveObjectInMotion(234);
                    if (showNeedMotionAlert(roadAccidentObject)) return;

                    addPendingMapObjectInMotion(roadAccidentObject);
                }

                btnAddLiveRoadAccident.setShown(true);
            }
        }
    }

    /**
     * The same tap cycle as the road-accident listener, with live-object type 231.
     */
    private class AddLiveRoadInformationListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (btnAddLiveRoadInformation.isShown()) {
                btnAddLiveRoadInformation.setShown(false);

                NavigationEngine.nativeEditLastAddedLiveObject();
                showCamPosition(!btnAddLiveRoadInformation.isSelected());

                cancelAddPendingObject();
                hideAddLiveObjectsButtons();
            } else {
                if (btnAddLiveRoadInformation.isAnimated()) {
                    if (btnAddCamera.isDefaultButton()) {
                        // Cant add from  btn motion removing camera if it was default position
                        cancelAddPendingObject();
                        NavigationEngine.nativeRemoveLastAddedSpeedCamera();
                        MapObject lastLiveObject = NavigationEngine.nativeAddLiveObjectInMotion(231);
                        if (showNeedMotionAlert(lastLiveObject)) return;
                        addPendingMapObjectInMotion(lastLiveObject);
                    } else {
                        NavigationEngine.nativeUpdateLastLiveObject(231);
                        MapObject lastLiveObject = NavigationEngine.nativeGetLastLiveObject();

                        addPendingMapObjectInMotion(lastLiveObject);
                    }
                    btnAddLiveRoadInformation.saveAsDefault();
                    hideAddLiveObjectsButtons();
                } else {
                    showAddLiveObjectsButtons();
                    MapObject roadInfo = NavigationEngine.nativeAddLiveObjectInMotion(231);
                    if (showNeedMotionAlert(roadInfo)) return;
                    addPendingMapObjectInMotion(roadInfo);
                }

                btnAddLiveRoadInformation.setShown(true);
            }
        }
    }

    /**
     * The same tap cycle as the road-accident listener, with live-object type 235.
     */
    private class AddLiveRoadWorksListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (btnAddLiveRoadWorks.isShown()) {
                btnAddLiveRoadWorks.setShown(false);

                NavigationEngine.nativeEditLastAddedLiveObject();

                showCamPosition(!btnAddLiveRoadWorks.isSelected());

                cancelAddPendingObject();
                hideAddLiveObjectsButtons();
            } else {
                if (btnAddLiveRoadWorks.isAnimated()) {
                    if (btnAddCamera.isDefaultButton()) {
                        // Cant add from  btn motion removing camera if it was default position
                        cancelAddPendingObject();
                        NavigationEngine.nativeRemoveLastAddedSpeedCamera();
                        MapObject roadWorks = NavigationEngine.nativeAddLiveObjectInMotion(235);
                        if (showNeedMotionAlert(roadWorks)) return;
                        addPendingMapObjectInMotion(roadWorks);
                    } else {
                        NavigationEngine.nativeUpdateLastLiveObject(235);
                        MapObject lastLiveObject = NavigationEngine.nativeGetLastLiveObject();

                        addPendingMapObjectInMotion(lastLiveObject);
                    }
                    btnAddLiveRoadWorks.saveAsDefault();
                    hideAddLiveObjectsButtons();
                } else {
                    showAddLiveObjectsButtons();
                    MapObject roadWorks = NavigationEngine.nativeAddLiveObjectInMotion(235);
                    if (showNeedMotionAlert(roadWorks)) return;
                    addPendingMapObjectInMotion(roadWorks);
                }

                btnAddLiveRoadWorks.setShown(true);
            }
        }
    }

    /**
     * The same tap cycle as the road-accident listener, with live-object type 232.
     */
    private class AddLiveSpeedCameraListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (btnAddLiveSpeedCamera.isShown()) {
                btnAddLiveSpeedCamera.setShown(false);

                NavigationEngine.nativeEditLastAddedLiveObject();

                showCamPosition(!btnAddLiveSpeedCamera.isSelected());

                cancelAddPendingObject();
                hideAddLiveObjectsButtons();
            } else {
                if (btnAddLiveSpeedCamera.isAnimated()) {
                    if (btnAddCamera.isDefaultButton()) {
                        // Cant add from  btn motion removing camera if it was default position
                        cancelAddPendingObject();
                        NavigationEngine.nativeRemoveLastAddedSpeedCamera();
                        MapObject speedCamera = NavigationEngine.nativeAddLiveObjectInMotion(232);
                        if (showNeedMotionAlert(speedCamera)) return;
                        addPendingMapObjectInMotion(speedCamera);
                    } else {
                        NavigationEngine.nativeUpdateLastLiveObject(232);
                        MapObject lastLiveObject = NavigationEngine.nativeGetLastLiveObject();
                        addPendingMapObjectInMotion(lastLiveObject);
                    }
                    btnAddLiveSpeedCamera.saveAsDefault();
                    hideAddLiveObjectsButtons();
                } else {
                    showAddLiveObjectsButtons();
                    MapObject speedCamera = NavigationEngine.nativeAddLiveObjectInMotion(232);
                    if (showNeedMotionAlert(speedCamera)) return;
                    addPendingMapObjectInMotion(speedCamera);
                }

                btnAddLiveSpeedCamera.setShown(true);
            }
        }
    }

    /**
     * The same tap cycle as the road-accident listener, with live-object type 233.
     */
    private class AddLiveTrafficPostListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (btnAddLiveTrafficPost.isShown()) {
                btnAddLiveTrafficPost.setShown(false);

                NavigationEngine.nativeEditLastAddedLiveObject();

                showCamPosition(!btnAddLiveTrafficPost.isSelected());

                cancelAddPendingObject();
                hideAddLiveObjectsButtons();
            } else {
                if (btnAddLiveTrafficPost.isAnimated()) {
                    if (btnAddCamera.isDefaultButton()) {
                        // Cant add from  btn motion removing camera if it was default position
                        cancelAddPendingObject();
                        NavigationEngine.nativeRemoveLastAddedSpeedCamera();
                        MapObject trafficPost = NavigationEngine.nativeAddLiveObjectInMotion(233);
                        if (showNeedMotionAlert(trafficPost)) return;
                        addPendingMapObjectInMotion(trafficPost);
                    } else {
                        NavigationEngine.nativeUpdateLastLiveObject(233);
                        MapObject lastLiveObject = NavigationEngine.nativeGetLastLiveObject();

                        addPendingMapObjectInMotion(lastLiveObject);
                    }
                    btnAddLiveTrafficPost.saveAsDefault();

                    hideAddLiveObjectsButtons();
                } else {
                    showAddLiveObjectsButtons();
                    MapObject trafficPost = NavigationEngine.nativeAddLiveObjectInMotion(233);
                    if (showNeedMotionAlert(trafficPost)) return;
                    addPendingMapObjectInMotion(trafficPost);
                }

                btnAddLiveTrafficPost.setShown(true);
            }
        }
    }

    /**
     * Without the required permissions, asks for them with code 14, or shows a toast when a
     * rationale is due, and stops there; otherwise restarts location with follow mode off.
     */
    private class CurrentNavModeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!PermissionHelper.hasRequiredPermissions()) {
                if (!PermissionHelper.shouldShowPermissionRationale(MainActivity.this)) {
                    PermissionHelper.requestRequiredPermissions(MainActivity.this, 14);
                } else {
                    Toast.makeText(MainActivity.this, R.string.enable_external_storage, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            rotateNavigationModeClick();
        }
    }

    /**
     * Carries a position, heading, folder id and object index. run opens that object in the
     * engine's editor 500 ms later and returns true.
     */
    public static class MoveToEditingTask implements MapTask {
        private static final long serialVersionUID = 1L;

        private double lon;
        private double lat;
        private double dir;
        private int folderId;
        private int objectIndex;

        public MoveToEditingTask(double lon, double lat, double dir, int folderId, int objectIndex) {
            this.lon = lon;
            this.lat = lat;
            this.dir = dir;

            this.folderId = folderId;
            this.objectIndex = objectIndex;
        }

        @Override
        public boolean run(MainActivity target) {
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NavigationEngine.nativeMoveToEditing(lon, lat, dir, folderId, objectIndex);
                }
            }, 500);
            return true;
        }
    }

    /**
     * Opens the app's store page one second after running.
     */
    public static class RevealInMarketTask implements MapTask {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean run(final MainActivity target) {
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SystemHelper.openUrl(target, "market://details?id=com.norbetra.antiradar");
                }
            }, 1000);
            return true;
        }
    }

    /**
     * Reloads tracks in the engine, then moves to the point without delay.
     */
    public static class ReloadTracksTask implements MapTask {
        private static final long serialVersionUID = 1L;
        private double lon;
        private double lat;

        public ReloadTracksTask(double lon, double lat) {
            this.lon = lon;
            this.lat = lat;
        }

        @Override
        public boolean run(final MainActivity target) {
            NavigationEngine.nativeReloadTracks();
            NavigationEngine.nativeMoveToPoint(lon, lat, true);
            return true;
        }
    }

    /**
     * processIntent queues it for the mini-map action, so picture-in-picture is entered only once
     * the renderer is active.
     */
    private static class EnterPipTask implements MapTask {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean run(final MainActivity target) {
            target.enterPip();
            return true;
        }
    }

    /**
     * With fly set, an animated flight starts one second later; without it the map jumps to the
     * point at once.
     */
    public static class ShowMapPointTask implements MapTask {
        private static final long serialVersionUID = 1L;
        private double lon;
        private double lat;
        private boolean fly;

        public ShowMapPointTask(double lon, double lat, boolean fly) {
            this.lon = lon;
            this.lat = lat;
            this.fly = fly;
        }

        @Override
        public boolean run(final MainActivity target) {
            if (fly) {
                MainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NavigationEngine.nativeMoveToPointFly(lon, lat, true);
                    }
                }, 1000);
            } else {
                NavigationEngine.nativeMoveToPoint(lon, lat, true);
            }
            return true;
        }
    }
}
