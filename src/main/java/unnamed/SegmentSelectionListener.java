package unnamed;

/**
 * Told which segment of a SegmentedTabView the user picked.
 */
@FunctionalInterface
public interface SegmentSelectionListener {
    void onSegmentSelected(int index);
}
