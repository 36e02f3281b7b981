/*
 * Drives the map callout panel: showPoint fills it for a numeric mode (0, 1, 2, 3 or 5), sets the
 * icons of the two corner buttons and the title, shows the panel and places it above the tapped
 * screen point. The left and right button handlers then act on the mode stored by showPoint. They
 * call the native navigation and detector engines or open the preferences screen, and most paths
 * hide the panel with a reset. In mode 2 an edit form appears with a category spinner, a one-line
 * comment field and a photo button; picking a photo sets an uploading flag that blocks submit
 * until uploadImage finishes. Submit sends a camera correction built from the captured object, the
 * spinner index and the uploaded picture id, while six add buttons opened from the right button in
 * mode 0 hide again after five seconds.
 */
package com.norbetra.antiradar.view;

import unnamed.MainThreadHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.MapAddress;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.core.MapRoad;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.profile.CameraCorrection;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.menu.ButtonAdd;
import com.norbetra.antiradar.widget.spinner.PromptSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Controller for the point popup (the panel that appears on tap over a point on the map).
 * Handles showing it (view mode / add / edit modes), wiring its buttons, and resetting state.
 */
public class PointView implements MainActivity.LeftAnimationTrackListener {
    private final MainActivity activity;
    private final View root;
    private final TextView titleView;
    private final ImageButton photoButton;
    private final ProgressBar progressBar;
    private final TextView progressText;
    private final ImageButton leftButton;
    private final ImageButton rightButton;

    // "Add report" buttons
    private ButtonAdd cameraButton;
    private ButtonAdd accidentButton;
    private ButtonAdd infoButton;
    private ButtonAdd worksButton;
    private ButtonAdd speedCameraButton;
    private ButtonAdd trafficPostButton;

    // "Edit camera" form
    private final View formView;
    private TextView commentInput;

    private final Button submitButton;
    private PromptSpinner categorySpinner;

    /**
     * Mode last passed to showPoint; both corner button handlers switch on it, and a value without
     * a case (such as 3) makes the button do nothing.
     */
    private int mode;
    private boolean visible;
    /**
     * Whether the object shown in mode 2 is already blocked; it picks between the block action on
     * the left button and the unblock action on the right, and the matching icons.
     */
    private boolean blocked;
    /**
     * Object under correction; only showPoint in mode 2 sets it, a resetting setPanelVisible
     * clears it, and submit does nothing while it is null.
     */
    private MapObject capturedObject = null;

    /**
     * Spinner position used as the correction code; -1 means nothing chosen, which
     * toCorrectionKind maps to Undefined and labelForType to an empty string.
     */
    private int selectedIndex;
    /**
     * True from the moment a photo pick starts until the upload ends or a reset runs; submit is
     * ignored while it is set.
     */
    private boolean uploading;
    /**
     * Id from the last successful upload, sent with the correction; 0 when no picture was
     * uploaded.
     */
    private long pictureId;

