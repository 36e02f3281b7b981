package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main (UI) thread: the one main-looper handler that the app's classes share.
 */
public final class MainThreadHandler {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private MainThreadHandler() {
    }

    /** Queues the task on the main thread. */
    public static void post(Runnable task) {
        HANDLER.post(task);
    }

    /** Runs the task at once when called on the main thread, else queues it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            HANDLER.post(task);
        }
    }

    public static void execute(Runnable task) {
        runOnUiThread(task);
    }

    public static void run(Runnable task) {
        runOnUiThread(task);
    }

    /** Queues the task on the main thread after the given delay in milliseconds. */
    public static void postDelayed(Runnable task, long delayMillis) {
        HANDLER.postDelayed(task, delayMillis);
    }

    public static void runDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    public static void runLater(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    /** Removes the task if it is still waiting. */
    public static void removeCallbacks(Runnable task) {
        if (task != null) {
            HANDLER.removeCallbacks(task);
        }
    }

    public static void cancel(Runnable task) {
        removeCallbacks(task);
    }

    public static void cancelTask(Runnable task) {
        removeCallbacks(task);
    }
}
