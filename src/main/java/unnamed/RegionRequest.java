package unnamed;

/**
 * Asks the server for the chat region at a point; the region name and type come from the engine's
 * regional statistics.
 */
public class RegionRequest {
    private double longitude;
    private double latitude;
    private String regionName;
    private RegionType regionType;

    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setRegionName(String regionName) { this.regionName = regionName; }
    public void setRegionType(RegionType regionType) { this.regionType = regionType; }
}