    /**
     * Looks up every child view under the activity's map_callout view, so the activity's layout
     * must already contain it when this is constructed.
     */
    public PointView(MainActivity activity) {
        this.activity = activity;

        root = activity.findViewById(R.id.map_callout);
        titleView = root.findViewById(R.id.label_text);

        photoButton = root.findViewById(R.id.photoImageButton);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PointView.this.pickPicture();
            }
        });

        progressBar = root.findViewById(R.id.callout_progress);
        progressText = root.findViewById(R.id.progressTextView);

        leftButton = root.findViewById(R.id.leftButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The panel is hidden and reset before the mode action runs, so the later
                // setPanelVisible(false, true) calls in the cases below find it already hidden and
                // do nothing.
                PointView.this.setPanelVisible(false, true);
                switch (PointView.this.mode) {
                    case 0:
                        // Mode 0 stores the bookmark returned by the native engine in the profile.
                        AppProfile.INSTANCE.addBookmark(NavigationEngine.nativeAddBookmark());
                        break;
                    case 1:
                        NavigationEngine.nativeCopyCamera();
                        PointView.this.activity.showCamPosition(false);
                        break;
                    case 2:
                        // Blocking happens only when the object is not yet blocked; for a blocked
                        // object in mode 2 the left button has no effect beyond hiding the panel.
                        if (!PointView.this.blocked) {
                            RadarDetectorEngine.nativeBlockHazardAtCapturedObject();
                            UIHelper.showMessage(PointView.this.activity, PointView.this.activity.getString(R.string.camera_object_blocked));
                            PointView.this.setPanelVisible(false, true);
                            break;
                        }
                        break;
                    case 5:
                        // Mode 5 removes the captured object in the native engine first, then
                        // drops the returned object from the profile.
                        MapObject mapObject = NavigationEngine.nativeRemoveCapturedMapObject();
                        AppProfile.INSTANCE.removeMapObject(mapObject);
                        PointView.this.setPanelVisible(false, true);
                        break;
                }
            }
        });

        rightButton = root.findViewById(R.id.rightButton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                Bundle b;
                switch (PointView.this.mode) {
                    case 0:
                        // Mode 0 opens the add buttons and leaves the panel visible.
                        PointView.this.collapseAddButtons();
                        break;
                    case 1:
                        PointView.this.setPanelVisible(false, true);
                        intent = new Intent(PointView.this.activity, PrefActivity.class);
                        b = new Bundle();
                        b.putBoolean("userDataModeAutoExpand", true);
                        // The extras carry the captured folder index and object index, together
                        // with the auto-expand flag.
                        b.putInt("userDataModeFolderId", NavigationEngine.nativeGetCapturedFolderIndex());
                        b.putInt("userDataModeObjectIndex", NavigationEngine.nativeGetCapturedObjectIndex());
                        intent.putExtras(b);
                        PointView.this.activity.startActivity(intent);
                        // falls through to the unblock check
                    case 2:
                        // Mode 2 lands here directly and mode 1 through fall-through, and in both
                        // cases only a blocked object is unblocked and the message shown.
                        if (PointView.this.blocked) {
                            RadarDetectorEngine.nativeUnblockHazardAtCapturedObject();
                            UIHelper.showMessage(PointView.this.activity, PointView.this.activity.getString(R.string.camera_object_unblocked));
                            PointView.this.setPanelVisible(false, true);
                            break;
                        }
                        break;
                    case 5:
                        PointView.this.setPanelVisible(false, true);
                        intent = new Intent(PointView.this.activity, PrefActivity.class);
                        b = new Bundle();
                        int folderIndex = NavigationEngine.nativeGetCapturedFolderIndex();
                        // The object index is offset by the number of cameras in the captured
                        // folder: with 4 cameras and captured object index 2 the extra is 6.
                        int index = NavigationEngine.nativeGetFolderCamerasCount(NavigationEngine.nativeGetCapturedFolderId())
                                + NavigationEngine.nativeGetCapturedObjectIndex();
                        b.putBoolean("userDataModeAutoExpand", true);
                        b.putInt("userDataModeFolderId", folderIndex);
                        b.putInt("userDataModeObjectIndex", index);
                        intent.putExtras(b);
                        PointView.this.activity.startActivity(intent);
                        break;
                }
            }
        });

        // setup additional buttons
        // first item
        View button = root.findViewById(R.id.button_camera);
        // The six listener fields are set in their declarations, which Java runs before this
        // constructor body, so they are already non-null when passed here.
        cameraButton = new ButtonAdd(activity, button, cameraClickListener, false, 0,
                ButtonAdd.AddObjectButtonPosition.PositionSixth, ButtonAdd.AddObjectButtonType.StationaryCamera);

        // second item
        button = root.findViewById(R.id.btnLiveRoadAccident);
        accidentButton = new ButtonAdd(activity, button, accidentClickListener, false, 5,
                ButtonAdd.AddObjectButtonPosition.PositionFifth, ButtonAdd.AddObjectButtonType.LiveRoadAccident);

        // third item
        button = root.findViewById(R.id.btnLiveRoadInformation);
        infoButton = new ButtonAdd(activity, button, infoClickListener, false, 4,
                ButtonAdd.AddObjectButtonPosition.PositionFourth, ButtonAdd.AddObjectButtonType.LiveRoadInformation);

        // fourth item
        button = root.findViewById(R.id.btnLiveRoadWorks);
        worksButton = new ButtonAdd(activity, button, worksClickListener, false, 3,
                ButtonAdd.AddObjectButtonPosition.PositionThird, ButtonAdd.AddObjectButtonType.LiveRoadWorks);

        // fifth item
        button = root.findViewById(R.id.btnLiveSpeedCamera);
        speedCameraButton = new ButtonAdd(activity, button, speedCameraClickListener, false, 2,
                ButtonAdd.AddObjectButtonPosition.PositionSecond, ButtonAdd.AddObjectButtonType.LiveSpeedCamera);

        // sixth item
        button = root.findViewById(R.id.btnLiveTrafficPost);
        trafficPostButton = new ButtonAdd(activity, button, trafficPostClickListener, false, 1,
                ButtonAdd.AddObjectButtonPosition.PositionFirst, ButtonAdd.AddObjectButtonType.LiveTrafficPost);

        formView = root.findViewById(R.id.add_report_view);
        // The comment field is the EditText inside the form's TextInputLayout.
        commentInput = findInputField(formView);

        // limit to 1 line
        commentInput.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            // Any typed or pasted newline is stripped and the keyboard closed; the setText call
            // fires this watcher again, but that text has no newline, so it stops there.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // check if new text contains a new line
                if (-1 != s.toString().indexOf("\n")) {
                    // hide keyboard
                    hideKeyboard(PointView.this.commentInput);
                    // remove new-line
                    PointView.this.commentInput.setText(
                            PointView.this.commentInput.getText().toString().replace("\n", ""));
                }
            }
        });
        // hide keyboard on the IME "done" action
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(v);
                    return true;// consume.
                }
                return false; // pass on to other listeners.
            }
        });
        // hide keyboard on enter key
        commentInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed, so the matching key-up and every other
                // key get default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });
        // hide keyboard when focus is lost
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        submitButton = root.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            // The guards run in order and return without feedback, so a tap during an upload, with
            // an empty comment or with no captured object does nothing.
            public void onClick(final View view) {
                // in uploading state we should disable form
                if (uploading) {
                    return;
                }

                // comment invalid
                if (commentInput.getText().length() == 0) {
                    return;
                }

                // no edit object
                if (capturedObject == null) {
                    return;
                }

                // reset picture ui
                UIHelper.show2(photoButton);
                UIHelper.hide(progressBar);
                UIHelper.hide(progressText);

                // Only the object's first coordinate is used, both for the nearest road's speed
                // limit and for the geocoded full address.
                MapObjectCoord firstPoint = capturedObject.getCoords()[0];
                MapRoad road = NavigationEngine.nativeGetNearestRoad(firstPoint.getLon(), firstPoint.getLat());
                MapAddress address = NavigationEngine.nativeGeocodePoint(firstPoint.getLon(), firstPoint.getLat());
                // Kind and label both come from the spinner index: index 15 gives RadarLimit and
                // "30", while index 0 gives Deleting with an empty label.
                AppProfile.INSTANCE.sendCameraCorrection(
                        PointView.this.activity, capturedObject,
                        commentInput.getText().toString(), address.getFullAddress(),
                        road.getSpeedLimit(), toCorrectionKind(selectedIndex),
                        labelForType(selectedIndex), pictureId);

                // The panel hides half a second after sending, and that hide resets the picture,
                // selection and captured object.
                MainThreadHandler.runDelayed(new Runnable() {
                    public void run() {
                        PointView.this.setPanelVisible(false, true);
                    }
                }, 500L);
            }
        });

        categorySpinner = root.findViewById(R.id.spinner);
        categorySpinner.setPrompt(activity.getString(R.string.choose_camera_type));
        // 26 entries: 13 fixed correction choices at indexes 0 to 12, then 13 speed-limit entries.
        final String[] categoryItems = new String[26];
        categoryItems[0] = activity.getString(R.string.camera_type_cam_delete);
        categoryItems[1] = activity.getString(R.string.camera_type_cam_rotate);
        categoryItems[2] = activity.getString(R.string.camera_type_cam_change_position);
        categoryItems[3] = activity.getString(R.string.camera_type_cam_two_way);
        categoryItems[4] = activity.getString(R.string.camera_type_cam_one_way);
        categoryItems[5] = activity.getString(R.string.camera_type_cam_swap_direction);
        categoryItems[6] = activity.getString(R.string.camera_type_cam_moved_to_parallel_street);
        categoryItems[7] = activity.getString(R.string.camera_type_cam_straight);
        categoryItems[8] = activity.getString(R.string.camera_type_cam_stationary);
        categoryItems[9] = activity.getString(R.string.camera_type_cam_mobile);
        categoryItems[10] = activity.getString(R.string.camera_type_cam_police);
        categoryItems[11] = activity.getString(R.string.camera_type_cam_add_additional);
        categoryItems[12] = activity.getString(R.string.camera_type_cam_delete_additional);
        // speed += 10 adds before the value is formatted, so index 13 shows the change-limit text
        // with 10 and index 25 with 130, the same numbers labelForType returns.
        int speed = 0;
        for (int i = 13; i < categoryItems.length; ++i) {
            categoryItems[i] = String.format(Locale.UK, "%s %d", activity.getString(R.string.camera_type_cam_change_limit), speed += 10);
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, categoryItems);
        categorySpinner.setAdapter(adapter);
        // The spinner starts with no choice; the false argument skips the selection animation.
        selectedIndex = -1;
        categorySpinner.setSelection(selectedIndex, false);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing a category stores its index and replaces the comment text with the
                // item's text.
                PointView.this.selectedIndex = i;

                PointView.this.commentInput.setText(
                        (String) adapterView.getItemAtPosition(i));

                // For the delete choice, a warning dialog appears when nativeIsDoubleCameras
                // returns true for the captured object's first coordinate.
                if (i == 0) {
                    if (PointView.this.capturedObject != null &&
                            RadarDetectorEngine.nativeIsDoubleCameras(
                                    PointView.this.capturedObject.getCoords()[0].getLon(),
                                    PointView.this.capturedObject.getCoords()[0].getLat())) {
                        UIHelper.showMessageDialog(PointView.this.activity,
                                R.string.camera_type_double_warning, "");
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    /**
     * Maps a spinner index to the text label sent with a correction. Indexes 7 to 10 give type
     * names, and 13 to 25 give (index - 12) * 10, so 18 gives "60"; every other index, including
     * -1, gives an empty string.
     */
    public static String labelForType(int type) {
        String str = "";
        switch (type) {
            case 7:
                str = "Dummy";
                break;
            case 8:
                str = "Stationary";
                break;
            case 9:
                str = "Video";
                break;
            case 10:
                str = "Stationary";
                break;
            case 13:
                str = "10";
                break;
            case 14:
                str = "20";
                break;
            case 15:
                str = "30";
                break;
            case 16:
                str = "40";
                break;
            case 17:
                str = "50";
                break;
            case 18:
                str = "60";
                break;
            case 19:
                str = "70";
                break;
            case 20:
                str = "80";
                break;
            case 21:
                str = "90";
                break;
            case 22:
                str = "100";
                break;
            case 23:
                str = "110";
                break;
            case 24:
                str = "120";
                break;
            case 25:
                str = "130";
                break;
        }
        return str;
    }

    /**
     * Marks all six add buttons selected and posts hideRunnable to run five seconds later.
     */
    private void collapseAddButtons() {
        cameraButton.setSelected(true);
        accidentButton.setSelected(true);
        infoButton.setSelected(true);
        worksButton.setSelected(true);
        speedCameraButton.setSelected(true);
        trafficPostButton.setSelected(true);

        // hide the buttons again after a delay
        MainThreadHandler.runDelayed(hideRunnable, 5000L);
    }

    /**
     * Kept as one field so that resetAddButtons can cancel this same instance.
     */
    private final Runnable hideRunnable = new Runnable() {
        public void run() {
            PointView.this.resetAddButtons();
        }
    };

    /**
     * Opens the system image picker under request code 2; uploading stays true and blocks submit
     * until uploadImage finishes, resetUploadState runs or the panel is reset.
     */
    private void pickPicture() {
        // set in uploading state for prohibit UI-edit
        uploading = true;
        // Any earlier picture id is dropped before the new pick.
        pictureId = 0L;

        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Removes the local image file after an upload attempt; a null path is skipped and the delete
     * result is not checked.
     */
    private void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Expects the layout to hold text_input_container with a text_input child inside it.
     */
    private static EditText findInputField(View layoutView) {
        TextInputLayout inputLayout = layoutView.findViewById(R.id.text_input_container);
        return inputLayout.findViewById(R.id.text_input);
    }

    /**
     * Each add listener asks the native engine to add an object at the current point, hides and
     * resets the panel and calls showCamPosition(false); the live variants differ only in the
     * numeric code they pass.
     */
    private class AddCameraClickListener implements View.OnClickListener {
        public void onClick(View v) {
            NavigationEngine.nativeAddCameraStatically();
            PointView.this.activity.showCamPosition(false);
            PointView.this.setPanelVisible(false, true);
        }
    }

    private class AddLiveRoadAccidentListener implements View.OnClickListener {
        public void onClick(View v) {
            NavigationEngine.nativeAddLiveObjectStatically(234);
            PointView.this.setPanelVisible(false, true);
            PointView.this.activity.showCamPosition(false);
        }
    }

    private class AddLiveRoadInformationListener implements View.OnClickListener {
        public void onClick(View v) {
            NavigationEngine.nativeAddLiveObjectStatically(231);
            PointView.this.setPanelVisible(false, true);
            PointView.this.activity.showCamPosition(false);
        }
    }

    private class AddLiveRoadWorksListener implements View.OnClickListener {
        public void onClick(View v) {
            NavigationEngine.nativeAddLiveObjectStatically(235);
            PointView.this.setPanelVisible(false, true);
            PointView.this.activity.showCamPosition(false);
        }
    }

    private class AddLiveSpeedCameraListener implements View.OnClickListener {
        public void onClick(View v) {
            NavigationEngine.nativeAddLiveObjectStatically(232);
            PointView.this.setPanelVisible(false, true);
            PointView.this.activity.showCamPosition(false);
        }
    }

    private class AddLiveTrafficPostListener implements View.OnClickListener {
        public void onClick(View v) {
            NavigationEngine.nativeAddLiveObjectStatically(233);
            PointView.this.setPanelVisible(false, true);
            PointView.this.activity.showCamPosition(false);
        }
    }

    /**
     * One listener instance per add button, created together with this PointView.
     */
    private final View.OnClickListener cameraClickListener = new AddCameraClickListener();
    private final View.OnClickListener accidentClickListener = new AddLiveRoadAccidentListener();
    private final View.OnClickListener infoClickListener = new AddLiveRoadInformationListener();
    private final View.OnClickListener worksClickListener = new AddLiveRoadWorksListener();
    private final View.OnClickListener speedCameraClickListener = new AddLiveSpeedCameraListener();
    private final View.OnClickListener trafficPostClickListener = new AddLiveTrafficPostListener();

    /**
     * Cancels the pending five-second hide first, so a hide scheduled earlier does not run again
     * after the buttons are hidden here.
     */
    private void resetAddButtons() {
        MainThreadHandler.cancel(hideRunnable);
        cameraButton.hide(-1);
        accidentButton.hide(-1);
        infoButton.hide(-1);
        worksButton.hide(-1);
        speedCameraButton.hide(-1);
        trafficPostButton.hide(-1);
    }

    /**
     * Works with the given view's window token, so any view attached to the same window can be
     * passed.
     */
    public void hideKeyboard(View inputWidget) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputWidget.getWindowToken(), 0);
    }

    /**
     * While uploading, the progress bar takes the photo button's place. On success the progress
     * text replaces both, on failure the photo button returns, and either way the file is deleted
     * and uploading cleared.
     */
    public void uploadImage(final String filepath) {
        // show upload progress
        UIHelper.hide(photoButton);
        UIHelper.show2(progressBar);
        UIHelper.hide(progressText);

        // Filled by uploadPicture; only its first id is kept.
        final List<Long> picturesId = new ArrayList();
        AppProfile.INSTANCE.uploadPicture(filepath, picturesId, new AuthService.OnInvokeObserver() {
            public void onInvokeSuccess() {
                UIHelper.hide(photoButton);
                UIHelper.hide(progressBar);
                UIHelper.show2(progressText);

                // store for use in report body
                if (!picturesId.isEmpty()) {
                    pictureId = picturesId.get(0);
                }

                deleteFile(filepath);

                // set out of uploading state
                uploading = false;
            }

            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String message) {
                UIHelper.show2(photoButton);
                UIHelper.hide(progressBar);
                UIHelper.hide(progressText);

                deleteFile(filepath);

                // set out of uploading state
                uploading = false;
            }
        });
    }

    public void onTrackStarted(boolean isVisible) { }

    public void onTrackFinished(boolean isVisible) { }

    /**
     * Slides the panel horizontally by setting its left margin to the tracked value truncated
     * toward zero, so 12.7 gives 12.
     */
    public void onTrackLeftAnimation(float trackValue) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        layoutParams.leftMargin = (int) trackValue;
        root.setLayoutParams(layoutParams);
    }

    public void onDismissed() {

    }

    public void onRestored() {

    }

    /**
     * Sets icons and title for the mode, shows the panel, then posts the positioning step to the
     * main thread. Mode 0 uses the text argument as the title, while modes 1, 2, 3 and 5 read
     * capturedObject, which must then be non-null.
     */
    public void showPoint(final String text, final double screenX, final double screenY, int mode,
                          final boolean blocked, final MapObject capturedObject) {

        this.mode = mode;
        this.blocked = blocked;

        switch (this.mode) {
            case 0:
                UIHelper.hide(formView);
                leftButton.setImageResource(R.drawable.ic_map_btn_add);
                rightButton.setImageResource(R.drawable.ic_map_btn_menu);
                titleView.setText(text);
                break;

            case 1:
                UIHelper.hide(formView);
                leftButton.setImageResource(R.drawable.ic_map_btn_copy);
                rightButton.setImageResource(R.drawable.ic_map_btn_settings);
                titleView.setText(UIHelper.getCameraCategoryDescription(activity, capturedObject.getRecordType(), true));
                break;

            case 2:
                UIHelper.show2(formView);
                // Setting the same adapter again and selecting -1 clears the choice left from the
                // previous edit, and the comment is emptied.
                categorySpinner.setAdapter(categorySpinner.getAdapter());
                categorySpinner.setSelection(-1, false);
                commentInput.setText("");

                // A blocked object shows only the right (unblock) icon, and an unblocked one only
                // the left (block) icon.
                if (this.blocked) {
                    rightButton.setImageResource(R.drawable.ic_map_btn_cancel);
                    leftButton.setImageDrawable(null);
                } else {
                    leftButton.setImageResource(R.drawable.ic_map_btn_block);
                    rightButton.setImageDrawable(null);
                }

                String title = UIHelper.getCameraCategoryDescription(activity, capturedObject.getRecordType(), true) + " ";
                // Record types 9 and 50 get neither flags nor limit; for other types a non-zero
                // limit such as 60 adds the units text, a space and "60. ", followed by the flag
                // label.
                String objectFlags = capturedObject.getRecordType() != 9
                        && capturedObject.getRecordType() != 50
                        ? UIHelper.buildTypeFilterLabel(activity, capturedObject.getFlags()) : "";
                String limit = capturedObject.getLimit() != 0
                        && capturedObject.getRecordType() != 9
                        && capturedObject.getRecordType() != 50
                        ? activity.getString(R.string.speed_limit_speed_units) + " " + capturedObject.getLimit() + ". " : "";
                title += limit + objectFlags;
                titleView.setText(title);
                break;

            case 3:
                UIHelper.hide(formView);
                leftButton.setImageResource(R.drawable.ic_map_btn_block);
                rightButton.setImageResource(R.drawable.ic_map_btn_cancel);
                // Reuses the title and limit variables declared in case 2; they share the switch
                // block's scope and are assigned here before use.
                title = UIHelper.getLiveCategoryDescription(activity, capturedObject.getRecordType(), true) + " ";
                limit = capturedObject.getLimit() != 0
                        ? activity.getString(R.string.speed_limit_speed_units) + " " + capturedObject.getLimit() + ". " : "";
                title += limit;

                titleView.setText(title);
                break;

            case 5:
                UIHelper.hide(formView);
                leftButton.setImageResource(R.drawable.ic_map_btn_remove);
                rightButton.setImageResource(R.drawable.ic_map_btn_settings);
                titleView.setText(capturedObject.getName());
                break;

        }

        // The panel is shown before the object is stored, because a reset during showing clears
        // capturedObject.
        setPanelVisible(true, true);

        // Only mode 2 keeps the object, since the form holding the submit button is shown only in
        // that mode.
        if (mode == 2) {
            this.capturedObject = capturedObject;
        }

        MainThreadHandler.run(new Runnable() {
            public void run() {
                // Centres the panel on screenX and lifts its bottom above screenY by 90 pixels per
                // 1024 of display height, for example 180 on a display 2048 pixels high; width and
                // height are read when the runnable runs.
                int height = Resources.getSystem().getDisplayMetrics().heightPixels;
                PointView.this.root.setTranslationX((float) screenX - (float) PointView.this.root.getWidth() / 2.0F);
                PointView.this.root.setTranslationY((float) screenY - (float) PointView.this.root.getHeight() - height / 1024.0f * 90.0f);
            }
        });
    }

    /**
     * Returns at once when visibility is unchanged, so the reset branch runs only on a real show
     * or hide; a reset clears selection, picture id, uploading and capturedObject and restores the
     * photo button.
     */
    public void setPanelVisible(boolean visible, boolean reset) {
        if (this.visible == visible) return;

        this.visible = visible;
        UIHelper.setVisibleOrGone(this.visible, root);

        if (reset) {
            selectedIndex = -1;
            pictureId = 0L;
            uploading = false;
            // UI
            UIHelper.show2(photoButton);
            UIHelper.hide(progressBar);
            UIHelper.hide(progressText);

            capturedObject = null;
        }
    }

    /**
     * Same picture reset as in setPanelVisible, but leaves visibility, selection and
     * capturedObject untouched.
     */
    public void resetUploadState() {
        uploading = false;
        pictureId = 0L;

        UIHelper.show2(photoButton);
        UIHelper.hide(progressBar);
        UIHelper.hide(progressText);
    }

    /**
     * Groups spinner indexes into correction kinds: 5 and 6 share ViceVersa, 7 to 10 share Type
     * and 13 to 25 share RadarLimit, while -1 or any index outside 0 to 25 stays Undefined.
     */
    CameraCorrection.CameraCorrectionKind toCorrectionKind(int code)
    {
        CameraCorrection.CameraCorrectionKind kind = CameraCorrection.CameraCorrectionKind.Undefined;
        switch (code) {
            case 0:
                kind = CameraCorrection.CameraCorrectionKind.Deleting;
                break;
            case 1:
                kind = CameraCorrection.CameraCorrectionKind.Rotate;
                break;
            case 2:
                kind = CameraCorrection.CameraCorrectionKind.Location;
                break;
            case 3:
                kind = CameraCorrection.CameraCorrectionKind.BiDirection;
                break;
            case 4:
                kind = CameraCorrection.CameraCorrectionKind.OneDirection;
                break;
            case 5:
            case 6:
                kind = CameraCorrection.CameraCorrectionKind.ViceVersa;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                kind = CameraCorrection.CameraCorrectionKind.Type;
                break;
            case 11:
                kind = CameraCorrection.CameraCorrectionKind.SetAdditional;
                break;
            case 12:
                kind = CameraCorrection.CameraCorrectionKind.ClearAdditional;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                kind = CameraCorrection.CameraCorrectionKind.RadarLimit;
                break;
        }
        return kind;
    }
}
