/*
 * Carries one hazard alert as a set of public fields: sign code, distance, speeds, alert flags,
 * position, voice phrases and attached features. From its sign code it derives a display kind, the
 * nested HazardSign. The constructors copy the values and resolve that kind through
 * HAZARD_SIGN_MAP, a static table built once from the enum's ids. The kind then drives
 * getLauncherType, isDangerous and the drawing helpers. IsActive and equals read the same subset
 * of alert fields, and the no-argument constructor's values count as the inactive state.
 */
package com.norbetra.antiradar.core;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.widget.ImageView;

import com.norbetra.antiradar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ExcessState;

@SuppressWarnings("unused")
public class HazardState {
    private static final int DEFAULT_SIGN = 0;
    /**
     * A speed of -1 and a distance of 0 mark unset values. IsActive treats an object that holds
     * all these defaults, with no flags and no features, as inactive.
     */
    private static final double DEFAULT_SPEED = -1;
    private static final double DEFAULT_DIST = 0;
    private static final double DEFAULT_MAX_SPEED = -1;
    private static final int DEFAULT_SIGN_TYPE = 0;
    /**
     * Built during class initialisation from the nested HazardSign ids, so it is shared and is not
     * rebuilt afterwards.
     */
    private static final SparseArray<HazardSign> HAZARD_SIGN_MAP = createMap();

    /**
     * Raw sign code. Only the full constructor looks it up in HAZARD_SIGN_MAP, so changing it
     * later does not update hazardSign.
     */
    public int sign;
    public int signType;
    public double dist;
    public double speed;
    public double max_speed;
    public boolean vibro;
    public boolean beep;
    public int beepId;
    public boolean sound;
    public int soundId;
    public boolean localNotification;
    /**
     * Inside this class, HazardSign names the nested HazardState.HazardSign, not the top-level
     * enum of the same package.
     */
    public HazardSign hazardSign;
    public double lon;
    public double lat;
    public double dir;
    public int type;
    public int subType;
    public int eDirection;
    public int veracity;
    public boolean canVote;
    public boolean muted;
    /**
     * Null when the constructor received no features; the constructors never set it to an empty
     * list.
     */
    public List<FeatureState> mFeatures;
    public boolean hidden;
    public int legalExcess;
    public int legalSafeExcess;
    /**
     * Null when no phrase codes were given.
     */
    public IntVoicePhrase[] phrases;
    public int group;
    public int id;
    public double fullDist;
    public double avgSpeed;
    public double scale;
    public boolean blocked;
    public String message;
    public HazardState() {
        sign = DEFAULT_SIGN;
        signType = DEFAULT_SIGN_TYPE;
        dist = DEFAULT_DIST;
        speed = DEFAULT_SPEED;
        max_speed = DEFAULT_MAX_SPEED;
        vibro = false;
        beep = false;
        sound = false;
        soundId = 0;
        localNotification = false;
        // Several fields keep their Java defaults (0, false or null) here: beepId, hidden,
        // legalExcess, legalSafeExcess, phrases, mFeatures and the fields of the fuller
        // constructor.
        hazardSign = HazardSign.MAX_SPEED_SIGN_NON;
        lon = 0;
        lat = 0;
        dir = 0;
        type = 0;
        subType = 0;
        eDirection = 0;
        // veracity starts at -1 here, not at the field default of 0.
        veracity = -1;
        canVote = false;
        muted = false;
    }

