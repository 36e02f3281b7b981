/*
 * Home-screen widget with one start/stop button and a text label showing whether MainService is
 * running. onUpdate and updateWidget draw the current state, and the button's pending intent sends
 * ACTION_WIDGET_BROADCAST_SERVICE back to this provider. onReceive then draws the opposite state
 * and stops or starts the service to match. requestPinWidget asks the launcher to pin the widget
 * on Android O and later.
 */
package com.norbetra.antiradar.widget.app;

import unnamed.MainThreadHandler;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.service.MainServiceTrigger;

public class AppWidget extends AppWidgetProvider
{
    /**
     * Compares fully qualified class names against every running service and returns false when
     * nothing matches, including when the list is empty.
     */
    private static boolean isServiceRunning(Class<?> serviceClass, Context context)
    {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }

        return false;
    }

    public static void requestPinWidget(Context context)
    {
        // The pinning API exists only from API 26; on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
            ComponentName widgetProvider = new ComponentName(context, AppWidget.class);

            if (appWidgetManager.isRequestPinAppWidgetSupported())
            {
                Intent pinnedWidgetCallbackIntent = new Intent(context, AppWidget.class);
                // Sent back to this provider if pinning succeeds; the intent has no action, so
                // onReceive leaves it to the superclass.
                PendingIntent successCallback = PendingIntent.getBroadcast(context,
                    0, pinnedWidgetCallbackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                // If the request is refused with IllegalStateException, nothing happens and the
                // caller gets no error.
                try
                {
                    appWidgetManager.requestPinAppWidget(widgetProvider, null, successCallback);
                }
                catch (IllegalStateException ignored)
                {
                }
            }
        }
    }

    @Override
    public void onEnabled(Context context)
    {
    }

    @Override
    public void onDisabled(Context context)
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The superclass handles the standard widget actions, such as sending updates to onUpdate,
        // before the custom action is checked.
        super.onReceive(context, intent);

        System.out.println("tttt");
        System.out.println(intent.getAction());

        if ("ACTION_WIDGET_BROADCAST_SERVICE".equals(intent.getAction()))
        {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget);
            Intent myIntent = new Intent(context, AppWidget.class);

            // Read once, before the toggle below; the image and text set here show the state the
            // toggle leads to.
            boolean isServiceRunning = isServiceRunning(MainService.class, context);

            // Example: service running, so the flag is true; the widget shows the right-hand image
            // and Off, and exitApp below then stops the service.
            remoteViews.setImageViewResource(
                R.id.startStopButton,
                (!isServiceRunning) ? R.drawable.widget_on_click_left : R.drawable.widget_on_click_right
            );

            remoteViews.setTextViewText(
                R.id.textView,
                (!isServiceRunning) ? "On" : "Off"
            );

            // The new views replace the old ones whole, so the button gets its click again.
            myIntent.setAction("ACTION_WIDGET_BROADCAST_SERVICE");
            // Same target, action and request code as in updateWidget, so FLAG_UPDATE_CURRENT
            // reuses the same PendingIntent.
            remoteViews.setOnClickPendingIntent(R.id.startStopButton, PendingIntent.getBroadcast(context,
                0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            ComponentName appWidget = new ComponentName(context, AppWidget.class);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Updating by component sends these views to every instance of the widget at once.
            appWidgetManager.updateAppWidget(
                appWidget, remoteViews
            );

            // The service is toggled only after the views are pushed, so the widget shows the new
            // state before the service has actually changed.
            if (isServiceRunning)
            {
                MainServiceTrigger.exitApp(context);
            }
            else
            {
                MainServiceTrigger.startService(context);
                // The rating prompt is considered only when the button starts the service, never
                // when it stops it.
                scheduleRatingPrompt();
            }
        }
    }

    private void scheduleRatingPrompt()
    {
        Settings prompt = Settings.AppRatingPrompt;

        // A completed prompt, or one not yet due, returns early; only otherwise is a show
        // scheduled.
        if (prompt.isCompleted())
        {
            return;
        }

        if (!prompt.isDue())
        {
            return;
        }

        // Delayed show
        MainThreadHandler.runLater(
            new Runnable()
            {
                @Override
                public void run()
                {
                    Settings.AppRatingPrompt.show();
                }
            },
            1000L
        );
    }

    @Override
    public void onUpdate(
        Context context,
        AppWidgetManager appWidgetManager,
        int[] appWidgetIds
    )
    {
        // Each id gets its own call, but each call updates every instance by component, so several
        // ids push the same views repeatedly.
        for (int appWidgetId : appWidgetIds)
        {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Static and package-private, so code in this package can redraw the widget from the current
     * service state without a provider instance.
     */
    static void updateWidget(
        Context context,
        AppWidgetManager appWidgetManager,
        int appWidgetId
    )
    {
        boolean isServiceRunning = isServiceRunning(MainService.class, context);

        // Construct the RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.app_widget);

        // Running maps to the left image and On, the reverse of onReceive, which draws the state
        // after its toggle.
        remoteViews.setImageViewResource(
            R.id.startStopButton,
            (isServiceRunning) ? R.drawable.widget_on_click_left : R.drawable.widget_on_click_right
        );

        remoteViews.setTextViewText(
            R.id.textView,
            (isServiceRunning) ? "On" : "Off"
        );

        final Intent intent = new Intent(context, AppWidget.class);
        intent.setAction("ACTION_WIDGET_BROADCAST_SERVICE");

        final PendingIntent clickIntent = PendingIntent.getBroadcast(context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        remoteViews.setOnClickPendingIntent(R.id.startStopButton, clickIntent);

        // The views go to the provider's component, so every instance is updated whatever
        // appWidgetId was passed.
        appWidgetManager.updateAppWidget(
            new ComponentName(context, AppWidget.class),
            remoteViews
        );
    }
}
