/*
 * Exercises the main screen's quick button for the two types set with
 * Setting.setExecutiveButtonType before the screen opens. Type 1 starts an image capture and, once
 * the photo file is written and the result delivered, leads to server entries about object 4242;
 * type 2 asks for the microphone, records on the first tap and on the second leads to a bookmark
 * named "note". Each test signs in, keeps the engine's answer with EngineValues.nativeKeep, then
 * polls the StandInServer profile. WritingRecorder, installed only for the microphone test, makes
 * MediaRecorder.start create its output file.
 */
package com.norbetra.antiradar.view;

import static com.norbetra.antiradar.view.MainScreen.idle;
import static com.norbetra.antiradar.view.MainScreen.object;
import static com.norbetra.antiradar.view.MainScreen.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import server.StandInServer;

/** The main screen's quick button, of the type chosen in the settings (Setting.getExecutiveButtonType). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickButtonTest {

    @Test
    public void photoButtonAsksTheCameraAndSendsTheCameraWithItsPhotoForReview() throws Exception {
        MainScreen.signIn("photo@example.org");
        Setting.setExecutiveButtonType(1);
        // The kept camera object has limit 60 at 30.5, 50.4; its 4242 is the id that appears in
        // the kinds checked at the end.
        EngineValues.nativeKeep("LastSpeedCameraObject", object(1, 1, 60, "", 30.5, 50.4));
        MainActivity activity = MainScreen.open();

        activity.findViewById(R.id.btn_add_camera).performClick();
        idle();
        // Takes the capture request the click started; its EXTRA_OUTPUT names the file the photo
        // has to go into.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        // The camera app writes the photo into the offered file and answers OK.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is created in getFilesDir under the URI's last path segment, so the test relies
        // on the offered URI pointing at that file.
        try (OutputStream out = new FileOutputStream(new File(activity.getFilesDir(), output.getLastPathSegment()))) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // receiveResult answers through the request's own intent, so the result carries the
        // request code the activity asked with.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        // Waits for the review entry, then requires that the object itself and its photo were
        // uploaded as well.
        until(() -> StandInServer.profile().objects.stream().anyMatch(o -> o.get("kind").getAsString().equals("objects/4242/review")));
        assertTrue(StandInServer.profile().objects.stream().anyMatch(o -> o.get("kind").getAsString().equals("objects")
                && o.get("externalId").getAsLong() == 4242));
        assertTrue(StandInServer.profile().objects.stream().anyMatch(o -> o.get("kind").getAsString().equals("objects/4242/photo")));
    }

    @Test
    @Config(shadows = QuickButtonTest.WritingRecorder.class)
    public void micButtonAsksForTheMicrophoneRecordsAVoiceNoteAndStoresItAsABookmark() throws Exception {
        MainScreen.signIn("mic@example.org");
        Setting.setExecutiveButtonType(2);
        // The object kept under AddBookmarkWithAudio, kind 5 named "note", is what the final
        // bookmark check matches by name.
        EngineValues.nativeKeep("AddBookmarkWithAudio", object(5, 0, 0, "note", 30.5, 50.4));
        MainActivity activity = MainScreen.open();
        // A GPS fix at the same coordinates is delivered through the shadow location manager so
        // the screen has a current position.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.4);
        fix.setLongitude(30.5);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        idle();

        ImageView button = activity.findViewById(R.id.btn_add_camera);
        button.performClick();
        idle();
        // Without the microphone it is asked for; recording starts once it is allowed.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only RECORD_AUDIO is requested, which also shows the first click did not start recording
        // by itself.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is made at application level before the callback, with the same request code
        // and permissions the activity asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The pulsing microphone icon is how the test sees that recording has started.
        assertEquals(R.drawable.ic_mic_pulse, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The second click ends the recording; the bookmark named "note" then has to reach the
        // server.
        button.performClick();
        until(() -> StandInServer.profile().objects.stream().anyMatch(o -> o.get("kind").getAsString().equals("bookmarks")
                && o.get("name").getAsString().equals("note")));
    }

    /** The recorder writes its output file as a real one does. */
    @Implements(MediaRecorder.class)
    public static class WritingRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // super.start keeps the shadow's own recorder state before the output file is created.
            super.start();
            try {
                // Creates an empty file at the configured output path, so code that reads the
                // recording afterwards finds a file there.
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                // start cannot throw a checked exception, so a failure to create the file is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }
}
