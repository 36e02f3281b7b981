/*
 * Starts ChatImageChooseActivity twice with the same file_path intent. The first time it types a
 * caption and presses send, then checks RESULT_OK with resultCaption and resultPath. The second
 * time it presses close and expects RESULT_CANCELED and finishing.
 */
package com.norbetra.antiradar.preference.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.norbetra.antiradar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The picture step of a chat message: the caption and the picture go back to the chat, or nothing on close. */
@RunWith(RobolectricTestRunner.class)
public class ChatImageChooseActivityTest {

    @Test
    public void sendReturnsCaptionAndPathAndCloseReturnsNothing() {
        Intent intent = new Intent().putExtra("file_path", "/sdcard/chat/picture.jpg");
        Activity send = Robolectric.buildActivity(ChatImageChooseActivity.class, intent).setup().get();
        ((EditText) send.findViewById(R.id.caption_image)).setText("Camera moved");
        send.findViewById(R.id.button_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        assertEquals("Camera moved", shadowOf(send).getResultIntent().getStringExtra("resultCaption"));
        // The path comes back verbatim from the file_path extra.
        assertEquals("/sdcard/chat/picture.jpg", shadowOf(send).getResultIntent().getStringExtra("resultPath"));

        // A fresh activity is built because the first one has already set its result.
        Activity close = Robolectric.buildActivity(ChatImageChooseActivity.class, intent).setup().get();
        close.findViewById(R.id.close).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(close).getResultCode());
        assertTrue(close.isFinishing());
    }
}
