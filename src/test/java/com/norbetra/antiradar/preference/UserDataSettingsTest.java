/*
 * Drives the My data settings screen with Robolectric. Each test seeds folders through
 * NavigationEngine and objects through EngineValues.nativeKeep under "FolderLoadedObjects", opens
 * PrefActivity, and reaches PrefUserDataFragment with RadarDetectorSettingsTest.tap. Before that
 * tap, RadarDetectorSettingsTest.activity is always set to the current activity. The tests then
 * click rows, panels and buttons and check engine state, started intents, toasts, dialogs and the
 * StandInServer profile. withText and addFolder find and fill views by their text; openFirstObject
 * and pickPhoto are shared steps. Server results come back later, so those checks poll with
 * MainScreen.until.
 */
package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.RadarDetectorSettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.chat.RegionalChatTest;
import com.norbetra.antiradar.preference.user.PrefCameraTypeActivity;
import com.norbetra.antiradar.preference.user.PrefUserDataFolderActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.view.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import server.StandInServer;

/** Settings list → My data: folders, objects and the object editor with a pick list, photo, upload and track type. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UserDataSettingsTest {

    /**
     * Depth-first search that returns the first visible TextView whose text equals the given text.
     * A view that is not VISIBLE returns null before its children are searched, so nothing inside
     * a hidden or gone group is ever found.
     */
    static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // An empty text matches only an EditText. withText(dialog, "") therefore skips empty
        // labels and returns the first empty input, which is how addFolder finds the name field.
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
        // Adapter position 0 is the row that opens the new-folder dialog, and folders follow it:
        // folder index i sits at position i + 1.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) withText(dialog.getWindow().getDecorView(), "")).setText(name);
        // The positive button confirms the name, and idle runs the posted main-looper work so the
        // engine and the list both show the new folder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void foldersAreAddedHiddenAndDeleted() {
        // setup() takes the activity through create, start and resume, so the settings list is on
        // screen.
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The tap helper works on this static field, so it is set before every tap.
        RadarDetectorSettingsTest.activity = activity;
        PrefUserDataFragment screen = (PrefUserDataFragment) RadarDetectorSettingsTest.tap(R.string.PREF_APP_KEY_USERDATA);
        RecyclerView list = screen.getView().findViewById(R.id.recycler);
        // Indices below are relative to this count, so the asserts hold whatever folders already
        // exist.
        int before = NavigationEngine.nativeGetFolders().length;

        addFolder(list, "Trips");
        addFolder(list, "Work");
        MapFolder[] folders = NavigationEngine.nativeGetFolders();
        // New folders are appended in order: Trips at index before, Work at index before + 1.
        assertEquals(before + 2, folders.length);
        assertEquals("Work", folders[before + 1].getName());
        View row = withText(list, "Work");
        assertTrue(row != null);

        // Work is folder index before + 1; with the add row at position 0, its row is at before +
        // 2.
        int position = before + 2;
        // The row's image toggles the folder's visibility flag in the engine.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        idle();
        assertFalse(NavigationEngine.nativeGetFolders()[before + 1].isVisibility());

        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.details).performClick();
        idle();
        // The details button opens a menu, and its Delete item is found by its text anywhere in
        // the activity window.
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.str_delete)).performClick();
        idle();
        // With Work gone, Trips stays at index before and its row at position before + 1.
        assertEquals(before + 1, NavigationEngine.nativeGetFolders().length);
        assertEquals(null, withText(list, "Work"));

        // Open the folder, rename it in its panel, go back to the folder list.
        list.findViewHolderForAdapterPosition(before + 1).itemView.performClick();
        idle();
        EditText name = screen.getView().findViewById(R.id.folderPanel).findViewById(R.id.editInput);
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.folderPanel).getVisibility());
        name.setText("Holidays");
        // Enter commits the typed name, and back then returns to the folder list, where the
        // renamed folder must show.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.onBackPressed();
        idle();
        assertEquals("Holidays", NavigationEngine.nativeGetFolders()[before].getName());
        assertTrue(withText(list, "Holidays") != null);
    }

    @Test
    public void objectsAreHiddenOpenedEditedAndDeleted() {
        // The new folder is appended last, so its primary key is read from the end of the array.
        NavigationEngine.nativeAddFolder("Places", 0, true, "");
        MapFolder[] folders = NavigationEngine.nativeGetFolders();
        int key = folders[folders.length - 1].getPrimaryKey();
        // Two objects are loaded for that folder, Home at index 0 and Route at index 1. Both carry
        // the folder's key, so both show in its object list.
        EngineValues.nativeKeep("FolderLoadedObjects", new MapObject[] {new MapObject(5, 3, 1, 0, 60, 0, 0, key, 0, 0, 0, true, 0, 0L,
                new MapObjectCoord[] {new MapObjectCoord(37.5, 55.7)}, "Home", "", "#E53935", "Street 1", "", "", ""),
                new MapObject(6, 1, 0, 0, 0, 0, 0, key, 0, 0, 0, true, 0, 0L,
                new MapObjectCoord[] {new MapObjectCoord(37.6, 55.8)}, "Route", "", "", "", "", "", "")});
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        RadarDetectorSettingsTest.activity = activity;
        PrefUserDataFragment screen = (PrefUserDataFragment) RadarDetectorSettingsTest.tap(R.string.PREF_APP_KEY_USERDATA);
        RecyclerView list = screen.getView().findViewById(R.id.recycler);
        // Places is folder index folders.length - 1, so with the add row its row is at
        // folders.length.
        list.findViewHolderForAdapterPosition(folders.length).itemView.performClick();
        idle();
        // The opened folder shows its own object list, which is fetched again after the tap.
        list = BlackListAndFinesTest.list(screen.getView());
        assertTrue(withText(list, "Home") != null);

        // There is no idle before the assert, so the click itself must clear the engine object's
        // visibility.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
        assertFalse(NavigationEngine.nativeGetFolderLoadedObjects()[0].isVisibility());

        BlackListAndFinesTest.list(screen.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Home opens the bookmark panel, not the object panel.
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.bookmarkPanel).getVisibility());
        screen.getView().findViewById(R.id.typeContainer).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefCameraTypeActivity.class.getName(), pick.getComponent().getClassName());
        // The type row starts PrefCameraTypeActivity and passes the object's folder key as
        // folderId.
        assertEquals(key, pick.getIntExtra("folderId", -1));

        // Back closes the bookmark panel, so row 1 can be tapped in the object list.
        activity.onBackPressed();
        idle();
        // An object whose colour is not in the colour list opens with the default colour icon.
        BlackListAndFinesTest.list(screen.getView()).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // Route's fields differ from Home's, and it opens objectPanel rather than bookmarkPanel.
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.objectPanel).getVisibility());

        activity.onBackPressed();
        idle();
        // The menu helper opens row 0's details menu and picks Delete, which removes Home.
        BlackListAndFinesTest.menu(BlackListAndFinesTest.list(screen.getView()), 0, R.id.details, R.string.str_delete);
        assertEquals(1, NavigationEngine.nativeGetFolderLoadedObjects().length);
        // The delete must show both in the loaded array and in the engine's count for the folder.
        assertEquals(1, NavigationEngine.nativeGetFolderObjectsCount(key));
    }

    /** The editor's photo row opens the gallery, and a picture is picked there. */
    static void pickPhoto(PrefActivity activity, PrefUserDataFragment screen) throws IOException {
        // PickedPhotos offers a picture to the gallery and returns its Uri, which is sent back
        // below as the pick result.
        Uri picked = RegionalChatTest.PickedPhotos.offer(activity);
        screen.getView().findViewById(R.id.objectPhotoButton).performClick();
        // The photo button must start the gallery for a result, with ACTION_PICK as the action.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // No idle follows, so callers wait for the outcome themselves with MainScreen.until.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Opens My data, the folder at that list position and its first object in the editor. */
    static PrefUserDataFragment openFirstObject(PrefActivity activity, int folders) {
        // folders is a list position, which is folder index + 1. For example, the last folder of
        // an array of length n is at position n.
        RadarDetectorSettingsTest.activity = activity;
        PrefUserDataFragment screen = (PrefUserDataFragment) RadarDetectorSettingsTest.tap(R.string.PREF_APP_KEY_USERDATA);
        ((RecyclerView) screen.getView().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(folders).itemView.performClick();
        idle();
        // Position 0 of the folder's object list is its first object, which opens in the editor.
        BlackListAndFinesTest.list(screen.getView()).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        return screen;
    }

    @Test
    public void objectEditorCoordinatesUploadFolderPhotoAndTrackType() throws Exception {
        // Uploads go through only with a signed-in profile.
        MainScreen.signIn("objects@example.org");
        NavigationEngine.nativeAddFolder("Objects", 0, true, "");
        NavigationEngine.nativeAddFolder("Moved", 0, true, "");
        MapFolder[] folders = NavigationEngine.nativeGetFolders();
        // Objects is second to last and Moved is last, because they were added in that order.
        int key = folders[folders.length - 2].getPrimaryKey(), moved = folders[folders.length - 1].getPrimaryKey();
        // The 77 here comes back from the server as the object's externalId. The track below
        // carries 78.
        MapObject camera = new MapObject(5, 3, 1, 0, 60, 0, 0, key, 0, 0, 0, true, 77, 0L,
                new MapObjectCoord[] {new MapObjectCoord(37.5, 55.75)}, "Camera", "", "", "Street 1", "", "", "");
        MapObject track = new MapObject(6, 1, 0, 0, 0, 0, 0, key, 0, 0, 0, true, 78, 0L,
                new MapObjectCoord[] {new MapObjectCoord(37.6, 55.8)}, "Drive", "", "", "", "", "", "");
        EngineValues.nativeKeep("FolderLoadedObjects", new MapObject[] {camera, track});
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // Objects is at index folders.length - 2, so its row is at folders.length - 1.
        PrefUserDataFragment screen = openFirstObject(activity, folders.length - 1);

        // Coordinates: decimal, a tap gives degrees and minutes, a long tap copies them.
        TextView coords = screen.getView().findViewById(R.id.coordsText);
        // MapObjectCoord gets longitude then latitude, but the text shows latitude first, with six
        // decimals: 55.75 becomes "55.750000".
        assertEquals("55.750000, 37.500000", coords.getText().toString());
        coords.performClick();
        // In degrees and minutes, 55.75 is 55° plus 0.75 × 60 = 45', and 37.5 is 37° plus 30'.
        assertEquals("55\u00b045'00.0\"N, 37\u00b030'00.0\"E", coords.getText().toString());
        coords.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The long tap copies whatever form is shown at that moment, here the degrees-and-minutes
        // text.
        assertEquals(coords.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The object goes to the server.
        int kept = StandInServer.profile().objects.size();
        // kept is the server's object count before the upload, so the new entry sits at index
        // kept.
        screen.getView().findViewById(R.id.uploadStatus).performClick();
        MainScreen.until(() -> activity.getString(R.string.object_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(77, StandInServer.profile().objects.get(kept).get("externalId").getAsLong());

        // The folder pick list moves the object; the move is saved.
        screen.getView().findViewById(R.id.folderContainerTop).performClick();
        Intent move = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The pick activity is built from the same intent the editor started. In its list, the
        // item position equals the folder index, so folders.length - 1 is Moved.
        Activity pick = Robolectric.buildActivity(PrefUserDataFolderActivity.class, move).setup().get();
        ((android.widget.ListView) pick.findViewById(R.id.listView)).performItemClick(null, folders.length - 1, 0);
        // Its result code and intent are handed back to the settings activity. The seeded camera
        // instance itself then shows the new folder.
        shadowOf(activity).receiveResult(move, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals(moved, camera.getFolder());
        MainScreen.until(() -> StandInServer.profile().objects.stream().anyMatch(o -> o.get("externalId").getAsLong() == 77
                && o.get("folder").getAsInt() == moved));

        // A photo from the gallery is kept with the object and uploaded; deleting it removes both.
        pickPhoto(activity, screen);
        // An uploaded photo shows on the server as an entry of kind "objects/77/photo".
        MainScreen.until(() -> StandInServer.profile().objects.stream().anyMatch(o -> o.get("kind").getAsString().equals("objects/77/photo")));
        String name = camera.getPhoto();
        // The photo is kept as a .png under the app data path, and its file name is shown in the
        // editor.
        assertTrue(name.endsWith(".png") && new File(SystemHelper.getAppDataPath() + name).exists());
        assertEquals(name, ((TextView) screen.getView().findViewById(R.id.photoName)).getText().toString());

        screen.getView().findViewById(R.id.photoName).performClick();
        screen.getView().findViewById(R.id.photoHideButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.until(() -> StandInServer.profile().objects.stream().noneMatch(o -> o.get("kind").getAsString().equals("objects/77/photo")));
        // The delete clears the object's photo name and removes the file as well as the server
        // entry.
        assertEquals("", camera.getPhoto());
        assertFalse(new File(SystemHelper.getAppDataPath() + name).exists());

        // A track's type: the choice is saved and the track shown on the map.
        activity.onBackPressed();
        idle();
        // Row 1 is the Drive track.
        BlackListAndFinesTest.list(screen.getView()).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // Bike sets record type 1 right away. The next started activity carries a
        // MainActivity.ReloadTracksTask under show_on_map.
        screen.getView().findViewById(R.id.bike).performClick();
        assertEquals(1, track.getRecordType());
        assertTrue(shadowOf(activity).getNextStartedActivity().getExtras().get("show_on_map") instanceof MainActivity.ReloadTracksTask);
        MainScreen.until(() -> StandInServer.profile().objects.stream().anyMatch(o -> o.get("externalId").getAsLong() == 78
                && o.get("recordType").getAsInt() == 1));
    }

    /** Signed out: the object upload asks to sign in, and a picked photo stays with the object though its upload fails. */
    @Test
    public void signedOutUploadsAreRefused() throws Exception {
        // The server is started and the session cleared, so no credentials go with the requests.
        StandInServer.start();
        AppProfile.clearSession();
        NavigationEngine.nativeAddFolder("Offline", 0, true, "");
        MapFolder[] folders = NavigationEngine.nativeGetFolders();
        MapObject camera = new MapObject(5, 3, 1, 0, 60, 0, 0, folders[folders.length - 1].getPrimaryKey(), 0, 0, 0, true, 91, 0L,
                new MapObjectCoord[] {new MapObjectCoord(30.3, 59.9)}, "Camera", "", "", "", "", "", "");
        EngineValues.nativeKeep("FolderLoadedObjects", new MapObject[] {camera});
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // Offline is the last folder, so its row is at folders.length.
        PrefUserDataFragment screen = openFirstObject(activity, folders.length);
        int kept = StandInServer.profile().objects.size();

        screen.getView().findViewById(R.id.uploadStatus).performClick();
        // The refusal toast is read without waiting, so it shows within the click itself.
        assertEquals(activity.getString(R.string.app_credentials_error), ShadowToast.getTextOfLatestToast());

        pickPhoto(activity, screen);
        // The photo upload fails later, and its error dialog is waited for.
        MainScreen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.text_upload_error)) != null);
        assertTrue(new File(SystemHelper.getAppDataPath() + camera.getPhoto()).exists());
        // The server count is unchanged, and the photo file still exists locally.
        assertEquals(kept, StandInServer.profile().objects.size());
    }

    /** The object and a picked photo are uploading when the settings are left: their answers come to a closed screen. */
    @Test
    public void uploadsAnsweredAfterLeavingTheSettings() throws Exception {
        MainScreen.signIn("leaving@example.org");
        NavigationEngine.nativeAddFolder("Leaving", 0, true, "");
        MapFolder[] folders = NavigationEngine.nativeGetFolders();
        MapObject camera = new MapObject(5, 3, 1, 0, 60, 0, 0, folders[folders.length - 1].getPrimaryKey(), 0, 0, 0, true, 93, 0L,
                new MapObjectCoord[] {new MapObjectCoord(30.3, 59.9)}, "Camera", "", "", "", "", "", "");
        EngineValues.nativeKeep("FolderLoadedObjects", new MapObject[] {camera});
        ActivityController<PrefActivity> controller = Robolectric.buildActivity(PrefActivity.class).setup();
        PrefUserDataFragment screen = openFirstObject(controller.get(), folders.length);

        // The server answers only after the screen is gone.
        synchronized (StandInServer.profile()) {
            // The profile's monitor is held while both requests start and the activity is
            // destroyed. Any server work that locks the same profile waits until the screen is
            // gone.
            screen.getView().findViewById(R.id.uploadStatus).performClick();
            pickPhoto(controller.get(), screen);
            // pause, stop and destroy run in lifecycle order.
            controller.pause().stop().destroy();
        }
        MainScreen.until(() -> StandInServer.profile().objects.stream().anyMatch(o -> o.get("kind").getAsString().equals("objects/93/photo")));
        // The sleep gives later answers time to arrive, and idle then runs their main-looper
        // callbacks against the detached fragment.
        Thread.sleep(300);
        idle();
        assertFalse(screen.isAdded());
        // The photo is removed through AppProfile directly, since the editor that could remove it
        // is closed.
        AppProfile.INSTANCE.removeObjectPhoto(93);
        MainScreen.until(() -> StandInServer.profile().objects.stream().noneMatch(o -> o.get("kind").getAsString().equals("objects/93/photo")));
    }

    @Test
    public void typePickListStoresTheChoiceAndCloses() {
        // currentType 1 is passed in, and the rows are then clicked at positions 0 and 1.
        Intent intent = new Intent().putExtra("objectIndex", 0).putExtra("folderId", 1).putExtra("currentType", 1);
        Activity pick = Robolectric.buildActivity(PrefCameraTypeActivity.class, intent).setup().get();
        android.widget.ListView rows = pick.findViewById(R.id.listView);
        // A click on row 0 leaves the activity open. Only the click on row 1 sets RESULT_OK and
        // finishes it.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertFalse(pick.isFinishing());
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertTrue(pick.isFinishing());
    }
}
