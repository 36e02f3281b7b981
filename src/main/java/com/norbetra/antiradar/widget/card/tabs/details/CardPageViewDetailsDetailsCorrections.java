/*
 * Lets the user report a correction for the map object shown on a card and send it, with an
 * optional photo, through AppProfile. The constructor wires the expandable block, the free-text
 * field and a wheel of preset corrections. The wheel's index is turned into a correction kind and
 * a speed label when the correction is sent. pickingImage and pendingText are static, so they
 * outlive this instance while the system image picker is in front. When a new instance is built
 * with pickingImage set, it takes the picker result and reopens the block with the typed text
 * restored.
 */
package com.norbetra.antiradar.widget.card.tabs.details;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.core.MapAddress;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.core.MapRoad;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.profile.NetworkHelper;
import com.norbetra.antiradar.profile.model.CameraCorrection;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.ImagePickerHelper;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.wheelpicker.WheelPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.CardEventListener;
import unnamed.MainThreadHandler;

/**
 * Gets its picked images through the MediaPickerObserver callback, onMediaPicked, once it has
 * registered itself with ImagePickerHelper.
 */
public class CardPageViewDetailsDetailsCorrections extends CardPageViewDetails implements ImagePickerHelper.MediaPickerObserver
{
    private Activity                 activity;

    private MapObject                mapObject;

    private View                     correctionsView;

    private ConstraintLayout         blockLayout;
    private ImageView                collapseArrow;

    private TextView                 makeCorrectionsButton;
    private TextView                 chooseCorrectionsButton;
    private TextView                 sendButton;
    private ProgressBar              sendProgress;

    private View                     addImageFrame;
    private ImageButton              addImageButton;
    private ProgressBar              imageProgress;
    private TextView                 addImageText;
    /**
     * Static so that a new card instance can tell that a pick is in progress. It blocks sending
     * until the upload finishes or the block is reset.
     */
    private static boolean           pickingImage;
    /**
     * True while the wheel is expanded inside the block. togglePicker and
     * setExpandedContent(false) use it to decide whether the wheel must be shrunk.
     */
    private boolean                  pickerOpen;
    /**
     * Static copy of the field's text without newlines, kept so the next instance can refill the
     * field after the picker returns.
     */
    private static String            pendingText;
    /**
     * Id of the uploaded photo sent with the correction. A value of 0 means no photo, and every
     * reset path writes 0.
     */
    private long                     pictureId;

    private TextInputLayout          correctionInputLayout;
    private TextView                 correctionText;
    private WheelPicker              correctionsPicker;
    /**
     * Wheel position confirmed by the user, or -1 when none has been chosen. With -1,
     * sendCorrection gets kind Undefined and an empty speed label.
     */
    private int                      selectedIndex;

    /**
     * False before the first toggle. toggleBlock opens the block while this is false and then
     * flips it, so in practice true marks the open block.
     */
    private boolean                  collapsed;

