package unnamed;

/**
 * Which chat a message belongs to.
 */
public enum ChatSource {
    RegionalChat
}
