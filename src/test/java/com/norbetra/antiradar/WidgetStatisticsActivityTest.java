/*
 * A single Robolectric test that builds WidgetStatisticsActivity twice: first with the shadow
 * AppWidgetManager reporting no pin support, then with support. Both times the activity must be
 * finishing right after setup. The widget id count for the AppWidgetStatistics provider must be 0
 * after the first build and 1 after the second.
 */
package com.norbetra.antiradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.norbetra.antiradar.widget.app.AppWidgetStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The statistics widget's trampoline: it asks the launcher to pin the widget and closes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStatisticsActivityTest {

    @Test
    public void pinsTheStatisticsWidgetWhereTheLauncherCanAndCloses() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ComponentName provider = new ComponentName(RuntimeEnvironment.getApplication(), AppWidgetStatistics.class);

        // With pin requests unsupported, the activity must still close, but it requests nothing.
        shadowOf(manager).setRequestPinAppWidgetSupported(false);              // no launcher support: nothing pinned
        assertTrue(Robolectric.buildActivity(WidgetStatisticsActivity.class).setup().get().isFinishing());
        assertEquals(0, manager.getAppWidgetIds(provider).length);

        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        assertTrue(Robolectric.buildActivity(WidgetStatisticsActivity.class).setup().get().isFinishing());
        // The count adds up across both builds; the first added none, so this one id comes from
        // the second.
        assertEquals(1, manager.getAppWidgetIds(provider).length);
    }
}
