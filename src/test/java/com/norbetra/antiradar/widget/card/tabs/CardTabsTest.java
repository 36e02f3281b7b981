/*
 * Exercises each tab of the object card against StandInServer: overview, reviews, comments,
 * pictures and corrections. A test signs in or starts the server. open() then taps an object on
 * the map, expands its card and picks a tab by its title, and tab() reaches that tab's built
 * content through the pager adapter's private list. The helpers share the static activity; open()
 * creates it on first use and the @Before method clears it, so each test gets a fresh screen and
 * reuses it across its own open calls. Most checks poll with until(), since loaded and sent
 * results appear only after the screen's work has run.
 */
package com.norbetra.antiradar.widget.card.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.chat.RegionalChatTest;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.model.CameraCorrection;
import com.norbetra.antiradar.view.MainScreen;
import com.norbetra.antiradar.widget.card.CardPageViewTest;
import com.norbetra.antiradar.widget.card.tabs.corrections.CardPageViewCorrectionsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import unnamed.CardPageType;
import unnamed.ObjectType;
import unnamed.ReviewRequest;
import unnamed.ReviewSendInfo;

/** The card's tabs with their badges, each loading from and sending to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CardTabsTest {

    /**
     * A short alias used by the helpers and tests; the condition is polled through MainScreen.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        MainScreen.until(done);
    }

    /**
     * Shared by all helpers in the current test; null until open() first runs.
     */
    static MainActivity activity;

    /**
     * Every tab test uses this same object except for its id. Each test passes a different id (301
     * to 308), so the records the server keeps for one test never match the object of another.
     */
    static MapObject object(long externalId) {
        return new MapObject(1, 1, 1, 2, 60, 0, 0, 0, 0, 90, 1, true, externalId, 0,
                new MapObjectCoord[]{new MapObjectCoord(30.1, 50.2)}, "", "", "", "", "", "", "");
    }

    /** The visible part of the card's preview (the radar or the common one). */
    static View preview(View card) {
        // Whichever preview is visible; the common preview is returned whenever the radar preview
        // is not.
        View radar = card.findViewById(R.id.radar_preview);
        return radar.getVisibility() == View.VISIBLE ? radar : card.findViewById(R.id.common_preview);
    }

    /** Taps the object on the main screen's map, expands its card by a tap on the preview and shows the tab with this title. */
    static View open(int captureType, long objectId, int tabTitle) throws Exception {
        if (activity == null) {
            activity = MainScreen.open();
        }
        // The first child of card_page_preview is clicked to expand the card to its pages, then
        // the tab title is found by its text. If no view shows that title, find returns null and
        // the click throws.
        View card = CardPageViewTest.tap(activity, new CapturedObject(captureType, 30.1, 50.2, object(objectId),
                CardPageViewTest.meta()));
        ((ViewGroup) card.findViewById(R.id.card_page_preview)).getChildAt(0).performClick();
        MainScreen.idle();
        find(card.findViewById(R.id.segmented_view), activity.getString(tabTitle)).performClick();
        MainScreen.idle();
        return card;
    }

    /** Closes the card with its close button. */
    static void close(View card) {
        preview(card).findViewById(R.id.close_button).performClick();
        MainScreen.idle();
    }

    @Before
    public void newScreen() {
        // Clears the static screen so the next open() builds a new MainActivity instead of one
        // left over from an earlier test.
        activity = null;
    }

    /** The texts shown in a view and its descendants, in order. */
    static List<String> texts(View view) {
        // Collects texts depth-first, a parent before its children. Visibility is checked only on
        // the TextView itself, so a visible TextView inside a gone parent is still listed.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static View find(View view, String text) {
        // Returns the first TextView in depth-first order whose whole text equals text, whether
        // visible or not; null when there is none.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The content of the card's tab of this type, once the pager has built it. */
    static ViewGroup tab(View card, CardPageType type) throws Exception {
        // The adapter keeps its tab objects in the private list tabs, and findPosition gives the
        // index for a type.
        ViewPager pager = card.findViewById(R.id.card_page_pager);
        java.lang.reflect.Field tabs = CardPageAdapter.class.getDeclaredField("tabs");
        tabs.setAccessible(true);
        CardPageAdapter adapter = (CardPageAdapter) pager.getAdapter();
        CardPageTabViewBase tab = ((List<CardPageTabViewBase>) tabs.get(adapter)).get(adapter.findPosition(type));
        // The tab object exists before its view is built, so the method waits for getContentView
        // to become non-null.
        until(() -> tab.getContentView() != null);
        return tab.getContentView();
    }

    static int count(ViewGroup tab) {
        RecyclerView list = tab.findViewById(R.id.container);
        // -1 means no adapter has been set, which is not the same as 0 for an adapter with no
        // items; the signed-out test relies on -1.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Answers the photo picker the view just opened with a new picture, as the system's picker would. */
    static void pick() throws Exception {
        // offer makes a picture available and returns its uri; started(null) then takes the picker
        // intent so the result can be delivered to it.
        android.net.Uri uri = RegionalChatTest.PickedPhotos.offer(activity);
        android.content.Intent picker = started(null);
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
    }

    /** The activity the screen started for a result last with this class (null: one of the system's). */
    static android.content.Intent started(String className) {
        // Drains started-for-result intents until one matches. With null it skips intents aimed at
        // the app's own package and stops at one with no component or another package's. With a
        // class name it stops at the first explicit intent for that class. If nothing matches, the
        // queue runs out and the loop fails on a null entry.
        android.content.Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (className == null ? intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())
                : intent.getComponent() == null || !intent.getComponent().getClassName().equals(className));
        return intent;
    }

    /** Taps the review row by this author and chooses the menu item. */
    static void menu(RecyclerView list, String author, int item) throws Exception {
        // Waits until some row shows the text, then scans the visible children for the row holding
        // it. The match is on any text in the row, and the tests pass the review's text.
        until(() -> find(list, author) != null);
        View row = list.getChildAt(0);
        for (int i = 0; find(row, author) == null; i++) {
            row = list.getChildAt(i);
        }
        // Clicking the row's container opens its popup menu; the latest popup then performs the
        // item as if it had been chosen.
        row.findViewById(R.id.container).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    static List<JsonObject> reviews(long objectId) {
        // Copies the server's reviews for one object while holding the card() monitor. The list
        // returned is a snapshot and does not follow later changes.
        synchronized (StandInServer.card()) {
            List<JsonObject> list = new ArrayList<>();
            StandInServer.card().reviews.stream().filter(r -> r.get("objectId").getAsLong() == objectId).forEach(list::add);
            return list;
        }
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void reviewsSummaryPagesReportAndBlock() throws Exception {
        // The review is sent under one account and read under another. The stored review's userId
        // is the id the block action must later add.
        MainScreen.signIn("reviewer@example.org");
        ReviewRequest review = new ReviewRequest();
        review.setObjectId(304);
        review.setObjectType(ObjectType.MapObject);
        review.setRating(4);
        review.setText("good");
        review.setAuthorName("Bob");
        AppProfile.INSTANCE.sendReview(new ReviewSendInfo(), review, null);
        until(() -> reviews(304).size() == 1);
        long reviewer = reviews(304).get(0).get("userId").getAsLong();
        MainScreen.signIn("reader@example.org");

        View root = open(1, 304, R.string.global_review);
        ViewGroup reviews = tab(root, CardPageType.REVIEWS);
        until(() -> count(reviews) == 1);
        // The tab's badge in the segmented view shows the review count as plain text.
        assertTrue(texts(root.findViewById(R.id.segmented_view)).contains("1"));
        // String.format uses the default locale, so the expected text has the same decimal
        // separator as the screen's.
        assertEquals(String.format("%.1f", 4f), ((TextView) reviews.findViewById(R.id.average_rating)).getText().toString());

        RecyclerView list = reviews.findViewById(R.id.container);
        menu(list, "good", R.id.action_report);
        until(() -> StandInServer.card().reports.size() == 1);
        menu(list, "good", R.id.action_block_user);
        until(() -> StandInServer.chat().blockedUsers.contains(reviewer));
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void ownReviewWithPictureIsSentChangedAndDeleted() throws Exception {
        MainScreen.signIn("author@example.org");
        View card = open(1, 305, R.string.global_review);
        ViewGroup reviews = tab(card, CardPageType.REVIEWS);
        ((RatingBar) reviews.findViewById(R.id.rating_bar)).setRating(5);
        ((TextView) reviews.findViewById(R.id.text_review)).setText("fine");
        reviews.findViewById(R.id.add_image).performClick();
        pick();
        // The upload is done once the server holds a picture and the image progress is hidden.
        until(() -> StandInServer.profile().pictures.size() > 0 && reviews.findViewById(R.id.image_progress).getVisibility() != View.VISIBLE);
        reviews.findViewById(R.id.send_review).performClick();
        // Waits until the stored review carries a non-zero imageId and the send progress is
        // hidden.
        until(() -> reviews(305).size() == 1 && reviews(305).get(0).get("imageId").getAsLong() != 0
                && reviews.findViewById(R.id.send_progress).getVisibility() != View.VISIBLE);
        long picture = reviews(305).get(0).get("imageId").getAsLong();
        assertEquals("fine", reviews(305).get(0).get("text").getAsString());

        // deleting the picture in the viewer removes it and sends the review again without it
        reviews.findViewById(R.id.image_preview).performClick();
        android.content.Intent viewer = started(com.norbetra.antiradar.view.ZoomableImageViewActivity.class.getName());
        // A RESULT_OK carrying negative_action true is the viewer's answer for deleting the
        // picture.
        shadowOf(activity).receiveResult(viewer, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("negative_action", true));
        // Both conditions must hold: the review is sent again with imageId 0, and the picture is
        // gone from the server.
        until(() -> reviews(305).get(0).get("imageId").getAsLong() == 0 && !StandInServer.profile().pictures.containsKey(picture));

        // opened again, the form holds the own review; deleting it from its menu removes it
        close(card);
        // The same activity is reused, so this is a second card opened on the same screen.
        ViewGroup again = tab(open(1, 305, R.string.global_review), CardPageType.REVIEWS);
        until(() -> "fine".equals(((TextView) again.findViewById(R.id.text_review)).getText().toString()));
        menu(again.findViewById(R.id.container), "fine", R.id.action_delete);
        until(() -> reviews(305).isEmpty());
    }

    @Test
    public void commentsLoadPollAndSendWithTheirBadge() throws Exception {
        MainScreen.signIn("comments@example.org");
        // Seeds three comments on RoadObject 301 before the card is opened.
        for (int i = 0; i < 3; i++) {
            StandInServer.card().comment("RoadObject", 301, 9, "Ann", "comment " + i);
        }
        View root = open(1, 301, R.string.global_commentaries);
        // The badge shows 3 as soon as the card opens, before the comments tab is read.
        assertTrue(texts(root.findViewById(R.id.segmented_view)).contains("3"));
        ViewGroup comments = tab(root, CardPageType.COMMENTS);
        until(() -> count(comments) == 3);

        // another user's comment arrives with the 5 s poll
        StandInServer.card().comment("RoadObject", 301, 9, "Ann", "later");
        // Lets 5 s pass on MainScreen's clock so one poll runs.
        MainScreen.wait(5000);
        until(() -> count(comments) == 4);

        ((EditText) comments.findViewById(R.id.edit_chat_message)).setText("mine");
        comments.findViewById(R.id.button_chat_send).performClick();
        // Counted right after the click with no wait, so the sent message is listed at once as the
        // fifth.
        assertEquals(5, count(comments));
        // Messages sent from the card are kept on the server under key 0L, each with its objectId
        // and objectType.
        until(() -> StandInServer.chat().messages.get(0L).stream().anyMatch(m -> m.get("text").getAsString().equals("mine")
                && m.get("objectId").getAsLong() == 301 && m.get("objectType").getAsString().equals("RoadObject")));

        // a closed card polls no more
        close(root);
        // shown is taken after closing. 10 s on MainScreen's clock spans two 5 s polls, the real 1
        // s sleep gives background threads time, and idle runs whatever they posted. The count
        // must stay the same.
        int shown = count(comments);
        StandInServer.card().comment("RoadObject", 301, 9, "Ann", "after close");
        MainScreen.wait(10000);
        Thread.sleep(1000);
        MainScreen.idle();
        assertEquals(shown, count(comments));
    }

    @Test
    public void commentPictureWhoseUploadFailsIsMarkedFailed() throws Exception {
        MainScreen.signIn("picture@example.org");
        ViewGroup comments = tab(open(1, 308, R.string.global_commentaries), CardPageType.COMMENTS);
        until(() -> count(comments) == 0);
        comments.findViewById(R.id.button_chat_attach).performClick();
        pick();
        MainScreen.idle();
        // The caption activity gets the picked picture's path as file_path, which the result below
        // sends back with a suffix.
        android.content.Intent caption = started(com.norbetra.antiradar.preference.database.ChatImageChooseActivity.class.getName());

        // the screen comes back: its pages are built anew, and the picture's copy has gone meanwhile
        androidx.lifecycle.MutableLiveData<CapturedObject> shown = new androidx.lifecycle.ViewModelProvider(activity)
                .get(unnamed.CardPageViewModel.class).getCapturedObject();
        // Setting a LiveData to its own current value still notifies its observers.
        shown.setValue(shown.getValue());
        // The returned path adds ".gone" to the copy's path, so it names a file that is not there.
        shadowOf(activity).receiveResult(caption, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("resultCaption", "my car").putExtra("resultPath", caption.getStringExtra("file_path") + ".gone"));
        // Looked up again from the activity's container, since the earlier tab view is no longer
        // the one shown.
        ViewGroup rebuilt = tab(activity.findViewById(R.id.card_page_container), CardPageType.COMMENTS);
        // One message is listed, and its status is SendFailed.
        until(() -> count(rebuilt) == 1 && RegionalChatTest.status(rebuilt.findViewById(R.id.container)) == unnamed.MessageSendInfo.SendFailed);
    }

    @Test
    public void picturesAddByUploadAsNewPhotoThenLoadAndDownload() throws Exception {
        StandInServer.start();

        View root = open(6, 302, R.string.global_pictures);
        ViewGroup pictures = tab(root, CardPageType.PICTURES);
        // With no pictures yet, the add-first-photo frame is shown.
        until(() -> pictures.findViewById(R.id.frame_add_first_photo).getVisibility() == View.VISIBLE);
        pictures.findViewById(R.id.add_first_photo).performClick();
        pick();
        // An uploaded picture arrives as a NewPhoto correction whose object has externalId 302.
        until(() -> StandInServer.profile().corrections.stream().anyMatch(c -> c.get("kind").getAsString().equals("NewPhoto")
                && c.getAsJsonObject("object").get("externalId").getAsLong() == 302));

        // opened again, the card lists the new picture and downloads it
        close(root);
        ViewGroup reopened = tab(open(6, 302, R.string.global_pictures), CardPageType.PICTURES);
        until(() -> count(reopened) == 1);
        // The picture's id comes from the first NewPhoto correction; the card caches it as
        // objectimgcache_<id>.jpg.
        long id = StandInServer.profile().corrections.stream().filter(c -> c.get("kind").getAsString().equals("NewPhoto"))
                .findFirst().get().get("pictureId").getAsLong();
        java.io.File cached = new java.io.File(com.norbetra.antiradar.util.SystemHelper.getCachePath() + "objectimgcache_" + id + ".jpg");
        // The download is complete once the cached file has as many bytes as the server holds for
        // that id.
        until(() -> cached.length() == StandInServer.profile().pictures.get(id).length);
    }

    @Test
    public void correctionsLoadInPagesOfEight() throws Exception {
        StandInServer.start();
        for (int i = 0; i < 9; i++) {
            // Nine corrections, one more than a page holds, so the list has to load a second page.
            AppProfile.INSTANCE.sendCorrection(null, object(303), "correction " + i, "", 60,
                    CameraCorrection.CorrectionKind.RadarLimit, "80", 0, null);
        }
        until(() -> StandInServer.profile().corrections.stream()
                .filter(c -> c.getAsJsonObject("object").get("externalId").getAsLong() == 303).count() == 9);
        View root = open(1, 303, R.string.global_corrections);
        // The badge counts all 9 before the tab is read.
        until(() -> texts(root.findViewById(R.id.segmented_view)).contains("9"));
        ViewGroup corrections = tab(root, CardPageType.CORRECTIONS);
        // the first page of 8 and a loading row; the second page comes on scrolling and ends the list
        RecyclerView list = corrections.findViewById(R.id.container);
        java.lang.reflect.Field items = CardPageViewCorrectionsAdapter.class.getDeclaredField("items");
        items.setAccessible(true);
        until(() -> list.getAdapter() != null);
        // The first page gives 8 rows plus 1 loading row, 9 items in all.
        assertEquals(8 + 1, list.getAdapter().getItemCount());
        // Scrolling far past the end brings the loading row into view, which asks for the next
        // page.
        list.scrollBy(0, 10000);
        until(() -> {
            try {
                // After setAccessible the read cannot fail, but the lambda must handle the checked
                // exception, so it is wrapped.
                return ((List<?>) items.get(list.getAdapter())).size() == 9;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // 9 rows and no loading row, so the list has ended.
        assertEquals(9, list.getAdapter().getItemCount());
    }

    @Test
    public void signedOutCommentsAndReviewsAskForSignInAndLoadNothing() throws Exception {
        StandInServer.start();
        StandInServer.card().comment("RoadObject", 306, 9, "Ann", "hidden");
        // The comment is seeded first, then the session is cleared, so anything the tab showed
        // would have to come from a signed-out load.
        AppProfile.clearSession();
        View card = open(1, 306, R.string.global_commentaries);
        ViewGroup comments = tab(card, CardPageType.COMMENTS);
        MainScreen.wait(500);
        assertEquals(activity.getString(R.string.op_authorization_required),
                ((TextView) comments.findViewById(R.id.summary)).getText().toString());
        assertEquals(View.GONE, comments.findViewById(R.id.layout_chat_box).getVisibility());
        // -1: no adapter was set, so nothing was loaded.
        assertEquals(-1, count(comments));

        // Switches tabs through the segmented view on the same card.
        find(card.findViewById(R.id.segmented_view), activity.getString(R.string.global_review)).performClick();
        ViewGroup reviews = tab(card, CardPageType.REVIEWS);
        assertEquals(View.VISIBLE, reviews.findViewById(R.id.summary).getVisibility());
        assertEquals(View.GONE, reviews.findViewById(R.id.leave_rating_frame).getVisibility());
    }

    @Test
    public void overviewCorrectionThatFailsKeepsItsTextAndSaysWhy() throws Exception {
        StandInServer.start();
        View card = open(1, 307, R.string.global_overview);
        ViewGroup overview = tab(card, CardPageType.OVERVIEW);
        overview.findViewById(R.id.make_corrections).performClick();
        MainScreen.wait(1000);
        EditText text = overview.findViewById(R.id.text_correction);
        text.setText("the camera is gone");
        // Port 1 on the loopback address has nothing listening, so the send fails. The previous
        // value is kept and restored in finally.
        String server = System.setProperty(AppProfile.SERVER_PROPERTY, "http://127.0.0.1:1");   // nobody listens
        try {
            overview.findViewById(R.id.send_correction).performClick();
            // The wait ends when the field holds text; the assertion after it checks that it is
            // the text typed.
            until(() -> text.getText().length() > 0);
        } finally {
            System.setProperty(AppProfile.SERVER_PROPERTY, server);
        }
        assertEquals("the camera is gone", text.getText().toString());
        // The failure is reported as a toast with the network error string.
        assertEquals(activity.getString(R.string.auth_error_network), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
