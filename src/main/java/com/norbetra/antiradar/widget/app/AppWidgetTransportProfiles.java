/*
 * Builds a four-button widget whose buttons open StartServiceActivity with a transport profile
 * action: common, car, truck or moto. Each update gives every placed instance identical buttons.
 */
package com.norbetra.antiradar.widget.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.StartServiceActivity;

public class AppWidgetTransportProfiles extends AppWidgetProvider {

    /**
     * The action is what tells the receiving activity which profile was chosen. The distinct
     * request codes 1 to 4 also keep each PendingIntent separate, so FLAG_UPDATE_CURRENT does not
     * let one button's intent overwrite another's.
     */
    private PendingIntent getProfileIntent(Context context, String action, int widgetID){
        Intent intent = new Intent(context, StartServiceActivity.class);
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // The loop index only walks the array; each update is keyed by the appWidgetId read from
        // it.
        for (int widgetID = 0; widgetID < N; widgetID ++) {
            int appWidgetId = appWidgetIds[widgetID];

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.lay_app_widget_transport_profiles);

            remoteViews.setOnClickPendingIntent(R.id.btn_one, getProfileIntent(context, "common", 1));
            remoteViews.setOnClickPendingIntent(R.id.btn_two, getProfileIntent(context,"car",2));
            remoteViews.setOnClickPendingIntent(R.id.btn_three, getProfileIntent(context,"truck",3));
            remoteViews.setOnClickPendingIntent(R.id.btn_four, getProfileIntent(context,"moto",4));

            remoteViews.setInt(R.id.widget_choose_transport, "setBackgroundResource", R.drawable.bg_widget_statistics);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