    /**
     * Looks up every view under rootView and sets up the text field and the wheel. If a pick was
     * in progress it restores the text and reopens the block.
     */
    public CardPageViewDetailsDetailsCorrections(Activity activity, View rootView, CapturedObject capturedObject, CardEventListener l)
    {
        super(activity, rootView, capturedObject, l);
        this.activity = activity;
        this.mapObject = capturedObject.getObject();

        correctionsView = rootView.findViewById(R.id.corrections_view);

        // Make corrections block
        blockLayout = rootView.findViewById(R.id.view_block);
        blockLayout.setOnClickListener(this::onBlockClick);
        collapseArrow = rootView.findViewById(R.id.iv_collapse_arrow);
        collapseArrow.setOnClickListener(this::onCollapseClick);
        makeCorrectionsButton = correctionsView.findViewById(R.id.make_corrections);
        makeCorrectionsButton.setOnClickListener(this::onMakeCorrectionsClick);
        chooseCorrectionsButton = correctionsView.findViewById(R.id.choose_corrections);
        chooseCorrectionsButton.setOnClickListener(this::onChooseClick);
        sendButton = correctionsView.findViewById(R.id.send_correction);
        sendButton.setOnClickListener(this::onSendClick);
        sendProgress = correctionsView.findViewById(R.id.send_progress);
        addImageFrame = correctionsView.findViewById(R.id.add_image_frame);
        addImageButton = correctionsView.findViewById(R.id.add_image);
        addImageButton.setOnClickListener(this::onAddImageClick);
        imageProgress = correctionsView.findViewById(R.id.image_progress);
        addImageText = correctionsView.findViewById(R.id.add_image_text);
        addImageText.setOnClickListener(this::onAddImageTextClick);
        correctionInputLayout = correctionsView.findViewById(R.id.text_correction_input);
        correctionText = correctionInputLayout.findViewById(R.id.text_correction);
        correctionText.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Newlines are stripped so the stored text and the send button's state match what
                // will be sent.
                pendingText = s.toString().replace("\n", "");
                setSendEnabled(!pendingText.isEmpty());
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // setText here fires the watcher again, but the new text has no newline, so the
                // second pass does nothing and the calls do not loop.
                if (cs.toString().contains("\n")) {
                    hideKeyboard(correctionText);
                    correctionText.setText(correctionText.getText().toString().replace("\n", ""));
                    pendingText = correctionText.getText().toString();
                    setSendEnabled(!pendingText.isEmpty());
                }
            }
        });
        correctionText.setOnEditorActionListener(this::onEditorAction);
        correctionText.setOnKeyListener(this::onKeyPressed);
        correctionText.setOnFocusChangeListener(this::onFocusChanged);
        // pendingText is static, so text typed before the picker opened is copied into the new
        // field here.
        if ((pendingText != null) && !pendingText.isEmpty()) {
            correctionText.setText(pendingText);
        }
        // Init
        correctionsPicker = correctionsView.findViewById(R.id.correctionsPicker);
        correctionsPicker.setCurved(true);
        correctionsPicker.setFadingEdgeEnabled(true);
        correctionsPicker.setIndicatorEnabled(true);
        // Item order matters: getCorrectionKind and getSpeedLabel both read the wheel position as
        // an index into this list.
        correctionsPicker.setData(createPickerItems());
        correctionsPicker.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        correctionsPicker.setTextSize((int) correctionsView.getResources().getDimension(R.dimen.wheel_picker_ver_text_size));
        correctionsPicker.setCurtainEnabled(true);
        // All four callbacks are empty. The chosen position is read only when the wheel is closed,
        // in togglePicker.
        correctionsPicker.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {}

            @Override
            public void onWheelSelected(int position) {}

            @Override
            public void onWheelScrollStateChanged(int state) {}

            @Override
            public void onWheelScrolledPosition(int position) {}
        });
        selectedIndex = -1;
        UIHelper.hide(sendProgress);
        // Reopen the block when coming back from the image picker
        if (pickingImage) {
            // Registers this new instance so that the pending pick result reaches it and not the
            // old card.
            ImagePickerHelper.setMediaPickerObserver(this);
            // Posted so that the toggle and its animations run after the constructor has returned.
            MainThreadHandler.post(() -> toggleBlock());
        }
        UIHelper.show(correctionsView);
    }

    /**
     * The result of delete is ignored, and a null path is skipped.
     */
    private void deleteImageFile(String path) {
        if (path != null) {
            File f = new File(path);
            f.delete();
        }
    }

    /**
     * Marks the pick as in progress before launching it, so sending stays blocked and a rebuilt
     * card knows to reopen. Any earlier photo id is dropped.
     */
    private void pickImage() {
        pickingImage = true;
        pictureId = 0;
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
            .build();
        ImagePickerHelper.setMediaPickerObserver(this);
        ImagePickerHelper.launchMediaPicker(request);
    }

    /**
     * Closing the wheel commits its current position: the item text goes into the field and
     * selectedIndex is stored. Opening the wheel grows the block and themes the wheel for night
     * mode.
     */
    private void togglePicker() {
        if (pickerOpen) {
            AnimationHelper.animateHeight(blockLayout, UIHelper.getDimension(activity, R.dimen.card_expanded_correction_item_height), null);
            chooseCorrectionsButton.setText(activity.getString(R.string.correction_choose));
            int pickerIndex = correctionsPicker.getCurrentPosition();
            // The item is cast to String because createPickerItems fills the list only with
            // strings.
            String itemText = (String) correctionsPicker.getData().get(pickerIndex);
            selectedIndex = pickerIndex;
            correctionText.setText(itemText);
            pendingText = itemText;
            setSendEnabled(true);
            // Index 0 is the no-camera item, which maps to Deleting. The warning depends on the
            // native double-camera check at the object's first coordinate.
            if (selectedIndex == 0) {
                if (mapObject != null) {
                    if (RadarDetectorEngine.nativeIsDoubleCameras(mapObject.getCoords()[0].getLon(), mapObject.getCoords()[0].getLat())) {
                        UIHelper.showMessage(activity, R.string.correction_delete_camera_warning, "");
                    }
                }
            }
            AnimationHelper.animateViewHeight(correctionsPicker, 0, new UIHelper.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    UIHelper.hide(correctionsPicker);
                }
            });
            pickerOpen = false;
        } else {
            AnimationHelper.animateHeight(blockLayout, UIHelper.getDimension(activity, R.dimen.card_expanded_correction_item_picker_height), null);
            correctionsPicker.setTextColorRes(NavigationEngine.nativeIsNight() ? R.color.white : R.color.black);
            correctionsPicker.setCurtainColorRes(NavigationEngine.nativeIsNight() ? R.color.black : R.color.gray);
            correctionsPicker.setCurtainAlpha(NavigationEngine.nativeIsNight() ? 20 : 120);
            // The wheel reopens at the last confirmed position, which is -1 before any choice.
            correctionsPicker.setSelectedPosition(selectedIndex, false);
            chooseCorrectionsButton.setText(activity.getString(R.string.global_choose));
            UIHelper.show(correctionsPicker);
            // The wheel only gets the extra height: picker-block height minus normal block height,
            // matching the block's growth above.
            AnimationHelper.animateViewHeight(correctionsPicker, UIHelper.getDimension(activity, R.dimen.card_expanded_correction_item_picker_height) - UIHelper.getDimension(activity, R.dimen.card_expanded_correction_item_height), null);
            pickerOpen = true;
        }
    }

    /**
     * Builds 27 items. Indices 0 to 13 are fixed corrections, and the loop adds indices 14 to 26
     * as speed-limit items.
     */
    private ArrayList createPickerItems() {
        ArrayList<String> result = new ArrayList<String>();
        result.add(activity.getString(R.string.correction_no_camera));
        result.add(activity.getString(R.string.correction_wrong_direction));
        result.add(activity.getString(R.string.correction_wrong_position));
        result.add(activity.getString(R.string.correction_two_directions));
        result.add(activity.getString(R.string.correction_one_direction));
        result.add(activity.getString(R.string.correction_should_be_backward));
        result.add(activity.getString(R.string.correction_should_be_forward));
        result.add(activity.getString(R.string.correction_this_is_fake));
        result.add(activity.getString(R.string.correction_this_is_real));
        result.add(activity.getString(R.string.correction_this_is_cctv));
        result.add(activity.getString(R.string.correction_this_is_dangerous));
        result.add(activity.getString(R.string.correction_should_be_extra));
        result.add(activity.getString(R.string.correction_should_be_without_extra));
        result.add(activity.getString(R.string.correction_incorrect_model));
        int radarSpeed = 0;
        // i only counts 13 passes, and radarSpeed goes up by 10 each time. Index 14 gets 10, index
        // 15 gets 20, and index 26 gets 130.
        for (int i = 14; i < 27; i++) {
            radarSpeed = radarSpeed + 10;
            // Locale.UK fixes how the number is formatted, whatever the device locale is.
            result.add(String.format(Locale.UK, "%s %d", activity.getString(R.string.correction_correct_limit), radarSpeed));
        }
        return result;
    }

    /**
     * Maps a wheel index from createPickerItems to the kind sent to the server. Indices outside 0
     * to 26, such as -1 for typed-only text, give Undefined.
     */
    CameraCorrection.CorrectionKind getCorrectionKind(int selected) {
        switch (selected) {
            case 0:
                return CameraCorrection.CorrectionKind.Deleting;
            case 1:
                return CameraCorrection.CorrectionKind.Rotate;
            case 2:
                return CameraCorrection.CorrectionKind.Location;
            case 3:
                return CameraCorrection.CorrectionKind.BiDirection;
            case 4:
                return CameraCorrection.CorrectionKind.OneDirection;
            case 5:
            case 6:
                // Both directional items, indices 5 and 6, share one kind. Their text in the field
                // is what tells them apart.
                return CameraCorrection.CorrectionKind.ViceVersa;
            case 7:
            case 8:
            case 9:
            case 10:
                return CameraCorrection.CorrectionKind.Type;
            case 11:
                return CameraCorrection.CorrectionKind.SetAdditional;
            case 12:
                return CameraCorrection.CorrectionKind.ClearAdditional;
            case 13:
                return CameraCorrection.CorrectionKind.IncorrectModel;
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
            case 26:
                return CameraCorrection.CorrectionKind.RadarLimit;
            default:
                return CameraCorrection.CorrectionKind.Undefined;
        }
    }

    /**
     * Gives the extra label sent with a correction for some indices. For 14 to 26 it matches the
     * loop's speeds, so 14 gives "10" and 26 gives "130". Other indices, including -1, give an
     * empty string.
     */
    public static String getSpeedLabel(int selected) {
        switch (selected) {
            case 8:
            case 10:
                return "Stationary";
            case 14:
                return "10";
            case 15:
                return "20";
            case 16:
                return "30";
            case 17:
                return "40";
            case 18:
                return "50";
            case 19:
                return "60";
            case 20:
                return "70";
            case 21:
                return "80";
            case 22:
                return "90";
            case 23:
                return "100";
            case 24:
                return "110";
            case 25:
                return "120";
            case 26:
                return "130";
            case 9:
                return "Video";
            case 7:
                return "Dummy";
            default:
                return "";
        }
    }

    /**
     * Hides the view once the alpha animation ends. showView later sets alpha back to 1 before
     * showing it again.
     */
    private void fadeOut(View v) {
        AnimationHelper.animateAlpha(v, 0.5f, 0, new UIHelper.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                UIHelper.hide(v);
            }
        });
    }

    /**
     * The block, the arrow and the make-corrections button all act the same way.
     */
    private void onBlockClick(View v) {
        resetAndToggleBlock();
    }

    private void onCollapseClick(View v) {
        resetAndToggleBlock();
    }

    private void onMakeCorrectionsClick(View v) {
        resetAndToggleBlock();
    }

    private void onChooseClick(View v) {
        togglePicker();
    }

    private void onSendClick(View v) {
        sendCorrection();
    }

    private void onAddImageClick(View v) {
        pickImage();
    }

    private void onAddImageTextClick(View v) {
        pickImage();
    }

    /**
     * Returns true only for the Done action, which consumes it. Other actions go on to the default
     * handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(v);
            return true;
        }
        return false;
    }

    /**
     * Consumes only the Enter key-down. Other keys and the Enter key-up pass through.
     */
    private boolean onKeyPressed(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            hideKeyboard(v);
            return true;
        }
        return false;
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(v);
        }
    }

    /**
     * Sends only when no pick or upload is running and the field is not empty. The map object must
     * also exist, and its first coordinate supplies the nearest road's speed limit and the
     * geocoded address.
     */
    private void sendCorrection() {
        if (!pickingImage && correctionText.getText().length() != 0) {
            if (mapObject != null) {
                UIHelper.show(addImageButton);
                UIHelper.hide(imageProgress);
                UIHelper.hide(addImageText);
                MapObjectCoord object = mapObject.getCoords()[0];
                MapRoad road = NavigationEngine.nativeGetNearestRoad(object.getLon(), object.getLat());
                MapAddress address = NavigationEngine.nativeGeocodePoint(object.getLon(), object.getLat());
                CameraCorrection.CorrectionKind kind = getCorrectionKind(selectedIndex);
                String speed = getSpeedLabel(selectedIndex);
                UIHelper.show(sendProgress);
                sendButton.setText("");
                // The text is captured before the field is cleared below, so the failure callback
                // can put it back.
                final String text = correctionText.getText().toString();
                AppProfile.INSTANCE.
                    sendCorrection(activity, mapObject, text, address.getFullAddress(), road.getSpeedLimit(), kind, speed, pictureId, new AuthService.OnInvokeObserver() {
                        @Override
                        public void onInvokeSuccess() {
                            UIHelper.hide(sendProgress);
                            sendButton.setText(activity.getString(R.string.correction_send));
                            // The listener is told after a 500 ms delay. The delay applies only on
                            // success; a failure restores the button and the text and tells why.
                            MainThreadHandler.postDelayed(() -> eventListener.requestRoadObjectState(), 500);
                        }

                        @Override
                        public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                            UIHelper.hide(sendProgress);
                            sendButton.setText(activity.getString(R.string.correction_send));
                            correctionText.setText(text);
                            // The failure path passes the error code on to NetworkHelper to show
                            // to the user.
                            NetworkHelper.showAuthError(activity, errorCode);
                        }
                    });
                // This cleanup runs as soon as the request is issued, before any callback.
                // Clearing the field also sets pendingText to an empty string through the watcher.
                correctionText.setText("");
                setSendEnabled(false);
                selectedIndex = -1;
                pictureId = 0;
            }
        }
    }

    /**
     * A disabled button is also dimmed to 0.6 alpha, so its state can be seen.
     */
    private void setSendEnabled(boolean enable) {
        sendButton.setEnabled(enable);
        sendButton.setAlpha(enable ? 1.0f : 0.6f);
    }

    private void showView(View v) {
        v.setAlpha(1.0f);
        UIHelper.show(v);
    }

    /**
     * Expanding shows the content at full alpha. The add-image button is shown only when no pick
     * is running, and sending stays off unless a pick is running and text is already present.
     * Collapsing fades everything out and shrinks an open wheel.
     */
    private void setExpandedContent(boolean expanded) {
        if (expanded) {
            showView(sendButton);
            showView(chooseCorrectionsButton);
            showView(correctionInputLayout);
            showView(correctionText);
            showView(addImageFrame);
            if (!pickingImage) {
                showView(addImageButton);
            }
            correctionsPicker.setAlpha(1.0f);
            if (pickingImage) {
                if (correctionText.getText().length() > 0){
                    setSendEnabled(true);
                } else {
                    setSendEnabled(false);
                }
            } else {
                setSendEnabled(false);
            }
        } else {
            fadeOut(sendButton);
            fadeOut(chooseCorrectionsButton);
            fadeOut(correctionInputLayout);
            fadeOut(correctionText);
            fadeOut(addImageFrame);
            fadeOut(addImageButton);
            fadeOut(correctionsPicker);
            chooseCorrectionsButton.setText(activity.getString(R.string.correction_choose));
            // The wheel's height is animated to 0 only if it was open. pickerOpen is cleared
            // either way.
            if (pickerOpen) AnimationHelper.animateViewHeight(correctionsPicker, 0, new UIHelper.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    UIHelper.hide(correctionsPicker);
                }
            });
            pickerOpen = false;
        }
    }

    /**
     * When the block is open, closing it through a click also drops the photo state, the pending
     * text and the field. Reopening after a pick skips this by calling toggleBlock directly.
     */
    private void resetAndToggleBlock() {
        if (collapsed) {
            pickingImage = false;
            pendingText = null;
            pictureId = 0;
            UIHelper.hide(addImageText);
            UIHelper.hide(imageProgress);
            correctionText.setText("");
        }
        toggleBlock();
    }

    private void toggleBlock() {
        // Animates to the expanded height when the flag is still false and to the collapsed height
        // otherwise. The flag is flipped right after.
        AnimationHelper.animateHeight(blockLayout, collapsed ? UIHelper.getDimension(activity, R.dimen.card_collapsed_item_height) : UIHelper.getDimension(activity, R.dimen.card_expanded_correction_item_height), null);
        boolean finishOpened = collapsed;
        collapsed = !collapsed;
        // The two angle arguments swap between 0 and 180 with the direction of the toggle.
        AnimationHelper.animateRotation(collapseArrow, !finishOpened ? 0 : 180, finishOpened ? 0 : 180, new UIHelper.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the flip, true means the block has just opened, so its content is shown
                // only once the arrow animation has finished.
                if (collapsed) setExpandedContent(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // When closing, the content starts fading as the arrow starts turning.
                if (!collapsed) setExpandedContent(false);
            }
        });
    }

    /**
     * Clears the shared pick state and puts the add-image controls back to their idle look. The
     * field's text is left as it is.
     */
    public void reset() {
        pickingImage = false;
        pendingText = null;
        pictureId = 0;
        UIHelper.show(addImageButton);
        UIHelper.hide(imageProgress);
        UIHelper.hide(addImageText);
    }

    /**
     * Uses the given view's window token, so it works for whichever view currently holds input.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * A null path counts as a cancelled pick and resets the state. Otherwise the progress spinner
     * replaces the button while the upload runs.
     */
    public void uploadImage(String adressPhoto) {
        if (adressPhoto == null) {
            reset();
            return;
        }
        UIHelper.hide(addImageButton);
        UIHelper.show(imageProgress);
        UIHelper.hide(addImageText);
        // Passed to uploadPicture to be filled in. Only its first element is used as the photo id.
        List<Long> picturesId = new ArrayList<>();
        AppProfile.INSTANCE.
            uploadPicture(adressPhoto, picturesId, new AuthService.OnInvokeObserver() {
                @Override
                public void onInvokeSuccess() {
                    UIHelper.hide(addImageButton);
                    UIHelper.hide(imageProgress);
                    UIHelper.show(addImageText);
                    // If the call returned no id, pictureId keeps its earlier value, which
                    // pickImage set to 0.
                    if (!picturesId.isEmpty()) {
                        pictureId = picturesId.get(0);
                    }
                    // The picked file is deleted after both success and failure. Clearing
                    // pickingImage then lets sendCorrection go ahead.
                    deleteImageFile(adressPhoto);
                    pickingImage = false;
                    pendingText = null;
                }

                @Override
                public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                    UIHelper.show(addImageButton);
                    UIHelper.hide(imageProgress);
                    UIHelper.hide(addImageText);
                    deleteImageFile(adressPhoto);
                    pickingImage = false;
                    pendingText = null;
                }
            });
    }

    @Override
    public void onMediaPicked(String path) {
        uploadImage(path);
    }
}
