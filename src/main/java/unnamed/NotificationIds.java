package unnamed;

/**
 * Ids of the app's notifications that are posted in one place and cancelled in another.
 */
public final class NotificationIds {

    /** The car's "grant location access" notification, opening RequestPermissionsActivity. */
    public static final int permissionNotificationId = 3001;

    private NotificationIds() {
    }
}
