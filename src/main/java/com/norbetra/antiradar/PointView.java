/*
 * Runs a popup panel that floats over a tapped map point and offers two action buttons whose
 * meaning depends on a numeric kind passed to show. show stores the kind, the blocked flag and the
 * object, then fills the title and button icons, makes the panel visible through updateState and
 * positions it over the screen point. The button listeners later read those same fields to pick an
 * engine or profile call. For kind 2 the panel also shows a correction form: a spinner of preset
 * texts feeds an input field, a picture can be picked and uploaded, and the send button posts the
 * correction with that picture's id. A row of six add buttons can be opened from kind 0 and hides
 * itself after five seconds.
 */
package com.norbetra.antiradar;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.annotation.NonNull;
import com.google.android.material.textfield.TextInputLayout;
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

import com.norbetra.antiradar.core.MapAddress;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.core.MapRoad;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.UIHelper;
import unnamed.MainThreadHandler;
import com.norbetra.antiradar.widget.menu.ButtonAddCamera;
import com.norbetra.antiradar.widget.menu.ButtonAddLiveRoadAccident;
import com.norbetra.antiradar.widget.menu.ButtonAddLiveRoadInformation;
import com.norbetra.antiradar.widget.menu.ButtonAddLiveRoadWorks;
import com.norbetra.antiradar.widget.menu.ButtonAddLiveSpeedCamera;
import com.norbetra.antiradar.widget.menu.ButtonAddLiveTrafficPost;
import com.norbetra.antiradar.widget.spinner.PromptSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the left-panel track listener so the popup slides sideways with that panel; only the
 * offset callback does any work.
 */
public class PointView implements MainActivity.LeftAnimationTrackListener {
    /**
     * Id of the uploaded picture, or 0 when there is none. It is set from the upload result,
     * cleared by addImage, cancelLoadImage and a cleaning updateState, and sent with a correction.
     */
    private long pictureId;
    /**
     * Kind given to show. Kinds 0, 1, 2, 3 and 5 are handled; any other value leaves the title and
     * icons as they were, and both buttons do nothing.
     */
    private int type;
    /**
     * isShown is the visibility last set through updateState, used to skip repeat calls.
     * blockedObject decides, for kind 2, whether the left button blocks or the right one unblocks.
     */
    private boolean isShown, blockedObject;

    /**
     * Set only for kinds 3 and 5, and never cleared by updateState, so it can still hold an
     * earlier object. Kind 5 stores it too, though its buttons act on the engine's captured object
     * instead.
     */
    private MapObject mapObject = null;
    /**
     * Set only when show runs for kind 2 and cleared by a cleaning updateState; the send button
     * does nothing while it is null.
     */
    private MapObject speedCameraObject = null;

    private final View topBlock, frame;
    private final MainActivity mActivity;

    private final TextView title;

    private PromptSpinner correctionSpinner;
    private TextView correctionInput;
    private final Button sendCorrection;

    private ImageButton leftButton, rightButton;

    private final ImageButton addImage;
    private final ProgressBar addImageProgress;
    private final TextView addImageText;

    /**
     * True from the moment the picker opens until the upload ends or is cancelled; while it is
     * true, send is ignored.
     */
    private boolean inAddingPhoto;

