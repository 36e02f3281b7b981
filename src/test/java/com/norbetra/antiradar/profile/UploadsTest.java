/*
 * Calls AppProfile's upload methods directly and checks both the records StandInServer keeps and
 * each observer's outcome. Outcome turns the callbacks into a string, "ok" or the error code's
 * name, that await polls for, so each upload is finished before the next starts. kept filters the
 * server's stored objects by their "kind" field, whose values here read like request paths such as
 * objects/77/photo. One test runs signed in through camera, photo, review, votes, correction,
 * picture upload and download, and a settings change; the other checks a signed-out camera is
 * refused and an unknown picture id fails.
 */
package com.norbetra.antiradar.profile;

import static com.norbetra.antiradar.profile.ProfileScreenTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.profile.AuthService.AuthErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** The uploads other screens start through AppProfile reach the server, and their observers hear the outcome. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UploadsTest {

    /** An observer that records the outcome: "ok" or the error code. */
    static class Outcome extends AuthService.OnInvokeObserver {
        /**
         * Stays null until a callback runs, which is what await waits for; each Outcome serves one
         * call.
         */
        String result;
        @Override public void onInvokeSuccess() { result = "ok"; }
        /**
         * String.valueOf of the enum gives its name, such as UNAUTHORIZED.
         */
        @Override public void onInvokeFail(AuthErrorCode code, String message) { result = String.valueOf(code); }
        String await() throws InterruptedException { until(() -> result != null); return result; }
    }

    static MapObject camera(long id) {
        // Only the id varies; the point 30.1, 50.2 reappears in the vote calls and as the
        // correction's latitude 50.2.
        return new MapObject(1, 3, 1, 2, 60, 0, 0, 0, 0, 90, 1, true, id, 0,
                new MapObjectCoord[]{new MapObjectCoord(30.1, 50.2)}, "", "Camera", "", "", "Main St", "", "", "");
    }

    static List<JsonObject> kept(String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject object : StandInServer.profile().objects) {
            if (object.get("kind").getAsString().equals(kind)) list.add(object);
        }
        return list;
    }

    @Test
    public void cameraPhotoReviewVoteCorrectionPictureAndSettings() throws Exception {
        RoutePanelTest.signIn("gus@example.org", "gus-pw1");
        // AddCameraWithPhotoButton: camera, its photo, then the review request
        Outcome camera = new Outcome();
        AppProfile.INSTANCE.sendCamera(camera(77), camera);
        assertEquals("ok", camera.await());
        File photo = File.createTempFile("cam", ".jpg");
        // Three known bytes, reused as the picture, so the download can be compared byte for byte.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Outcome upload = new Outcome();
        AppProfile.INSTANCE.uploadCameraPhoto(77, photo.getPath(), upload);
        assertEquals("ok", upload.await());
        Outcome review = new Outcome();
        AppProfile.INSTANCE.submitCameraForReview(camera(77), review);
        assertEquals("ok", review.await());
        // Each step leaves exactly one record under its own kind, tied to the camera id 77.
        assertEquals(1, kept("objects").stream().filter(o -> o.get("externalId").getAsLong() == 77).count());
        assertEquals(1, kept("objects/77/photo").size());
        assertEquals(1, kept("objects/77/review").size());

        // VoteView / VotesObjects: agree and disagree
        int votes = StandInServer.profile().votes.size();
        AppProfile.INSTANCE.voteAgree(30.1, 50.2, 4, 1, 45);
        AppProfile.INSTANCE.sendHazardDenyVote(30.1, 50.2, 4, 1, 45);
        until(() -> StandInServer.profile().votes.size() == votes + 2);

        // a card's correction with its observer
        Outcome correction = new Outcome();
        // The description "moved" and the camera's latitude 50.2 are what the server's last
        // correction must show.
        AppProfile.INSTANCE.sendCorrection(null, camera(77), "moved", "Main St", 60,
                com.norbetra.antiradar.profile.model.CameraCorrection.CorrectionKind.RadarLimit, "40", 0, correction);
        assertEquals("ok", correction.await());
        JsonObject sent = StandInServer.profile().corrections.get(StandInServer.profile().corrections.size() - 1);
        assertEquals("moved", sent.get("description").getAsString());
        assertEquals(50.2, sent.get("latitude").getAsDouble(), 1e-9);

        // PointView's picture: uploaded, its id returned, and downloaded back
        List<Long> ids = new ArrayList<>();
        Outcome picture = new Outcome();
        AppProfile.INSTANCE.uploadPicture(photo.getPath(), ids, picture);
        assertEquals("ok", picture.await());
        File copy = File.createTempFile("copy", ".jpg");
        Outcome download = new Outcome();
        AppProfile.INSTANCE.downloadPicture(copy.getPath(), ids.get(0), download);
        assertEquals("ok", download.await());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));

        // a settings screen's change is sent while signed in
        AppProfile.INSTANCE.setMapUpdateTime(1234L, true);
        // Polled until the account's settings on the server hold the key, then its value 1234 is
        // checked.
        until(() -> StandInServer.profile().accounts.get("gus@example.org").settings.has("mapUpdateTime"));
        assertEquals(1234L, StandInServer.profile().accounts.get("gus@example.org").settings.get("mapUpdateTime").getAsLong());
    }

    @Test
    public void signedOutCameraIsRefusedAndAMissingPictureFails() throws Exception {
        // Without signIn, this test starts the server and clears the session itself.
        StandInServer.start();
        AppProfile.clearSession();
        Outcome camera = new Outcome();
        AppProfile.INSTANCE.sendCamera(camera(78), camera);
        assertEquals("UNAUTHORIZED", camera.await());      // AddCameraWithPhotoButton: "you are not registered"
        assertTrue(kept("objects").stream().noneMatch(o -> o.get("externalId").getAsLong() == 78));

        Outcome download = new Outcome();
        // 999999 is an id no upload in this test created, so the download must fail with
        // OBJECT_NOT_FOUND.
        AppProfile.INSTANCE.downloadPicture(File.createTempFile("none", ".jpg").getPath(), 999999, download);
        assertEquals("OBJECT_NOT_FOUND", download.await());
    }
}