    public HazardState(int sign, int signType, double dist, double speed, double max_speed,
                       boolean vibro, boolean beep, int beepId, boolean sound, int soundId, boolean localNotification,
                       double lon, double lat, double dir, int type, int subType, int eDirection,
                       int veracity, boolean canVote, boolean muted, boolean hidden, int legalExcess,
                       int legalSafeExcess, int[] phrases, FeatureState[] features) {
        this.sign = sign;
        this.signType = signType;
        this.dist = dist;
        this.speed = speed;
        this.max_speed = max_speed;
        this.vibro = vibro;
        this.beep = beep;
        this.beepId = beepId;
        this.sound = sound;
        this.soundId = soundId;
        this.localNotification = localNotification;
        this.lon = lon;
        this.lat = lat;
        this.dir = dir;
        this.type = type;
        this.subType = subType;
        this.eDirection = eDirection;
        this.veracity = veracity;
        this.canVote = canVote;
        this.muted = muted;
	    this.hidden = hidden;
	    this.legalExcess = legalExcess;
	    this.legalSafeExcess = legalSafeExcess;
	    // every speed limit value from 5 to 185 maps to the generic max speed sign
	    this.hazardSign = HAZARD_SIGN_MAP.get((sign >= 5 && sign <= 185) ? 5 : sign, HazardSign.MAX_SPEED_SIGN_NON);
        // Each code is taken as an IntVoicePhrase ordinal, and a negative code or one past the
        // last constant throws ArrayIndexOutOfBoundsException. Example: codes {0, 2} give the
        // first and third phrases.
        if(phrases != null && phrases.length > 0) {
            this.phrases = new IntVoicePhrase[phrases.length];
            for(int i = 0; i < phrases.length; ++i) {
                this.phrases[i] = IntVoicePhrase.values()[phrases[i]];
            }
        }
        // Copies into a new list, so later changes to the caller's array do not show here, though
        // the FeatureState objects themselves are shared. An empty array leaves mFeatures null,
        // just as null does.
        if (features != null && features.length > 0) {
            mFeatures = new ArrayList<>();
            mFeatures.addAll(Arrays.asList(features));
        }
    }

    /**
     * The fuller form: adds the group and id, the distance at which the hazard was first caught
     * (fullDist), the average speed over a controlled stretch, a display scale, the blocked flag and
     * a message.
     */
    public HazardState(int group, int id, int sign, int signType, double dist, double fullDist, double speed,
                       double avgSpeed, double scale, double max_speed,
                       boolean vibro, boolean beep, int beepId, boolean sound, int soundId, boolean localNotification,
                       boolean blocked, double lon, double lat, double dir, int type, int subType, int eDirection,
                       int veracity, boolean canVote, boolean muted, boolean hidden, int legalExcess,
                       int legalSafeExcess, String message, int[] phrases, FeatureState[] features) {
        // The delegated constructor resolves hazardSign, phrases and mFeatures; only the seven
        // extra fields are set afterwards.
        this(sign, signType, dist, speed, max_speed, vibro, beep, beepId, sound, soundId, localNotification,
                lon, lat, dir, type, subType, eDirection, veracity, canVote, muted, hidden, legalExcess,
                legalSafeExcess, phrases, features);
        this.group = group;
        this.id = id;
        this.fullDist = fullDist;
        this.avgSpeed = avgSpeed;
        this.scale = scale;
        this.blocked = blocked;
        this.message = message;
    }

    /**
     * Declaration order has ascending ids (-52 up to 5), so append only ever adds at the end. Ids
     * must be unique, or a later constant replaces an earlier one.
     */
    private static SparseArray<HazardSign> createMap() {
        SparseArray<HazardSign> sparseArray = new SparseArray<>();
        for (HazardSign hazardSign : HazardSign.values()) {
            sparseArray.append(hazardSign.getId(), hazardSign);
        }
        return sparseArray;
    }

    public boolean IsActive() {
        // True if any of sign, dist, speed or max_speed differs from its default, or any alert
        // flag is set, or there is at least one feature. signType, position and type play no part.
        // The doubles are compared exactly, so speed counts as unset only at exactly -1. Example:
        // a default object gives false; setting beep gives true; keeping all defaults but adding
        // one feature also gives true.
        return !(
                sign == DEFAULT_SIGN
                        && dist == DEFAULT_DIST
                        && speed == DEFAULT_SPEED
                        && max_speed == DEFAULT_MAX_SPEED
                        && !vibro
                        && !beep
                        && !sound
		                && !localNotification)
                || (mFeatures != null && !mFeatures.isEmpty());
    }

