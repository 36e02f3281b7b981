/*
 * Drives the six add-object map buttons, one stationary-camera button and five live-object
 * buttons, all sharing one AddObjectListener. A tap on a button that is not spread out spreads all
 * buttons and at once adds an object of that button's type through NavigationEngine. A tap on
 * another button while they are spread swaps the just-added object for that type and saves that
 * button as the new default. A tap on a selected button opens the editor for the last added
 * object. MainThreadHandler timers return the buttons to their resting layout and, after 6000 ms,
 * pass the added object to AppProfile unless it was cleared first.
 */
package com.norbetra.antiradar.view;

import android.view.View;
import android.widget.Toast;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.widget.menu.ButtonInPosition;

import unnamed.MainThreadHandler;

public class AddObjectsView implements ButtonInPosition.OnFadeControlObserver {

    /**
     * Camera index 0 sits at PositionSixth; live indices 1 to 5 match PositionFirst to
     * PositionFifth. These indices are the ones typeForIndex and Setting.getDefaultAddButton use,
     * so at rest only the button whose index equals the saved default is shown.
     */
    private final ButtonAdd cameraButton;
    private final ButtonAdd liveAccidentButton;
    private final ButtonAdd liveInformationButton;
    private final ButtonAdd liveWorksButton;
    private final ButtonAdd liveSpeedCameraButton;
    private final ButtonAdd liveTrafficPostButton;

    /**
     * A single listener serves all six buttons; each ButtonAdd stores itself in it just before
     * forwarding a click, so buttonAdd names the button being tapped.
     */
    public AddObjectListener listener = new AddObjectListener();
    final MainActivity activity;
    /**
     * Object added by the last tap, held until clearCurrentObject drops it; timeoutAction reads it
     * but does not clear it.
     */
    private MapObject currentObject;

    // hands the last added object over to the profile once the delay has passed
    private final Runnable timeoutAction = new Runnable() {
        @Override
        public void run() {
            // Null when an edit or a replacing tap came within the delay, so nothing is reported.
            // For cameras the engine's last speed camera is fetched at run time instead of using
            // the stored object.
            if (currentObject != null) {
                if (currentObject.isUserCamera()) {
                    AppProfile.INSTANCE.handleAddedCamera(NavigationEngine.nativeGetLastSpeedCameraObject());
                } else if (currentObject.isLiveObject()) {
                    AppProfile.INSTANCE.handleAddedLiveObject(activity, currentObject);
                }
            }
        }
    };

    /**
     * Posted by collapseButtons with ButtonAdd.timeoutMillis (10000 ms), so spread buttons return
     * by themselves if nothing else is tapped.
     */
    private final Runnable refreshAction = new Runnable() {
        @Override
        public void run() {
            animateButtonsToDefault();
        }
    };

    public AddObjectsView(final MainActivity activity) {
        this.activity = activity;
        View buttonsView = activity.findViewById(R.id.map_controls);
        View controlView;
        controlView = buttonsView.findViewById(R.id.control_add_camera);
        // The index argument picks the object type through ButtonAdd.typeForIndex, and the
        // position picks the offset the button spreads to; live is false, so every button starts
        // with its type icon.
        cameraButton = new ButtonAdd(activity, controlView, this.listener, false, 0, ButtonAdd.AddObjectButtonPosition.PositionSixth);
        controlView = buttonsView.findViewById(R.id.control_add_live_road_accident);
        liveAccidentButton = new ButtonAdd(activity, controlView, this.listener, false, 5, ButtonAdd.AddObjectButtonPosition.PositionFifth);
        controlView = buttonsView.findViewById(R.id.control_add_live_road_information);
        liveInformationButton = new ButtonAdd(activity, controlView, this.listener, false, 4, ButtonAdd.AddObjectButtonPosition.PositionFourth);
        controlView = buttonsView.findViewById(R.id.control_add_live_road_works);
        liveWorksButton = new ButtonAdd(activity, controlView, this.listener, false, 3, ButtonAdd.AddObjectButtonPosition.PositionThird);
        controlView = buttonsView.findViewById(R.id.control_add_live_speed_camera);
        liveSpeedCameraButton = new ButtonAdd(activity, controlView, this.listener, false, 2, ButtonAdd.AddObjectButtonPosition.PositionSecond);
        controlView = buttonsView.findViewById(R.id.control_add_live_traffic_post);
        liveTrafficPostButton = new ButtonAdd(activity, controlView, this.listener, false, 1, ButtonAdd.AddObjectButtonPosition.PositionFirst);

        // Only the button matching the saved default is shown, so the controls start gathered.
        updateButtonVisibility();
    }

