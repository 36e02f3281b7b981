/*
 * Shows a full-screen image decoded from the file path in the "file_path" extra, with a close
 * button and up to two optional action labels taken from the "positive_action" and
 * "negative_action" extras. Tapping a label finishes with RESULT_OK and a boolean true stored
 * under the same key as that label's extra. The close button sets no result. Each of the three
 * buttons exits through closeWithAnimation, so the slide-down transition applies.
 */
package com.norbetra.antiradar.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

public class ZoomableImageViewActivity extends Activity {

    /**
     * overridePendingTransition must follow finish() so that these animations replace the default
     * transition for this exit.
     */
    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }

    /**
     * Sets no result, so the caller receives the Activity default, RESULT_CANCELED with no data.
     */
    private void onCloseClicked(View view) {
        closeWithAnimation();
    }

    private void onPositiveClicked(View view) {
        // The boolean uses the same key as the label extra that enabled this button, so the caller
        // reads back the key it sent.
        Intent result = new Intent();
        result.putExtra("positive_action", true);
        setResult(RESULT_OK, result);

        closeWithAnimation();
    }

    private void onNegativeClicked(View view) {
        Intent result = new Intent();
        result.putExtra("negative_action", true);
        setResult(RESULT_OK, result);

        closeWithAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);

        setContentView(R.layout.act_zoomable_image_view);

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("file_path");

        {
            ImageView img = (ImageView) this.findViewById(R.id.img);

            // A null or undecodable path yields null, and the image view then keeps whatever its
            // layout defines.
            Drawable d = Drawable.createFromPath(filePath);
            if (d != null) {
                img.setImageBitmap(SystemHelper.drawableToBitmap(d));
            }
        }

        {
            final ImageView close = (ImageView) this.findViewById(R.id.close);
            close.setOnClickListener(view -> onCloseClicked(view));
        }

        {
            // When this extra is missing, the button is hidden and gets no click listener, so it
            // can never produce a positive result.
            String positiveAction = intent.getStringExtra("positive_action");
            TextView positiveActionTv = (TextView) this.findViewById(R.id.positive_action);
            if (positiveAction != null) {
                positiveActionTv.setText(positiveAction);
                positiveActionTv.setOnClickListener(view -> onPositiveClicked(view));
            } else {
                UIHelper.hide(positiveActionTv);
            }
        }

        {
            String negativeAction = intent.getStringExtra("negative_action");
            TextView negativeActionTv = (TextView) this.findViewById(R.id.negative_action);
            if (negativeAction != null) {
                negativeActionTv.setText(negativeAction);
                negativeActionTv.setOnClickListener(view -> onNegativeClicked(view));
            } else {
                UIHelper.hide(negativeActionTv);
            }
        }
    }


}
