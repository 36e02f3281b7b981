/*
 * Converts between numeric codes and names for map point types and their subtypes, and sets or
 * tests single bits in an int flag word. Camera type codes 231 to 235 link fromCameraTypeName,
 * toCameraTypeName and getSubtypeName, which picks a per-type subtype table. Subtype codes come in
 * a plain range and a range offset by 41; getSubtypeCode produces them and getSubtypeLabel reads a
 * known name back. All members are static and share no mutable state, so calls may come in any
 * order.
 */
package com.norbetra.antiradar.profile.externalTypes;

/**
 * Declared abstract with only static members, so it is used through the class name and never
 * instantiated directly.
 */
public abstract class ExtTypeConverter {

    /**
     * Single-bit masks: FLAG_BIT_0 is 1, FLAG_BIT_4 is 16 and FLAG_BIT_9 is 512.
     */
    protected static final int FLAG_BIT_0 = 1;
    protected static final int FLAG_BIT_1 = 1 << 1;
    protected static final int FLAG_BIT_3 = 1 << 3;
    protected static final int FLAG_BIT_4 = 1 << 4;
    protected static final int FLAG_BIT_5 = 1 << 5;
    protected static final int FLAG_BIT_6 = 1 << 6;
    protected static final int FLAG_BIT_7 = 1 << 7;
    protected static final int FLAG_BIT_8 = 1 << 8;
    protected static final int FLAG_BIT_9 = 1 << 9;

    /**
     * Sets bit 4 when enable is true; when it is false the flags come back unchanged, so a bit
     * already set stays set. For example, withFlagBit4(17, false) is still 17. Every withFlagBit
     * method below follows this rule.
     */
    public static int withFlagBit4(int flags, boolean enable)
    {
        return enable ? flags | FLAG_BIT_4 : flags;
    }

    /**
     * True when bit 4 is set: 20 (16 + 4) gives true and 15 gives false.
     */
    public static boolean hasFlagBit4(int flags)
    {
        return (flags & FLAG_BIT_4) != 0;
    }

    public static int withFlagBit9(int flags, boolean enable)
    {
        return enable ? flags | FLAG_BIT_9 : flags;
    }

    public static boolean hasFlagBit9(int flags)
    {
        return (flags & FLAG_BIT_9) != 0;
    }

    /**
     * The four road hazard kinds map to 2, SpeedCamera maps to 1, and any other PointType constant
     * maps to 0; a null type throws NullPointerException when the switch runs.
     */
    public static int toCameraTypeCode(final PointType type) {
        switch (type) {
            case RoadAccident:
            case RoadWorks:
            case RoadObject:
            case MobilePost:
                return 2;
            case SpeedCamera:
                return 1;
        }
        return 0;
    }

    /**
     * Exact, case-sensitive match on the type name; any other string gives 0, and null throws
     * NullPointerException. The returned codes are the ones toCameraTypeName and getSubtypeName
     * accept.
     */
    public static int fromCameraTypeName(String name) {
        switch (name) {
            case "SpeedCamera":
                return 232;
            case "RoadObject":
                return 231;
            case "RoadWorks":
                return 235;
            case "RoadAccident":
                return 234;
            case "MobilePost":
                return 233;
            default:
                return 0;
        }
    }

    /**
     * Any code not listed, such as 232, 0 or 999, yields SpeedCamera. So an unknown name passed
     * through fromCameraTypeName becomes 0 and comes back here as SpeedCamera.
     */
    public static String toCameraTypeName(final int type) {
        switch (type) {
            case 231:
                return "RoadObject";
            case 235:
                return "RoadWorks";
            case 234:
                return "RoadAccident";
            case 233:
                return "MobilePost";
        }
        return "SpeedCamera";
    }

    /**
     * Picks the subtype table for the camera code: (234, 2) gives MiddleLane and (232, 1) gives
     * MobileCamera. An unknown camera code gives Default whatever the subtype.
     */
    public static String getSubtypeName(int cameraType, int subtypeId) {
        switch (cameraType) {
            case 231: // PointType.RoadObject
                return roadObjectSubtypeName(subtypeId);
            case 234: // PointType.RoadAccident
                return  roadAccidentSubtypeName(subtypeId);
            case 235: // PointType.RoadWorks
                return roadWorksSubtypeName(subtypeId);
            case 232: // PointType.SpeedCamera
                return speedCameraSubtypeName(subtypeId);
            case 233: // PointType.MobilePost
                return mobilePostSubtypeName(subtypeId);
        }
        return "Default";
    }

