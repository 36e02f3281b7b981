package unnamed;

import android.content.Context;

import com.norbetra.antiradar.integration.launcher.Launcher;

/**
 * Focus changes of the EconTool launcher: while it has focus, a launcher session runs and state goes to it
 * as com.norbetra.antiradar.ECON_TOOL_BROAD broadcasts.
 */
public final class EconToolFocus {

    public static final String ACTION = "com.norbetra.antiradar.ECON_TOOL_BROAD";

    private EconToolFocus() {
    }

    public static void onFocusGained(Context context, String packageName) {
        Launcher.startSession(context, ACTION, packageName);
    }

    public static void onFocusLost(String packageName) {
        Launcher.stopSession();
    }
}
