/*
 * Drives the main screen's long-tap card through Robolectric: each test opens MainActivity with
 * MainScreen, then either dispatches a real touch or calls onLongTap directly with an address, a
 * mode, a blocked flag and a MapObject, and checks the card, the correction form, toasts, started
 * intents and what the StandInServer profile has received. EngineValues.nativeKeep sets the value
 * kept under an engine call's name, and each test that sets one sets it back to null when done.
 * The server profile's lists carry over from earlier work, so tests record a size first and wait
 * for it to grow by one instead of expecting absolute counts.
 */
package com.norbetra.antiradar.view;

import static com.norbetra.antiradar.view.MainScreen.idle;
import static com.norbetra.antiradar.view.MainScreen.object;
import static com.norbetra.antiradar.view.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.preference.PrefActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;

/** The long-tap card of the main screen (view.PointView): its modes, its actions and the camera correction form. */
@RunWith(RobolectricTestRunner.class)
public class PointViewTest {

    /**
     * Title shown on the card; address and named-object modes are matched whole, camera modes only
     * by the limit they contain.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.label_text)).getText().toString();
    }

    /**
     * The idle after the click runs whatever the click handler posted to the main looper, so the
     * next assertion sees its effect.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void aLongPressOnTheMapOpensTheCardOfWhatTheEngineCaught() {
        MainActivity activity = MainScreen.open();
        // The object inside the captured value has limit 90, which is what the title check at the
        // end looks for.
        EngineValues.nativeKeep("OnLongTap", new CapturedObject(2, 37.6, 55.7, object(1, 2, 90, "", 37.6, 55.7), null));
        View map = activity.findViewById(R.id.map_fragment_container);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent and no ACTION_UP, so the touch stays held long enough for
        // long-press detection to fire.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        // Advances the looper 100 ms past the platform's long-press timeout so the long-press
        // callback has certainly run.
        MainScreen.wait(ViewConfiguration.getLongPressTimeout() + 100);
        // Cleared so later long taps in other tests do not pick up this captured object.
        EngineValues.nativeKeep("OnLongTap", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_callout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_report_view).getVisibility());
        assertTrue(title(activity), title(activity).contains("90"));
    }

    @Test
    public void aLongTapOpensTheCardInEachMode() {
        MainActivity activity = MainScreen.open();
        View card = activity.findViewById(R.id.map_callout);
        View form = activity.findViewById(R.id.add_report_view);

        // Mode 0 with no object gives the address card: the label is the address itself and the
        // correction form stays hidden.
        activity.onLongTap("Main Street 1", 300, 400, 0, false, null);
        idle();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Main Street 1", title(activity));
        assertEquals(View.GONE, form.getVisibility());

        // The card is hidden before each new long tap so every mode starts from a closed card.
        activity.hidePointView();
        // Mode 2 with a limit-60 object shows the correction form and puts the limit into the
        // title.
        activity.onLongTap("", 300, 400, 2, false, object(1, 2, 60, "", 37.6, 55.7));
        idle();
        assertEquals(View.VISIBLE, form.getVisibility());
        assertTrue(title(activity), title(activity).contains("60"));

        activity.hidePointView();
        // Mode 5 with an object named "Home" uses that name as the whole title and shows no form.
        activity.onLongTap("", 300, 400, 5, false, object(3, 0, 0, "Home", 37.6, 55.7));
        idle();
        assertEquals("Home", title(activity));
        assertEquals(View.GONE, form.getVisibility());

        // Modes 1 and 3 are only checked for an open card with some title; mode 1 uses kind 3 with
        // record type 2, mode 3 uses kind 4 with record type 234.
        for (int mode : new int[]{1, 3}) {
            activity.hidePointView();
            activity.onLongTap("", 300, 400, mode, false, object(mode == 1 ? 3 : 4, mode == 1 ? 2 : 234, 40, "", 37.6, 55.7));
            idle();
            assertEquals(View.VISIBLE, card.getVisibility());
            assertFalse(title(activity).isEmpty());
        }
    }

    @Test
    public void theCardsActionsReachTheEngineTheServerAndTheEditors() throws Exception {
        // Signing in first, which also starts StandInServer, gives the actions below the
        // credentials they need to reach the server.
        MainScreen.signIn("pointview@example.org");
        MainActivity activity = MainScreen.open();
        View card = activity.findViewById(R.id.map_callout);
        View editor = activity.findViewById(R.id.cam_position);

        // Address: the bookmark the engine adds is uploaded.
        EngineValues.nativeKeep("AddBookmark", object(2, 0, 0, "Bookmark", 30.1, 50.2));
        activity.onLongTap("Somewhere", 300, 400, 0, false, null);
        idle();
        // On the address card the left button closes the card; the upload is confirmed by polling
        // the server below.
        tap(activity, R.id.leftButton);
        assertEquals(View.GONE, card.getVisibility());
        // The has("kind") check skips profile entries without that field before comparing it.
        until(() -> StandInServer.profile().objects.stream().anyMatch(o -> o.has("kind") && o.get("kind").getAsString().equals("bookmarks")));

        // Address, then the fan of add buttons: a live object opens the position editor; save closes it.
        activity.onLongTap("Somewhere", 300, 400, 0, false, null);
        idle();
        // The right button opens the fan; choosing live road works from it must close the card and
        // show the position editor.
        tap(activity, R.id.rightButton);
        tap(activity, R.id.btnLiveRoadWorks);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(View.VISIBLE, editor.getVisibility());
        tap(activity, R.id.cam_position_save);
        assertEquals(View.GONE, editor.getVisibility());

        // Own camera: copy opens the editor; the right button opens the user-data editor at its place.
        activity.onLongTap("", 300, 400, 1, false, object(3, 2, 60, "", 37.6, 55.7));
        idle();
        // Mode 1 is the user's own camera; its left button opens the position editor, which is
        // cancelled so the next long tap starts clean.
        tap(activity, R.id.leftButton);
        assertEquals(View.VISIBLE, editor.getVisibility());
        tap(activity, R.id.cam_position_cancel);
        activity.onLongTap("", 300, 400, 1, false, object(3, 2, 60, "", 37.6, 55.7));
        idle();
        tap(activity, R.id.rightButton);
        // Takes the next activity the screen started, which must be PrefActivity with the
        // auto-expand flag set to true.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("userDataModeAutoExpand", false));

        // Database camera: block, and unblock when it is blocked.
        activity.onLongTap("", 300, 400, 2, false, object(1, 2, 60, "", 37.6, 55.7));
        idle();
        tap(activity, R.id.leftButton);
        // Mode 2 with blocked false: the left button blocks the camera and reports it in a toast.
        assertEquals(activity.getString(R.string.camera_object_blocked), ShadowToast.getTextOfLatestToast());
        // The same camera with the blocked flag true; the right button now unblocks it, checked by
        // the newest toast.
        activity.onLongTap("", 300, 400, 2, true, object(1, 2, 60, "", 37.6, 55.7));
        idle();
        tap(activity, R.id.rightButton);
        assertEquals(activity.getString(R.string.camera_object_unblocked), ShadowToast.getTextOfLatestToast());

        // User object: the engine removes it and the server forgets it.
        JsonObject uploaded = new JsonObject();
        // The seeded entry's externalId 4242 equals the value MainScreen.object passes into every
        // MapObject it builds, so the removal the app sends can match it.
        uploaded.addProperty("kind", "objects");
        uploaded.addProperty("externalId", 4242);
        StandInServer.profile().objects.add(uploaded);
        EngineValues.nativeKeep("RemoveCapturedMapObject", object(3, 0, 0, "Garage", 37.6, 55.7));
        activity.onLongTap("", 300, 400, 5, false, object(3, 0, 0, "Garage", 37.6, 55.7));
        idle();
        tap(activity, R.id.leftButton);
        assertEquals(View.GONE, card.getVisibility());
        // contains compares against this same JsonObject, so only removal of the seeded entry ends
        // the wait.
        until(() -> !StandInServer.profile().objects.contains(uploaded));
        EngineValues.nativeKeep("AddBookmark", null);
        EngineValues.nativeKeep("RemoveCapturedMapObject", null);
    }

    @Test
    public void aCameraCorrectionIsSentWithItsCategoryCommentAndPhoto() throws Exception {
        MainScreen.signIn("correction@example.org");
        MainActivity activity = MainScreen.open();
        activity.onLongTap("", 300, 400, 2, false, object(1, 2, 60, "", 37.61, 55.75));
        idle();

        // The photo: the gallery is asked (request 2); the picked file is uploaded and its id kept.
        tap(activity, R.id.photoImageButton);
        // The request code of this pick is handed back with the result further down so the
        // activity routes it to the photo handling.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // A real 400 by 300 JPEG at quality 90 is written to the app's external files directory,
        // so the upload gets a readable image file.
        File photo = new File(activity.getExternalFilesDir(null), "picked.jpg");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Picture count before the upload, to check that exactly one picture is added.
        int pictures = StandInServer.profile().pictures.size();
        Uri picked = Uri.parse("content://gallery.example/images/5");
        // The cursor answers the path lookup for the picked URI and the registered stream supplies
        // its bytes.
        shadowOf(activity.getContentResolver()).setCursor(picked, new PathCursor(photo.getPath()));
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(photo));
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        // The progress text becoming visible is the signal waited on before the picture count is
        // checked.
        until(() -> activity.findViewById(R.id.progressTextView).getVisibility() == View.VISIBLE);
        assertEquals(pictures + 1, StandInServer.profile().pictures.size());

        // The category fills the comment; submit sends kind, value, comment and the photo's id.
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(17);
        idle();
        EditText comment = activity.findViewById(R.id.text_input);
        assertEquals(((Spinner) activity.findViewById(R.id.spinner)).getItemAtPosition(17), comment.getText().toString());
        // The copied text is replaced, so the text sent must be this typed comment.
        comment.setText("Limit is 50 now");
        int sent = StandInServer.profile().corrections.size();
        tap(activity, R.id.submitButton);
        until(() -> StandInServer.profile().corrections.size() == sent + 1);
        JsonObject correction = StandInServer.profile().corrections.get(sent);
        assertEquals("RadarLimit", correction.get("kind").getAsString());
        assertEquals("50", correction.get("value").getAsString());
        assertEquals("Limit is 50 now", correction.get("text").getAsString());
        // A positive pictureId only shows that an id from the photo upload went into the
        // correction.
        assertTrue(correction.get("pictureId").getAsLong() > 0);
        // 600 ms of looper time lets the card's closing run before its visibility is checked.
        MainScreen.wait(600);
        assertEquals(View.GONE, activity.findViewById(R.id.map_callout).getVisibility());
    }

    /** The gallery's answer for the picked picture: its file path. */
    private static class PathCursor extends org.robolectric.fakes.BaseCursor {
        /**
         * Returned for every column the app asks for.
         */
        private final String path;

        PathCursor(String path) {
            this.path = path;
        }

        @Override
        public boolean moveToFirst() {
            // Always true, so the cursor behaves as having one row.
            return true;
        }

        @Override
        public int getColumnIndexOrThrow(String column) {
            // Column 0 for any name, which getString ignores anyway.
            return 0;
        }

        @Override
        public String getString(int column) {
            return path;
        }

        /**
         * Nothing to release; the cursor holds only a string.
         */
        @Override
        public void close() {
        }
    }
}
