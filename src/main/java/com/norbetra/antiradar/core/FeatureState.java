/*
 * Describes one road feature attached to a hazard (a type code and a local-notification flag) and
 * maps feature codes to icons. FeatureState is a value type: equals and hashCode both use the two
 * fields, so lists of them compare element by element. The nested FeatureSign enum pairs each
 * drawable with an id. getFeatureSign resolves a code and a day flag to one constant, and
 * setFeatureDrawable and setImageBackground then paint an ImageView with that icon on a round
 * themed backdrop.
 */
package com.norbetra.antiradar.core;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.norbetra.antiradar.R;

public class FeatureState {
    public int type;
    public boolean localNotification;
    /**
     * Holds the id of FEATURE_SIGN_VARIOUS, which is 9 (ROAD_MARKING's 8 plus 1). getFeatureSign
     * adds it to the code when isDay is false. Reading it forces FeatureSign to initialise first.
     */
    private static Integer LAST_NIGHT_VALUE = FeatureSign.FEATURE_SIGN_VARIOUS.getId();

    public FeatureState(int type, boolean localNotification) {
        this.type = type;
        this.localNotification = localNotification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeatureState that = (FeatureState) o;
        return type == that.type && localNotification == that.localNotification;
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal objects give equal hashes. Example: type 3 with the flag set
        // gives 31 * 3 + 1 = 94.
        return 31 * type + (localNotification ? 1 : 0);
    }

    public enum FeatureSign {
        /**
         * Id 0 with no drawable. getFeatureSign returns it when no id matches.
         */
        FEATURE_SIGN_NON(0, 0),
        FEATURE_SIGN_ROAD_SIDE(R.drawable.btn_features_road_side, 1),
        FEATURE_SIGN_BACKSHOT_CAMERA(R.drawable.btn_features_backshot_camera, 2),
        FEATURE_SIGN_DEDICATED_LANE(R.drawable.btn_features_dedicated_lane, 3),
        FEATURE_SIGN_CROSS_ROAD(R.drawable.btn_features_cross_road, 4),
        FEATURE_SIGN_CROSSWALK(R.drawable.btn_features_crosswalk, 5),
        FEATURE_SIGN_ROAD_MARKING(R.drawable.btn_features_road_marking, 8),
        /**
         * Derived ids read earlier constants by name, so those constants must stay declared above.
         * Moving one below would read a null constant and fail class initialisation. The first
         * group is 0-5, 8 and 9, and the second is 10-14, 17 and 18. Each second-group id is the
         * matching first-group id plus 9.
         */
        FEATURE_SIGN_VARIOUS(R.drawable.btn_features_various, FeatureSign.FEATURE_SIGN_ROAD_MARKING.getId() + 1),
        FEATURE_SIGN_ROAD_SIDE_DAY(R.drawable.btn_features_road_side_day, 10),
        FEATURE_SIGN_BACKSHOT_CAMERA_DAY(R.drawable.btn_features_backshot_camera_day,
                FEATURE_SIGN_ROAD_SIDE_DAY.getId() + 1),
        FEATURE_SIGN_DEDICATED_LANE_DAY(R.drawable.btn_features_dedicated_lane_day,
                FEATURE_SIGN_BACKSHOT_CAMERA_DAY.getId() + 1),
        FEATURE_SIGN_CROSS_ROAD_DAY(R.drawable.btn_features_cross_road_day,
                FEATURE_SIGN_DEDICATED_LANE_DAY.getId() + 1),
        FEATURE_SIGN_CROSSWALK_DAY(R.drawable.btn_features_crosswalk_day,
                FEATURE_SIGN_CROSS_ROAD_DAY.getId() + 1),
        FEATURE_SIGN_ROAD_MARKING_DAY(R.drawable.btn_features_road_marking_day,
                FEATURE_SIGN_CROSSWALK_DAY.getId() + 3),
        FEATURE_SIGN_VARIOUS_DAY(R.drawable.btn_features_various_day,
                FeatureSign.FEATURE_SIGN_ROAD_MARKING_DAY.getId() + 1);

        private final int featureRes;
        private final int featureId;

        FeatureSign(int res, int id) {
            featureRes = res;
            featureId = id;
        }

        public static FeatureSign getFeatureSign(int id, boolean isDay) {
            for (FeatureSign feature : FeatureSign.values()) {
                // Linear search over all constants. With isDay true the code is matched as given;
                // with false, 9 is added first. Example: code 4 with isDay true finds
                // FEATURE_SIGN_CROSS_ROAD (4), while with false it looks for 13 and finds
                // FEATURE_SIGN_CROSS_ROAD_DAY. Code 0 with isDay false finds FEATURE_SIGN_VARIOUS
                // (9). Codes 6, 7 and any other unmatched code give FEATURE_SIGN_NON.
                if (feature.getId() == (isDay ? id : LAST_NIGHT_VALUE + id)) {
                    return feature;
                }
            }
            return FEATURE_SIGN_NON;
        }

        private int getId() {
            return featureId;
        }

        /**
         * Draws a disc behind the feature image in the colours of the theme (1 light, 2 dark),
         * with the given padding in pixels around the image.
         */
        public static void setImageBackground(ImageView imageView, int theme, int padding) {
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            // Only theme 2 picks the dark fill; every other value, not just 1, gets the light one.
            background.setColor(theme == 2 ? 0xFF37474F : 0xFFECEFF1);
            imageView.setBackground(background);
            // Equal padding on all sides shrinks the icon inside the view, leaving a band of the
            // disc visible around it.
            imageView.setPadding(padding, padding, padding, padding);
        }

        public void setFeatureDrawable(ImageView imageView) {
            imageView.setImageResource(featureRes);
            // Clears any rotation left on a reused view, so the icon is drawn upright.
            imageView.setRotation(0);
        }
    }
}
