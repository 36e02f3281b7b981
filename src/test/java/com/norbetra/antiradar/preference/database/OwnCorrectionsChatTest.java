/*
 * Signs in, sends corrections through AppProfile, then edits the server's copies directly to give
 * one correction a status, a review and 21 comments. It reaches My corrections from the settings
 * list and checks paging and pull to refresh. It then opens that correction's chat and checks
 * paging, polling, a sent text and a sent picture. correct waits for each send to succeed. text
 * forces a layout so that rows are bound before they are read. newest reads the chat adapter's
 * item list by reflection. Results arrive later, so they are polled with MainScreen.until.
 */
package com.norbetra.antiradar.preference.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.chat.BaseChatAdapter;
import com.norbetra.antiradar.chat.RegionalChatTest;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.profile.model.CameraCorrection;
import com.norbetra.antiradar.view.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import server.StandInServer;
import unnamed.ChatMessage;
import unnamed.MessageSendInfo;

/**
 * Correct the radar base → My corrections: the user's corrections from the server in pages, pull to refresh, and a
 * correction's chat (pages, polling, a text and a picture message).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OwnCorrectionsChatTest {

    static void correct(String text) throws Exception {
        // A one-element array lets the anonymous observer set the flag. Only onInvokeSuccess sets
        // it, and the wait below polls it.
        boolean[] sent = {false};
        AppProfile.INSTANCE.sendCorrection(null, MainScreen.object(3, 1, 60, "Camera", 37.5, 55.75), text, "Street 1", 60,
                CameraCorrection.CorrectionKind.RadarLimit, "70", 0, new AuthService.OnInvokeObserver() {
                    public void onInvokeSuccess() { sent[0] = true; }
                    public void onInvokeFail(AuthService.AuthErrorCode code, String message) { }
                });
        MainScreen.until(() -> sent[0]);
    }

    static Fragment shown(PrefActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    static String text(RecyclerView list, int position, int view) {
        // The measure and the layout of 1000 × 4000 bind rows far down the list. A row that is
        // still not bound returns "", so until keeps polling instead of throwing.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row == null ? "" : ((TextView) row.itemView.findViewById(view)).getText().toString();
    }

    /** The chat's newest message. */
    @SuppressWarnings("unchecked")
    static ChatMessage newest(RecyclerView chat) {
        try {
            // BaseChatAdapter's private items field is read, and index 0 is the newest message. A
            // reflection failure is turned into an AssertionError.
            java.lang.reflect.Field items = BaseChatAdapter.class.getDeclaredField("items");
            items.setAccessible(true);
            return ((List<ChatMessage>) items.get(chat.getAdapter())).get(0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ownCorrectionsInPagesRefreshedAndTheirChat() throws Exception {
        MainScreen.signIn("corrector@example.org");
        // Thirteen corrections make a list that the test expects to arrive in more than one page.
        for (int i = 1; i <= 13; i++) correct("correction " + i);
        long id;
        synchronized (StandInServer.profile()) {
            JsonObject first = StandInServer.profile().corrections.get(0);
            // The first stored correction gets an Accepted status and a review, and its id is used
            // for the chat comments.
            first.addProperty("status", "Accepted");
            first.addProperty("comment", "Limit changed");
            id = first.get("id").getAsLong();
        }
        // 21 comments are one more than the chat's first page of 20 seen below, so a second page
        // is needed.
        for (int i = 1; i <= 21; i++) StandInServer.card().comment("Correction", id, 99, "Moderator", "note " + i);

        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.preference.PreferenceFragmentCompat settings = (androidx.preference.PreferenceFragmentCompat) shown(activity);
        settings.findPreference(activity.getString(R.string.PREF_NAV_KEY_CORRECTBASELIST)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView count = shown(activity).getView().findViewById(R.id.corrections_count);
        MainScreen.until(() -> "1".contentEquals(count.getText()));

        // My corrections: the first page, then the second as the list reaches its end.
        shown(activity).getView().findViewById(R.id.my_corrections_frame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PrefOwnCorrectionsFragment own = (PrefOwnCorrectionsFragment) shown(activity);
        RecyclerView list = own.getRecyclerView();
        // Position 12 is the 13th row. It holds correction 13 only after the second page has
        // loaded.
        MainScreen.until(() -> text(list, 12, R.id.correction).endsWith("correction 13"));
        assertEquals(13, list.getAdapter().getItemCount());
        // Row 0's message count shows all 21 comments.
        assertEquals("21", text(list, 0, R.id.message_count));

        // Pull to refresh: nothing new keeps the list; a correction sent since then shows.
        own.onRefresh();
        MainScreen.until(() -> !((SwipeRefreshLayout) own.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        // A refresh with nothing new keeps all 13 rows.
        assertEquals(13, list.getAdapter().getItemCount());
        correct("correction 14");
        own.onRefresh();
        // After a 14th correction, a refresh adds it at position 13.
        MainScreen.until(() -> text(list, 13, R.id.correction).endsWith("correction 14"));
        assertFalse(((SwipeRefreshLayout) own.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing());

        // The first correction's chat: its status and review, the newest page, then the older one.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PrefCorrectionChatFragment chat = (PrefCorrectionChatFragment) shown(activity);
        assertEquals(activity.getString(R.string.correction_status_accepted),
                ((TextView) chat.getView().findViewById(R.id.status)).getText().toString());
        assertTrue(((TextView) chat.getView().findViewById(R.id.review)).getText().toString().endsWith("Limit changed"));
        RecyclerView messages = chat.getRecyclerView();
        // The chat first shows 20 messages. Scrolling to position 19, the end of those loaded,
        // fetches the 21st.
        MainScreen.until(() -> messages.getAdapter().getItemCount() == 20);
        assertEquals("note 21", newest(messages).getText());
        messages.scrollToPosition(19);
        MainScreen.until(() -> messages.getAdapter().getItemCount() == 21);

        // Polling brings a new message.
        StandInServer.card().comment("Correction", id, 99, "Moderator", "note 22");
        // Advancing the main looper by five seconds lets the scheduled polling run and fetch note
        // 22.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MainScreen.until(() -> messages.getAdapter().getItemCount() == 22);
        assertEquals("note 22", newest(messages).getText());

        // A text message is sent and delivered.
        ((EditText) chat.getView().findViewById(R.id.edit_chat_message)).setText("Thanks");
        chat.getView().findViewById(R.id.button_chat_send).performClick();
        // The sent text is polled until its status turns Delivered.
        MainScreen.until(() -> newest(messages).getDeliveryStatus() == MessageSendInfo.Delivered);
        assertEquals("Thanks", newest(messages).getText());
        synchronized (StandInServer.chat()) {
            // The server's stored message is matched by the serverId of the newest message. It
            // must carry the text and the correction's id as objectId.
            JsonObject sent = StandInServer.chat().messages.get(0L).stream()
                    .filter(m -> m.get("serverId").getAsLong() == newest(messages).getServerId()).findFirst().get();
            assertEquals("Thanks", sent.get("text").getAsString());
            assertEquals(id, sent.get("objectId").getAsLong());
        }

        // A picture from the gallery, with its caption from the picture step, is uploaded and sent.
        Uri picked = RegionalChatTest.PickedPhotos.offer(activity);
        chat.getView().findViewById(R.id.button_chat_attach).performClick();
        // Attach starts the gallery for a result. After the pick, the picture step is started with
        // the file's path in file_path.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        Intent step = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChatImageChooseActivity.class.getName(), step.getComponent().getClassName());
        // The picture step's answer is given directly, with a caption and the same path it was
        // handed.
        shadowOf(activity).receiveResult(step, Activity.RESULT_OK, new Intent()
                .putExtra("resultCaption", "the sign").putExtra("resultPath", step.getStringExtra("file_path")));
        MainScreen.until(() -> newest(messages).getDeliveryStatus() == MessageSendInfo.Delivered);
        assertEquals("the sign", newest(messages).getText());
        // The picture is uploaded before the message is sent, so the server holds it under the
        // message's imageId.
        assertTrue(StandInServer.profile().pictures.containsKey(newest(messages).getImageId()));
    }
}
