/*
 * Screen that waits for the display type to become the device: it registers a listener for that
 * change, and its continue button requests it. When the change arrives, it opens MainActivity with
 * a color-scheme update extra, finishes, and runs the restore step it was handed. The registered
 * flag is cleared on that change, so destroy unregisters only when the change never arrived.
 */
package com.norbetra.antiradar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norbetra.antiradar.common.BaseActivity;
import com.norbetra.antiradar.util.display.DisplayManager;

import unnamed.DisplayChangeListener;
import unnamed.DisplayType;

public class MapPlaceholderActivity extends BaseActivity implements DisplayChangeListener {

    private DisplayManager displayManager;
    private boolean registered = true;

    @Override
    protected void safeOnCreate(Bundle savedInstanceState) {
        super.safeOnCreate(savedInstanceState);
        setContentView(R.layout.act_map_placeholder);

        displayManager = DisplayManager.get(this);
        displayManager.registerListener(DisplayType.Device, this);

        findViewById(R.id.btn_continue).setOnClickListener(this::onContinueClicked);
    }

    private void onContinueClicked(View view) {
        displayManager.setDisplayType(DisplayType.Device);
    }

    @Override
    protected void safeOnDestroy() {
        super.safeOnDestroy();
        if (registered) {
            displayManager.unregister(DisplayType.Device);
        }
    }

    @Override
    public void onDisplayChangedToDevice(Runnable restoreRun) {
        registered = false;
        startActivity(new Intent(this, MainActivity.class).putExtra(
                "extra_update_color_scheme", true));

        finish();
        restoreRun.run();
    }
}
