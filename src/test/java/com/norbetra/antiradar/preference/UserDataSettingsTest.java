package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.RadarDetectorSettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.preference.user.PrefCameraTypeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Settings list → My data: folders, and a pick list of the object editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UserDataSettingsTest {

    static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && (text.length() > 0 || view instanceof EditText)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void addFolder(RecyclerView list, String name) {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) withText(dialog.getWindow().getDecorView(), "")).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void foldersAreAddedHiddenAndDeleted() {
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        RadarDetectorSettingsTest.activity = activity;
        PrefUserDataFragment screen = (PrefUserDataFragment) RadarDetectorSettingsTest.tap(R.string.PREF_APP_KEY_USERDATA);
        RecyclerView list = screen.getView().findViewById(R.id.recycler);
        int before = NavigationEngine.nativeGetFolders().length;

        addFolder(list, "Trips");
        addFolder(list, "Work");
        MapFolder[] folders = NavigationEngine.nativeGetFolders();
        assertEquals(before + 2, folders.length);
        assertEquals("Work", folders[before + 1].getName());
        View row = withText(list, "Work");
        assertTrue(row != null);

        int position = before + 2;
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        idle();
        assertFalse(NavigationEngine.nativeGetFolders()[before + 1].isVisibility());

        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.details).performClick();
        idle();
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.str_delete)).performClick();
        idle();
        assertEquals(before + 1, NavigationEngine.nativeGetFolders().length);
        assertEquals(null, withText(list, "Work"));

        // Open the folder, rename it in its panel, go back to the folder list.
        list.findViewHolderForAdapterPosition(before + 1).itemView.performClick();
        idle();
        EditText name = screen.getView().findViewById(R.id.folderPanel).findViewById(R.id.editInput);
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.folderPanel).getVisibility());
        name.setText("Holidays");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.onBackPressed();
        idle();
        assertEquals("Holidays", NavigationEngine.nativeGetFolders()[before].getName());
        assertTrue(withText(list, "Holidays") != null);
    }

    @Test
    public void objectsAreHiddenOpenedEditedAndDeleted() {
        NavigationEngine.nativeAddFolder("Places", 0, true, "");
        MapFolder[] folders = NavigationEngine.nativeGetFolders();
        int key = folders[folders.length - 1].getPrimaryKey();
        EngineValues.nativeKeep("FolderLoadedObjects", new MapObject[] {new MapObject(5, 3, 1, 0, 60, 0, 0, key, 0, 0, 0, true, 0, 0L,
                new MapObjectCoord[] {new MapObjectCoord(37.5, 55.7)}, "Home", "", "#E53935", "Street 1", "", "", ""),
                new MapObject(6, 1, 0, 0, 0, 0, 0, key, 0, 0, 0, true, 0, 0L,
                new MapObjectCoord[] {new MapObjectCoord(37.6, 55.8)}, "Route", "", "", "", "", "", "")});
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        RadarDetectorSettingsTest.activity = activity;
        PrefUserDataFragment screen = (PrefUserDataFragment) RadarDetectorSettingsTest.tap(R.string.PREF_APP_KEY_USERDATA);
        RecyclerView list = screen.getView().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(folders.length).itemView.performClick();
        idle();
        list = BlackListAndFinesTest.list(screen.getView());
        assertTrue(withText(list, "Home") != null);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        assertFalse(NavigationEngine.nativeGetFolderLoadedObjects()[0].isVisibility());

        BlackListAndFinesTest.list(screen.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.bookmarkPanel).getVisibility());
        screen.getView().findViewById(R.id.typeContainer).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefCameraTypeActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(key, pick.getIntExtra("folderId", -1));

        activity.onBackPressed();
        idle();
        // An object whose colour is not in the colour list opens with the default colour icon.
        BlackListAndFinesTest.list(screen.getView()).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.objectPanel).getVisibility());

        activity.onBackPressed();
        idle();
        BlackListAndFinesTest.menu(BlackListAndFinesTest.list(screen.getView()), 0, R.id.details, R.string.str_delete);
        assertEquals(1, NavigationEngine.nativeGetFolderLoadedObjects().length);
        assertEquals(1, NavigationEngine.nativeGetFolderObjectsCount(key));
    }

    @Test
    public void typePickListStoresTheChoiceAndCloses() {
        Intent intent = new Intent().putExtra("objectIndex", 0).putExtra("folderId", 1).putExtra("currentType", 1);
        Activity pick = Robolectric.buildActivity(PrefCameraTypeActivity.class, intent).setup().get();
        android.widget.ListView rows = pick.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertFalse(pick.isFinishing());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertTrue(pick.isFinishing());
    }
}
