package com.norbetra.antiradar.widget.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.core.MapMetaObject;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.widget.card.tabs.CardPagePagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.CardPageViewModel;
import unnamed.CoordinatesFormat;

/** The object card for a captured object, in a parent that implements the observers the card casts it to. */
@RunWith(RobolectricTestRunner.class)
public class CardPageViewTest {

    /** The card's parent: nothing in the program hosts the card yet. */
    public static class Host extends Fragment implements CardPageView.CardPageViewObserver,
            CardPagePagerFragment.CardPageViewDetailsObserver {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(View.generateViewId());
            return frame;
        }

        @Override
        public void onViewCreated(View view, Bundle state) {
            getChildFragmentManager().beginTransaction().add(view.getId(), new CardPageView()).commitNow();
        }

        public void onCardPageRequestToggleState() { }
        public void onCardPageRequestClose() { }
        public void onCardPageContentChanged(int previewHeight, int contentHeight) { }
        public void onCardPageRequestRoadObjectState() { }
        public void onCardPageVisibilityButtonsPanel(boolean visible) { }
    }

    static MapObject object(int type, int recordType, int limit, String name) {
        return new MapObject(1, type, recordType, 2, limit, 0, 0, 0, 0, 90, 1, true, 40 + type, 0,
                new MapObjectCoord[]{new MapObjectCoord(30.1, 50.2)}, name, "", "", "", "", "", "");
    }

    /** Map metadata with nothing set (its one constructor takes every field). */
    static MapMetaObject meta() throws ReflectiveOperationException {
        java.lang.reflect.Field unsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        return (MapMetaObject) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(MapMetaObject.class);
    }

    static View open(AppCompatActivity activity, CapturedObject captured) {
        new ViewModelProvider(activity).get(CardPageViewModel.class).getCapturedObject().setValue(captured);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(android.R.id.content);
    }

    static TextView text(View parent, int frame, int id) {
        return parent.findViewById(frame).findViewById(id);
    }

    @Test
    public void cameraAndCommonObjectCards() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Host()).commitNow();

        // a camera: the radar preview with its limit sign
        View root = open(activity, new CapturedObject(4, 30.1, 50.2, object(1, 1, 60, ""), meta()));
        assertEquals(View.VISIBLE, root.findViewById(R.id.radar_preview).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.common_preview).getVisibility());
        assertEquals("60", text(root, R.id.radar_preview, R.id.sign_value).getText().toString());
        root.findViewById(R.id.radar_preview).findViewById(R.id.share_button).performClick();
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertNotNull("share started nothing", shared);

        // another object: the common preview titled by its name; a long press copies the title
        root = open(activity, new CapturedObject(1, 30.1, 50.2, object(3, 0, 0, "Fuel station"), meta()));
        assertEquals(View.VISIBLE, root.findViewById(R.id.common_preview).getVisibility());
        TextView title = text(root, R.id.common_preview, R.id.title);
        assertEquals("Fuel station", title.getText().toString());
        title.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Fuel station", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // tapping the coordinates switches the format and keeps the choice
        root.findViewById(R.id.card_coords_frame).performClick();
        assertEquals(CoordinatesFormat.LatLonDMS.getCode(), NavApplication.prefs().getInt("coordinates_format", -1));
    }

    @Test
    public void chosenLimitAndFeaturesAreSentAsOneChainOfCorrections() throws Exception {
        server.StandInServer.start();
        java.util.List<com.google.gson.JsonObject> kept = server.StandInServer.profile().corrections;
        int before = kept.size();
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        View root = open(activity, new CapturedObject(4, 30.1, 50.2, object(1, 1, 60, "3"), meta()));
        CardPageView card = (CardPageView) host.getChildFragmentManager().getFragments().get(0);
        View send = root.findViewById(R.id.radar_preview).findViewById(R.id.send_correction);

        // what the limit and features choosers answer (a model has no name resource yet: see the report)
        card.onLimitChoose(80);
        card.onFeaturesChoose(1);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        for (int i = 0; i < 500 && send.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(before + 2, kept.size());
        assertEquals("80", kept.get(before).get("value").getAsString());
        assertEquals("RadarLimit", kept.get(before).get("kind").getAsString());
    }

    @Test
    public void mobileCaptureSavesTheChosenLimitAtOnce() throws Exception {
        com.norbetra.antiradar.chat.RegionalChatTest.signIn("mobile@example.org");
        java.util.List<com.google.gson.JsonObject> kept = server.StandInServer.profile().objects;
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        View root = open(activity, new CapturedObject(3, 30.1, 50.2, object(2, 0, 50, ""), meta()));
        assertEquals(View.VISIBLE, root.findViewById(R.id.radar_preview).getVisibility());
        CardPageView card = (CardPageView) host.getChildFragmentManager().getFragments().get(0);

        card.onLimitChoose(70);
        assertEquals("70", text(root, R.id.radar_preview, R.id.sign_value).getText().toString());
        for (int i = 0; i < 500 && kept.stream().noneMatch(o -> o.has("limit") && o.get("limit").getAsInt() == 70); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, kept.stream().anyMatch(o -> o.has("limit") && o.get("limit").getAsInt() == 70));
    }
}
