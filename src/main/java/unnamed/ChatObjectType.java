package unnamed;

/**
 * What a comment thread is attached to.
 */
public enum ChatObjectType {
    RoadObject,
    Correction
}
