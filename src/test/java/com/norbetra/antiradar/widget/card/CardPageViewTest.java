/*
 * Drives the object card through the real main screen under Robolectric. tap() stores a
 * CapturedObject as the engine's "OnTap" value, sends a down and an up touch to the map container,
 * and returns card_page_container. The tests then read and click views inside that container and
 * check what changed: the previews, preferences, clipboard, started intents or the lists
 * StandInServer keeps. choose() answers the chooser activity a click starts. Each test calls
 * StandInServer.start or MainScreen.signIn before MainScreen.open.
 */
package com.norbetra.antiradar.widget.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.core.MapMetaObject;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.view.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.StandInServer;
import unnamed.CoordinatesFormat;

/** The object card as the main screen opens it: a tap on an object of the map. */
@RunWith(RobolectricTestRunner.class)
public class CardPageViewTest {

    /**
     * Builds a map object at 30.1, 50.2, which the coordinates check shows as latitude 50.2 N,
     * longitude 30.1 E. Only type, recordType, limit and name vary. The slot given 40 + type is
     * the one CardTabsTest.object fills from its externalId parameter, so type 1 gets 41 and type
     * 3 gets 43.
     */
    static MapObject object(int type, int recordType, int limit, String name) {
        return new MapObject(1, type, recordType, 2, limit, 0, 0, 0, 0, 90, 1, true, 40 + type, 0,
                new MapObjectCoord[]{new MapObjectCoord(30.1, 50.2)}, name, "", "", "", "", "", "");
    }

    /** Map metadata with nothing set (its one constructor takes every field). */
    public static MapMetaObject meta() throws ReflectiveOperationException {
        // allocateInstance creates the object without running any constructor, so every field
        // keeps its Java default: null references, zero numbers and false booleans. The instance
        // comes from the static theUnsafe field, read reflectively.
        java.lang.reflect.Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        return (MapMetaObject) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(MapMetaObject.class);
    }

