package unnamed;

/**
 * Whether the watch app is on screen; unknown until the watch reports.
 */
public enum VisibilityState {
    VISIBILITY_UNKNOWN,
    VISIBILITY_FOREGROUND,
    VISIBILITY_BACKGROUND
}
