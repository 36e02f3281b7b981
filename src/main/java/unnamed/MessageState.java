package unnamed;

/**
 * Server-side state of a comment.
 */
public enum MessageState {
    New
}
