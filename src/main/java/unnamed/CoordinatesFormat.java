package unnamed;

/**
 * How the card writes coordinates; the code is what NavigationEngine.nativeFormatCoordinates
 * takes and what the "coordinates_format" setting keeps.
 */
public enum CoordinatesFormat {
    LatLonDecimal(0, null),
    LatLonDMS(1, "DMS");

    private final int code;
    private final String label;

    CoordinatesFormat(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code gives LatLonDecimal.
     */
    public static CoordinatesFormat fromCode(int code) {
        for (CoordinatesFormat format : values()) {
            if (format.code == code) {
                return format;
            }
        }
        return LatLonDecimal;
    }

    public boolean hasLabel() {
        return label != null;
    }

    public String getLabel() {
        return label;
    }
}
