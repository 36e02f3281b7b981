/*
 * Previews the image whose path arrives in the launching intent's "file_path" extra, takes an
 * optional caption, and returns to the caller. Send sets RESULT_OK with "resultCaption" and
 * "resultPath" extras, each added only when non-empty, and close sets RESULT_CANCELED. Both exits
 * finish through the same slide-from-bottom animation used on entry.
 */
package com.norbetra.antiradar.preference.database;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.SystemHelper;

public class ChatImageChooseActivity extends AppCompatActivity {

    private String filePath;

    private EditText captionInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);

        setContentView(R.layout.act_chat_image_choose);

        filePath = getIntent().getStringExtra("file_path");

        ImageView coverImage = (ImageView)findViewById(R.id.img);
        // createFromPath gives null when the file can't be decoded, so the preview is left blank
        // instead of the screen failing.
        Drawable imageDrawable = Drawable.createFromPath(filePath);
        if (imageDrawable != null) {
            Bitmap resizeBitmap = SystemHelper.drawableToBitmap(imageDrawable);
            coverImage.setImageBitmap(resizeBitmap);
        }

        (findViewById(R.id.close)).setOnClickListener(this::onCancelClick);

        captionInput = (EditText)findViewById(R.id.caption_image);

        (findViewById(R.id.button_send)).setOnClickListener(this::onSendClick);
    }


    private void onSendClick(View view) {
        sendResult();
    }

    private void onCancelClick(View view) {
        cancel();
    }

    private void sendResult() {
        Intent intent = new Intent();

        // A blank caption adds no extra at all, so the caller's getStringExtra for it yields null
        // rather than an empty string.
        if (!captionInput.getText().toString().isEmpty()) {
            intent.putExtra("resultCaption", captionInput.getText().toString());
        }
        if (filePath != null && !filePath.isEmpty()) {
            intent.putExtra("resultPath", filePath);
        }
        setResult(Activity.RESULT_OK, intent);

        finishWithTransition();
    }

    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finishWithTransition();
    }

    private void finishWithTransition() {
        finish();
        // Set after finish() so leaving the screen plays the same slide animation as opening it.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }
}
