/*
 * Holds the metadata of one map place: coded attribute states, arrays of coded options, an
 * opening-hours schedule, and address and contact text. A package-private constructor sets all of
 * it in one call, and getters read it back. Each attribute state is a small int that only Android
 * lint checks, through the nested @IntDef annotations, so at run time any int can be passed in and
 * stored. Most getters return a field unchanged. getFullAddress, getFullWebsite, getWiki and
 * getWikidata build display strings or links from the stored text. isOpeningHours looks at the
 * attached OpeningHours to decide whether there is any schedule to show.
 */
package com.norbetra.antiradar.core;

import android.text.TextUtils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MapMetaObject {

    public static final int CAR_WASH_DEFAULT = 0;
    public static final int CAR_WASH_ALLOW = 1;
    public static final int CAR_WASH_NOT_ALLOW = 2;

    public static final int AUTOMATED_DEFAULT = 0;
    public static final int AUTOMATED_ALLOW = 1;
    public static final int AUTOMATED_NOT_ALLOW = 2;

    public static final int WIFI_DEFAULT = 0;
    public static final int WIFI_ALLOW = 1;
    public static final int WIFI_NOT_ALLOW = 2;

    public static final int WHEELCHAIR_DEFAULT = 0;
    public static final int WHEELCHAIR_ALLOW = 1;
    public static final int WHEELCHAIR_NOT_ALLOW = 2;
    public static final int WHEELCHAIR_LIMITED = 3;
    public static final int WHEELCHAIR_DESIGNATED = 4;


    public static final int TAKE_AWAY_DEFAULT = 0;
    public static final int TAKE_AWAY_ALLOW = 1;
    public static final int TAKE_AWAY_NOT_ALLOW = 2;
    public static final int TAKE_AWAY_ONLY = 3;

    public static final int SHELTER_DEFAULT = 0;
    public static final int SHELTER_ALLOW = 1;
    public static final int SHELTER_NOT_ALLOW = 2;

    public static final int SELF_SERVICE_DEFAULT = 0;
    public static final int SELF_SERVICE_ALLOW = 1;
    public static final int SELF_SERVICE_NOT_ALLOW = 2;
    public static final int SELF_SERVICE_ONLY = 3;
    public static final int SELF_SERVICE_PARTIALLY = 4;

    public static final int DRIVE_THROUGH_DEFAULT = 0;
    public static final int DRIVE_THROUGH_ALLOW = 1;
    public static final int DRIVE_THROUGH_NOT_ALLOW = 2;

    public static final int SUBWAY_DEFAULT = 0;
    public static final int SUBWAY_ALLOW = 1;
    public static final int SUBWAY_NOT_ALLOW = 2;

    public static final int INDOOR_SEATING_DEFAULT = 0;
    public static final int INDOOR_SEATING_ALLOW = 1;
    public static final int INDOOR_SEATING_NOT_ALLOW = 2;
    public static final int INDOOR_SEATING_ONLY = 3;

    public static final int TOILETS_DEFAULT = 0;
    public static final int TOILETS_ALLOW = 1;
    public static final int TOILETS_NOT_ALLOW = 2;

    public static final int TOILETS_WHEELCHAIR_DEFAULT = 0;
    public static final int TOILETS_WHEELCHAIR_ALLOW = 1;
    public static final int TOILETS_WHEELCHAIR_NOT_ALLOW = 2;
    public static final int TOILETS_WHEELCHAIR_LIMITED = 3;
    public static final int TOILETS_WHEELCHAIR_DESIGNATED = 4;

    public static final int SUPERVISED_DEFAULT = 0;
    public static final int SUPERVISED_ALLOW = 1;
    public static final int SUPERVISED_NOT_ALLOW = 2;
    public static final int SUPERVISED_INTERVAL = 3;

    public static final int SMOKING_DEFAULT = 0;
    public static final int SMOKING_ALLOW = 1;
    public static final int SMOKING_NOT_ALLOW = 2;
    public static final int SMOKING_DEDICATED = 3;
    public static final int SMOKING_SEPARATED = 4;
    public static final int SMOKING_ISOLATED = 5;
    public static final int SMOKING_OUTSIDE = 6;

    public static final int PAYMENT_FEE_DEFAULT = 0;
    public static final int PAYMENT_FEE_ALLOW = 1;
    public static final int PAYMENT_FEE_NOT_ALLOW = 2;
    public static final int PAYMENT_FEE_DONATION = 3;

    public static final int SHOP_DEFAULT = 0;
    public static final int SHOP_ALLOW = 1;
    public static final int SHOP_NOT_ALLOW = 2;

    public static final int RESERVATION_DEFAULT = 0;
    public static final int RESERVATION_ALLOW = 1;
    public static final int RESERVATION_NOT_ALLOW = 2;
    public static final int RESERVATION_REQUIRED = 3;
    public static final int RESERVATION_RECOMMENDED = 4;
    public static final int RESERVATION_MEMBER = 5;

    public static final int OUTDOOR_SEATING_DEFAULT = 0;
    public static final int OUTDOOR_SEATING_ALLOW = 1;
    public static final int OUTDOOR_SEATING_NOT_ALLOW = 2;
    public static final int OUTDOOR_SEATING_ONLY = 3;

    public static final int LIT_DEFAULT = 0;
    public static final int LIT_ALLOW = 1;
    public static final int LIT_NOT_ALLOW = 2;
    public static final int LIT_DISUSED = 3;
    public static final int LIT_ALWAYS = 4;
    public static final int LIT_LIMITED = 5;
    public static final int LIT_AUTOMATIC = 6;
    public static final int LIT_INTERVAL = 7;
    public static final int LIT_OPERATING_TIME = 8;

    public static final int DELIVERY_DEFAULT = 0;
    public static final int DELIVERY_ALLOW = 1;
    public static final int DELIVERY_NOT_ALLOW = 2;
    public static final int DELIVERY_ONLY = 3;

    public static final int COMPRESSED_AIR_DEFAULT = 0;
    public static final int COMPRESSED_AIR_ALLOW = 1;
    public static final int COMPRESSED_AIR_NOT_ALLOW = 2;

    public static final int CASH_IN_DEFAULT = 0;
    public static final int CASH_IN_ALLOW = 1;
    public static final int CASH_IN_NOT_ALLOW = 2;

    public static final int ATM_DEFAULT = 0;
    public static final int ATM_ALLOW = 1;
    public static final int ATM_NOT_ALLOW = 2;

    public static final int BAR_DEFAULT = 0;
    public static final int BAR_ALLOW = 1;
    public static final int BAR_NOT_ALLOW = 2;

    public static final int AIR_CONDITIONING_DEFAULT = 0;
    public static final int AIR_CONDITIONING_ALLOW = 1;
    public static final int AIR_CONDITIONING_NOT_ALLOW = 2;

    /**
     * Nothing in this class interprets the cuisine codes. The constructor stores the caller's
     * arrays by reference and the getters return the same instances, so a change to an element is
     * seen by every holder of the array.
     */
    private int[] cuisineNationality;
    private int[] cuisineFood;
    private int[] cuisineDietYes;
    private int[] cuisineDietNo;
    private int[] cuisineDietOnly;
    private int[] cuisineStyleOfPlace;

    /**
     * Payment codes use the same yes, no and only split as the diet lists. They are also stored
     * and returned without copying, and may be null if null was passed in.
     */
    private int[] paymentTypeYes;
    private int[] paymentTypeNo;
    private int[] paymentTypeOnly;
    private int[] paymentCreditCards;
    private int[] paymentDebitCards;

    private int[] fuelTypes;
    /**
     * This is the parsed schedule that isOpeningHours checks. openingHoursString holds the raw
     * text separately, and this class does nothing to keep the two consistent.
     */
    private OpeningHours openingHours;

    /**
     * These counts have no range check. Zero or negative values passed to the constructor are
     * stored as they are.
     */
    private int rooms;
    private int beds;
    /**
     * Stored as a float even though the constructor receives a double, so ratings are rounded to
     * float precision on the way in.
     */
    private float stars;
    private int capacity;

    @Toilets
    private int toilets;
    @ToiletsWheelchair
    private int toiletsWheelchair;
    @CarWash
    private int carWash;
    @Wifi
    private int wifi;
    @Wheelchair
    private int wheelchair;
    @Supervised
    private int supervised;
    @Smoking
    private int smoking;
    @Subway
    private int subway;
    @Shop
    private int shop;
    @PaymentFee
    private int paymentFee;
    @Shelter
    private int shelter;
    @SelfService
    private int selfService;
    @TakeAway
    private int takeAway;
    @Automated
    private int automated;
    @Bar
    private int bar;
    @DriveThrough
    private int driveThrough;
    @IndoorSeating
    private int indoorSeating;
    @OutdoorSeating
    private int outdoorSeating;
    @Reservation
    private int reservation;
    @Delivery
    private int delivery;
    @Lit
    private int lit;
    @CompressedAir
    private int compressedAir;
    @CashIn
    private int cashIn;
    @Atm
    private int atm;
    @AirConditioning
    private int airConditioning;

    /**
     * These text fields are package-private, so other classes in this package can read or
     * overwrite them directly without going through the getters.
     */
    String addressStreet;
    String addressHouseNumber;
    String flats;
    String level;

    String description;
    String routeRef;

    String openingHoursString;
    String phone;
    String mobile;
    String email;
    String fax;
    String website;
    String wiki;
    String wikidata;
    String brand;
    String operator;

    /**
     * Each of these is returned unchanged by its getter. Unlike website, wiki and wikidata, no
     * text is added to them.
     */
    String FB;
    String VK;
    String IN;
    String TW;
    String YT;
    String OK;
    String TG;
    String WA;
    String LI;
    String VB;
    String SK;
    String TT;

    /**
     * SOURCE retention means these annotations are dropped at compile time. They let lint flag a
     * wrong constant where an annotated field or parameter is used, but they leave nothing at run
     * time, so reflection cannot read them.
     */
    @IntDef({TOILETS_DEFAULT, TOILETS_ALLOW, TOILETS_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Toilets {}

    @IntDef({TOILETS_WHEELCHAIR_DEFAULT, TOILETS_WHEELCHAIR_ALLOW, TOILETS_WHEELCHAIR_NOT_ALLOW, TOILETS_WHEELCHAIR_LIMITED, TOILETS_WHEELCHAIR_DESIGNATED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ToiletsWheelchair {}

    @IntDef({CAR_WASH_DEFAULT, CAR_WASH_ALLOW, CAR_WASH_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CarWash {}

    @IntDef({WIFI_DEFAULT, WIFI_ALLOW, WIFI_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Wifi {}

    @IntDef({WHEELCHAIR_DEFAULT, WHEELCHAIR_ALLOW, WHEELCHAIR_NOT_ALLOW, WHEELCHAIR_LIMITED, WHEELCHAIR_DESIGNATED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Wheelchair {}

    @IntDef({SUPERVISED_DEFAULT, SUPERVISED_ALLOW, SUPERVISED_NOT_ALLOW, SUPERVISED_INTERVAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Supervised {}

    @IntDef({SMOKING_DEFAULT, SMOKING_ALLOW, SMOKING_NOT_ALLOW, SMOKING_DEDICATED, SMOKING_SEPARATED, SMOKING_ISOLATED, SMOKING_OUTSIDE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Smoking {}

    @IntDef({SUBWAY_DEFAULT, SUBWAY_ALLOW, SUBWAY_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Subway {}

    @IntDef({SHOP_DEFAULT, SHOP_ALLOW, SHOP_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Shop {}

    @IntDef({PAYMENT_FEE_DEFAULT, PAYMENT_FEE_ALLOW, PAYMENT_FEE_NOT_ALLOW, PAYMENT_FEE_DONATION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PaymentFee {}

    @IntDef({SHELTER_DEFAULT, SHELTER_ALLOW, SHELTER_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Shelter {}

    @IntDef({SELF_SERVICE_DEFAULT, SELF_SERVICE_ALLOW, SELF_SERVICE_NOT_ALLOW, SELF_SERVICE_ONLY, SELF_SERVICE_PARTIALLY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SelfService {}

    @IntDef({TAKE_AWAY_DEFAULT, TAKE_AWAY_ALLOW, TAKE_AWAY_NOT_ALLOW, TAKE_AWAY_ONLY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TakeAway {}

    @IntDef({AUTOMATED_DEFAULT, AUTOMATED_ALLOW, AUTOMATED_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Automated {}

    @IntDef({BAR_DEFAULT, BAR_ALLOW, BAR_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Bar {}

    @IntDef({DRIVE_THROUGH_DEFAULT, DRIVE_THROUGH_ALLOW, DRIVE_THROUGH_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DriveThrough {}

    @IntDef({INDOOR_SEATING_DEFAULT, INDOOR_SEATING_ALLOW, INDOOR_SEATING_NOT_ALLOW, INDOOR_SEATING_ONLY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface IndoorSeating {}

    @IntDef({OUTDOOR_SEATING_DEFAULT, OUTDOOR_SEATING_ALLOW, OUTDOOR_SEATING_NOT_ALLOW, OUTDOOR_SEATING_ONLY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface OutdoorSeating {}

    @IntDef({RESERVATION_DEFAULT, RESERVATION_ALLOW, RESERVATION_NOT_ALLOW, RESERVATION_REQUIRED, RESERVATION_RECOMMENDED, RESERVATION_MEMBER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Reservation {}

    @IntDef({DELIVERY_DEFAULT, DELIVERY_ALLOW, DELIVERY_NOT_ALLOW, DELIVERY_ONLY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Delivery {}

    @IntDef({LIT_DEFAULT, LIT_ALLOW, LIT_NOT_ALLOW, LIT_DISUSED, LIT_ALWAYS, LIT_LIMITED, LIT_AUTOMATIC, LIT_INTERVAL, LIT_OPERATING_TIME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Lit {}

    @IntDef({COMPRESSED_AIR_DEFAULT, COMPRESSED_AIR_ALLOW, COMPRESSED_AIR_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CompressedAir {}

    @IntDef({CASH_IN_DEFAULT, CASH_IN_ALLOW, CASH_IN_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CashIn {}

    @IntDef({ATM_DEFAULT, ATM_ALLOW, ATM_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Atm {}

    @IntDef({AIR_CONDITIONING_DEFAULT, AIR_CONDITIONING_ALLOW, AIR_CONDITIONING_NOT_ALLOW})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AirConditioning {}


    /**
     * Package-private, so instances are built only from this package. Arguments are assigned field
     * by field with no validation, copying or null checks. The attribute ints here are in a
     * different order from the field declarations, so match arguments by name when editing a call.
     */
    MapMetaObject(int[] cuisineNationality, int[] cuisineFood, int[] cuisineDietYes, int[] cuisineDietNo,
                  int[] cuisineDietOnly, int[] cuisineStyleOfPlace,
                  int[] paymentTypeYes, int[] paymentTypeNo, int[] paymentTypeOnly,
                  int[] paymentCreditCards, int[] paymentDebitCards,
                  int[] fuelTypes,
                  OpeningHours openingHours,
                  int rooms, int beds, double stars, int capacity,
                  @AirConditioning int airConditioning, @Atm int atm, @CashIn int cashIn, @CompressedAir int compressedAir,
                  @Delivery int delivery, @DriveThrough int driveThrough, @Lit int lit, @OutdoorSeating int outdoorSeating,
                  @PaymentFee int paymentFee, @SelfService int selfService, @Shelter int shelter, @Shop int shop,
                  @Bar int bar, @Smoking int smoking, @Subway int subway, @Supervised int supervised,
                  @TakeAway int takeAway, @Toilets int toilets, @Wheelchair int wheelchair, @Wifi int wifi,
                  @Automated int automated, @CarWash int carWash, @IndoorSeating int indoorSeating,
                  @Reservation int reservation, @ToiletsWheelchair int toiletsWheelchair,
                  String addressStreet, String addressHouseNumber, String flats, String level,
                  String description, String routeRef, String openingHoursString,
                  String phone, String mobile, String email, String fax, String website,
                  String wiki, String wikidata, String brand, String operator,
                  String FB, String VK, String IN, String TW, String YT,
                  String OK, String TG, String WA, String LI, String VB, String SK, String TT) {

        this.cuisineNationality = cuisineNationality;
        this.cuisineFood = cuisineFood;
        this.cuisineDietYes = cuisineDietYes;
        this.cuisineDietNo = cuisineDietNo;
        this.cuisineDietOnly = cuisineDietOnly;
        this.cuisineStyleOfPlace = cuisineStyleOfPlace;
        this.paymentTypeYes = paymentTypeYes;
        this.paymentTypeNo = paymentTypeNo;
        this.paymentTypeOnly = paymentTypeOnly;
        this.paymentCreditCards = paymentCreditCards;
        this.paymentDebitCards = paymentDebitCards;
        this.fuelTypes = fuelTypes;
        this.openingHours = openingHours;
        this.rooms = rooms;
        this.beds = beds;
        // This narrows the double to a float. For example, 4.5 stays exactly 4.5, while 3.1
        // becomes the nearest float, about 3.0999999.
        this.stars = (float)stars;
        this.capacity = capacity;
        this.airConditioning = airConditioning;
        this.atm = atm;
        this.cashIn = cashIn;
        this.compressedAir = compressedAir;
        this.delivery = delivery;
        this.driveThrough = driveThrough;
        this.lit = lit;
        this.outdoorSeating = outdoorSeating;
        this.paymentFee = paymentFee;
        this.selfService = selfService;
        this.shelter = shelter;
        this.shop = shop;
        this.bar = bar;
        this.smoking = smoking;
        this.subway = subway;
        this.supervised = supervised;
        this.takeAway = takeAway;
        this.toilets = toilets;
        this.wheelchair = wheelchair;
        this.wifi = wifi;
        this.automated = automated;
        this.carWash = carWash;
        this.indoorSeating = indoorSeating;
        this.reservation = reservation;
        this.toiletsWheelchair = toiletsWheelchair;
        this.addressStreet = addressStreet;
        this.addressHouseNumber = addressHouseNumber;
        this.flats = flats;
        this.level = level;
        this.description = description;
        this.routeRef = routeRef;
        this.openingHoursString = openingHoursString;
        this.phone = phone;
        this.mobile = mobile;
        this.email = email;
        this.fax = fax;
        this.website = website;
        this.wiki = wiki;
        this.wikidata = wikidata;
        this.brand = brand;
        this.operator = operator;
        this.FB = FB;
        this.VK = VK;
        this.IN = IN;
        this.TW = TW;
        this.YT = YT;
        this.OK = OK;
        this.TG = TG;
        this.WA = WA;
        this.LI = LI;
        this.VB = VB;
        this.SK = SK;
        this.TT = TT;
    }

    public String getAddressHouseNumber() {
        return addressHouseNumber;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public int getAirConditioning() {
        return airConditioning;
    }

    public int getAtm() {
        return atm;
    }

    public int getAutomated() {
        return automated;
    }

    public int getBar() {
        return bar;
    }

    public int getBeds() {
        return beds;
    }

    public String getBrand() {
        return brand;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getCarWash() {
        return carWash;
    }

    public int getCashIn() {
        return cashIn;
    }

    public int getCompressedAir() {
        return compressedAir;
    }

    public int[] getCuisineDietNo() {
        return cuisineDietNo;
    }

    public int[] getCuisineDietOnly() {
        return cuisineDietOnly;
    }

    public int[] getCuisineDietYes() {
        return cuisineDietYes;
    }

    public int[] getCuisineFood() {
        return cuisineFood;
    }

    public int[] getCuisineNationality() {
        return cuisineNationality;
    }

    public int[] getCuisineStyleOfPlace() {
        return cuisineStyleOfPlace;
    }

    public int getDelivery() {
        return delivery;
    }

    public String getDescription() {
        return description;
    }

    public int getDriveThrough() {
        return driveThrough;
    }

    public String getEmail() {
        return email;
    }

    public String getFB() {
        return FB;
    }

    public String getFax() {
        return fax;
    }

    public String getFlats() {
        return flats;
    }

    public int[] getFuelTypes() {
        return fuelTypes;
    }

    /**
     * Both parts must be non-empty. TextUtils.isEmpty treats null and "" alike, so a street with
     * no house number gives "" rather than the street alone. For example, street "Main Street"
     * with number "12" gives "Main Street 12".
     */
    public String getFullAddress() {
        if (TextUtils.isEmpty(addressStreet) || TextUtils.isEmpty(addressHouseNumber)) {
            return "";
        } else {
            return String.format("%s %s", addressStreet, addressHouseNumber);
        }
    }

    public String getFullWebsite() {
        if (website.contains("http")) {
            return website;
        } else if (website.contains("www")) {
            return website;
        } else {
            return "www." + website;
        }
    }

    public String getIN() {
        return IN;
    }

    public int getIndoorSeating() {
        return indoorSeating;
    }

    public String getLI() {
        return LI;
    }

    public String getLevel() {
        return level;
    }

    public int getLit() {
        return lit;
    }

    public String getMobile() {
        return mobile;
    }

    public String getOK() {
        return OK;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    public String getOpeningHoursString() {
        return openingHoursString;
    }

    public String getOperator() {
        return operator;
    }

    public int getOutdoorSeating() {
        return outdoorSeating;
    }

    public int[] getPaymentCreditCards() {
        return paymentCreditCards;
    }

    public int[] getPaymentDebitCards() {
        return paymentDebitCards;
    }

    public int getPaymentFee() {
        return paymentFee;
    }

    public int[] getPaymentTypeNo() {
        return paymentTypeNo;
    }

    public int[] getPaymentTypeOnly() {
        return paymentTypeOnly;
    }

    public int[] getPaymentTypeYes() {
        return paymentTypeYes;
    }

    public String getPhone() {
        return phone;
    }

    public int getReservation() {
        return reservation;
    }

    public int getRooms() {
        return rooms;
    }

    public String getRouteRef() {
        return routeRef;
    }

    public String getSK() {
        return SK;
    }

    public int getSelfService() {
        return selfService;
    }

    public int getShelter() {
        return shelter;
    }

    public int getShop() {
        return shop;
    }

    public int getSmoking() {
        return smoking;
    }

    public float getStars() {
        return stars;
    }

    public int getSubway() {
        return subway;
    }

    public int getSupervised() {
        return supervised;
    }

    public String getTG() {
        return TG;
    }

    public String getTT() {
        return TT;
    }

    public String getTW() {
        return TW;
    }

    public int getTakeAway() {
        return takeAway;
    }

    public int getToilets() {
        return toilets;
    }

    public int getToiletsWheelchair() {
        return toiletsWheelchair;
    }

    public String getVB() {
        return VB;
    }

    public String getVK() {
        return VK;
    }

    public String getWA() {
        return WA;
    }

    public String getWebsite() {
        return website;
    }

    public int getWheelchair() {
        return wheelchair;
    }

    public int getWifi() {
        return wifi;
    }

    // The value is expected as a two-letter language code, a separator and the article title.
    public String getWiki() {
        if (wiki.length() < 4) {
            return wiki;
        } else {
            return "https://" + wiki.substring(0, 2) + ".wikipedia.org/wiki/" + wiki.substring(3);
        }
    }

    public String getWikidata() {
        if (wikidata.length() < 4) {
            return wikidata;
        } else {
            return "https://www.wikidata.org/wiki/" + wikidata;
        }
    }

    public String getYT() {
        return YT;
    }

    /**
     * True only for non-null, non-empty text. A value of only spaces still counts, because isEmpty
     * does not trim.
     */
    public boolean isMobile() {
        return mobile != null && !mobile.isEmpty();
    }

    /**
     * A schedule counts as present if it is around the clock, even with no days listed, or if it
     * has at least one day. A null schedule, or a null or empty days array without the
     * around-the-clock flag, gives false. This method reads the package-private days field
     * directly rather than calling getDays.
     */
    public boolean isOpeningHours() {
        if (openingHours != null) {
            if (!openingHours.isAroundTheClock()) {
                if (openingHours.days != null && openingHours.days.length > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Uses the same rule as isMobile: null or "" gives false, while whitespace alone gives true.
     */
    public boolean isPhone() {
        return phone != null && !phone.isEmpty();
    }
}
