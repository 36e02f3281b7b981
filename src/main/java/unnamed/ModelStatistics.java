package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera models counted in the region around a point.
 */
public class ModelStatistics {
    private String regionName;
    private List<ModelStatEntry> entries = new ArrayList<>();

    public String getRegionName() { return regionName; }
    public List<ModelStatEntry> getEntries() { return entries; }
}
