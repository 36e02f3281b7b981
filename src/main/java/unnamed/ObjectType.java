package unnamed;

/**
 * What a review is written about.
 */
public enum ObjectType {
    MapObject
}
