/*
 * Runs the map editor overlay used to place or adjust a speed camera or live object. It has a top
 * panel with a coordinate field and save/cancel buttons, plus three wheel pickers for object type,
 * speed limit and map rotation. The constructor inflates the layout, parks every piece off-screen
 * and wires picker scrolls straight into NavigationEngine native setters. show records the mode
 * flags, lays views out for the current orientation and slides them in, while refreshFromMap
 * copies the pinned object's state and the map center back into the pickers and texts. Save,
 * cancel and hideIfShown all end in animateHide, which slides pieces back out and hides the root
 * once the top panel finishes.
 */
package com.norbetra.antiradar.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import com.norbetra.antiradar.util.AngleHelper;
import unnamed.ThemeHelper;

public class EditorView {
	/**
	 * Layout constants here are in dp; every use passes them through dpToPx before a view sees
	 * them.
	 */
	private static int margin = 60;
	private static int gap = 2;
	private static int narrowButtonWidth = 120;
	private static int wideButtonWidth = 100;
	private static int buttonOffset = 40;
	private static long animDuration = 300;
	/**
	 * Number of speed-limit labels, 10 apart, so the limit picker runs from 0 to 190.
	 */
	private static int speedLimitCount = 20;
	/**
	 * Number of angle labels, 2 degrees apart, so the angle picker runs from 0° to 358°.
	 */
	private static int angleCount = 180;
	private static int topPanelHeight = 100;
	/**
	 * Screen metrics are held in dp, converted from pixels by computeScreenSize.
	 */
	private int systemBarHeight;
	private boolean isLandscape;
	/**
	 * Captured by show; save and cancel use it to switch follow-road navigation back on after
	 * editing.
	 */
	private boolean followRoadMode;
	private boolean isBackFacing;
	private boolean isNewObject;
	private boolean mapCentered;
	/**
	 * Last object length seen by refreshFromMap; 0 means no length recorded yet.
	 */
	private int lastLength;
	private Activity activity;
	/**
	 * Icon maps filled once in the constructor and handed to UIHelper.loadIconDrawable when picker
	 * lists are built.
	 */
	private Map cameraIcons;
	private Map largeIcons;
	private View rootView;
	private View topPanel;
	private TextView coordInput;
	private TextView infoText;
	private TextView saveButton;
	private TextView cancelButton;
	private WheelPicker objectPicker;
	private WheelPicker limitPicker;
	private WheelPicker anglePicker;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Chooses live-object or speed-camera handling in cancelEdit and updateInfoText, and which
	 * icon list show puts in the object picker.
	 */
	private boolean isLiveObject;

