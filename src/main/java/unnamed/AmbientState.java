package unnamed;

/**
 * Whether the paired watch shows its low-power ambient screen.
 */
public enum AmbientState {
    AMBIENT_ON,
    AMBIENT_OFF
}
