/*
 * Robolectric tests for two radar-detector lists fed from values handed to the engine: hidden
 * hazards and registered fines. Each test stores two map objects, opens the list through
 * RadarDetectorSettingsTest, deletes one row through its menu, and opens the other on the map,
 * which starts MainActivity with a show-on-map task and finishes settings. The fines test also
 * checks that clearing waits for a confirmation dialog. The static helpers are reused by
 * HazardProfileSettingsTest.
 */
package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.RadarDetectorSettingsTest.activity;
import static com.norbetra.antiradar.preference.RadarDetectorSettingsTest.idle;
import static com.norbetra.antiradar.preference.UserDataSettingsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Radar detector → hidden hazards, and → registered fines (what the engine recorded is handed to its stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BlackListAndFinesTest {

    /**
     * Builds a map object at a single coordinate with the given name and description; every other
     * field is fixed, so rows differ only in place and texts.
     */
    static MapObject at(double lon, double lat, String name, String desc) {
        return new MapObject(0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, true, 0, 0L,
                new MapObjectCoord[] {new MapObjectCoord(lon, lat)}, name, "", "", "", "", "", desc);
    }

    static RecyclerView list(View screen) {
        // A RecyclerView creates no view holders until it is measured and laid out; the 1000 by
        // 2000 frame leaves room for both rows, so findViewHolderForAdapterPosition finds them.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The row's ⋮ menu, then one of its entries. */
    static void menu(RecyclerView list, int position, int button, int entry) {
        // Tapping the row's button opens a menu; after idling, the entry is found by its text
        // anywhere in the window and clicked.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(button).performClick();
        idle();
        withText(activity.getWindow().getDecorView(), activity.getString(entry)).performClick();
        idle();
    }

    static void assertShownOnMap() {
        // Showing a row on the map starts MainActivity with a ShowMapPointTask under show_on_map
        // and closes the settings activity.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getExtras().get("show_on_map") instanceof MainActivity.ShowMapPointTask);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hiddenHazardsAreDeletedFromTheMenuAndShownOnTheMap() {
        EngineValues.nativeKeep("BlockedHazards", new MapObject[] {at(37.1, 55.1, "0", ""), at(37.2, 55.2, "60", "")});
        RadarDetectorSettingsTest.openRadarDetector();
        View screen = RadarDetectorSettingsTest.tap(R.string.pref_key_hazard_blacklist).getView();
        RecyclerView list = list(screen);
        assertEquals(2, list.getAdapter().getItemCount());
        // With rows present the placeholder stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.placeholder_text).getVisibility());

        menu(list, 0, R.id.context_layout, R.string.str_delete);
        // The deletion reaches the engine as well as the adapter.
        assertEquals(1, RadarDetectorEngine.nativeGetBlockedHazardsCount());
        assertEquals(1, list.getAdapter().getItemCount());

        // The list is laid out again to rebind the remaining row after the removal; a long click
        // is what opens a hidden hazard on the map.
        list(screen).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertShownOnMap();
    }

    @Test
    public void finesAreFilteredDeletedShownOnTheMapAndClearedAfterConfirming() {
        EngineValues.nativeKeep("RegisteredFines", new MapObject[] {at(30.1, 59.1, "60", "81"), at(30.2, 59.2, "90", "112")});
        RadarDetectorSettingsTest.openRadarDetector();
        View screen = RadarDetectorSettingsTest.tap(R.string.pref_key_registered_fines).getView();
        RecyclerView list = list(screen);
        // With two fines the empty view is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());
        screen.findViewById(R.id.btn_select_remove).performClick();
        // The list still shows both fines after the select/remove button is clicked.
        assertEquals(2, list.getAdapter().getItemCount());

        menu(list(screen), 0, R.id.details, R.string.str_delete);
        assertEquals(1, RadarDetectorEngine.nativeGetAllRegisteredFinesCount());
        // For fines a plain click, not a long click, opens the map.
        list(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertShownOnMap();

        screen.findViewById(R.id.btn_clear).performClick();
        idle();
        // The clear button only asks: the engine still holds the remaining fine until the dialog
        // is confirmed.
        assertEquals(1, RadarDetectorEngine.nativeGetAllRegisteredFinesCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the list empties, the empty view appears and the clear button hides.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_clear).getVisibility());
    }
}
