package unnamed;

/**
 * How far the speed is over a limit: not over it, over it by the alert margin, or by the danger
 * margin. Colours a speed-limit sign (HazardState.HazardSign.setImageBackground).
 */
public enum ExcessState {
    NO_EXCESS,
    ALERT_EXCESS,
    DANGER_EXCESS
}