    /**
     * Lane names for subtypes 1 to 3; other ids, including 0 and negatives, give Default. The road
     * works table uses the same mapping.
     */
    static String roadAccidentSubtypeName(int subtypeId) {
        switch (subtypeId) {
            case 1: return "LeftLane";
            case 2: return "MiddleLane";
            case 3: return "RightLane";
        }
        return "Default";
    }

    /**
     * Only ids 1 and 2 have names here.
     */
    static String roadObjectSubtypeName(int subtypeId) {
        switch (subtypeId) {
            case 1: return "Information";
            case 2: return "TowTruck";
        }
        return "Default";
    }

    static String roadWorksSubtypeName(int subtypeId) {
        switch (subtypeId) {
            case 1: return "LeftLane";
            case 2: return "MiddleLane";
            case 3: return "RightLane";
        }
        return "Default";
    }

    /**
     * Only subtype 1 is named; any other id gives Default.
     */
    static String speedCameraSubtypeName(int subtypeId) {
        switch (subtypeId) {
            case 1: return "MobileCamera";
        };
        return "Default";
    }

    /**
     * Ignores the id and always returns Default.
     */
    static String mobilePostSubtypeName(int subtypeId) {
        return "Default";
    }

    /**
     * Ids 1 to 3 have labels; any other id gives an empty string rather than Default as in the
     * subtype tables.
     */
    public static String getSourceLabel(int sourceId) {
        switch (sourceId) {
            case 1: return "Track";
            case 2: return "Bookmark";
            case 3: return "SpeedCamera";
            default: return "";
        }
    }

    // Codes 41..59 repeat the types 0..18 shifted by 41 for the inverted variant.
    private static final int TYPE_STATIONARY = 1;
    /**
     * Codes 1 to 18 name the plain subtypes; code 0 has no constant of its own, but
     * getSubtypeLabel treats it like TYPE_STATIONARY.
     */
    private static final int TYPE_BUILTIN = 2;
    private static final int TYPE_PAIR_START = 3;
    private static final int TYPE_PAIR_END = 4;
    private static final int TYPE_MOBILE = 5;
    private static final int TYPE_DUMMY = 6;
    private static final int TYPE_REDLIGHT = 7;
    private static final int TYPE_CONTROL = 8;
    private static final int TYPE_VIDEO = 9;
    private static final int TYPE_RAILROAD = 10;
    private static final int TYPE_VARIETY = 11;
    private static final int TYPE_TRUCK = 12;
    private static final int TYPE_LW15 = 13;
    private static final int TYPE_PARKING = 14;
    private static final int TYPE_BOX = 15;
    private static final int TYPE_CRUISING = 16;
    private static final int TYPE_DRONE = 17;
    private static final int TYPE_TRUCK_MOBILE = 18;

    /**
     * The names double as case labels in getSubtypeCode, so each must stay distinct and match
     * exactly what callers pass.
     */
    private static final String TYPE_NAME_STATIONARY = "Stationary";
    private static final String TYPE_NAME_PAIR_START = "PairStart";
    private static final String TYPE_NAME_PAIR_END = "PairEnd";
    private static final String TYPE_NAME_MOBILE = "MobileCamera";
    private static final String TYPE_NAME_DUMMY = "Dummy";
    private static final String TYPE_NAME_REDLIGHT = "RedLight";
    private static final String TYPE_NAME_CONTROL = "Control";
    private static final String TYPE_NAME_VIDEO = "Video";
    private static final String TYPE_NAME_RAILROAD = "Railroad";
    private static final String TYPE_NAME_VARIETY = "Variety";
    private static final String TYPE_NAME_TRUCK = "Truck";
    private static final String TYPE_NAME_LW15 = "MobilePost";
    private static final String TYPE_NAME_PARKING = "Parking";
    private static final String TYPE_NAME_BUILTIN = "BuiltIn";
    private static final String TYPE_NAME_BOX = "Box";
    private static final String TYPE_NAME_CRUISING = "CruisingControl";
    private static final String TYPE_NAME_DRONE = "Quadrocopter";
    private static final String TYPE_NAME_TRUCK_MOBILE = "TruckMobileCamera";