    /** A finger down and up at one point of the map, the engine having the object under it; the card's container. */
    public static View tap(MainActivity activity, CapturedObject captured) {
        // Stored before the touches so the value is already in place when the tap is handled.
        EngineValues.nativeKeep("OnTap", captured);
        View map = activity.findViewById(R.id.map_fragment_container);
        // Both events use this one down time and the same point (100, 200), and the up follows 100
        // ms later, so the finger never moves between them.
        long time = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, 200, 0));
        // Runs queued main-thread work so the card is attached before its container is looked up.
        MainScreen.idle();
        return activity.findViewById(R.id.card_page_container);
    }

    /** Taps the view and answers the chooser it starts with the value under the key. */
    static void choose(MainActivity activity, View view, String key, int value) {
        view.performClick();
        // receiveResult must be given the very intent that was started so that it can route the
        // answer back to the caller. If the click started nothing, the call returns null and this
        // line throws.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(key, value));
        MainScreen.idle();
    }

    /**
     * The lookup is scoped to the frame because both previews hold children with the same ids;
     * CardTabsTest, for example, finds close_button in either preview.
     */
    static TextView text(View parent, int frame, int id) {
        return parent.findViewById(frame).findViewById(id);
    }

    @Test
    public void tapOnTheMapOpensTheCardOfTheObjectAndCloseRemovesIt() throws Exception {
        StandInServer.start();
        MainActivity activity = MainScreen.open();

        // a camera: the radar preview with its limit sign; share starts the share intent
        View root = tap(activity, new CapturedObject(4, 30.1, 50.2, object(1, 1, 60, ""), meta()));
        // With capture type 4 and a limit of 60, only the radar preview shows, and its sign
        // carries the limit as text.
        assertEquals(View.VISIBLE, root.findViewById(R.id.radar_preview).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.common_preview).getVisibility());
        assertEquals("60", text(root, R.id.radar_preview, R.id.sign_value).getText().toString());
        root.findViewById(R.id.radar_preview).findViewById(R.id.share_button).performClick();
        assertNotNull("share started nothing", shadowOf(activity).getNextStartedActivity());

        // another object, with the driver 1.1 km south of it: the common preview titled by its name, the
        // distance; a long press copies the title
        NavigationEngine.nativeSetISUnits(true);
        java.lang.reflect.Field manager = LocationAnalyzer.class.getDeclaredField("locationManager");
        manager.setAccessible(true);
        manager.set(LocationAnalyzer.INSTANCE, null);       // the singleton takes this test's location manager
        LocationAnalyzer.INSTANCE.start();
        // The fix lies 0.01° of latitude south of the object. At about 111.2 km per degree that is
        // about 1.11 km, shown as "1.1 km" with IS units switched on.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.19);
        fix.setLongitude(30.1);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Lets 1000 ms pass through MainScreen so the simulated fix is taken up before the tap
        // asks for a distance.
        MainScreen.wait(1000);
        // A named object with capture type 1 and no limit gets the common preview, which is titled
        // by the name.
        root = tap(activity, new CapturedObject(1, 30.1, 50.2, object(3, 0, 0, "Fuel station"), meta()));
        assertEquals(View.VISIBLE, root.findViewById(R.id.common_preview).getVisibility());
        TextView title = text(root, R.id.common_preview, R.id.title);
        assertEquals("Fuel station", title.getText().toString());
        assertEquals("1.1 km", text(root, R.id.common_preview, R.id.straight_distance).getText().toString());
        title.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The long press puts the title text into the first item of the primary clip.
        assertEquals("Fuel station", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // tapping the coordinates switches the format and keeps the choice
        root.findViewById(R.id.card_coords_frame).performClick();
        // 50.2° is 50° plus 0.2 × 60 = 12 minutes, and 30.1° is 30° plus 0.1 × 60 = 6 minutes. The
        // choice is stored as the format's code under "coordinates_format"; -1 is the default,
        // returned only if nothing was saved.
        assertEquals("DMS: 50°12'00.0\"N, 30°06'00.0\"E", text(root, R.id.common_preview, R.id.card_coords_text).getText().toString());
        assertEquals(CoordinatesFormat.LatLonDMS.getCode(), NavApplication.prefs().getInt("coordinates_format", -1));

        // the title expands the card to its pages and collapses it again
        assertEquals(View.GONE, root.findViewById(R.id.card_page_details).getVisibility());
        // Each click on the title toggles card_page_details, so two clicks return it to GONE.
        title.performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.card_page_details).getVisibility());
        title.performClick();
        assertEquals(View.GONE, root.findViewById(R.id.card_page_details).getVisibility());

        // Closing removes the fragment from card_page_container and leaves that container with no
        // children. root still refers to the container itself.
        root.findViewById(R.id.common_preview).findViewById(R.id.close_button).performClick();
        MainScreen.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.card_page_container));
        assertEquals(0, ((android.view.ViewGroup) root).getChildCount());

        // the next tap opens the card again
        root = tap(activity, new CapturedObject(4, 30.1, 50.2, object(1, 1, 90, ""), meta()));
        assertEquals("90", text(root, R.id.radar_preview, R.id.sign_value).getText().toString());
    }

    @Test
    public void chosenModelLimitAndFeaturesAreSentAsOneChainOfCorrections() throws Exception {
        StandInServer.start();
        // A live list held by the server's profile, so the same reference sees entries appended
        // later. before is its size now, so the checks count only what this test adds.
        List<com.google.gson.JsonObject> kept = StandInServer.profile().corrections;
        int before = kept.size();
        MainActivity activity = MainScreen.open();
        View root = tap(activity, new CapturedObject(4, 30.1, 50.2, object(1, 1, 60, "3"), meta()));
        View preview = root.findViewById(R.id.radar_preview);
        View send = preview.findViewById(R.id.send_correction);

        // the model (which has no name resource), the limit and the features, each from its chooser
        choose(activity, preview.findViewById(R.id.radar_image), "chooseModelId", 5);
        choose(activity, preview.findViewById(R.id.sign_frame), "chooseLimit", 80);
        choose(activity, preview.findViewById(R.id.radar_feature_one), "chooseFeatures", 1);
        // The send button is asserted visible only after all three choices have been made.
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // Waits until the button hides again before the server's list is counted.
        MainScreen.until(() -> send.getVisibility() == View.GONE);
        // One correction per chosen value, three in all, kept in the order chosen: the model's
        // (value 5) first, then the limit's (value 80).
        assertEquals(before + 3, kept.size());
        assertEquals("IncorrectModel", kept.get(before).get("kind").getAsString());
        assertEquals("5", kept.get(before).get("value").getAsString());
        assertEquals("RadarLimit", kept.get(before + 1).get("kind").getAsString());
        assertEquals("80", kept.get(before + 1).get("value").getAsString());
    }

    @Test
    public void mobileCaptureSavesTheChosenLimitAtOnce() throws Exception {
        MainScreen.signIn("mobile@example.org");
        List<com.google.gson.JsonObject> kept = StandInServer.profile().objects;
        MainActivity activity = MainScreen.open();
        // Capture type 3 with a limit of 50 also gets the radar preview.
        View root = tap(activity, new CapturedObject(3, 30.1, 50.2, object(2, 0, 50, ""), meta()));
        assertEquals(View.VISIBLE, root.findViewById(R.id.radar_preview).getVisibility());

        choose(activity, root.findViewById(R.id.radar_preview).findViewById(R.id.sign_frame), "chooseLimit", 70);
        assertEquals("70", text(root, R.id.radar_preview, R.id.sign_value).getText().toString());
        // No send button is pressed; the wait ends once the server's objects hold one with limit
        // 70, so the choice alone stores it.
        MainScreen.until(() -> kept.stream().anyMatch(o -> o.has("limit") && o.get("limit").getAsInt() == 70));
    }
}
