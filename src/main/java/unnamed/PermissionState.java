package unnamed;

/**
 * Which of the app's runtime permissions are granted. A permission the checker doesn't ask about
 * counts as granted.
 */
public class PermissionState {

    private final boolean storageGranted;
    private final boolean locationGranted;
    private final boolean backgroundLocationGranted;
    private final boolean bluetoothGranted;
    private final boolean audioGranted;
    private final boolean notificationGranted;

    public PermissionState(boolean storageGranted, boolean locationGranted, boolean backgroundLocationGranted,
                           boolean bluetoothGranted) {
        this(storageGranted, locationGranted, backgroundLocationGranted, bluetoothGranted, true, true);
    }

    public PermissionState(boolean storageGranted, boolean locationGranted, boolean backgroundLocationGranted,
                           boolean bluetoothGranted, boolean audioGranted, boolean notificationGranted) {
        this.storageGranted = storageGranted;
        this.locationGranted = locationGranted;
        this.backgroundLocationGranted = backgroundLocationGranted;
        this.bluetoothGranted = bluetoothGranted;
        this.audioGranted = audioGranted;
        this.notificationGranted = notificationGranted;
    }

    public boolean isStorageGranted() {
        return storageGranted;
    }

    public boolean isLocationGranted() {
        return locationGranted;
    }

    public boolean isBackgroundLocationGranted() {
        return backgroundLocationGranted;
    }

    public boolean isBluetoothGranted() {
        return bluetoothGranted;
    }

    public boolean isAudioGranted() {
        return audioGranted;
    }

    public boolean isNotificationGranted() {
        return notificationGranted;
    }

    /**
     * The permission of a single request is granted. The one request answered this way is the
     * microphone's (the voice-note button's permissionGranted), so it is the audio permission; a
     * state made from that answer holds no other permission.
     */
    public boolean isGranted() {
        return audioGranted;
    }
}
