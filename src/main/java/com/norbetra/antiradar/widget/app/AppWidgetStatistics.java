/*
 * Runs a statistics widget that finds the device's location, posts it to a regional statistics
 * endpoint and renders the parsed reply. onUpdate first draws a loading view, then requestLocation
 * either uses a network fix under two minutes old or registers this instance as a one-shot
 * location listener. Both paths end in requestRegionalStat, whose RequestRegStat task posts the
 * request, parses the JSON with parseStatistics and calls renderStatistics, falling back to the
 * loading view on I/O or JSON failure. onEnabled schedules a half-hourly update broadcast that
 * re-enters onUpdate, and onDisabled cancels it. Rendering goes by the provider's component, so
 * all placed instances show the same content.
 */
package com.norbetra.antiradar.widget.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.profile.JSONService;
import com.norbetra.antiradar.profile.AppProfile;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AppWidgetStatistics extends AppWidgetProvider implements LocationListener {

    /**
     * Set by requestLocation; requestRegionalStat hands it to the task, so requestLocation must
     * run before any request.
     */
    Context context;
    LocationManager locationManager;
    /**
     * One client per provider instance; requestRegionalStat resets its timeouts to 60 seconds
     * before each request.
     */
    OkHttpClient client = new OkHttpClient();
    /**
     * Static so it outlives the provider instance that registered it; requestLocation unregisters
     * it before registering a new instance, so only the latest listener stays registered.
     */
    private static LocationListener pendingListener;

    /**
     * Without fine or coarse permission, no request is made and the widget shows only the loading
     * view.
     */
    private void requestLocation(AppWidgetManager appWidgetManager, Context context) {

        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED))
        {

            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Calendar nowCal = Calendar.getInstance();
            // A fix counts as fresh if it was taken within the last 120000 ms (two minutes). For
            // example, a fix 90 s old is used at once, while one 3 min old triggers a new request.
            if(lastKnownLocation != null && lastKnownLocation.getTime()>(nowCal.getTimeInMillis()-60000*2)) {
                requestRegionalStat(lastKnownLocation.getLongitude(),lastKnownLocation.getLatitude());
            } else {
                if (pendingListener != null) {
                    locationManager.removeUpdates(pendingListener);
                }
                pendingListener = this;
                // Registers with a 60 s minimum interval and a 0 m minimum distance;
                // onLocationChanged unregisters after the first fix, so this acts as a single
                // request.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, this);
            }

        }
        else {
            showLoading(appWidgetManager, context);
        }

    }

    /**
     * The task is an inner, non-static class, so it reaches the outer instance through
     * AppWidgetStatistics.this to build the request body. All its work, including rendering,
     * happens in doInBackground, which returns null with no post-execution step.
     */
    class RequestRegStat extends AsyncTask<Void, Void, String> {

        final String API_URL = AppProfile.serverUrl("https://api.example/mobile/regionalStat");
        final Context context;
        final OkHttpClient client;

        final double lon;
        final double lat;

        public RequestRegStat(Context context, OkHttpClient client, double lon, double lat) {
            super();
            this.context = context;
            this.client = client;
            this.lon = lon;
            this.lat = lat;
        }

        @Override
        protected String doInBackground(Void... arg0) {

            try {

                // The body is the JSON from toLocationJson, e.g. {"lon":1.5,"lat":2.5}; the
                // Authorization header carries a Basic value from basicAuth.
                Request request = new Request.Builder()
                        .url(API_URL)
                        .post(RequestBody.create(JSONService.JSON_MEDIA_TYPE, toLocationJson(AppWidgetStatistics.this, lon, lat).toString()))
                        .header("application-type", "REST")
                        .header("Content-Type", "application/json")
                        .header("Authorization", basicAuth("YOUR_USERNAME", "YOUR_PASSWORD")
                        )
                        .build();

                Response response = client.newCall(request).execute();

                try {

                    // Every response, including a non-success status, is parsed as JSON. A body
                    // that is not a JSON object lands in the JSONException branch and leaves the
                    // loading view; a failure reading the body goes to the outer IOException
                    // branch.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    RegionalStatistics rs = parseStatistics(jsonObject);

                    // AppWidgetManager is fetched from the context because the task holds no
                    // reference to the one passed to onUpdate.
                    renderStatistics(context, context.getSystemService(AppWidgetManager.class), rs);

                } catch (JSONException e) {

                    showLoading(context.getSystemService(AppWidgetManager.class), context);
                }

            } catch (IOException e) {
                showLoading(context.getSystemService(AppWidgetManager.class), context);
            }

            return null;
        }
    }

    /**
     * Joins both values with a colon and Base64-encodes them without line breaks, so the header
     * stays on one line: user and pw give Basic dXNlcjpwdw==.
     */
    String basicAuth(String username, String password) {
        String credentials = username + ":" + password;
        String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        return "Basic " + encodedCredentials;
    }

    /**
     * Reads each field in order inside one try. The first missing or mistyped key stops the reads,
     * so that field and every later one keep the values of a new RegionalStatistics, and the
     * partial object is still returned.
     */
    RegionalStatistics parseStatistics(JSONObject jsonObject){

        RegionalStatistics rs = new RegionalStatistics();

        try{
            rs.subject = jsonObject.getString("subject");
            rs.stationaryModels = jsonObject.getString("stationaryModels");
            rs.mobileModels = jsonObject.getString("mobileModels");
            rs.stationaryCount = jsonObject.getInt("stationaryCount");
            rs.mobileCount = jsonObject.getInt("mobileCount");
            rs.liveCameraCount = jsonObject.getInt("liveCameraCount");
            rs.livePostCount = jsonObject.getInt("livePostCount");
            rs.objectOne = jsonObject.getString("objectOne");
            rs.objectOneValue = jsonObject.getInt("objectOneValue");
            rs.objectTwo = jsonObject.getString("objectTwo");
            rs.objectTwoValue = jsonObject.getInt("objectTwoValue");
            rs.objectThree = jsonObject.getString("objectThree");
            rs.objectThreeValue = jsonObject.getInt("objectThreeValue");
            rs.objectFour = jsonObject.getString("objectFour");
            rs.objectFourValue = jsonObject.getInt("objectFourValue");
            rs.objectFive = jsonObject.getString("objectFive");
            rs.objectFiveValue = jsonObject.getInt("objectFiveValue");
            rs.votes = jsonObject.getInt("votes");
            rs.maxVotes = jsonObject.getInt("maxVotes");
            rs.multa = jsonObject.getBoolean("multa");

        } catch (JSONException jsonException){

        }

        return rs;
    }

    /**
     * A failing put is swallowed and the object keeps whatever keys were already set; put throws
     * for NaN or infinite doubles.
     */
    private JSONObject createLocationJson(double lon, double lat)    {
        JSONObject result = new JSONObject();
        try {
            result.put("lon", lon);
            result.put("lat", lat);
        } catch(Exception e) {

        }

        return result;
    }

    /**
     * Static bridge that lets holders of an instance reach the private createLocationJson;
     * longitude comes before latitude.
     */
    static JSONObject toLocationJson(AppWidgetStatistics appWidgetStatistics, double lon, double lat) {
        return appWidgetStatistics.createLocationJson(lon, lat);
    }

    static void showLoading(AppWidgetManager appWidgetManager, Context context){

        renderLoadingWidget(appWidgetManager, context);
    }

    /**
     * Maps vote values 1, 2 and 3 to three localized labels; any other value, including 0 or a
     * negative, gets global_no lower-cased with UK rules.
     */
    static String getVoteLabel(Context context, int value) {

        switch (value){
            case 1: return context.getString(R.string.global_a_few);
            case 2: return context.getString(R.string.global_enough);
            case 3: return context.getString(R.string.global_a_lot);
            default: return context.getString(R.string.global_no).toLowerCase(Locale.UK);
        }

    }

    /**
     * Adds a name: label pair for each of the five slots whose name is non-null and non-empty,
     * with a comma before every slot after the first. For example, objectOne A with value 2 and
     * objectTwo B with value 0 give A: (global_enough), B: (lower-cased global_no).
     */
    static String buildSummaryText(Context context, RegionalStatistics rs) {

        if(rs == null) return "";

        String t = "";

        if(rs.objectOne != null && !rs.objectOne.isEmpty()) {
            t = rs.objectOne + ": " + getVoteLabel(context, rs.objectOneValue);
        }

        if(rs.objectTwo != null && !rs.objectTwo.isEmpty()) {
            t+=", " + rs.objectTwo + ": " + getVoteLabel(context, rs.objectTwoValue);
        }

        if(rs.objectThree != null && !rs.objectThree.isEmpty()) {
            t+=", " + rs.objectThree + ": " + getVoteLabel(context, rs.objectThreeValue);
        }

        if(rs.objectFour != null && !rs.objectFour.isEmpty()) {
            t+=", " + rs.objectFour + ": " + getVoteLabel(context, rs.objectFourValue);
        }

        if(rs.objectFive != null && !rs.objectFive.isEmpty()) {
                t+=", " + rs.objectFive + ": " + getVoteLabel(context, rs.objectFiveValue);
        }

        return t;
    }

    // Scales votes against maxVotes to a level shown by the five progress segments.
    static int computeVoteLevel(RegionalStatistics rs) {

        // Returning 1 before the division avoids dividing by zero and still shows the first
        // segment.
        if(rs.maxVotes==0) {
            return 1;
        }
        // Votes at or above maxVotes cap the level at 5.
        if(rs.maxVotes<=rs.votes){
            return 5;
        }
        if(rs.maxVotes<rs.votes) {
            return 5;
        }

        // Rounds half up: 3 votes of 10 give 0.3 * 5 + 0.5 = 2.0, so level 2. 1 vote of 10 gives
        // 1.0, so level 1. 0 votes give level 0, which hides every segment.
        float ratio = (float) rs.votes / (float) rs.maxVotes;

        return (int)(ratio * 5f + 0.5f);
    }

    /**
     * Swaps the whole widget background between its day and night drawables.
     */
    private static void setWidgetBackground(RemoteViews remoteViews, boolean night) {
        remoteViews.setInt(R.id.widget_main, "setBackgroundResource",
                night ? R.drawable.bg_widget_statistics_night : R.drawable.bg_widget_statistics);
    }

    /**
     * Builds the complete statistics view and pushes it to every instance of this provider through
     * its ComponentName; fields are read from rs without a null check, so rs must not be null.
     */
    static void renderStatistics(Context context, AppWidgetManager appWidgetManager, RegionalStatistics rs) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.lay_app_widget_statistics);

        // Masks uiMode to its night bits; only UI_MODE_NIGHT_YES counts as night, so an undefined
        // mode renders in day colors.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNightMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;

        setWidgetBackground(remoteViews, isNightMode);

        // Values use white at night and dark gray by day, while titles and the header always use
        // gray_next.
        int colorView = isNightMode ? R.color.white : R.color.dark_dark_gray;
        int colorPrimary = R.color.gray_next;

        remoteViews.setTextViewText(R.id.widget_subject, rs.subject);
        remoteViews.setTextColor(R.id.widget_subject, context.getResources().getColor(colorPrimary));

        // The timestamp is the device's local time at render, shown as month-day and 24-hour time;
        // it is not a time taken from the response.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd HH:mm");
        String formattedDate = LocalDateTime.now().format(formatter);

        remoteViews.setTextViewText(R.id.widget_time, formattedDate);
        remoteViews.setTextColor(R.id.widget_time, context.getResources().getColor(colorPrimary));

        remoteViews.setTextViewText(R.id.stationary_count, String.valueOf(rs.stationaryCount));
        remoteViews.setTextColor(R.id.stationary_count, context.getResources().getColor(colorView));

        remoteViews.setTextViewText(R.id.mobile_count, String.valueOf(rs.mobileCount));
        remoteViews.setTextColor(R.id.mobile_count, context.getResources().getColor(colorView));

        remoteViews.setTextViewText(R.id.mobile_live_camera_count, String.valueOf(rs.liveCameraCount));
        remoteViews.setTextColor(R.id.mobile_live_camera_count, context.getResources().getColor(colorView));

        remoteViews.setTextViewText(R.id.mobile_live_post_count, String.valueOf(rs.livePostCount));
        remoteViews.setTextColor(R.id.mobile_live_post_count, context.getResources().getColor(colorView));

        remoteViews.setImageViewResource(R.id.img_widget_mobile_post,
                rs.multa ? R.drawable.img_mobile_live_multa : R.drawable.img_mobile_live_post);


        remoteViews.setTextViewText(R.id.stationary_models_title, context.getString(R.string.app_widget_statistics_popular_complex));
        remoteViews.setTextColor(R.id.stationary_models_title, context.getResources().getColor(colorPrimary));

        remoteViews.setTextViewText(R.id.stationary_models, rs.stationaryModels);
        remoteViews.setTextColor(R.id.stationary_models, context.getResources().getColor(colorView));

        remoteViews.setTextViewText(R.id.mobile_models_title, context.getString(R.string.app_widget_statistics_popular_mobile));
        remoteViews.setTextColor(R.id.mobile_models_title, context.getResources().getColor(colorPrimary));

        remoteViews.setTextViewText(R.id.mobile_models, rs.mobileModels);
        remoteViews.setTextColor(R.id.mobile_models, context.getResources().getColor(colorView));

        remoteViews.setTextViewText(R.id.mobile_types_title, context.getString(R.string.app_widget_statistics_mobile_types));
        remoteViews.setTextColor(R.id.mobile_types_title, context.getResources().getColor(colorPrimary));

        remoteViews.setTextViewText(R.id.mobile_types, buildSummaryText(context, rs));
        remoteViews.setTextColor(R.id.mobile_types, context.getResources().getColor(colorView));

        remoteViews.setInt(R.id.widget_progress_frame, "setBackgroundResource", R.drawable.bg_widget_progress);

        // Segments fill from the first onward: level 3 shows three and hides the last two.
        // INVISIBLE keeps their space, so the layout does not shift.
        int level = computeVoteLevel(rs);
        remoteViews.setViewVisibility(R.id.widget_progress_first, level >= 1 ? View.VISIBLE : View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_progress_second, level >= 2 ? View.VISIBLE : View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_progress_third, level >= 3 ? View.VISIBLE : View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_progress_fourth, level >= 4 ? View.VISIBLE : View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.widget_progress_fifth, level >= 5 ? View.VISIBLE : View.INVISIBLE);


        // Tapping image_widget sends a broadcast with this custom action to this provider class;
        // request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every render.
        Intent intent = new Intent(context, AppWidgetStatistics.class);
        intent.setAction("ACTION_WIDGET_STATISTICS_BROADCAST_SERVICE");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.image_widget, pendingIntent);

        appWidgetManager.updateAppWidget(new ComponentName(context, AppWidgetStatistics.class), remoteViews);
    }

    /**
     * updateAppWidget replaces the whole view tree, so the result shows the layout's defaults with
     * only the background and the request-data message set, and any statistics drawn before are
     * discarded.
     */
    private static void renderLoadingWidget(AppWidgetManager appWidgetManager, Context context){
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.lay_app_widget_statistics);

        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNightMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        setWidgetBackground(remoteViews, isNightMode);

        int color = isNightMode ? R.color.white : R.color.dark_dark_gray;


        // The message reuses the stationary models title view.
        String message = context.getString(R.string.global_request_data);
        remoteViews.setTextViewText(R.id.stationary_models_title, message);
        remoteViews.setTextColor(R.id.stationary_models_title, ContextCompat.getColor(context, color));
        ComponentName componentName = new ComponentName(context, AppWidgetStatistics.class);
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }

    /**
     * The alarm broadcasts the standard update action with the ids present at scheduling time, so
     * onUpdate runs roughly every half hour, the first time about half an hour from now.
     * RTC_WAKEUP lets the alarm wake the device, and inexact timing lets the system batch it.
     */
    public void scheduleUpdates(Context context) {
        Intent intent = new Intent(context, AppWidgetStatistics.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, AppWidgetStatistics.class));

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        // Scheduling again with an equal PendingIntent replaces the earlier alarm rather than
        // adding a second one, and FLAG_UPDATE_CURRENT refreshes the ids extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR,
                pendingIntent
        );
    }

    @Override
    public void onDisabled(Context context) {

        Intent intent = new Intent(context, AppWidgetStatistics.class);
        // Must match the scheduled intent's action so the alarm is found and cancelled.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Extras take no part in PendingIntent matching, so this intent matches the scheduled one
        // without the ids and needs no update flag.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

    }

    @Override
    public void onEnabled(Context context) {

        // Runs when the first instance is placed; the loading view stays until onUpdate fetches
        // data, and the repeating alarm starts here.
        AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
        showLoading(appWidgetManager, context);

        scheduleUpdates(context);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unregistering first makes the listener one-shot; context and locationManager were set by
        // the requestLocation call that registered this instance.
        locationManager.removeUpdates(this);
        requestRegionalStat(location.getLongitude(), location.getLatitude());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Drawing the loading view first gives the widget content while the location and network
        // steps run; appWidgetIds is unused because rendering goes by component.
        showLoading(appWidgetManager, context);

        requestLocation(appWidgetManager, context);
    }

    private void requestRegionalStat(double lon, double lat)    {

        // The task captures this.context, which only requestLocation sets on this instance.
        client.setConnectTimeout(60, TimeUnit.SECONDS);
        client.setReadTimeout(60, TimeUnit.SECONDS);

        new RequestRegStat(context, client, lon, lat).execute();
    }

    /**
     * Asks the launcher to pin this provider and does nothing where pinning is unsupported; an
     * IllegalStateException from the request is swallowed, so the caller gets no sign of it.
     */
    public static void requestPinWidget(Context context) {
        AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
        ComponentName myProvider = new ComponentName(context, AppWidgetStatistics.class);

        if (appWidgetManager.isRequestPinAppWidgetSupported()) {

            Intent pinnedWidgetCallbackIntent = new Intent(context, AppWidgetManager.class);

            PendingIntent pinnedWidgetCallbackPendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    pinnedWidgetCallbackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            try {
                appWidgetManager.requestPinAppWidget(
                        myProvider, null, pinnedWidgetCallbackPendingIntent);
            } catch (IllegalStateException ignore) {

            }

        }
    }

}
