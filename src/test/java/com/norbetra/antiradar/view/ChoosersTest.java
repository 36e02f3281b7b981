/*
 * Starts each chooser activity with an input intent, taps an item and the close button, and reads
 * the result through the activity's shadow result code and intent. Items are reached through the
 * recycler view. The list helper measures and lays it out at 1080×1920, so its child views exist
 * before they are clicked. The model chooser test first uploads three cameras and moves the map
 * centre to them, so the chooser's server query has something to count.
 */
package com.norbetra.antiradar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.model.ChooseModelsActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.view.features.ChooseFeaturesActivity;
import com.norbetra.antiradar.view.limit.ChooseLimitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The choosers the object card starts for a result: limit, features, image preview, models. */
@RunWith(RobolectricTestRunner.class)
public class ChoosersTest {

    /**
     * setup().visible() attaches the window so clicks reach the views, and idling runs posted work
     * such as the first adapter fill.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView creates no child views until it is measured and laid out; without this
        // step getChildAt would return null.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void theLimitChooserReturnsTheTappedLimit() {
        ChooseLimitActivity activity = start(ChooseLimitActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseLimitActivity.class).putExtra("chooseLimit", 60));
        RecyclerView list = list(activity);
        // Row 1's right sign is tapped, so the result must move away from the starting 60. The
        // exact value depends on the row layout, so only the 10 to 160 range is checked.
        list.getChildAt(1).findViewById(R.id.sign_right).performClick();
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        int limit = shadowOf(activity).getResultIntent().getIntExtra("chooseLimit", -1);
        // The returned limit is also the assert message, so a failure shows which value came back.
        assertTrue(String.valueOf(limit), limit >= 10 && limit <= 160 && limit != 60);
    }

    @Test
    public void theFeatureChooserShowsEightOrElevenFlagsAndReturnsTheMask() {
        // Warning profile 1 gives 4 rows and profile 0 gives 6, so each chooser is started only
        // after its profile is set.
        RadarDetectorEngine.nativeSetWarningProfile(1, true);
        ChooseFeaturesActivity car = start(ChooseFeaturesActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChooseFeaturesActivity.class));
        assertEquals(4, list(car).getAdapter().getItemCount());

        RadarDetectorEngine.nativeSetWarningProfile(0, true);
        ChooseFeaturesActivity common = start(ChooseFeaturesActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChooseFeaturesActivity.class));
        RecyclerView list = list(common);
        assertEquals(6, list.getAdapter().getItemCount());
        // Tapping row 0's left image sets at least one flag, so the returned mask is non-zero
        // where the default is 0.
        list.getChildAt(0).findViewById(R.id.image_left).performClick();
        common.findViewById(R.id.close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(common).getResultCode());
        assertNotEquals(0, shadowOf(common).getResultIntent().getIntExtra("chooseFeatures", 0));
    }

    @Test
    public void theImagePreviewReturnsTheTappedAction() {
        ZoomableImageViewActivity activity = start(ZoomableImageViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ZoomableImageViewActivity.class)
                        .putExtra("positive_action", "Keep").putExtra("negative_action", "Delete"));
        // The negative button still returns RESULT_OK, and it marks itself through a true
        // negative_action extra.
        activity.findViewById(R.id.negative_action).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("negative_action", false));
    }

    @Test
    public void theModelChooserAsksForTheMapCentresModelsAndReturnsTheChosenId() throws Exception {
        MainScreen.signIn("models@example.org");                               // cameras of model 12 here, one far away
        for (double lon : new double[]{37.6, 37.61, 60}) {
            MapObject camera = MainScreen.object(3, 3, 60, "camera", lon, 55.7);
            // The far camera at longitude 60 gets model 13, so it differs from the two near
            // cameras in both place and model.
            camera.setModelId(lon == 60 ? 13 : 12);
            AppProfile.INSTANCE.uploadSpeedCamera(camera);
        }
        // The wait ensures the server holds all three uploads before the chooser queries it.
        MainScreen.until(() -> StandInServer.profile().objects.size() >= 3);
        // The map centre is moved next to the two model-12 cameras, since the chooser asks for the
        // models around the map centre.
        NavigationEngine.nativeMoveToPoint(37.6, 55.7, false);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseModelsActivity.class).putExtra("chooseModelId", 7);
        // resolveActivity confirms the chooser is declared in the manifest, so an intent naming it
        // can start it.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ChooseModelsActivity activity = start(ChooseModelsActivity.class, intent);
        // load_progress turns GONE once the answer has arrived, and only then are the rows
        // counted.
        MainScreen.until(() -> activity.findViewById(R.id.load_progress).getVisibility() == android.view.View.GONE);
        RecyclerView list = list(activity);
        // One row and a stationary count of 2 show that only the two near model-12 cameras were
        // counted and the far one was left out.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.model_stationary_count) + ": 2",
                ((TextView) activity.findViewById(R.id.region_stationary_count)).getText().toString());
        list.getChildAt(0).findViewById(R.id.item_image_one).performClick();
        activity.findViewById(R.id.close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The returned id replaces the starting 7 with the tapped model's 12.
        assertEquals(12, shadowOf(activity).getResultIntent().getIntExtra("chooseModelId", 0));
    }
}
