package unnamed;

/**
 * Told when the map moves between the phone's and the car's screen; calls done when it has handed
 * over, so the next listener may take the map.
 */
public interface DisplayChangeListener {

    /** A listener with nothing to hand over only lets the next one go on. */
    default void onDisplayChangedToCar(Runnable done) {
        done.run();
    }

    void onDisplayChangedToDevice(Runnable done);
}
