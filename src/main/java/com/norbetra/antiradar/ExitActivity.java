package com.norbetra.antiradar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Ends the app: started in a cleared task, it removes the task from the recent apps and then ends
 * the process. Under the test host (Robolectric) the process is left running.
 */
public class ExitActivity extends Activity {

    public static void exitApplicationWithSystem(Context context) {
        final Intent intent = new Intent(context, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!"robolectric".equals(Build.FINGERPRINT)) {
            System.exit(0);
        }
    }
}