    private ButtonAddCamera                 btnAddCamera;
    private ButtonAddLiveSpeedCamera        btnAddLiveSpeedCamera;
    private ButtonAddLiveTrafficPost        btnAddLiveTrafficPost;
    private ButtonAddLiveRoadAccident       btnAddLiveRoadAccident;
    private ButtonAddLiveRoadInformation    btnAddLiveRoadInformation;
    private ButtonAddLiveRoadWorks          btnAddLiveRoadWorks;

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
     * Posted by showAddLiveObjectsButtons; hideAddLiveObjectsButtons cancels it, so a manual hide
     * leaves no timer pending.
     */
    @NonNull
    private final Runnable hideAddLiveButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            hideAddLiveObjectsButtons();
        }
    };

    /**
     * Every view is looked up once here and kept, so the activity's layout must already contain
     * the panel when this runs.
     */
    public PointView(final MainActivity activity) {
        mActivity = activity;
        frame = activity.findViewById(2131296620);
        title = (TextView) frame.findViewById(2131296623);

        addImage = (ImageButton) frame.findViewById(2131296287);
        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addImage();
            }
        });
        addImageProgress = (ProgressBar) frame.findViewById(2131296526);
        addImageText = (TextView) frame.findViewById(2131296288);

        leftButton = (ImageButton) frame.findViewById(2131296621);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden and cleaned before acting. That leaves isShown false, so the
                // later updateState calls inside the cases return at once; type keeps its value
                // after hiding.
                updateState(false, true);
                switch (type) {
                    case 0:
                        // Kind 0 adds a bookmark in the engine and hands the result to the profile
                        // for syncing.
                        AppProfile.INSTANCE.syncBookmark(NavigationEngine.nativeAddBookmark());
                        break;
                    case 1:
                        NavigationEngine.nativeCopyCamera();
                        mActivity.showCamPosition(false, false);
                        break;
                    case 2:
                        // When the object is blocked, show cleared the left icon, and this branch
                        // does nothing.
                        if (!blockedObject) {
                            RadarDetectorEngine.nativeBlockHazardAtCapturedObject();
                            UIHelper.showMessage(mActivity, mActivity.getString(2131690315));
                            updateState(false, true);
                        }
                        break;
                    case 3:
                        if (mapObject != null) {
                            AppProfile.INSTANCE.rejectLiveObject(mapObject);
                        }
                        updateState(false, true);
                        break;
                    case 5: {
                        // Kind 5 removes the captured object in the engine and deletes the
                        // returned object from the profile.
                        MapObject object = NavigationEngine.nativeRemoveCapturedMapObject();
                        AppProfile.INSTANCE.deleteUserObject(object);
                        updateState(false, true);
                        break;
                    }
                }
            }
        });

        rightButton = (ImageButton) frame.findViewById(2131296622);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the left button, this one does not hide the panel first, so for kind 0
                // the panel stays open while the add buttons appear.
                switch (type) {
                    case 0:
                        showAddLiveObjectsButtons();
                        break;
                    case 1: {
                        updateState(false, true);
                        // Kind 1 opens preferences expanded at the captured folder and object
                        // index.
                        Intent intent = new Intent(mActivity, PrefActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("userDataModeAutoExpand", true);
                        bundle.putInt("userDataModeFolderId", NavigationEngine.nativeGetCapturedFolderIndex());
                        bundle.putInt("userDataModeObjectIndex", NavigationEngine.nativeGetCapturedObjectIndex());
                        intent.putExtras(bundle);
                        mActivity.startActivity(intent);
                        // falls through to the unblock check
                    }
                    case 2:
                        // Unblocking happens only for a blocked object; for an unblocked one, show
                        // left this button without an icon.
                        if (blockedObject) {
                            RadarDetectorEngine.nativeUnblockHazardAtCapturedObject();
                            UIHelper.showMessage(mActivity, mActivity.getString(2131690316));
                            updateState(false, true);
                        }
                        break;
                    case 3:
                        // Kind 3 confirms the stored live object; with no object it only hides the
                        // panel.
                        if (mapObject != null) {
                            AppProfile.INSTANCE.confirmLiveObject(mapObject);
                        }
                        updateState(false, true);
                        break;
                    case 5: {
                        updateState(false, true);
                        Intent intent = new Intent(mActivity, PrefActivity.class);
                        Bundle bundle = new Bundle();
                        int folderIndex = NavigationEngine.nativeGetCapturedFolderIndex();
                        // user objects are listed after the folder's cameras
                        int objectIndex = NavigationEngine.nativeGetFolderCamerasCount(NavigationEngine.nativeGetCapturedFolderId())
                                + NavigationEngine.nativeGetCapturedObjectIndex();
                        // With 4 cameras in the folder and captured object index 2, the
                        // preferences screen receives position 6.
                        bundle.putBoolean("userDataModeAutoExpand", true);
                        bundle.putInt("userDataModeFolderId", folderIndex);
                        bundle.putInt("userDataModeObjectIndex", objectIndex);
                        intent.putExtras(bundle);
                        mActivity.startActivity(intent);
                        break;
                    }
                }
            }
        });

        // Each add button wraps its own view and listener. The trailing integers differ per
        // button, from 0 for the camera to 5 for the accident button, and are passed on unchanged.
        btnAddCamera = new ButtonAddCamera(activity, frame.findViewById(2131296328), addCameraClickListener, false, 0);
        btnAddLiveRoadAccident = new ButtonAddLiveRoadAccident(activity, frame.findViewById(2131296322),
                addLiveRoadAccidentListener, false, 5);
        btnAddLiveRoadInformation = new ButtonAddLiveRoadInformation(activity, frame.findViewById(2131296323),
                addLiveRoadInformationListener, false, 4);
        btnAddLiveRoadWorks = new ButtonAddLiveRoadWorks(activity, frame.findViewById(2131296324),
                addLiveRoadWorksListener, false, 3);
        btnAddLiveSpeedCamera = new ButtonAddLiveSpeedCamera(activity, frame.findViewById(2131296327),
                addLiveSpeedCameraListener, false, 2);
        btnAddLiveTrafficPost = new ButtonAddLiveTrafficPost(activity, frame.findViewById(2131296329),
                addLiveTrafficPostListener, false, 1);

        topBlock = frame.findViewById(2131296804);
        // The correction field lives inside the text input layout of the top block, which show
        // makes visible only for kind 2.
        correctionInput = findInputAndInitBlock(topBlock);
        correctionInput.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A typed or pasted line break closes the keyboard and is removed. The setText
                // call fires this watcher again, but the new text has no line break, so it stops
                // there.
                if (s.toString().indexOf("\n") != -1) {
                    hideKeyboard(correctionInput);
                    correctionInput.setText(correctionInput.getText().toString().replace("\n", ""));
                }
            }
        });
        correctionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the Done action after closing the keyboard; other
                // actions go on to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });
        correctionInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The check runs only on key-down, so Enter closes the keyboard once per press,
                // and the press is consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard(v);
                    return true;
                }
                return false;
            }
        });
        correctionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus, for example when the panel is hidden, also closes the keyboard.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        sendCorrection = (Button) frame.findViewById(2131296716);
        sendCorrection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send is ignored while an upload is in progress, when the text is empty, or when
                // no kind-2 object is held.
                if (inAddingPhoto || correctionInput.getText().length() == 0 || speedCameraObject == null) {
                    return;
                }
                // The picture controls go back to their initial state at once, while pictureId is
                // kept so it can be sent below.
                UIHelper.showView(addImage);
                UIHelper.hideView(addImageProgress);
                UIHelper.hideView(addImageText);
                // Only the first coordinate is used; the nearest road at that point supplies the
                // speed limit and geocoding supplies the address string.
                MapObjectCoord coord = speedCameraObject.getCoords()[0];
                MapRoad road = NavigationEngine.nativeGetNearestRoad(coord.getLon(), coord.getLat());
                MapAddress address = NavigationEngine.nativeGeocodePoint(coord.getLon(), coord.getLat());
                AppProfile.INSTANCE.sendCameraCorrection(mActivity, speedCameraObject,
                        correctionInput.getText().toString(), address.getFullAddress(),
                        road.getSpeedLimit(), pictureId);
                // The panel is hidden 500 ms later with cleaning, which resets pictureId and
                // speedCameraObject.
                MainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateState(false, true);
                    }
                }, 500L);
            }
        });

        correctionSpinner = (PromptSpinner) frame.findViewById(2131296778);
        correctionSpinner.setPrompt(activity.getString(2131689895));
        // The array holds 24 entries: 11 fixed texts at positions 0 to 10, then 13 speed entries.
        String[] items = new String[24];
        items[0] = activity.getString(2131689898);
        items[1] = activity.getString(2131689909);
        items[2] = activity.getString(2131689910);
        items[3] = activity.getString(2131689908);
        items[4] = activity.getString(2131689899);
        items[5] = activity.getString(2131689902);
        items[6] = activity.getString(2131689904);
        items[7] = activity.getString(2131689906);
        items[8] = activity.getString(2131689907);
        items[9] = activity.getString(2131689903);
        items[10] = activity.getString(2131689905);
        // speed limit choices from 10 to 130
        int limit = 0;
        // Index 11 gets 10 and each step adds 10, so index 23 gets 130. Locale.UK keeps the number
        // formatting fixed whatever the device locale.
        for (int index = 11; index < 24; index++) {
            limit += 10;
            items[index] = String.format(Locale.UK, "%s %d", mActivity.getString(2131689896), limit);
        }
        correctionSpinner.setAdapter(new ArrayAdapter(mActivity, android.R.layout.simple_spinner_dropdown_item, items));
        // Position -1 leaves no entry chosen, and false asks for no animation.
        correctionSpinner.setSelection(-1, false);
        correctionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking an entry replaces whatever was typed, and the text can still be edited
                // afterwards.
                correctionInput.setText((String) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * The pending flag and the cleared id are set before the picker opens, so send stays blocked
     * until the picture is handled. Request code 2 tags the result for the activity;
     * loadedImagePath and cancelLoadImage are the public ways to end this state.
     */
    private void addImage() {
        inAddingPhoto = true;
        pictureId = 0L;
        Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mActivity.startActivityForResult(intent, 2);
    }

    /**
     * Called after an upload succeeds or fails, so the local file is removed either way; a null
     * path is skipped.
     */
    private void deleteImage(String imagePath) {
        if (imagePath != null) {
            new File(imagePath).delete();
        }
    }

    /**
     * Finds the field in two steps: first the input layout inside the block, then the edit text
     * inside that layout.
     */
    private static EditText findInputAndInitBlock(View blockWithInput) {
        return (EditText) ((TextInputLayout) blockWithInput.findViewById(2131296785)).findViewById(2131296784);
    }

    /**
     * Cancelling the pending timer first means a manual hide and the five-second hide never both
     * run. The same argument, -1, is passed to all six buttons.
     */
    private void hideAddLiveObjectsButtons() {
        MainThreadHandler.cancel(hideAddLiveButtonsRunnable);
        btnAddCamera.hide(-1);
        btnAddLiveRoadAccident.hide(-1);
        btnAddLiveRoadInformation.hide(-1);
        btnAddLiveRoadWorks.hide(-1);
        btnAddLiveSpeedCamera.hide(-1);
        btnAddLiveTrafficPost.hide(-1);
    }

    /**
     * All six add buttons appear together and are hidden by the posted runnable 5000 ms later,
     * unless hideAddLiveObjectsButtons runs first.
     */
    private void showAddLiveObjectsButtons() {
        btnAddCamera.show(true);
        btnAddLiveRoadAccident.show(true);
        btnAddLiveRoadInformation.show(true);
        btnAddLiveRoadWorks.show(true);
        btnAddLiveSpeedCamera.show(true);
        btnAddLiveTrafficPost.show(true);
        MainThreadHandler.postDelayed(hideAddLiveButtonsRunnable, 5000L);
    }

    /**
     * Restores the picker button and clears the id and the pending flag, so send works again
     * without a picture.
     */
    public void cancelLoadImage() {
        inAddingPhoto = false;
        pictureId = 0L;
        UIHelper.showView(addImage);
        UIHelper.hideView(addImageProgress);
        UIHelper.hideView(addImageText);
    }

    /**
     * Uses the window token of the given view; "input_method" is the system name of the input
     * method service.
     */
    public void hideKeyboard(View view) {
        ((InputMethodManager) mActivity.getSystemService("input_method"))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * While the upload runs, only the progress bar shows. The list is passed to uploadPicture, and
     * its first element is read as the new id on success. On failure the picker button comes back.
     * In both cases the local file is deleted and the pending flag is cleared last.
     */
    public void loadedImagePath(final String imagePath) {
        UIHelper.hideView(addImage);
        UIHelper.showView(addImageProgress);
        UIHelper.hideView(addImageText);
        final List picturesId = new ArrayList<>();
        AppProfile.INSTANCE.uploadPicture(imagePath, picturesId, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                UIHelper.hideView(addImage);
                UIHelper.hideView(addImageProgress);
                UIHelper.showView(addImageText);
                // If the list stays empty, pictureId remains 0, and a later correction is sent
                // with 0.
                if (!picturesId.isEmpty()) {
                    pictureId = (Long) picturesId.get(0);
                }
                deleteImage(imagePath);
                inAddingPhoto = false;
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                UIHelper.showView(addImage);
                UIHelper.hideView(addImageProgress);
                UIHelper.hideView(addImageText);
                deleteImage(imagePath);
                inAddingPhoto = false;
            }
        });
    }

    public void onPause() {}

    public void onResume() {}

    @Override
    public void onTrackFinished(boolean collapsed) {}

    /**
     * The left margin follows the panel's slide offset, truncated to whole pixels; for example, an
     * offset of 120.7 gives a margin of 120.
     */
    @Override
    public void onTrackLeftAnimation(float offset) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
        layoutParams.leftMargin = (int) offset;
        frame.setLayoutParams(layoutParams);
    }

    @Override
    public void onTrackStarted(boolean collapsed) {}

    /**
     * Kinds 1, 2, 3 and 5 read mapObject, so it must be non-null for them; kind 0 uses text for
     * the title instead.
     */
    public void show(String text, final double screenX, final double screenY, int type, boolean blockedObject,
            MapObject mapObject) {
        this.type = type;
        this.blockedObject = blockedObject;
        switch (type) {
            case 0:
                UIHelper.hideView(topBlock);
                leftButton.setImageResource(2131231026);
                rightButton.setImageResource(2131231027);
                title.setText(text);
                break;
            case 1:
                UIHelper.hideView(topBlock);
                leftButton.setImageResource(2131231028);
                rightButton.setImageResource(2131231031);
                title.setText(UIHelper.getRecordTypeName(mActivity, mapObject.getRecordType(), true));
                break;
            case 2: {
                UIHelper.showView(topBlock);
                // resetting the adapter clears the previous choice
                correctionSpinner.setAdapter(correctionSpinner.getAdapter());
                correctionSpinner.setSelection(-1, false);
                correctionInput.setText("");
                // Only one button gets an icon: unblock on the right for a blocked object, block
                // on the left otherwise.
                if (blockedObject) {
                    rightButton.setImageResource(2131231032);
                    leftButton.setImageDrawable(null);
                } else {
                    leftButton.setImageResource(2131231029);
                    rightButton.setImageDrawable(null);
                }
                String typeName = UIHelper.getRecordTypeName(mActivity, mapObject.getRecordType(), true) + " ";
                String flags = UIHelper.buildTypeFilterLabel(mActivity, mapObject.getFlags());
                // A limit of 0 adds nothing; a limit of 60 gives the label, a space, then "60. ",
                // placed between the type name and the flags.
                String limit = mapObject.getLimit() != 0
                        ? mActivity.getString(2131690517) + " " + mapObject.getLimit() + ". " : "";
                title.setText(typeName + limit + flags);
                break;
            }
            case 3: {
                UIHelper.hideView(topBlock);
                leftButton.setImageResource(2131231029);
                rightButton.setImageResource(2131231032);
                String typeName = UIHelper.getLiveObjectTypeName(mActivity, mapObject.getRecordType(), true) + " ";
                String limit = mapObject.getLimit() != 0
                        ? mActivity.getString(2131690517) + " " + mapObject.getLimit() + ". " : "";
                title.setText(typeName + limit);
                this.mapObject = mapObject;
                break;
            }
            case 5:
                UIHelper.hideView(topBlock);
                leftButton.setImageResource(2131231030);
                rightButton.setImageResource(2131231031);
                title.setText(mapObject.getName());
                this.mapObject = mapObject;
                break;
        }
        // If the panel is already visible, this returns early without cleaning, and the new
        // content simply replaces the old in place.
        updateState(true, true);
        // The object is stored after updateState, because a cleaning call would otherwise reset it
        // straight away.
        if (type == 2) {
            speedCameraObject = mapObject;
        }
        // Positioning is posted to the UI thread and reads the frame's size when it runs. With a
        // screen height of 2048 the panel is raised a further 180 px; with screenX 500 and a width
        // of 300 it is shifted to x 350.
        MainThreadHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // center the popup above the point, lifted in proportion to the screen height
                int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
                frame.setTranslationX((float) screenX - frame.getWidth() / 2.0F);
                frame.setTranslationY((float) screenY - frame.getHeight() - heightPixels / 1024.0F * 90.0F);
            }
        });
    }

    /**
     * Does nothing when the visibility is unchanged, so cleaning happens only on a real show or
     * hide. This is the only place the frame's visibility is changed.
     */
    public void updateState(boolean show, boolean clean) {
        if (isShown == show) {
            return;
        }
        isShown = show;
        UIHelper.setVisible(show, frame);
        if (clean) {
            pictureId = 0L;
            inAddingPhoto = false;
            UIHelper.showView(addImage);
            UIHelper.hideView(addImageProgress);
            UIHelper.hideView(addImageText);
            speedCameraObject = null;
        }
    }

    private class AddTrafficPostListenerBase {
    }

    /**
     * Each live-object listener sends its own fixed code to the engine, hides and cleans the
     * panel, then calls showCamPosition with both flags false.
     */
    private class AddLiveTrafficPostListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NavigationEngine.nativeAddLiveObjectStatically(233);
            updateState(false, true);
            mActivity.showCamPosition(false, false);
        }
    }

    private class AddLiveSpeedCameraListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NavigationEngine.nativeAddLiveObjectStatically(232);
            updateState(false, true);
            mActivity.showCamPosition(false, false);
        }
    }

    private class AddLiveRoadWorksListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NavigationEngine.nativeAddLiveObjectStatically(235);
            updateState(false, true);
            mActivity.showCamPosition(false, false);
        }
    }

    private class AddLiveRoadInformationListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NavigationEngine.nativeAddLiveObjectStatically(231);
            updateState(false, true);
            mActivity.showCamPosition(false, false);
        }
    }

    private class AddLiveRoadAccidentListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NavigationEngine.nativeAddLiveObjectStatically(234);
            updateState(false, true);
            mActivity.showCamPosition(false, false);
        }
    }

    /**
     * Adds a camera through the engine, with the same follow-up as the live-object listeners,
     * though showCamPosition runs before the panel is hidden.
     */
    private class AddCameraClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NavigationEngine.nativeAddCameraStatically();
            mActivity.showCamPosition(false, false);
            updateState(false, true);
        }
    }
}
