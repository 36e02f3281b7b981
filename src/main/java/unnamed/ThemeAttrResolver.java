package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

import com.norbetra.antiradar.util.ThemeManager;

/**
 * Reads values of the current theme's attributes and names the theme chosen by the engine's lighting
 * mode (see {@link ThemeManager}).
 */
public final class ThemeAttrResolver {

    /** Lighting modes of the engine: the light (default) and the dark theme. */
    private static final int THEME_DEFAULT = 1;
    private static final int THEME_DARK = 2;

    private ThemeAttrResolver() {
    }

    /** The colour the theme attribute holds. */
    public static int resolveColor(Context context, int attr) {
        return ThemeManager.resolveThemeColor(context, attr);
    }

    public static int getColor(Context context, int attr) {
        return resolveColor(context, attr);
    }

    /** The resource (drawable, colour, style) the theme attribute names. */
    public static int resolveResourceId(Context context, int attr) {
        return ThemeManager.resolveThemeResourceId(context, attr);
    }

    /** The attribute's value: the colour for a colour attribute, otherwise the resource it names. */
    public static int resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            throw new IllegalArgumentException("Failed to resolve theme attribute");
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? value.resourceId : value.data;
    }

    /** A key of the context's locale, night flag and theme; it changes when any of them changes. */
    public static String resolveKey(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.locale + "|" + (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                + "|" + ThemeManager.getThemeName();
    }

    public static String getCurrentThemeName(Context context) {
        return ThemeManager.getThemeName();
    }

    public static boolean isNightTheme(Context context, String themeName) {
        return ThemeManager.isNightThemeName(themeName);
    }

    /** The light default theme. */
    public static boolean isWarmTheme(Context context, String themeName) {
        return ThemeManager.isDefaultThemeName(themeName);
    }

    /** The theme in use as a lighting mode: 2 when the dark colours show, else 1. */
    public static int getCurrentTheme() {
        return ThemeManager.isNightMode() ? THEME_DARK : THEME_DEFAULT;
    }

    public static boolean isNight() {
        return ThemeManager.isNightMode();
    }
}