    /**
     * Routes a tap by two flags of the tapped button: selected, meaning it just added an object,
     * and animating, meaning the buttons are spread.
     */
    public class AddObjectListener extends ButtonAddListener {

        ButtonAdd buttonAdd;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.appearControls();
                SystemHelper.onUserInteraction();
                // Selected lasts timeoutMillis after an add, so a second tap within that time
                // edits the object instead of adding another.
                if (buttonAdd.isSelected()) {
                    // currently selected need to edit
                    buttonAdd.setSelectedTimed(false);

                    if (buttonAdd.isLiveObject()) {
                        NavigationEngine.nativeEditLastAddedLiveObject();
                    } else {
                        NavigationEngine.nativeEditLastAddedCamera();
                    }

                    // clearCurrentObject cancels timeoutAction, so the edited object is not
                    // reported to AppProfile as well.
                    getOwner().showEditor(buttonAdd.isLiveObject());
                    clearCurrentObject();
                    animateButtonsToDefault();
                } else {
                    // not selected, so start selection for current button
                    MapObject added = null;
                    if (buttonAdd.isLiveObject()) {
                        // buttons are expanded, so an object was already added on expansion
                        if (buttonAdd.isAnimating()) {

                            // The object added by the spreading tap came from whichever button was
                            // default, so it is a camera only when the camera button is default;
                            // otherwise the live object's type is changed in place.
                            if (getOwner().cameraButton.isDefault()) {
                                // the object added on expansion is a speed camera,
                                // replace it with a live object
                                clearCurrentObject();
                                NavigationEngine.nativeRemoveLastAddedSpeedCamera();
                                added = NavigationEngine.nativeAddLiveObjectInMotion(buttonAdd.getTypeId());
                                // A rejected replacement is never tracked; rejectIfInMotion
                                // already schedules the return to the resting layout.
                                if (rejectIfInMotion(added))
                                    return;
                                setCurrentObject(added);
                            } else {
                                NavigationEngine.nativeUpdateLastLiveObject(buttonAdd.getTypeId());
                                setCurrentObject(NavigationEngine.nativeGetLastLiveObject());
                            }

                            // Saving first makes animateButtonsToDefault leave this button as the
                            // visible one.
                            buttonAdd.saveDefault();
                            animateButtonsToDefault();
                        } else {
                            // Buttons not spread: this one tap spreads them and adds the object.
                            collapseButtons();
                            added = NavigationEngine.nativeAddLiveObjectInMotion(buttonAdd.getTypeId());
                            if (rejectIfInMotion(added))
                                return;
                            setCurrentObject(added);
                        }
                        buttonAdd.setSelectedTimed(true);
                    } else {
                        // When the camera button is itself the default, its animateToPosition
                        // returns early, so its animating flag stays false and a repeat tap on it
                        // takes the else path, spreading again and adding another camera.
                        if (buttonAdd.isAnimating()) {
                            // currently animating, need to return other buttons back
                            buttonAdd.saveDefault();
                            // Removes whichever kind of object the spreading tap added before the
                            // camera is added; a null currentObject is treated as a camera.
                            if (currentObject != null && currentObject.isLiveObject()) {
                                clearCurrentObject();
                                NavigationEngine.nativeRemoveLastLiveObject();
                            } else {
                                clearCurrentObject();
                                NavigationEngine.nativeRemoveLastAddedSpeedCamera();
                            }
                            animateButtonsToDefault();
                        } else {
                            collapseButtons();
                        }
                        added = NavigationEngine.nativeAddCameraInMotion(buttonAdd.getTypeId());
                        // Missing or empty coords mean the engine did not place the camera;
                        // setting direction to -1 makes rejectIfInMotion show its message and
                        // restore the buttons.
                        if (added.getCoords() != null && added.getCoords().length > 0) {
                            setCurrentObject(added);
                            buttonAdd.setSelectedTimed(true);
                        } else {
                            added.setDir(-1);
                            rejectIfInMotion(added);
                        }
                    }
                }
            }
        };

        @Override
        public View.OnClickListener getListener() {
            return listener;
        }

        @Override
        public void setButton(ButtonAdd buttonAdd) {
            this.buttonAdd = buttonAdd;
        }

        final AddObjectsView getOwner() {
            return AddObjectsView.this;
        }

    }

    /**
     * Cancelling refreshAction first keeps a manual return and the 10000 ms timer from both
     * running. Each button goes back home and fades out unless its index is the default.
     */
    private void animateButtonsToDefault() {
        MainThreadHandler.removeCallbacks(refreshAction);

        int defaultButton = Setting.getDefaultAddButton();

        cameraButton.animateOut(defaultButton);
        liveAccidentButton.animateOut(defaultButton);
        liveInformationButton.animateOut(defaultButton);
        liveWorksButton.animateOut(defaultButton);
        liveSpeedCameraButton.animateOut(defaultButton);
        liveTrafficPostButton.animateOut(defaultButton);
    }

    /**
     * Each button moves to its spread offset; refreshAction brings them back after timeoutMillis
     * unless animateButtonsToDefault runs first and cancels it.
     */
    private void collapseButtons() {
        cameraButton.animateToPosition();
        liveAccidentButton.animateToPosition();
        liveInformationButton.animateToPosition();
        liveWorksButton.animateToPosition();
        liveSpeedCameraButton.animateToPosition();
        liveTrafficPostButton.animateToPosition();

        MainThreadHandler.postDelayed(refreshAction, ButtonAdd.timeoutMillis);
    }

    /**
     * A negative direction from the engine counts as rejection: the message is shown, the buttons
     * return after 700 ms, and true tells the caller to stop. Example: dir -1 gives true, dir 0
     * gives false.
     */
    private boolean rejectIfInMotion(MapObject obj) {
        double dir = obj.getDir();
        if (dir < 0) {
            Toast.makeText(activity, R.string.add_camera_in_motion, Toast.LENGTH_LONG).show();
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateButtonsToDefault();
                }
            }, 700);
            return true;
        }
        return false;
    }

    /**
     * A null argument only forgets the object; a pending timeoutAction stays posted but finds null
     * and does nothing. A non-null argument restarts the 6000 ms report, so at most one report is
     * pending.
     */
    void setCurrentObject(MapObject o) {
        if (o == null) {
            currentObject = null;
            return;
        } else {
            clearCurrentObject();
            currentObject = o;
            MainThreadHandler.postDelayed(timeoutAction, 6000);
        }
    }

    void clearCurrentObject() {
        MainThreadHandler.removeCallbacks(timeoutAction);
        currentObject = null;
    }

    public void hideAllButtons() {
        cameraButton.setVisible(false);
        liveAccidentButton.setVisible(false);
        liveInformationButton.setVisible(false);
        liveWorksButton.setVisible(false);
        liveTrafficPostButton.setVisible(false);
        liveSpeedCameraButton.setVisible(false);
    }

    /**
     * Leaves the camera button as it is; setCameraButtonVisible controls that one separately.
     */
    public void hideLiveButtons() {
        liveAccidentButton.setVisible(false);
        liveInformationButton.setVisible(false);
        liveWorksButton.setVisible(false);
        liveTrafficPostButton.setVisible(false);
        liveSpeedCameraButton.setVisible(false);
    }

    public void setCameraButtonVisible(boolean pIsVis) {
        cameraButton.setVisible(pIsVis);
    }

    /**
     * Each button checks the default index against its own, so only the button with that index
     * stays visible.
     */
    public void updateButtonVisibility() {
        int defaultButton = Setting.getDefaultAddButton();

        cameraButton.setVisibleForIndex(defaultButton);
        liveTrafficPostButton.setVisibleForIndex(defaultButton);
        liveSpeedCameraButton.setVisibleForIndex(defaultButton);
        liveInformationButton.setVisibleForIndex(defaultButton);
        liveWorksButton.setVisibleForIndex(defaultButton);
        liveAccidentButton.setVisibleForIndex(defaultButton);
    }

    void showEditor(boolean pLive) {
        activity.showEditorView(false, pLive, false);
        activity.updateEditorView();
    }

    /**
     * Only the camera button follows the shared fade cycle; the live buttons keep their alpha.
     */
    @Override
    public void onAppear() {
        cameraButton.onAppear();
    }

    @Override
    public void onFade() {
        cameraButton.onFade();
    }

}
