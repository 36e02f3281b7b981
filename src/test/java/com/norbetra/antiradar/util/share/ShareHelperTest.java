/*
 * Loads a map object into the settings' object editor, taps the toolbar share action and the first
 * list entry, and checks the chooser that starts. The chooser must use request code 200 and carry
 * a GenericShareFileProvider content URI of GPX type with read permission. The URI must point at
 * the single non-empty .wpt.gpx file in the cache's files folder. A three-byte photo is then
 * written into the app data path. sharePhoto must send it as image/jpg with the read-permission
 * and new-task flags and a text containing the object's 60.
 */
package com.norbetra.antiradar.util.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.preference.SettingsScreens;
import com.norbetra.antiradar.util.SystemHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.File;

/** A map object shared from the settings' object editor as a file the engine writes, and a photo, through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    /**
     * Builds an object with one coordinate and the given type and photo file name; the 60 passed
     * fifth is the value later looked for in the photo's text.
     */
    private static MapObject object(int type, String photo) {
        return new MapObject(1, type, 0, 0, 60, 0, 0, 0, 0, 0, 0, true, 0L, 0L,
                new MapObjectCoord[]{new MapObjectCoord(37.61, 55.75)}, "Camera", "", "", "", photo, "", "");
    }

    /** Share → the first entry of a track: the engine writes the GPX file, the chooser gets it as a content URI; then a photo. */
    @Test
    public void objectSharedAsAnExportedFileAndAPhoto() throws Exception {
        PrefActivity activity = SettingsScreens.start(true);
        // Idling runs the posted editor update before the toolbar is searched for the share
        // action.
        activity.updateMapObject(true, object(1, ""), 0);
        shadowOf(Looper.getMainLooper()).idle();
        View share = SettingsScreens.find(activity.findViewById(R.id.toolbar), activity.getString(R.string.share));
        while (!share.isClickable()) share = (View) share.getParent();
        share.performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick calls the dialog list's item listener directly for position 0, with no
        // view and no real touch.
        items.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.norbetra.antiradar.util.GenericShareFileProvider", uri.getAuthority());
        assertEquals("application/vnd.google-earth.gpx", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File[] written = new File(activity.getCacheDir(), "files").listFiles();   // what the engine wrote
        assertEquals(1, written.length);
        // The URI's path must end with the written file's name, which ties the shared URI to that
        // exact file.
        assertTrue(uri.getPath().endsWith("/" + written[0].getName()) && written[0].getName().endsWith(".wpt.gpx"));
        assertTrue(written[0].length() > 0);

        // The photo goes out with its text as a new task that may still read the file.
        try (FileOutputStream out = new FileOutputStream(SystemHelper.getAppDataPath() + "photo.jpg")) {
            out.write(new byte[]{1, 2, 3});
        }
        ShareHelper.sharePhoto(activity, object(2, "photo.jpg"));
        // sharePhoto also starts a chooser, so the send intent is its EXTRA_INTENT.
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((send.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("60"));
    }
}
