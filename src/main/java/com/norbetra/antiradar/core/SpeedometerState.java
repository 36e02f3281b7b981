/*
 * Holds the mutable state of the speedometer display: a raw sign code, voice and vibration flags,
 * current, average and maximum speeds, the street and area names, and the voice phrases to speak.
 * The constructor turns the raw sign code into a SpeedometerSign through a lookup keyed by each
 * sign's id, and every speed-limit code from 5 to 185 collapses to the one generic sign. Phrase
 * codes become IntVoicePhrase constants by ordinal. IsActive and equals look at only the sign, the
 * three speeds and the street name; every other field is ignored by both.
 */
package com.norbetra.antiradar.core;

import android.util.SparseArray;
import android.widget.ImageView;

import com.norbetra.antiradar.R;

public class SpeedometerState
{
    /**
     * These are the values IsActive treats as "nothing to show". A maxSpeed of -1 counts as
     * inactive, while 0 counts as active.
     */
    private static final int DEFAULT_SIGN = 0;
    private static final double DEFAULT_SPEED = 0;
    private static final double DEFAULT_MAX_SPEED = -1;

    /**
     * The ids -2, -1, 0 and 5 are the keys of SPEEDOMETER_SIGN_MAP. containsSign is false only for
     * MAX_SPEED_SIGN_NON, whose id is 0.
     */
    public enum SpeedometerSign
    {
        MAX_SPEED_SIGN_BECOME_NARROW(R.drawable.ic_on_road_sign, -2),
        MAX_SPEED_SIGN_NO_OVERTAKING(R.drawable.ic_no_overtaking, -1),
        MAX_SPEED_SIGN_NON(0, 0),
        MAX_SPEED_SIGN(R.drawable.ic_speed_sign, 5);

        private final int mSpeedometerRes;
        private final int mSpeedometerId;

        SpeedometerSign(int speedometerRes, int speedometerId)
        {
            mSpeedometerRes = speedometerRes;
            mSpeedometerId = speedometerId;
        }

        public boolean containsSign()
        {
            return mSpeedometerId != 0;
        }

        public int getId()
        {
            return mSpeedometerId;
        }

        /**
         * The rotation is reset for the same reason as in the turn arrows. MAX_SPEED_SIGN_NON has
         * resource 0, which clears the image.
         */
        public void setSpeedometerDrawable(ImageView view)
        {
            view.setImageResource(mSpeedometerRes);
            view.setRotation(0);
        }

    }

    /**
     * This keeps the raw code, for example 60. The constructor collapses only its local copy of
     * the code, so speedometerSign becomes MAX_SPEED_SIGN while this field still holds 60.
     */
    public int sign;
    public boolean restrictionVoice;
    public boolean restrictionVoiceCity;
    public boolean restrictionVoiceHighway;
    public boolean vibro;
    public int soundId;
    public double speed;
    public int legalExcess;
    public int legalSafeExcess;
    public double averageSpeed;
    public int restrictionAverageSpeedMin;
    public int restrictionAverageSpeedMax;
    public double maxSpeed;
    public String streetName;
    public double legalSpeed;
    public double averageDist;
    public double averageTime;
    public String areaName;
    /**
     * This stays null when the constructor receives a null or empty phrase array.
     */
    public IntVoicePhrase[] phrases;
    public SpeedometerSign speedometerSign;

    /**
     * The map is built once, when the class initializes.
     */
    private static final SparseArray<SpeedometerSign> SPEEDOMETER_SIGN_MAP = createMap();

    /**
     * The enum ids are in ascending order (-2, -1, 0, 5), so append adds each one at the end. If
     * two signs shared an id, append would fall back to replacing the entry, and the later
     * constant would win.
     */
    private static SparseArray<SpeedometerSign> createMap()
    {
        SparseArray<SpeedometerSign> result = new SparseArray<SpeedometerSign>();
        for (SpeedometerSign speedometerSign : SpeedometerSign.values())
        {
            result.append(speedometerSign.getId(), speedometerSign);
        }
        return result;
    }

