package com.norbetra.antiradar.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.profile.AppProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StandInServer;
import unnamed.ChatMessage;
import unnamed.MessageSendInfo;
import unnamed.UserSession;

/** The regional chat from its activity: region, first page, older page, polling, sending refused and delivered. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegionalChatTest {

    /**
     * Waits about ten seconds at most (500 rounds of 20 ms), idling the main looper each round so
     * results posted from background threads reach the views.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer from the server", done.getAsBoolean());
    }

    /** The adapter's first (newest) message. */
    static ChatMessage newest(RecyclerView recycler) throws ReflectiveOperationException {
        // Reads the adapter's private item list by reflection; index 0 is the newest message,
        // which the screen shows at position 0.
        java.lang.reflect.Field items = BaseChatAdapter.class.getDeclaredField("items");
        items.setAccessible(true);
        return (ChatMessage) ((java.util.List<?>) items.get(recycler.getAdapter())).get(0);
    }

    /**
     * Wraps the reflection failure in an AssertionError so that the method can be used inside the
     * `until` lambdas, which cannot throw checked exceptions.
     */
    public static MessageSendInfo status(RecyclerView recycler) {
        try {
            return newest(recycler).getDeliveryStatus();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** FileProvider keeps its roots for the whole JVM, while each test has its own data folder. */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Clears the static `sCache` map so each test's FileProvider resolves its roots against
        // that test's own data folder.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void loadPollSendRefusedThenDelivered() throws Exception {
        // Region key "0.0,0.0" is tied to chat 7, and that chat's messages are removed, so
        // messages from earlier tests do not leak in; `putIfAbsent` keeps an id that is already
        // mapped.
        StandInServer.start();
        AppProfile.clearSession();
        StandInServer.chat().regions.putIfAbsent("0.0,0.0", 7L);
        StandInServer.chat().messages.remove(7L);
        // 25 messages make one full first page of 20 plus an older page of 5.
        for (int i = 1; i <= 25; i++) StandInServer.chat().post(7, 5, "Ann", "message " + i);
        // Index 24 is the 25th and newest message; its timestamp is built in the system zone so
        // that it is always shown as 13:05.
        StandInServer.chat().messages.get(7L).get(24).addProperty("timestamp",               // sent at 13:05
                java.time.LocalDateTime.of(2026, 1, 5, 13, 5).atZone(java.time.ZoneId.systemDefault()).toEpochSecond());

        RegionalChatActivity activity = Robolectric.setupActivity(RegionalChatActivity.class);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only the first page arrives at start: 20 of the 25 messages.
        until(() -> recycler.getAdapter().getItemCount() == 20);
        assertEquals("message 25", newest(recycler).getText());
        // Position 0 holds the newest message, whose timestamp was set above.
        assertEquals("13:05", ((TextView) recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_chat_timestamp)).getText().toString());
        assertEquals("Chat of the region 0.0,0.0", ((TextView) activity.findViewById(R.id.description)).getText().toString());

        // scrolling to the oldest shown message loads the older page
        recycler.scrollToPosition(19);
        // 20 + 5 older = 25.
        until(() -> recycler.getAdapter().getItemCount() == 25);

        // another user's message arrives with the next poll
        StandInServer.chat().post(7, 5, "Ann", "later");
        // Advances the main looper's clock by five seconds so the polling timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The poll adds the one new message: 25 + 1 = 26.
        until(() -> recycler.getAdapter().getItemCount() == 26);
        assertEquals("later", newest(recycler).getText());

        // signed out, the server refuses the message
        EditText input = activity.findViewById(R.id.edit_chat_message);
        input.setText("hello");
        activity.findViewById(R.id.button_chat_send).performClick();
        // The input is cleared right away, before the server answers.
        assertEquals("", input.getText().toString());
        // The session was cleared above, so the server refuses the message and it stays in the
        // list marked SendFailed.
        until(() -> status(recycler) == MessageSendInfo.SendFailed);

        // signed in, it is delivered and kept
        com.norbetra.antiradar.view.MainScreen.signIn("chat@example.org");
        input.setText("hello again");
        activity.findViewById(R.id.button_chat_send).performClick();
        until(() -> status(recycler) == MessageSendInfo.Delivered);
        // The refused "hello" was never stored, so the server holds 25 + "later" + "hello again",
        // and the new message sits at index 26.
        assertEquals("hello again", StandInServer.chat().messages.get(7L).get(26).get("text").getAsString());
        // A delivered message gets its server's id, which is positive.
        assertTrue(newest(recycler).getServerId() > 0);
    }

    @Test
    public void reportBlockDeleteAndClose() throws Exception {
        StandInServer.start();
        com.norbetra.antiradar.view.MainScreen.signIn("menus@example.org");
        StandInServer.chat().regions.putIfAbsent("0.0,0.0", 7L);
        StandInServer.chat().messages.remove(7L);
        // Bob, user 9, posts a message carrying picture id 9001, whose bytes are stored just
        // below.
        StandInServer.chat().post(7, 9, "Bob", "spam").addProperty("imageId", 9001);
        StandInServer.profile().pictures.put(9001L, new byte[]{1, 2, 3});
        // The own message is posted last with the session's user id, so it becomes the newest; its
        // server id is kept for the deletion check.
        long own = StandInServer.chat().post(7, UserSession.getUserId(), "Me", "mine").get("serverId").getAsLong();

        RegionalChatActivity activity = Robolectric.setupActivity(RegionalChatActivity.class);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Waiting for "mine" as the newest puts the own message at position 0 and Bob's at
        // position 1.
        until(() -> recycler.getAdapter().getItemCount() > 0 && "mine".equals(text(recycler)));
        // Measuring and laying out the list at 480 by 2000 creates view holders for both rows,
        // which the clicks below need.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);

        // another user's picture is downloaded into the cache and opens in a viewer
        BaseChatAdapter adapter = (BaseChatAdapter) recycler.getAdapter();
        // The picture counts as loaded once its file appears at the adapter's cache path for id
        // 9001.
        until(() -> new java.io.File(adapter.getImageCachePath(9001, 0)).exists());
        recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_chat_image).performClick();
        // The viewer intent is recorded on the application's shadow, not the activity's.
        assertEquals(android.content.Intent.ACTION_VIEW, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());

        // another user's message: report, then block its author
        recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_chat_container).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly, because a shadow popup does not show items that
        // can be tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_report));
        until(() -> StandInServer.chat().reports.size() > 0);
        // The same menu is used again to block Bob, whose id then appears in the server's blocked
        // set.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_block_user));
        until(() -> StandInServer.chat().blockedUsers.contains(9L));

        // the own message: delete removes it here and on the server
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_chat_container_me).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
        // The deletion is local at once: without waiting, Bob's "spam" is already the newest.
        assertEquals("spam", text(recycler));
        // The server's copy goes away asynchronously, so this waits until no stored message has
        // the kept id.
        until(() -> StandInServer.chat().messages.get(7L).stream().noneMatch(m -> m.get("serverId").getAsLong() == own));

        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Same reflective read as `newest`, wrapped for use inside lambdas.
     */
    static String text(RecyclerView recycler) {
        try {
            return newest(recycler).getText();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the photo picker hands over: a content address whose _data column is the file. */
    public static class PickedPhotos extends android.content.ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates can read the file written by
         * `offer`; `query` needs `offer` to have run first.
         */
        public static java.io.File photo;

        /** Keeps a new picture where a picker's answer points, and returns that answer's address. */
        public static android.net.Uri offer(android.app.Activity activity) throws java.io.IOException {
            // A blank 40 by 30 PNG is enough for the upload path.
            java.io.File file = java.io.File.createTempFile("photo", ".png");
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(file));
            photo = file;
            // Registers the provider under the authority used in the returned address.
            Robolectric.setupContentProvider(PickedPhotos.class, "picked.photos");
            android.net.Uri picked = android.net.Uri.parse("content://picked.photos/photo.png");
            // Opening the address gives a new stream over the file on each call, so the screen can
            // read it more than once.
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
                try {
                    return new java.io.FileInputStream(file);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            });
            return picked;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order; there is always exactly one row.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{photo.getPath()});
            return cursor;
        }
        @Override public String getType(android.net.Uri uri) { return "image/png"; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedPictureWithCaptionIsUploadedAndSent() throws Exception {
        StandInServer.start();
        com.norbetra.antiradar.view.MainScreen.signIn("pictures@example.org");
        StandInServer.chat().regions.putIfAbsent("0.0,0.0", 7L);
        StandInServer.chat().messages.remove(7L);
        RegionalChatActivity activity = Robolectric.setupActivity(RegionalChatActivity.class);
        // The shimmer placeholder goes away when the first load ends, so the screen is ready
        // before attaching.
        until(() -> activity.findViewById(R.id.shimmer_layout).getVisibility() == android.view.View.GONE);
        android.net.Uri picked = PickedPhotos.offer(activity);
        activity.findViewById(R.id.button_chat_attach).performClick();
        // The attach button starts a picker for a result; its intent is answered with the picked
        // address.
        android.content.Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(picked));
        // Idling lets the screen handle the picked picture and start the caption screen, which
        // receives the copy's path as "file_path".
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        String copy = chooser.getStringExtra("file_path");
        // The caption screen answers with the caption and the same path.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new android.content.Intent()
                .putExtra("resultCaption", "my car").putExtra("resultPath", copy));
        until(() -> StandInServer.chat().messages.containsKey(7L));
        com.google.gson.JsonObject sent = StandInServer.chat().messages.get(7L).get(0);
        assertEquals("my car", sent.get("text").getAsString());
        // The picture is uploaded first, and the message refers to it by the id under which the
        // server stored it.
        assertTrue(StandInServer.profile().pictures.containsKey(sent.get("imageId").getAsLong()));
    }

    /** The window draws the messages over the confetti view, which carries the screen's background colour. */
    @Test
    public void theWindowShowsTheMessagesOverTheConfettiBackground() throws Exception {
        StandInServer.start();
        StandInServer.chat().regions.putIfAbsent("0.0,0.0", 7L);
        StandInServer.chat().messages.remove(7L);
        StandInServer.chat().post(7, 5, "Ann", "hello");
        RegionalChatActivity activity = Robolectric.setupActivity(RegionalChatActivity.class);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // One drawn child means the single message is laid out.
        until(() -> recycler.getChildCount() == 1);

        android.view.View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap window = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(window));
        // The confetti view's background colour is the colour that would show if nothing were
        // drawn over it.
        int background = ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.konfettiView).getBackground()).getColor();
        int[] at = new int[2];
        recycler.getLocationInWindow(at);
        int[] messages = new int[recycler.getWidth() * recycler.getHeight()];
        // Copies only the recycler's rectangle, found by its position in the window.
        window.getPixels(messages, 0, recycler.getWidth(), at[0], at[1], recycler.getWidth(), recycler.getHeight());
        // One pixel that differs from the background is enough to show that the messages are drawn
        // above it.
        assertTrue(java.util.Arrays.stream(messages).anyMatch(pixel -> pixel != background));
    }
}
