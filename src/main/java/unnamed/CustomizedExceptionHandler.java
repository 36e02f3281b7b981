package unnamed;

import com.norbetra.antiradar.NavApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of an uncaught exception into a file of the given folder under the app's
 * files, then hands the exception on to the handler that was there before.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final String folderName;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CustomizedExceptionHandler(String folderName) {
        this.folderName = folderName;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            File folder = new File(NavApplication.get().getFilesDir(), folderName);
            folder.mkdirs();
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            try (FileWriter writer = new FileWriter(new File(folder, System.currentTimeMillis() + ".txt"))) {
                writer.write(trace.toString());
            }
        } catch (Exception ignored) {
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, error);
        }
    }
}