	/**
	 * Builds and wires the overlay once, leaving it hidden until show is called.
	 */
	public EditorView(Activity activity) {
		this.activity = activity;
		this.rootView = activity.findViewById(R.id.cam_position);
		// If the id still names a ViewStub, inflating it replaces rootView with the real layout.
		ViewStub stub = (ViewStub) activity.findViewById(R.id.cam_position);
		if (stub != null) rootView = stub.inflate();
		// With no view under that id, the constructor stops here and the remaining view fields
		// stay null.
		if (this.rootView == null) return;
		computeScreenSize();
		cameraIcons = UIHelper.loadCameraIcons(activity, 1, 2);
		largeIcons = UIHelper.loadLargeIcons(activity, 1, 2);
		topPanel = rootView.findViewById(R.id.top_panel);
		topPanel.getLayoutParams().height = dpToPx(topPanelHeight);
		// The panel starts above the top edge: a 100 dp panel at Y of -(100 - 4) = -96 dp.
		topPanel.setY(dpToPx(-topPanelHeight + gap * 2));
		UIHelper.hideView(topPanel);
		// Save commits through saveAndClose; cancel discards through cancelEdit.
		rootView.findViewById(R.id.save).setOnClickListener(view -> saveAndClose(activity, view));
		rootView.findViewById(R.id.cancel).setOnClickListener(view -> cancelEdit(view));
		UIHelper.setupPanel(rootView);
		coordInput = findCoordInput(rootView);
		// A phone-style input type brings up a numeric keypad for typing the coordinate pair.
		coordInput.setInputType(InputType.TYPE_CLASS_PHONE);
		coordInput.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int end, int lengthAfter) {
			}
		});
		coordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Pressing Done on the keyboard jumps the map to the typed coordinates and
				// consumes the action; other actions fall through.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					moveToCoordinates();
					return true;
				}
				return false;
			}
		});
		coordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Losing focus closes the soft keyboard that the field opened.
				if (!hasFocus) {
					hideKeyboard(view);
				}
			}
		});
		((ImageButton) rootView.findViewById(R.id.position_button)).setOnClickListener(view -> onPositionClick(view));
		infoText = rootView.findViewById(R.id.info);
		saveButton = rootView.findViewById(R.id.save);
		cancelButton = rootView.findViewById(R.id.cancel);
		// The whole overlay starts hidden; show makes it visible.
		UIHelper.hideView(rootView);
		objectPicker = rootView.findViewById(R.id.objectPicker);
		objectPicker.setCyclic(true);
		objectPicker.setCurved(true);
		objectPicker.setFadingEdgeEnabled(true);
		objectPicker.setIndicatorEnabled(true);
		// Parked left of the screen at -(60 + 4) = -64 dp so show can slide it in from the side.
		objectPicker.setX(dpToPx(-margin - gap * 2));
		objectPicker.setY(objectPickerY());
		UIHelper.hideView(objectPicker);
		objectPicker.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
			@Override
			public void onWheelScrollStateChanged(int state) {}

			@Override
			public void onWheelScrolled(int offset) {}

			@Override
			public void onWheelScrolledPosition(int position) {
				// The position is an index into the icon list that show installs, passed unchanged
				// to the engine as the camera type.
				NavigationEngine.nativeSetEditingCameraType(position);
				refreshInfoText(EditorView.this);
			}

			@Override
			public void onWheelSelected(int position) {
				NavigationEngine.nativeSetEditingCameraType(position);
				refreshInfoText(EditorView.this);
			}
		});
		limitPicker = rootView.findViewById(R.id.limitPicker);
		limitPicker.setCyclic(true);
		limitPicker.setCurved(true);
		limitPicker.setFadingEdgeEnabled(true);
		// Labels come from buildSpeedLimitLabels, so position p stands for a limit of p * 10.
		limitPicker.setData(buildSpeedLimitLabels(rootView.getContext()));
		limitPicker.setIndicatorEnabled(true);
		// Parked right of the screen at screenWidth + 64 dp.
		limitPicker.setX(dpToPx(screenWidth + margin + gap * 2));
		limitPicker.setY(limitPickerY());
		UIHelper.hideView(limitPicker);
		limitPicker.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
			@Override
			public void onWheelScrollStateChanged(int state) {}

			@Override
			public void onWheelScrolled(int offset) {}

			@Override
			public void onWheelScrolledPosition(int position) {}

			@Override
			public void onWheelSelected(int position) {
				// Only a settled selection sets the limit; position 6 sends 60.
				NavigationEngine.nativeSetEditingCameraSpeedLimit(position * 10);
			}
		});
		anglePicker = rootView.findViewById(R.id.anglePicker);
		anglePicker.setCyclic(true);
		anglePicker.setCurved(true);
		anglePicker.setFadingEdgeEnabled(true);
		anglePicker.setData(buildAngleLabels());
		anglePicker.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		// Text is drawn at 90% of the vertical wheel picker text size.
		anglePicker.setTextSize((int) (rootView.getResources().getDimension(R.dimen.wheel_picker_ver_text_size) * 0.9f));
		anglePicker.setIndicatorEnabled(true);
		anglePicker.setX(anglePickerX());
		// Parked below the bottom edge at screenHeight + 64 dp.
		anglePicker.setY(dpToPx(screenHeight + margin + gap * 2));
		UIHelper.hideView(anglePicker);
		anglePicker.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
			@Override
			public void onWheelScrollStateChanged(int state) {}

			@Override
			public void onWheelScrolled(int offset) {}

			@Override
			public void onWheelScrolledPosition(int position) {
				// Position p is the label p * 2 degrees, shifted by 180 before rotating: position
				// 90 ("180°") rotates to 0, position 0 to -180.
				NavigationEngine.nativeRotateMap((float) (position * 2) - 180.0f);
			}

			@Override
			public void onWheelSelected(int position) {
				NavigationEngine.nativeRotateMap((float) (position * 2) - 180.0f);
			}
		});
	}

	/**
	 * Reads the default display's pixel size and stores it in dp, so later layout math stays in
	 * dp.
	 */
	private void computeScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = pxToDp(metrics.widthPixels);
		screenHeight = pxToDp(metrics.heightPixels);
		systemBarHeight = pxToDp(UIHelper.getSystemBarHeight(activity));
		// set when the screen is wider than it is tall
		isLandscape = screenWidth > screenHeight;
	}

	/**
	 * Commits the pinned object, persists it to the profile, then slides the overlay away. A
	 * pinned live object is checked first, so it wins if both are pinned; with neither pinned only
	 * the hide runs.
	 */
	private void saveAndClose(Activity activity, View view) {
		if (NavigationEngine.nativeIsLiveObjectPinned()) {
			NavigationEngine.nativeUnpinAndSaveEditedObject();
			if (followRoadMode) NavigationEngine.nativeSetNavigationFollowRoadMode();
			AppProfile.INSTANCE.saveLiveObject(activity, NavigationEngine.nativeGetLastLiveObject());
		} else if (NavigationEngine.nativeIsMapObjectPinned()) {
			NavigationEngine.nativeUnpinAndSaveEditedObject();
			if (followRoadMode) NavigationEngine.nativeSetNavigationFollowRoadMode();
			AppProfile.INSTANCE.saveSpeedCamera(NavigationEngine.nativeGetLastSpeedCameraObject());
		}
		animateHide();
	}

	/**
	 * Unpins and hides first, then for an object created by this edit session removes the most
	 * recently added live object or speed camera.
	 */
	private void cancelEdit(View view) {
		unpinAndHide();
		if (followRoadMode) NavigationEngine.nativeSetNavigationFollowRoadMode();
		if (isNewObject) {
			if (isLiveObject) {
				NavigationEngine.nativeRemoveLastLiveObject();
			} else {
				NavigationEngine.nativeRemoveLastAddedSpeedCamera();
			}
		}
	}

	private void onPositionClick(View view) {
		moveToCoordinates();
	}

	/**
	 * Cameras are named by record subtype and live objects by record type, each read from the
	 * engine's currently pinned object.
	 */
	private void updateInfoText() {
		if (isLiveObject) {
			MapObject object = NavigationEngine.nativeGetPinnedLiveObject();
			infoText.setText(UIHelper.getLiveObjectTypeName(activity, object.getRecordType(), true));
		} else {
			MapObject object = NavigationEngine.nativeGetPinnedSpeedCamera();
			infoText.setText(UIHelper.getCameraTypeName(activity, object.getRecordSubType(), true));
		}
	}

	/**
	 * Static accessors let the anonymous listener and animation callbacks reach this instance's
	 * members.
	 */
	static View getRootView(EditorView view) {
		return view.rootView;
	}

	static void refreshInfoText(EditorView view) {
		view.updateInfoText();
	}

	/**
	 * Night mode uses a lighter picker curtain (alpha 20 instead of 50) and a themed angle-label
	 * color.
	 */
	private void applyNightMode() {
		boolean nightMode = NavigationEngine.nativeIsNight();
		anglePicker.setTextColor(ThemeHelper.getPickerTextColor(nightMode));
		limitPicker.setCurtainAlpha(nightMode ? 20 : 50);
		objectPicker.setCurtainAlpha(nightMode ? 20 : 50);
		anglePicker.setCurtainAlpha(nightMode ? 20 : 50);
	}

	/**
	 * Re-measures the screen first, since the orientation may have changed since the constructor
	 * ran, then sizes and places buttons and pickers for landscape or portrait.
	 */
	private void relayoutViews() {
		computeScreenSize();
		saveButton.setY(dpToPx(gap * 2));
		// Cancel sits at the panel bottom: 100 - 40 - 4 = 56 dp down.
		cancelButton.setY(dpToPx(topPanelHeight - buttonOffset - gap * 2));
		infoText.setX(dpToPx(gap * 4));
		infoText.setY(dpToPx(gap));
		infoText.getLayoutParams().width = dpToPx(230);
		if (isLandscape) {
			saveButton.getLayoutParams().width = dpToPx(wideButtonWidth);
			// Buttons are right-aligned: on an 800 dp wide landscape screen the X is 800 - 100 - 2
			// = 698 dp.
			saveButton.setX(dpToPx(screenWidth - wideButtonWidth - gap));
			cancelButton.getLayoutParams().width = dpToPx(wideButtonWidth);
			cancelButton.setX(dpToPx(screenWidth - wideButtonWidth - gap));
			int height = objectPickerHeight();
			objectPicker.getLayoutParams().height = dpToPx(height);
			objectPicker.setVisibleItemCount(8);
			anglePicker.getLayoutParams().width = dpToPx(screenWidth - 116);
			// The landscape limit picker takes the height left below the panel after the gaps, a
			// 230 dp block and one margin.
			height = screenHeight - topPanelHeight - gap * 6 - 230 - margin;
			limitPicker.getLayoutParams().height = dpToPx(height);
			limitPicker.setVisibleItemCount(7);
		} else {
			saveButton.getLayoutParams().width = dpToPx(narrowButtonWidth);
			saveButton.setX(dpToPx(screenWidth - narrowButtonWidth - gap));
			cancelButton.getLayoutParams().width = dpToPx(narrowButtonWidth);
			cancelButton.setX(dpToPx(screenWidth - narrowButtonWidth - gap));
			int height = objectPickerHeight();
			objectPicker.getLayoutParams().height = dpToPx(height);
			objectPicker.setVisibleItemCount(5);
			// In portrait the angle picker spans the width minus both margins and 164 dp: a 400 dp
			// screen gives 400 - 120 - 164 = 116 dp.
			anglePicker.getLayoutParams().width = dpToPx(screenWidth - margin * 2 - 164);
			limitPicker.getLayoutParams().height = dpToPx(height);
			limitPicker.setVisibleItemCount(5);
		}
		applyNightMode();
	}

	/**
	 * The coordinate EditText lives inside the TextInputLayout, so the lookup goes through the
	 * layout first.
	 */
	private static EditText findCoordInput(View view) {
		TextInputLayout layout = view.findViewById(R.id.custom_input);
		return layout.findViewById(R.id.input);
	}

	/**
	 * Landscape puts the angle picker at the left edge; portrait indents it by two margins.
	 */
	private int anglePickerX() {
		return dpToPx(isLandscape ? gap : margin * 2 + gap);
	}

	/**
	 * Places the angle picker just below the object picker: a portrait 800 dp screen gives 602 +
	 * 100 + 8 = 710 dp.
	 */
	private int anglePickerTargetY() {
		return dpToPx(objectPickerHeight() + topPanelHeight + gap * 4);
	}

	/**
	 * Builds labels "0°", "2°", ... "358°"; Locale.ENGLISH keeps the digits ASCII whatever the
	 * device locale.
	 */
	private ArrayList buildAngleLabels() {
		ArrayList labels = new ArrayList();
		for (int i = 0; i < angleCount; i++) {
			labels.add(String.format(Locale.ENGLISH, "%d°", i * 2));
		}
		return labels;
	}

	/**
	 * Uses the application's resources, so conversion does not depend on the activity.
	 */
	private int dpToPx(int value) {
		return (int) SystemHelper.dpToPx(NavApplication.get().getResources(), value);
	}

	private static Drawable getIconDrawable(Context context, String key, Map icons) {
		return UIHelper.loadIconDrawable(context, key, icons);
	}

	/**
	 * Returns the 21 camera category icons in a fixed order, without backshot variants.
	 */
	public static ArrayList getCameraIcons(Context context, Map drawables) {
		return new ArrayList(Arrays.asList(
				getIconDrawable(context, "hz_cat_stationary_camera", drawables),
				getIconDrawable(context, "hz_cat_red_light_control_camera", drawables),
				getIconDrawable(context, "hz_cat_control_camera", drawables),
				getIconDrawable(context, "hz_cat_fake_camera", drawables),
				getIconDrawable(context, "hz_cat_mobile_camera", drawables),
				getIconDrawable(context, "hz_cat_mobile_post", drawables),
				getIconDrawable(context, "hz_cat_builtin_camera", drawables),
				getIconDrawable(context, "hz_cat_pair_start_camera", drawables),
				getIconDrawable(context, "hz_cat_pair_end_camera", drawables),
				getIconDrawable(context, "hz_cat_truck_control_camera", drawables),
				getIconDrawable(context, "hz_cat_parking_control", drawables),
				getIconDrawable(context, "hz_cat_variety_camera", drawables),
				getIconDrawable(context, "hz_cat_video_control_camera", drawables),
				getIconDrawable(context, "hz_cat_antivandal_box", drawables),
				getIconDrawable(context, "hz_cat_cruising_control", drawables),
				getIconDrawable(context, "hz_cat_quadrocopter", drawables),
				getIconDrawable(context, "hz_cat_truck_mobile_camera", drawables),
				getIconDrawable(context, "hz_cat_truck_inspection", drawables),
				getIconDrawable(context, "hz_cat_truck_weight", drawables),
				getIconDrawable(context, "hz_cat_truck_weight_mobile", drawables),
				getIconDrawable(context, "hz_cat_truck_weight_size", drawables))
		);
	}

	/**
	 * Each label comes from UIHelper for the value i * 10, giving 20 items from 0 to 190.
	 */
	public static ArrayList buildSpeedLimitLabels(Context context) {
		ArrayList limits = new ArrayList();
		for (int i = 0; i < speedLimitCount; i++) {
			limits.add(UIHelper.getSpeedLimitItem(context, i * 10));
		}
		return limits;
	}

	/**
	 * Landscape puts the limit picker at the right edge; portrait moves it 164 dp further in.
	 */
	private int limitPickerX() {
		return dpToPx(isLandscape ? (screenWidth - margin - gap * 2) : (screenWidth - margin - 164));
	}

	private int limitPickerY() {
		return dpToPx(topPanelHeight + gap);
	}

	private Drawable getLargeIcon(String key) {
		return UIHelper.loadIconDrawable(rootView.getContext(), key, largeIcons);
	}

	/**
	 * The five large icons used for live objects; their order is the index the object picker
	 * reports.
	 */
	private ArrayList getLargeIconList() {
		return new ArrayList(Arrays.asList(
				getLargeIcon("img_road_accident_large"),
				getLargeIcon("img_road_works_large"),
				getLargeIcon("img_mobile_post_large"),
				getLargeIcon("img_road_information_large"),
				getLargeIcon("img_mobile_camera_large")
		));
	}

	/**
	 * Same categories as getCameraIcons, but each type except the mobile post is followed by its
	 * backshot variant, giving 41 entries.
	 */
	public static ArrayList getCameraIconsWithBackshots(Context context, Map drawables) {
		return new ArrayList(Arrays.asList(
				getIconDrawable(context, "hz_cat_stationary_camera", drawables),
				getIconDrawable(context, "hz_cat_stationary_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_red_light_control_camera", drawables),
				getIconDrawable(context, "hz_cat_red_light_control_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_control_camera", drawables),
				getIconDrawable(context, "hz_cat_control_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_fake_camera", drawables),
				getIconDrawable(context, "hz_cat_fake_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_mobile_camera", drawables),
				getIconDrawable(context, "hz_cat_mobile_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_mobile_post", drawables),
				getIconDrawable(context, "hz_cat_builtin_camera", drawables),
				getIconDrawable(context, "hz_cat_builtin_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_pair_start_camera", drawables),
				getIconDrawable(context, "hz_cat_pair_start_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_pair_end_camera", drawables),
				getIconDrawable(context, "hz_cat_pair_end_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_truck_control_camera", drawables),
				getIconDrawable(context, "hz_cat_truck_control_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_parking_control", drawables),
				getIconDrawable(context, "hz_cat_parking_control_backshot", drawables),
				getIconDrawable(context, "hz_cat_variety_camera", drawables),
				getIconDrawable(context, "hz_cat_variety_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_video_control_camera", drawables),
				getIconDrawable(context, "hz_cat_video_control_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_antivandal_box", drawables),
				getIconDrawable(context, "hz_cat_antivandal_box_backshot", drawables),
				getIconDrawable(context, "hz_cat_cruising_control", drawables),
				getIconDrawable(context, "hz_cat_cruising_control_backshot", drawables),
				getIconDrawable(context, "hz_cat_quadrocopter", drawables),
				getIconDrawable(context, "hz_cat_quadrocopter_backshot", drawables),
				getIconDrawable(context, "hz_cat_truck_mobile_camera", drawables),
				getIconDrawable(context, "hz_cat_truck_mobile_camera_backshot", drawables),
				getIconDrawable(context, "hz_cat_truck_inspection", drawables),
				getIconDrawable(context, "hz_cat_truck_inspection_backshot", drawables),
				getIconDrawable(context, "hz_cat_truck_weight", drawables),
				getIconDrawable(context, "hz_cat_truck_weight_backshot", drawables),
				getIconDrawable(context, "hz_cat_truck_weight_mobile", drawables),
				getIconDrawable(context, "hz_cat_truck_weight_mobile_backshot", drawables),
				getIconDrawable(context, "hz_cat_truck_weight_size", drawables),
				getIconDrawable(context, "hz_cat_truck_weight_size_backshot", drawables))
		);
	}

	/**
	 * Height in dp: a portrait 800 dp screen gives 800 - 100 - 8 - 90 = 602.
	 */
	private int objectPickerHeight() {
		return isLandscape ? (screenHeight - topPanelHeight - gap * 6 - 105 - margin) : (screenHeight - topPanelHeight - gap * 4 - 90);
	}

	/**
	 * Same X as anglePickerX; used as the object picker's slide-in target.
	 */
	private int pickerOffsetX() {
		return dpToPx(isLandscape ? gap : margin * 2 + gap);
	}

	private int objectPickerY() {
		return dpToPx(topPanelHeight + gap);
	}

	private int pxToDp(int value) {
		return (int) SystemHelper.pxToDp(NavApplication.get().getResources(), value);
	}

	/**
	 * Stops any running wheel flings, then slides each piece back to its constructor parking spot.
	 * Exceptions from stopping are ignored so the hide always starts.
	 */
	private void animateHide() {
		try {
			objectPicker.stopScroll();
			limitPicker.stopScroll();
			anglePicker.stopScroll();
		} catch (Exception e) {}
		// The root view is hidden only in this completion callback, so everything stays on screen
		// until the top panel has slid off to -196 dp.
		AnimationHelper.animateOut(topPanel, 0.0f, dpToPx(gap * 2 - 200), 1.0f, 1.0f, new Runnable() {
			@Override
			public void run() {
				UIHelper.hideView(getRootView(EditorView.this));
			}
		}, animDuration, 1.0f);
		AnimationHelper.animateOut(anglePicker, anglePickerX(), dpToPx(screenHeight + margin + gap * 2), 1.0f, 1.0f, new Runnable() {
			@Override
			public void run() {}
		}, animDuration, 1.0f);
		AnimationHelper.animateOut(objectPicker, dpToPx(-margin - gap * 2), objectPickerY(), 1.0f, 1.0f, new Runnable() {
			@Override
			public void run() {}
		}, animDuration, 1.0f);
		AnimationHelper.animateOut(limitPicker, dpToPx(screenWidth + margin + gap * 2), limitPickerY(), 1.0f, 1.0f, new Runnable() {
			@Override
			public void run() {}
		}, animDuration, 1.0f);
	}

	/**
	 * Hides the soft keyboard attached to the given view's window.
	 */
	public void hideKeyboard(View view) {
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Opens the editor for one object; the flags decide how save, cancel and the object picker
	 * behave.
	 */
	public void show(boolean followRoadMode, boolean isLiveObject, boolean isNewObject) {
		// A second call while visible does nothing, so an edit in progress keeps its flags.
		if (rootView.isShown()) return;
		this.followRoadMode = followRoadMode;
		this.isLiveObject = isLiveObject;
		this.isNewObject = isNewObject;
		// Texts are cleared so the previous session's values do not show before refreshFromMap
		// fills them.
		infoText.setText("");
		coordInput.setText("");
		// Layout must run before the slide-in, because the target positions below depend on the
		// recomputed sizes.
		relayoutViews();
		UIHelper.showView(rootView);
		AnimationHelper.animateIn(topPanel, 0.0f, 0.0f, 1.0f, 1.0f, new Runnable() {
			@Override
			public void run() {}
		}, animDuration);
		AnimationHelper.animateIn(anglePicker, anglePickerX(), anglePickerTargetY(), 1.0f, 1.0f, new Runnable() {
			@Override
			public void run() {}
		}, animDuration);
		AnimationHelper.animateIn(objectPicker, pickerOffsetX(), objectPickerY(), 1.0f, 1.0f, new Runnable() {
			@Override
			public void run() {}
		}, animDuration);
		AnimationHelper.animateIn(limitPicker, limitPickerX(), limitPickerY(), 1.0f, 1.0f, new Runnable() {
			@Override
			public void run() {}
		}, animDuration);
		// Data is set after the animations start: five large icons for live objects, the backshot
		// camera list otherwise.
		objectPicker.setData(isLiveObject ? getLargeIconList() : getCameraIconsWithBackshots(rootView.getContext(), cameraIcons));
	}

	void unpinAndHide() {
		NavigationEngine.nativeUnpinEditedObject();
		animateHide();
	}

	/**
	 * Syncs the visible editor with the engine: map center into the coordinate field, map angle
	 * into the angle picker, and the pinned object's type, limit and length into the other pickers
	 * and the info text.
	 */
	public void refreshFromMap() {
		// && binds tighter than ||, so this returns when the view is hidden or when neither a live
		// object nor a map object is pinned.
		if (!rootView.isShown() || !NavigationEngine.nativeIsLiveObjectPinned() && !NavigationEngine.nativeIsMapObjectPinned()) return;
		// Map center in latitude/longitude, used only for the coordinate text.
		MapPoint mapPoint = NavigationEngine.nativeGetMapCenter();
		// Locale.UK forces a dot as the decimal mark. moveToCoordinates splits on the comma and
		// parses with Double.valueOf, so a locale with comma decimals would break the round trip.
		// Output looks like "55.751244, 37.618423".
		// Text typed into the focused field is kept.
		if (!coordInput.hasFocus()) coordInput.setText(String.format(Locale.UK, "%f, %f", Double.valueOf(mapPoint.getLat()), Double.valueOf(mapPoint.getLon())));
		applyNightMode();
		// map rotation in degrees; the angle picker has one step per 2 degrees
		double angle = AngleHelper.normalize(((isBackFacing ? 0 : 180) + Math.toDegrees(Math.PI - (isBackFacing ? NavigationEngine.nativeGetMapAngle() + Math.PI : NavigationEngine.nativeGetMapAngle()))));
		// The camera branch is checked first, so if both kinds are pinned the camera drives the
		// pickers.
		if (NavigationEngine.nativeIsMapObjectPinned()) {
			MapObject object = NavigationEngine.nativeGetPinnedSpeedCamera();
			isBackFacing = UIHelper.isBackshot(object.getRecordSubType());
			objectPicker.setSelectedPosition(NavigationEngine.nativeGetEditingCameraIndex(), false);
			// Limit maps back to a picker position by integer division: 60 gives 6, and 65 also
			// gives 6.
			limitPicker.setSelectedPosition(object.getLimit() / 10, false);
			// Truncating angle / 2 picks the label at or below the angle: 270 gives position 135,
			// the "270°" label.
			anglePicker.setSelectedPosition((int)(angle / 2.0), false);
			infoText.setText(UIHelper.getCameraTypeName(activity, object.getRecordSubType(), true));
			// The first call only records the length; later calls replace the type name with the
			// length text only when the length changes, e.g. 50, 50, 70 shows the length only on
			// the third call.
			if (lastLength == 0) {
				lastLength = object.getLength();
			} else if (lastLength != object.getLength()) {
				lastLength = object.getLength();
				infoText.setText(String.format(Locale.UK, "%s: %d", activity.getResources().getString(R.string.radar_length), object.getLength()));
			}
		} else if (NavigationEngine.nativeIsLiveObjectPinned()) {
			MapObject object = NavigationEngine.nativeGetPinnedLiveObject();
			isBackFacing = UIHelper.isBackshot(object.getRecordSubType());
			objectPicker.setSelectedPosition(NavigationEngine.nativeGetEditingCameraIndex(), false);
			limitPicker.setSelectedPosition(object.getLimit() / 10, false);
			anglePicker.setSelectedPosition((int)(angle / 2.0), false);
			infoText.setText(UIHelper.getLiveObjectTypeName(activity, object.getRecordType(), true));
			if (lastLength == 0) {
				lastLength = object.getLength();
			} else if (lastLength != object.getLength()) {
				lastLength = object.getLength();
				infoText.setText(String.format(Locale.UK, "%s: %d", activity.getResources().getString(R.string.radar_length), object.getLength()));
			}
		}
		mapCentered = true;
	}

	/**
	 * Parses "lat, lon" from the field and moves the map there; empty text, anything other than
	 * exactly one comma, or unparsable numbers are ignored without feedback.
	 */
	void moveToCoordinates() {
		String coords = coordInput.getText().toString();
		if (coords.length() == 0) return;
		// Splitting on the comma is why refreshFromMap formats with a dot decimal mark.
		String[] parts = coords.split(",");
		if (parts.length != 2) return;
		String lat = parts[0].trim();
		String lon = parts[1].trim();
		double latDouble;
		double lonDouble;
		try {
			latDouble = Double.valueOf(lat).doubleValue();
			lonDouble = Double.valueOf(lon).doubleValue();
		} catch (NumberFormatException e) {
			return;
		}
		// A latitude or longitude of exactly 0 is treated as no input and skipped.
		if (latDouble != 0.0d && lonDouble != 0.0d) {
			SystemHelper.hideKeyboard(activity);
			// The engine takes longitude first, then latitude.
			NavigationEngine.nativeMoveToPoint(lonDouble, latDouble, true);
		}
	}

	/**
	 * Unpins and slides the editor away only when it is visible, so calling it on a hidden editor
	 * leaves the engine untouched.
	 */
	public void hideIfShown() {
		if (rootView.isShown()) unpinAndHide();
	}
}