    /**
     * Maps a subtype code in either range to its name: 48 is 7 + 41 and gives RedLight, the same
     * as 7. Codes 0, 1, 41 and 42 all give Stationary, while 19 to 40, negatives and anything
     * above 59 give Unknown. The name alone does not tell which range a code came from.
     */
    public static String getSubtypeLabel(int id) {
        switch (id) {
            case 0:
            case TYPE_STATIONARY: return TYPE_NAME_STATIONARY;
            case TYPE_BUILTIN: return TYPE_NAME_BUILTIN;
            case TYPE_PAIR_START: return TYPE_NAME_PAIR_START;
            case TYPE_PAIR_END: return TYPE_NAME_PAIR_END;
            case TYPE_MOBILE: return TYPE_NAME_MOBILE;
            case TYPE_DUMMY: return TYPE_NAME_DUMMY;
            case TYPE_REDLIGHT: return TYPE_NAME_REDLIGHT;
            case TYPE_CONTROL: return TYPE_NAME_CONTROL;
            case TYPE_VIDEO: return TYPE_NAME_VIDEO;
            case TYPE_RAILROAD: return TYPE_NAME_RAILROAD;
            case TYPE_VARIETY: return TYPE_NAME_VARIETY;
            case TYPE_TRUCK: return TYPE_NAME_TRUCK;
            case TYPE_LW15: return TYPE_NAME_LW15;
            case TYPE_PARKING: return TYPE_NAME_PARKING;
            case TYPE_BOX: return TYPE_NAME_BOX;
            case TYPE_CRUISING: return TYPE_NAME_CRUISING;
            case TYPE_DRONE: return TYPE_NAME_DRONE;
            case TYPE_TRUCK_MOBILE: return TYPE_NAME_TRUCK_MOBILE;
            // 41 mirrors code 0 in the offset range.
            case 41:
            case TYPE_STATIONARY + 41: return TYPE_NAME_STATIONARY;
            case TYPE_BUILTIN + 41: return TYPE_NAME_BUILTIN;
            case TYPE_PAIR_START + 41: return TYPE_NAME_PAIR_START;
            case TYPE_PAIR_END + 41: return TYPE_NAME_PAIR_END;
            case TYPE_MOBILE + 41: return TYPE_NAME_MOBILE;
            case TYPE_DUMMY + 41: return TYPE_NAME_DUMMY;
            case TYPE_REDLIGHT + 41: return TYPE_NAME_REDLIGHT;
            case TYPE_CONTROL + 41: return TYPE_NAME_CONTROL;
            case TYPE_VIDEO + 41: return TYPE_NAME_VIDEO;
            case TYPE_RAILROAD + 41: return TYPE_NAME_RAILROAD;
            case TYPE_VARIETY + 41: return TYPE_NAME_VARIETY;
            case TYPE_TRUCK + 41: return TYPE_NAME_TRUCK;
            case TYPE_LW15 + 41: return TYPE_NAME_LW15;
            case TYPE_PARKING + 41: return TYPE_NAME_PARKING;
            case TYPE_BOX + 41: return TYPE_NAME_BOX;
            case TYPE_CRUISING + 41: return TYPE_NAME_CRUISING;
            case TYPE_DRONE + 41: return TYPE_NAME_DRONE;
            case TYPE_TRUCK_MOBILE + 41: return TYPE_NAME_TRUCK_MOBILE;
            default: return "Unknown";
        }
    }

