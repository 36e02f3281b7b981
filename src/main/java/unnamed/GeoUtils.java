package unnamed;

/** Distances on the earth's surface. */
public final class GeoUtils {

    private static final double EARTH_RADIUS_MILES = 3958.7613;

    private GeoUtils() {
    }

    /**
     * The great-circle distance between two points in degrees, in miles, the unit that
     * util.DistanceFormatter formats.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
