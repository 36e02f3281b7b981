/*
 * Picks notification and picker colours by a night flag. Each default getter chooses a day or
 * night colour resource and resolves it through ContextCompat. The picker text is plain white at
 * night and black by day.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.R;

/**
 * Default day and night colours of the notification panels and pickers, used when the user chose none.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * Delegates to defaultTextColor, so both names give the same colour.
     */
    public static int getTextColor(Context context, boolean night) {
        return defaultTextColor(context, night);
    }

    public static int defaultStartColor(Context context, boolean night) {
        return ContextCompat.getColor(context, night ? R.color.notificationDefaultStartNight : R.color.notificationDefaultStartDay);
    }

    public static int defaultEndColor(Context context, boolean night) {
        return ContextCompat.getColor(context, night ? R.color.notificationDefaultEndNight : R.color.notificationDefaultEndDay);
    }

    public static int defaultTextColor(Context context, boolean night) {
        return ContextCompat.getColor(context, night ? R.color.notificationDefaultTextNight : R.color.notificationDefaultTextDay);
    }

    public static int getPickerTextColor(boolean night) {
        return night ? Color.WHITE : Color.BLACK;
    }
}