	/**
	 * Compares only the alert fields and the feature list. Position, type, ids, message and the
	 * rest are ignored, so two alerts at different places can be equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HazardState that = (HazardState) o;

		if (sign != that.sign) return false;
		if (signType != that.signType) return false;
		if (dist != that.dist) return false;
		if (speed != that.speed) return false;
		if (max_speed != that.max_speed) return false;
		if (vibro != that.vibro) return false;
		if (beep != that.beep) return false;
		if (beepId != that.beepId) return false;
		if (sound != that.sound) return false;
		if (soundId != that.soundId) return false;
		if (localNotification != that.localNotification) return false;
		// Feature lists compare in order through FeatureState.equals. A null list never equals a
		// non-null one, even an empty one.
		return
				(mFeatures != null && that.mFeatures != null && this.mFeatures.equals(that.mFeatures))
				|| (mFeatures == null && that.mFeatures == null);
	}

	/**
	 * Maps the display kind to a numeric code for the car launcher. For MAX_SPEED_SIGN and
	 * ANTIVANDAL_BOX the code depends on signType: 1 gives 2, and anything else gives 1. Every
	 * kind without its own branch, such as TRUCK_WEIGHT or MAX_SPEED_SIGN_STATIONARY, reaches
	 * default and gives 1. The cases listed just above default also give 1. A null hazardSign
	 * throws NullPointerException at the switch.
	 */
	public int getLauncherType() {
        switch (hazardSign) {
            case MAX_SPEED_SIGN:
            case ANTIVANDAL_BOX:
	            return (signType == 0x01) ? 0x02 : 0x01;
            case TRUCK_CONTROL:
            case TRUCK_MOBILE_CAMERA:
	            return 0x05;
            case MOBILE_CAMERA:
            case LIVE_SPEED_CAMERA:
                return 0x06;
            case MAX_SPEED_SIGN_CAM:
                return 0x04;
            case MOBILE_POST:
            case TRAFFIC_POST:
            case LIVE_TRAFFIC_POST:
	            return 0x07;
            case LIVE_ROAD_WORKS:
	            return 0x08;
            case LIVE_ROAD_INFORMATION:
	            return 0x09;
            case LIVE_ROAD_ACCIDENT:
	            return 0x0A;
            case PARKING_CONTROL:
	            return 0x0B;
            case MAX_SPEED_SIGN_CAM_FAKE:
                return 0x0C;
            case VIDEO_CONTROL:
                return 0x0D;
	        case QUADROCOPTER:
		        return 0x0E;
	        case CRUISING_CONTROL:
		        return 0x0F;
	        case TRAFFIC_LIGHTS_WARN:
		        return 0x03;
	        case TRAFFIC_CALMING:
            case RESTAURANT:
            case MOTEL:
            case FASTFOOD:
            case SUPERMARKET:
            case CONVENIENCE:
            case CAR_WASH:
            case CAR_REPAIR:
            case CAR_SHOP:
            case CAR_PARTS:
            case CAFE:
            case BANK:
            case ATM:
            case TRAFFIC_LIGHTS:
            case GIVE_WAY:
            case CROSSING:
            case PHARMACY:
            case LEVEL_CROSSING:
            case HOTEL:
            case HOSTEL:
            case MALL:
            case FUEL_PETROL:
            case FUEL_PETROL_GAS:
            case FUEL_GAS:
            case ROUGH_ROAD:
            case STOP_SIGN:
            case PARKING:
            default:
                return 0x01;
        }
    }

