/*
 * Shows the purchase notification for any broadcast it receives, without reading the intent.
 */
package com.norbetra.antiradar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchasePremiumReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.showPurchaseNotification();
    }
}
