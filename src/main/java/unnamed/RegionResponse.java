package unnamed;

/**
 * The chat region the server chose; a region id of 0 means none.
 */
public class RegionResponse {
    private long regionId;
    private RegionType regionType;
    private String regionName;

    public long getRegionId() { return regionId; }
    public RegionType getRegionType() { return regionType; }
    public String getRegionName() { return regionName; }
}
