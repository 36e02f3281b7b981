/*
 * Builds a four-button launcher widget whose buttons each open an app activity through an
 * immutable activity PendingIntent. Each update gives every placed instance the same views: the
 * first button opens StartActivity with the forceSplit action, the second opens
 * StartServiceActivity, the third opens StartActivity with forceMiniMap, and the fourth opens
 * StartActivity with no action.
 */
package com.norbetra.antiradar.widget.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.StartActivity;
import com.norbetra.antiradar.StartServiceActivity;

public class AppWidgetLaunchModes extends AppWidgetProvider {

    /**
     * The request code comes from the caller, not from the loop, so every widget instance shares
     * one PendingIntent here. CLEAR_TOP clears any activities above an existing
     * StartServiceActivity in its task rather than stacking a new copy.
     */
    private PendingIntent getServicePendingIntent(Context context, int widgetID){
        Intent intent = new Intent(context, StartServiceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getStartPendingIntent(Context context){
        Intent intent = new Intent(context, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * All three StartActivity intents use request code 0, and only their actions (none,
     * forceMiniMap, forceSplit) keep them apart as distinct PendingIntents. Dropping an action
     * would make two buttons share one intent, and FLAG_UPDATE_CURRENT would give them the same
     * target.
     */
    private PendingIntent getForceMiniMapPendingIntent(Context context){
        Intent intent = new Intent(context, StartActivity.class);
        intent.setAction("forceMiniMap");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getForceSplitPendingIntent(Context context){
        Intent intent = new Intent(context, StartActivity.class);
        intent.setAction("forceSplit");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // widgetID is only the array index; the appWidgetId read from the array selects the
        // instance to update.
        for (int widgetID = 0; widgetID < N; widgetID ++) {
            int appWidgetId = appWidgetIds[widgetID];

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.lay_app_widget_launch_modes);
            remoteViews.setOnClickPendingIntent(R.id.btn_one, getForceSplitPendingIntent(context));
            remoteViews.setOnClickPendingIntent(R.id.btn_two, getServicePendingIntent(context,2));
            remoteViews.setOnClickPendingIntent(R.id.btn_three, getForceMiniMapPendingIntent(context));
            remoteViews.setOnClickPendingIntent(R.id.btn_four, getStartPendingIntent(context));
            remoteViews.setInt(R.id.widget_choose_transport, "setBackgroundResource", R.drawable.bg_widget_statistics);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
