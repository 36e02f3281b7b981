/*
 * Dispatches messages from a paired wearable by path: start-up starts the main service and puts
 * the wearable in foreground, stop tears the app down, foreground and background only switch the
 * wearable state, and other paths go to the base listener.
 */
package com.norbetra.antiradar.widget.wear;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.norbetra.antiradar.ExitActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.service.MainServiceTrigger;

public class WearableMessageService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals("/start_up_service")) {
            MainServiceTrigger.startService(this);
            MainServiceTrigger.enableWearable();
            MainServiceTrigger.setWearableForeground();
        } else if (messageEvent.getPath().equals("/stop_service")) {
            MainServiceTrigger.stopService();
            // A NullPointerException from releasing the background tracker is swallowed, so
            // exitApplicationWithSystem is still reached.
            try {
                NavApplication.backgroundTracker().release();
            } catch (NullPointerException ex) {
            }
            ExitActivity.exitApplicationWithSystem(this);
        } else if (messageEvent.getPath().equals("/wearable_foreground")) {
            MainServiceTrigger.setWearableForeground();
        } else if (messageEvent.getPath().equals("/wearable_background")) {
            MainServiceTrigger.setWearableBackground();
        } else {
            super.onMessageReceived(messageEvent);
        }
    }
}
