package unnamed;

/**
 * How many stationary and mobile cameras of one model the region has.
 */
public class ModelStatEntry {
    private long modelId;
    private int stationaryCount;
    private int mobileCount;

    public long getModelId() { return modelId; }
    public int getStationaryCount() { return stationaryCount; }
    public int getMobileCount() { return mobileCount; }

    public int getCount(boolean mobile) {
        return mobile ? mobileCount : stationaryCount;
    }
}
