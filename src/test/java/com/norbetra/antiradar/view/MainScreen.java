package com.norbetra.antiradar.view;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** The main screen as a person opens it (permissions granted) and the steps the map tests share. Not a test. */
public final class MainScreen {

    private MainScreen() {
    }

    public static MainActivity open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The map's frame loop runs once per 15 ms of looper time instead of endlessly within one idle().
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(15));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what is due, one frame on (a frame pending on screen holds back the looper's other messages). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    public static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the server's answers arrive (at most 10 s). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Registers and signs in on the stand-in server, as the profile screen does. */
    public static void signIn(String email) throws Exception {
        StandInServer.start();
        final boolean[] answered = {false, false};
        AppProfile.INSTANCE.register(email, "secret1", "en", new AuthService.OnInvokeObserver() {
            public void onInvokeSuccess() { answered[0] = true; }
            public void onInvokeFail(AuthService.AuthErrorCode code, String message) { answered[0] = true; }
        });
        until(() -> answered[0]);
        AppPreferences.setAppLoginCredentials(email, "secret1");
        AppProfile.INSTANCE.signIn(new AuthService.OnSignObserver() {
            public void onSignSuccess() { AppPreferences.copyCredentialsToLogin(); answered[1] = true; }
            public void onSignFail(AuthService.AuthErrorCode code, String message) { }
            public void onInvalidToken() { }
            public void onSignCredentialsFails() { }
        }, true);
        until(() -> answered[1]);
    }

    /** A map object as the engine builds it: kind (MapObject type), record type, limit, name, one coordinate. */
    public static MapObject object(int type, int recordType, int limit, String name, double lon, double lat) {
        return new MapObject(7, type, recordType, recordType, limit, 0, 0, 0, 0, 90, 1, true, 4242, 0L,
                new MapObjectCoord[]{new MapObjectCoord(lon, lat)}, name, "", "", "", "", "", "");
    }
}