    /**
     * True for the same 19 kinds that have their own branch in getLauncherType. All others give
     * false, including the truck weight kinds and MAX_SPEED_SIGN_NON. When adding a kind to one
     * switch, check the other as well.
     */
    public boolean isDangerous() {
        switch (hazardSign) {
            case MAX_SPEED_SIGN:
            case ANTIVANDAL_BOX:
            case MOBILE_CAMERA:
            case TRUCK_MOBILE_CAMERA:
            case TRUCK_CONTROL:
            case TRAFFIC_LIGHTS_WARN:
            case MAX_SPEED_SIGN_CAM:
            case LIVE_SPEED_CAMERA:
            case TRAFFIC_POST:
            case LIVE_TRAFFIC_POST:
            case MOBILE_POST:
            case MAX_SPEED_SIGN_CAM_FAKE:
            case VIDEO_CONTROL:
            case LIVE_ROAD_WORKS:
            case LIVE_ROAD_INFORMATION:
            case LIVE_ROAD_ACCIDENT:
            case PARKING_CONTROL:
            case QUADROCOPTER:
            case CRUISING_CONTROL:
                return true;
            case TRAFFIC_CALMING:
            case RESTAURANT:
            case MOTEL:
            case FASTFOOD:
            case SUPERMARKET:
            case CONVENIENCE:
            case CAR_WASH:
            case CAR_REPAIR:
            case CAR_SHOP:
            case CAR_PARTS:
            case CAFE:
            case BANK:
            case ATM:
            case TRAFFIC_LIGHTS:
            case GIVE_WAY:
            case CROSSING:
            case PHARMACY:
            case LEVEL_CROSSING:
            case HOTEL:
            case HOSTEL:
            case MALL:
            case FUEL_PETROL:
            case FUEL_PETROL_GAS:
            case FUEL_GAS:
            case ROUGH_ROAD:
            case STOP_SIGN:
            case PARKING:
            default:
                return false;
        }
    }

	/**
	 * Each constant pairs an icon with the id that sign codes are looked up by. Several kinds
	 * share an icon; e.g. all truck kinds use btn_map_item_64.
	 */
	public enum HazardSign {
		// Kinds the car launcher broadcasts name (integration.launcher.Launcher).
		TRUCK_WEIGHT_SIZE(R.drawable.btn_map_item_64, -52),
		TRUCK_WEIGHT_MOBILE(R.drawable.btn_map_item_64, -51),
		TRUCK_PARKING(R.drawable.btn_map_item_64, -50),
		TRUCK_WEIGHT(R.drawable.btn_map_item_64, -49),
		TRUCK_INSPECTION(R.drawable.btn_map_item_64, -48),
		MAX_SPEED_SIGN_CONTROL(R.drawable.btn_map_video_control, -47),
		MAX_SPEED_SIGN_STATIONARY(R.drawable.btn_map_speed_camera, -46),
		TRUCK_MOBILE_CAMERA(R.drawable.btn_noti_50, -45),
		QUADROCOPTER(R.drawable.btn_noti_45, -44),
		CRUISING_CONTROL(R.drawable.btn_noti_14, -43),
        ANTIVANDAL_BOX(R.drawable.btn_noti_10, -42),
		LIVE_TRAFFIC_POST(R.drawable.btn_map_live_traffic_post, -41),
		LIVE_SPEED_CAMERA(R.drawable.btn_map_live_speed_camera, -40),
		LIVE_ROAD_WORKS(R.drawable.btn_map_live_road_works, -39),
		LIVE_ROAD_INFORMATION(R.drawable.btn_map_live_road_information, -38),
		LIVE_ROAD_ACCIDENT(R.drawable.btn_map_live_road_accident, -37),
		ROUGH_ROAD(R.drawable.btn_map_item_54, -36),
		PARKING_CONTROL(R.drawable.btn_map_item_49, -35),
		MOBILE_CAMERA(R.drawable.btn_map_mobile_camera, -34),
		MOBILE_POST(R.drawable.btn_map_mobile_post, -33),
		TRUCK_CONTROL(R.drawable.btn_map_item_64, -32),