    public SpeedometerState(int aSign,
                            boolean aRestrictionVoice, boolean restrictionVoiceCity, boolean restrictionVoiceHighway,
                            boolean vibro,
                            int aSoundId,
                            int legalExcess, int legalSafeExcess,
                            int aRestrictionAverageSpeedMin, int aRestrictionAverageSpeedMax,
                            double aSpeed, double aAverageSpeed, double aMaxSpeed,
                            int[] aPhrases,
                            String aStreetName)
    {
        sign = aSign;
        restrictionVoice = aRestrictionVoice;
        this.restrictionVoiceCity = restrictionVoiceCity;
        this.restrictionVoiceHighway = restrictionVoiceHighway;
        this.vibro = vibro;
        soundId = aSoundId;
        this.legalExcess = legalExcess;
        this.legalSafeExcess = legalSafeExcess;
        restrictionAverageSpeedMin = aRestrictionAverageSpeedMin;
        restrictionAverageSpeedMax = aRestrictionAverageSpeedMax;
        speed = aSpeed;
        averageSpeed = aAverageSpeed;
        maxSpeed = aMaxSpeed;

        // Every speed limit value is shown with the generic speed limit sign
        if (aSign >= 5 && aSign <= 185)
        {
            aSign = 5;
        }

        // Any code missing from the map, such as 186 or 3, falls back to MAX_SPEED_SIGN_NON. The
        // code -1 maps to MAX_SPEED_SIGN_NO_OVERTAKING.
        speedometerSign = SPEEDOMETER_SIGN_MAP.get(aSign, SpeedometerSign.MAX_SPEED_SIGN_NON);
        if (aPhrases != null && aPhrases.length > 0)
        {
            phrases = new IntVoicePhrase[aPhrases.length];
            for (int i = 0; i < aPhrases.length; i++)
            {
                // Each phrase code must be a valid IntVoicePhrase ordinal, or the array lookup
                // throws.
                phrases[i] = IntVoicePhrase.values()[aPhrases[i]];
            }
        }
        streetName = aStreetName;
    }

    /**
     * The fuller form: adds the legal speed of the road, the distance and time the average speed
     * is taken over, and the name of the area (city) before the street name.
     */
    public SpeedometerState(int aSign,
                            boolean aRestrictionVoice, boolean restrictionVoiceCity, boolean restrictionVoiceHighway,
                            boolean vibro,
                            int aSoundId,
                            int legalExcess, int legalSafeExcess,
                            int aRestrictionAverageSpeedMin, int aRestrictionAverageSpeedMax,
                            double aSpeed, double aAverageSpeed, double aMaxSpeed,
                            double aLegalSpeed, double aAverageDist, double aAverageTime,
                            int[] aPhrases,
                            String aAreaName, String aStreetName)
    {
        // The extra fields are set after the shared constructor runs. With the shorter constructor
        // they stay at 0.0 and null.
        this(aSign, aRestrictionVoice, restrictionVoiceCity, restrictionVoiceHighway, vibro, aSoundId,
                legalExcess, legalSafeExcess, aRestrictionAverageSpeedMin, aRestrictionAverageSpeedMax,
                aSpeed, aAverageSpeed, aMaxSpeed, aPhrases, aStreetName);
        legalSpeed = aLegalSpeed;
        averageDist = aAverageDist;
        averageTime = aAverageTime;
        areaName = aAreaName;
    }

    /**
     * The state counts as active if any of the five tracked values differs from its default, or if
     * the street name is non-empty. legalSpeed, areaName and the flags play no part in this.
     */
    public boolean IsActive()
    {
        return (sign != DEFAULT_SIGN) ||
        	   (speed != DEFAULT_SPEED) ||
        	   (averageSpeed != 0.0) ||
        	   (maxSpeed != DEFAULT_MAX_SPEED) ||
        	   ((streetName != null) && !(streetName.equals("")));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpeedometerState that = (SpeedometerState) o;

        // The doubles are compared with !=, so a NaN speed makes two otherwise identical states
        // unequal.
        if (sign != that.sign) return false;
        if (speed != that.speed) return false;
        if (averageSpeed != that.averageSpeed) return false;
        if (maxSpeed != that.maxSpeed) return false;
        // The street names count as equal when both are non-null and equal, or when both are null.
        // If only one of them is null, the states are unequal.
        if (!(streetName != null && that.streetName != null && streetName.equals(that.streetName)))
    	{
        	if (streetName != null || that.streetName != null) return false;
    	}

        return true;
    }

    /**
     * This returns soundId in every case, so -1 passes through unchanged.
     */
    public int getSoundId()
    {
        if (soundId != -1)
        {
            return soundId;
        }
        return -1;
    }

    public boolean isVibro()
    {
        return vibro;
    }

}
