package unnamed;

import android.content.Context;

import com.norbetra.antiradar.integration.launcher.Launcher;

/**
 * Focus changes of the Car Launcher app: while it has focus, a launcher session runs and state goes to it
 * as com.norbetra.antiradar.CAR_LAUNCHER_BROAD broadcasts.
 */
public final class CarLauncherFocus {

    public static final String ACTION = "com.norbetra.antiradar.CAR_LAUNCHER_BROAD";

    private CarLauncherFocus() {
    }

    public static void onFocusGained(Context context, String packageName) {
        Launcher.startSession(context, ACTION, packageName);
    }

    public static void onFocusLost(String packageName) {
        Launcher.stopSession();
    }
}
