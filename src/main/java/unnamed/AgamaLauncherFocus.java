package unnamed;

import android.content.Context;

import com.norbetra.antiradar.integration.launcher.Launcher;

/**
 * Focus changes of the Agama car launcher: while it has focus, a launcher session runs and state goes to it
 * as com.norbetra.antiradar.AGAMA_BROAD broadcasts.
 */
public final class AgamaLauncherFocus {

    public static final String ACTION = "com.norbetra.antiradar.AGAMA_BROAD";

    private AgamaLauncherFocus() {
    }

    public static void onFocusGained(Context context, String packageName) {
        Launcher.startSession(context, ACTION, packageName);
    }

    public static void onFocusLost(String packageName) {
        Launcher.stopSession();
    }
}