		HOSTEL(R.drawable.btn_map_item_32, -31),
		HOTEL(R.drawable.btn_map_item_33, -30),
		MOTEL(R.drawable.btn_map_item_47, -29),
		ATM(R.drawable.btn_map_item_61, -28),
		BANK(R.drawable.btn_map_item_63, -27),
		CAFE(R.drawable.btn_map_item_88, -26),
		FASTFOOD(R.drawable.btn_map_fastfood, -25),
		RESTAURANT(R.drawable.btn_map_item_48, -24),
		PHARMACY(R.drawable.btn_map_item_46, -23),
		SUPERMARKET(R.drawable.btn_map_item_55, -22),
		MALL(R.drawable.btn_map_item_43, -21),
		CONVENIENCE(R.drawable.btn_map_item_81, -20),
		CAR_SHOP(R.drawable.btn_map_item_79, -19),
		CAR_PARTS(R.drawable.btn_map_item_77, -18),
		PARKING(R.drawable.btn_map_item_51, -17),
		CAR_WASH(R.drawable.btn_map_item_80, -16),
		CAR_REPAIR(R.drawable.btn_map_item_78, -15),
		FUEL_PETROL_GAS(R.drawable.btn_map_item_89, -14),
		FUEL_GAS(R.drawable.btn_map_item_90, -13),
		FUEL_PETROL(R.drawable.btn_map_fuel_petrol, -12),

		TRAFFIC_POST(R.drawable.btn_map_item_86, -11),
        VIDEO_CONTROL(R.drawable.btn_map_video_control, -10),
		LEVEL_CROSSING(R.drawable.btn_map_item_28, -9),
		CROSSING(R.drawable.btn_map_item_70, -8),
		STOP_SIGN(R.drawable.btn_map_item_93, -7),
		GIVE_WAY(R.drawable.btn_map_intersection_cross, -6),
		TRAFFIC_CALMING(R.drawable.btn_map_item_94, -5),
		TRAFFIC_LIGHTS(R.drawable.btn_map_traffic_lights, -4),
		TRAFFIC_LIGHTS_WARN(R.drawable.btn_map_traffic_lights_warn, -3),

		MAX_SPEED_SIGN_CAM_FAKE(R.drawable.btn_map_stationary_faked, -2),
		MAX_SPEED_SIGN_CAM(R.drawable.btn_map_speed_camera, -1),
		/**
		 * Id 0 with no icon. It is the fallback for unknown codes and the only kind for which
		 * containsSign is false.
		 */
		MAX_SPEED_SIGN_NON(0, 0),
		/**
		 * Stands for every speed limit from 5 to 185, which the constructor folds onto this one
		 * id.
		 */
		MAX_SPEED_SIGN(R.drawable.btn_map_max_speed, 5);

        private final int mHazardRes;
        private final int mHazardId;

        HazardSign(int res, int id) {
            mHazardRes = res;
            mHazardId = id;
        }

        public static boolean isCameraSign(HazardSign hazardSign) {
            // Among the declared constants only MAX_SPEED_SIGN (id 5) passes. A null argument
            // throws NullPointerException.
            return (hazardSign.mHazardId >= 5 && hazardSign.mHazardId <= 185);
        }

        public boolean containsSign() {
            return mHazardId != 0;
        }

        public int getId() {
            return mHazardId;
        }

        /**
         * Draws a speed-limit sign behind the image: a white disc (grey at night) with a ring of
         * ringWidthDp, red when there is no excess, orange over the alert margin and dark red over
         * the danger margin.
         */
        public static void setImageBackground(ImageView imageView, int ringWidthDp, boolean night, ExcessState excess) {
            int ringColor;
            // A null excess throws NullPointerException here. Any value other than the two named
            // cases gets the red ring.
            switch (excess) {
                case ALERT_EXCESS:
                    ringColor = 0xFFFB8C00;
                    break;
                case DANGER_EXCESS:
                    ringColor = 0xFF8B0000;
                    break;
                default:
                    ringColor = 0xFFE53935;
                    break;
            }
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(night ? 0xFFBDBDBD : 0xFFFFFFFF);
            float density = imageView.getResources().getDisplayMetrics().density;
            // Converts dp to pixels and truncates: 3 dp at density 2.75 gives 8.25, drawn as 8 px.
            background.setStroke((int) (ringWidthDp * density), ringColor);
            imageView.setBackground(background);
        }

        public void setHazardDrawable(ImageView imageView,  boolean muted) {
            imageView.setImageResource(mHazardRes);
            imageView.setRotation(0);
            // A filter is set on both branches, full saturation when not muted. A view reused from
            // a muted hazard therefore gets its colours back instead of staying grey.
            if(muted)   {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
            } else  {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(1);
                imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
            }
        }
    }
}