    /**
     * Inverse of getSubtypeLabel, with inverted adding 41: (true, "Video") gives 50 and (false,
     * "Video") gives 9. An unknown name gives 0 or 41, both of which getSubtypeLabel reads as
     * Stationary; a null name throws NullPointerException.
     */
    public static int getSubtypeCode(boolean inverted, String name) {
        switch (name) {
            case TYPE_NAME_STATIONARY: return inverted ? TYPE_STATIONARY + 41 : TYPE_STATIONARY;
            case TYPE_NAME_BUILTIN: return inverted ? TYPE_BUILTIN + 41 : TYPE_BUILTIN;
            case TYPE_NAME_PAIR_START: return inverted ? TYPE_PAIR_START + 41 : TYPE_PAIR_START;
            case TYPE_NAME_PAIR_END: return inverted ? TYPE_PAIR_END +  41: TYPE_PAIR_END;
            case TYPE_NAME_MOBILE: return  inverted ? TYPE_MOBILE + 41 : TYPE_MOBILE;
            case TYPE_NAME_DUMMY: return inverted ? TYPE_DUMMY + 41 : TYPE_DUMMY;
            case TYPE_NAME_REDLIGHT: return inverted ? TYPE_REDLIGHT + 41 : TYPE_REDLIGHT;
            case TYPE_NAME_CONTROL: return inverted ? TYPE_CONTROL + 41 : TYPE_CONTROL;
            case TYPE_NAME_VIDEO: return inverted ? TYPE_VIDEO + 41 : TYPE_VIDEO;
            case TYPE_NAME_RAILROAD: return inverted ? TYPE_RAILROAD + 41 : TYPE_RAILROAD;
            case TYPE_NAME_VARIETY: return inverted ? TYPE_VARIETY + 41 : TYPE_VARIETY;
            case TYPE_NAME_TRUCK: return inverted ? TYPE_TRUCK + 41 : TYPE_TRUCK;
            case TYPE_NAME_LW15: return inverted ? TYPE_LW15 + 41 : TYPE_LW15;
            case TYPE_NAME_PARKING: return inverted ? TYPE_PARKING + 41 : TYPE_PARKING;
            case TYPE_NAME_BOX: return inverted ? TYPE_BOX + 41 : TYPE_BOX;
            case TYPE_NAME_CRUISING: return inverted ? TYPE_CRUISING + 41 : TYPE_CRUISING;
            case TYPE_NAME_DRONE: return inverted ? TYPE_DRONE + 41 : TYPE_DRONE;
            case TYPE_NAME_TRUCK_MOBILE: return inverted ? TYPE_TRUCK_MOBILE + 41 : TYPE_TRUCK_MOBILE;
            default: return inverted ? 41 : 0;
        }
    }

    /**
     * Bit 1 has value 2: withFlagBit1(4, true) gives 6, and hasFlagBit1(6) is true.
     */
    public static int withFlagBit1(int flags, boolean enable)
    {
        return enable ? flags | FLAG_BIT_1 : flags;
    }

    public static boolean hasFlagBit1(int flags)
    {
        return (flags & FLAG_BIT_1) != 0;
    }

    /**
     * Bit 3 has value 8: hasFlagBit3(12) is true and hasFlagBit3(7) is false.
     */
    public static int withFlagBit3(int flags, boolean enable)
    {
        return enable ? flags | FLAG_BIT_3 : flags;
    }

    public static boolean hasFlagBit3(int flags)
    {
        return (flags & FLAG_BIT_3) != 0;
    }

    /**
     * Bit 0 marks odd values: withFlagBit0(6, true) gives 7.
     */
    public static int withFlagBit0(int flags, boolean enable)
    {
        return enable ? flags | FLAG_BIT_0 : flags;
    }

    public static boolean hasFlagBit0(int flags)
    {
        return (flags & FLAG_BIT_0) != 0;
    }

    /**
     * Bit 7 has value 128, so hasFlagBit7(127) is false and hasFlagBit7(128) is true.
     */
    public static int withFlagBit7(int flags, boolean enable)
    {
        return enable ? flags | FLAG_BIT_7 : flags;
    }

    public static boolean hasFlagBit7(int flags)
    {
        return (flags & FLAG_BIT_7) != 0;
    }

    /**
     * Bit 6 has value 64: withFlagBit6(64, true) stays 64 because the bit is already set.
     */
    public static int withFlagBit6(int flags, boolean enable)
    {
        return enable ? flags | FLAG_BIT_6 : flags;
    }

    public static boolean hasFlagBit6(int flags)
    {
        return (flags & FLAG_BIT_6) != 0;
    }

    /**
     * Bit 5 has value 32: hasFlagBit5(48) is true because 48 is 32 + 16.
     */
    public static int withFlagBit5(int flags, boolean enable)
    {
        return enable ? flags | FLAG_BIT_5 : flags;
    }

    public static boolean hasFlagBit5(int flags)
    {
        return (flags & FLAG_BIT_5) != 0;
    }

    /**
     * Bit 8 has value 256: hasFlagBit8(768) is true because 768 is 512 + 256, with bit 9 also set.
     */
    public static int withFlagBit8(int flags, boolean enable)
    {
        return enable ? flags | FLAG_BIT_8 : flags;
    }

    public static boolean hasFlagBit8(int flags)
    {
        return (flags & FLAG_BIT_8) != 0;
    }

}
