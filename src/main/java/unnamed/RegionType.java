package unnamed;

/**
 * Kind of area a regional chat covers.
 */
public enum RegionType {
    REGION_CITY,
    REGION_STATE
}
