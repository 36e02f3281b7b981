/*
 * Binds a map zoom button view to MainMap. A click zooms one step in or out. A long press starts a
 * continuous native scale loop, and releasing or cancelling the touch stops it. The looping flag
 * links the long-click and touch listeners, so a stop is sent only for a loop that actually
 * started.
 */
package com.norbetra.antiradar.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.norbetra.antiradar.MainMap;

/**
 * A map zoom button. A tap zooms in or out by one step; holding it zooms on until it is released.
 * An inactive button is hidden.
 */
public class ZoomButton {

    /**
     * Scale applied each step of a held button.
     */
    private static final double LOOP_SCALE = 1.05;

    private final View view;
    private final boolean zoomIn;
    private boolean looping;

    public ZoomButton(Activity activity, View view, boolean zoomIn) {
        this.view = view;
        this.zoomIn = zoomIn;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ZoomButton.this.zoomIn) {
                    MainMap.zoomInByStep();
                } else {
                    MainMap.zoomOutByStep();
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The loop runs only when the native start reports success; otherwise a later
                // release sends no stop.
                looping = MainMap.nativeScaleMapLoopStart();
                if (looping) {
                    // Zooming out uses the reciprocal, 1/1.05 ≈ 0.952, so in and out scale by
                    // matching amounts.
                    MainMap.nativeScaleMapLoop(ZoomButton.this.zoomIn ? LOOP_SCALE : 1 / LOOP_SCALE);
                }
                // Returning true consumes the long press, so the click listener does not also zoom
                // a step on release.
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                if (looping && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    looping = false;
                    MainMap.nativeScaleMapLoopStop();
                }
                // Returning false leaves the event to the view, so click and long-click detection
                // still run.
                return false;
            }
        });
    }

    public void setActive(boolean active) {
        view.setEnabled(active);
        // GONE also frees the space the button took in the layout.
        view.setVisibility(active ? View.VISIBLE : View.GONE);
    }
}
