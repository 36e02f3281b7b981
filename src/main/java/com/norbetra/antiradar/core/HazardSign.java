/*
 * Lists hazard kinds for map display, each with an icon, a pair of gradient colours and a flag
 * saying whether the kind may show a speed limit. setHazardDrawable sizes an ImageView square and
 * tints the icon white. setHazardDrawableBackground paints a diagonal gradient with rounded
 * corners behind a view. The only mutable state is maxSpeed, which lives on the enum constant
 * itself and is therefore shared by every holder of that constant in the process. isMaxSpeed reads
 * maxSpeed together with the fixed flag.
 */
package com.norbetra.antiradar.core;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;

@SuppressWarnings("unused")
public enum HazardSign {
    /**
     * Arguments are the icon, the first and second gradient colour resources, and whether the kind
     * may carry a speed limit. Several kinds share an icon and differ only in colours, e.g.
     * CRUISING_CONTROL and TRUCK_MOBILE_CAMERA.
     */
    STATIONARY_CAMERA(R.drawable.btn_map_item_9, R.color.common_grey_200, R.color.light_blue_grey_600, true),
    QUADROCOPTER(R.drawable.btn_map_item_45, R.color.common_grey_200, R.color.light_blue_grey_600, true),
    CRUISING_CONTROL(R.drawable.btn_map_item_14, R.color.common_grey_200, R.color.light_blue_grey_600, true),
    TRUCK_MOBILE_CAMERA(R.drawable.btn_map_item_14, R.color.common_blue_300, R.color.common_blue_500, true),
    ANTIVANDAL_BOX(R.drawable.btn_map_item_8
            , R.color.common_grey_200, R.color.light_blue_grey_600, true),
    CONTROL_CAMERA(R.drawable.btn_map_item_9, R.color.common_grey_200, R.color.light_blue_grey_600, true),
    TRUCK_CAMERA(R.drawable.btn_map_item_9, R.color.common_blue_300, R.color.common_blue_500, true),
    PAIR_CAMERA(R.drawable.btn_map_item_1, R.color.common_blue_300, R.color.common_blue_500, true),
    PARKING_CAMERA(R.drawable.btn_map_item_2, R.color.common_grey_200, R.color.light_blue_grey_600, false),
    FAKE_CAMERA(R.drawable.btn_map_item_9, R.color.common_black_100, R.color.common_black_300, false),
    VIDEO_CAMERA(R.drawable.btn_map_stationary_video, R.color.common_black_100, R.color.common_black_300, false),
    MOBILE_CAMERA(R.drawable.btn_map_item_5, R.color.common_grey_200, R.color.light_blue_grey_600, true),
    MOBILE_POST(R.drawable.btn_map_item_6, R.color.common_grey_200, R.color.light_blue_grey_600, true),
    ROAD_WORKS(R.drawable.btn_map_item_15, R.color.common_purple_200, R.color.common_purple_400, true),
    ROAD_INFORMATION(R.drawable.btn_map_item_16, R.color.common_purple_200, R.color.common_purple_400, false),
    ROAD_ACCIDENT(R.drawable.btn_map_item_19, R.color.common_purple_200, R.color.common_purple_400, true);

    private final int hazardRes;
    private final int hazardResColorOne;
    private final int hazardResColorTwo;
    private final boolean isMaxSpeed;
    /**
     * Not final. setMaxSpeed changes this constant for the whole process, so every caller of the
     * same constant sees one caller's value until it is set again.
     */
    private int maxSpeed;

    HazardSign(int res, int colorOne, int colorTwo, boolean isMs) {
        hazardRes = res;
        hazardResColorOne = colorOne;
        hazardResColorTwo = colorTwo;
        isMaxSpeed = isMs;
    }

    public boolean isMaxSpeed() {
        // Both conditions are needed. PARKING_CAMERA with maxSpeed 60 still gives false, and
        // STATIONARY_CAMERA with maxSpeed 0 or below also gives false.
        return maxSpeed > 0 && isMaxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setHazardDrawable(ImageView imageView, int size) {
        // The view must already have layout params, because they are changed in place here. The
        // square size is in pixels.
        imageView.getLayoutParams().width = size;
        imageView.getLayoutParams().height = size;
        imageView.setImageResource(hazardRes);
        // A white tint replaces the icon's own colours so it stands out against the coloured
        // background.
        imageView.setColorFilter(NavApplication.get().getResources().getColor(R.color.common_white_100));
    }

	public void setHazardDrawableBackground(View view, int size) {
		// Colours run from the first resource at the top-left corner to the second at the
		// bottom-right.
		GradientDrawable bgMultipleColors = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[]{
						NavApplication.get().getResources().getColor(hazardResColorOne),
						NavApplication.get().getResources().getColor(hazardResColorTwo)
				});
		// A radius of half the size rounds a size-by-size view into a circle; e.g. size 48 gives
		// radius 24.
		bgMultipleColors.setCornerRadius(size / 2f);
		view.setBackground(bgMultipleColors);
	}

	public static boolean isCameraSign(HazardState.HazardSign hazardSign) {
		// Returns false for every argument, null included.
		return false;
	}
}
