/*
 * Keeps the signed-in user's route state in one shared instance. It asks FirebaseInstance for the
 * user's newest assignment and turns a route reply into InnerRouteStep arrays for RouteEngine. It
 * also uploads status codes and caches each newly applied route as a JSON file keyed by user and
 * route id. A usual flow is syncRoute, then fetchLatestRoute and findSavedRouteId to pick a server
 * or cached route, then loadRoute or restoreRoute to apply it. latestRouteId is the newest server
 * id, cachedRouteId the id from the saved-route setting, and activeRouteId the id last applied.
 * Route results reach the caller only through notifyRouteStatus and the single
 * ProfileRouteCallback.
 */
package com.norbetra.antiradar.profile;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.RouteEngine;
import com.norbetra.antiradar.RouteEngine.InnerRouteStep;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.concurrent.BackgroundExecutor;
import com.norbetra.antiradar.voice.VoiceEngine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum AuthProfile
{

    INSTANCE;

    /**
     * Receives null after loads, uploads, cancellation and failures, or the route record chosen by
     * syncRoute or by sign-in failure handling.
     */
    public interface ProfileRouteCallback
    {
        void onStatusChanged(CameraRecord route);
    }

    // ROUTE

    private int latestRouteId = -1;
    /**
     * Set as a side effect of findSavedRouteId; restoreRoute reads the file for it, and
     * applyAssignment falls back to it when no server id is known.
     */
    private int cachedRouteId = -1;
    /**
     * Id of the route last applied, -1 for none; static so that the static clearCredentials can
     * reset it, and compared by fetchLatestRoute, findSavedRouteId and hasActiveRoute.
     */
    private static int activeRouteId = -1;
    /**
     * First coordinate of the last parsed assignment; it is updated even if parsing fails later in
     * the instructions.
     */
    private MapPoint startPoint;

    private ProfileRouteCallback routeCallback;

    CameraRecord newRoute(int routeId)
    {
        return new CameraRecord(routeId);
    }

    /**
     * For username "j.doe" and route 42 this gives "jdoe_42"; the user key has no underscores, so
     * findSavedRouteId can split on the single separator and get exactly two parts.
     */
    private String routeFileKey(int routeId)
    {
        return getUserKey() + "_" + String.valueOf(routeId);
    }

    public static String readFile(String fname) throws Exception
    {
        File file = new File(fname);
        FileInputStream fin = new FileInputStream(file);
        String ret = AuthProfile.readStream(fin);
        fin.close();
        return ret;
    }

    /**
     * Each line is rejoined with "\n", so CRLF endings become LF and any non-empty result ends in
     * a newline; closing the reader also closes the stream.
     */
    public static String readStream(InputStream stream) throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(stream));
        StringBuilder buffer = new StringBuilder();

        String line;
        while ((line = in.readLine()) != null)
            buffer.append(line).append("\n");

        in.close();
        return buffer.toString();
    }

    /**
     * No separator is added, so the writable folder string must already end with one, giving e.g.
     * <folder>jdoe_42.json.
     */
    private String routeFilePath(int routeId)
    {
        return NavigationEngine.nativeGetWritableFolder() + routeFileKey(routeId) + ".json";
    }

    private void saveRouteToFile(JSONObject assignment)
    {
        // Only ids above zero are written; with -1 nothing is saved and the saved-route setting
        // keeps its old key.
        if (latestRouteId <= 0)
            return;

        try {
            File assignmentFile = new File(routeFilePath(latestRouteId));
            BufferedWriter writer = new BufferedWriter(new FileWriter(assignmentFile));
            writer.write(assignment.toString());
            writer.close();
            // The setting changes only after the write and close succeed, so a failed write leaves
            // findSavedRouteId pointing at the previous route.
            Setting.setSavedRouteKey(routeFileKey(latestRouteId));
        } catch (IOException e) {
        }
    }

    /**
     * Builds one step per instruction interval from the coordinate list and hands the steps to
     * RouteEngine even if a JSONException stopped parsing part-way, so the engine gets whatever
     * was built, possibly nothing. Only a full parse uploads status 2, saves new assignments and
     * sets activeRouteId.
     */
    private void applyAssignment(JSONObject assignment, boolean newAssignment)
    {
        JSONArray instructions = null;
        JSONArray coordinates = null;
        ArrayList<InnerRouteStep> stepList = new ArrayList<InnerRouteStep>();
        ArrayList<MapPoint> points = new ArrayList<MapPoint>();
        boolean applied = true;


        try
        {
            // The "assignment" value is itself a JSON string, hence the second parse.
            JSONObject path = new JSONObject(assignment.getString("assignment"));

            instructions = path.getJSONArray("instructions");
            coordinates = path.getJSONArray("coordinates");

            for (int i = 0; i < coordinates.length(); i++)
            {
                JSONObject coord = coordinates.getJSONObject(i);
                points.add(new MapPoint(coord.getDouble("lng"), coord.getDouble("lat")));

                if (i == 0)
                    startPoint = new MapPoint(coord.getDouble("lng"), coord.getDouble("lat"));
            }

            for(int i = 0; i < instructions.length(); i++)
            {
                String text;
                InnerRouteStep step;
                JSONObject route;
                JSONArray interval;

                route = instructions.getJSONObject(i);
                step = new InnerRouteStep();

                interval = route.getJSONArray("interval");

                int fromIndex = interval.getInt(0);
                int toIndex = interval.getInt(1);

                // Interval bounds are inclusive: [3, 7] gives size 5, covering points 3 to 7.
                int size = toIndex - fromIndex + 1;

                // A one-point interval such as [4, 4] still gets two-entry arrays, both filled
                // from point 4.
                if (size <= 1)
                {
                    step.lon = new double[2];
                    step.lat = new double[2];
                    for (int j = 0; j <= 1; j++)
                    {
                        MapPoint coord = points.get(fromIndex);
                        step.lon[j] = coord.getLon();
                        step.lat[j] = coord.getLat();
                    }
                }
                else
                {
                    step.lon = new double[size];
                    step.lat = new double[size];
                    int j;
                    for (j = 0; j < size; j++) {
                        MapPoint coord = points.get(fromIndex + j);
                        step.lon[j] = coord.getLon();
                        step.lat[j] = coord.getLat();
                    }
                }

                // Distance arrives in metres as a string: "1609.344" becomes 1.609344 km and then
                // about 1 mile; time is divided the same way, so "30000" gives 30.0.
                step.distance = DistanceFormatter.kmToMiles(Double.valueOf(route.getString("distance")) / 1000d);
                step.time     = Double.valueOf(route.getString("time"))     / 1000d;

                text = route.getString("text");
                step.streetName = route.getString("street_name");

                // The instruction text is matched by prefix to a numeric turn code; no prefix
                // begins another, so the order of tests does not change the result, and unmatched
                // text gets the same code as Continue.
                if (text.startsWith("Turn left"))
                    step.turnType = 5;
                else if (text.startsWith("Turn sharp left"))
                    step.turnType = 6;
                else if (text.startsWith("Turn slight left"))
                    step.turnType = 7;
                else if (text.startsWith("Turn right"))
                    step.turnType = 9;
                else if (text.startsWith("Turn sharp right"))
                    step.turnType = 10;
                else if (text.startsWith("Turn slight right"))
                    step.turnType = 11;
                else if (text.startsWith("At roundabout"))
                {
                    // The first number in the text becomes the exit, so "At roundabout, take exit
                    // 2" gives roundaboutExit 2.
                    Pattern p = Pattern.compile("\\d+");
                    Matcher m = p.matcher(text);
                    m.find();
                    step.roundaboutExit = Integer.valueOf(m.group());
                    step.turnType = 13;
                }
                else if (text.startsWith("Waypoint"))
                {
                    // Likewise "Waypoint 3" sets destinationStop to 3.
                    Pattern p = Pattern.compile("\\d+");
                    Matcher m = p.matcher(text);
                    m.find();
                    step.destinationStop = Integer.valueOf(m.group());
                    step.turnType = 14;
                }
                else if (text.startsWith("Continue"))
                    step.turnType = 1;
                else if (text.startsWith("Arrive at"))
                    step.turnType = 2;
                else if (text.startsWith("Keep right"))
                    step.turnType = 12;
                else if (text.startsWith("Keep left"))
                    step.turnType = 8;
                else if (text.startsWith("Make a U-turn"))
                    step.turnType = 3;
                else
                {
                    step.turnType = 1;
                }

                // Steps spanning two or more points are kept; a one-point step survives only as a
                // waypoint, and empty or reversed intervals are dropped.
                if (size > 1 || (step.turnType == 14 && size == 1))
                    stepList.add(step);
            }

        } catch (JSONException e) {
            System.out.println(e.toString());
            applied = false;
        }

        InnerRouteStep[] routeSteps = new InnerRouteStep[stepList.size()];

        RouteEngine.nativeApplyExternalRoute(stepList.toArray(routeSteps));

        VoiceEngine.INSTANCE.onRouteChanged();

        if (applied)
        {
            uploadStatus(2);

            if (newAssignment)
                saveRouteToFile(assignment);

            // Falls back to cachedRouteId when no server id is known, as happens for a file
            // restored by restoreRoute.
            activeRouteId = latestRouteId;

            if (activeRouteId == -1)
                activeRouteId = cachedRouteId;
        }
    }

    /**
     * routeCallback is read only when the task runs, so a callback cleared before then receives
     * nothing.
     */
    void notifyRouteStatus(final CameraRecord route)
    {
        BackgroundExecutor.execute(new Runnable() {
            public void run()
            {
                if (routeCallback != null)
                    routeCallback.onStatusChanged(route);
            }
        });
    }

    /**
     * findSavedRouteId must have set cachedRouteId first; read and parse errors are swallowed with
     * no callback, and the file is not rewritten because the assignment is not new.
     */
    public void restoreRoute()
    {
        try
        {
            String contents = readFile(routeFilePath(cachedRouteId));
            applyAssignment(new JSONObject(contents), false);
            notifyRouteStatus(null);
        }
        catch (Exception e) { }
    }

    /**
     * On arrival the engine route is cancelled and status 14 is uploaded; activeRouteId is left
     * unchanged.
     */
    private final NavApplication.RouteArriveObserver routeArriveObserver = new NavApplication.RouteArriveObserver()
    {
        public void routeArrive()
        {
            RouteEngine.nativeCancelRoute();
            uploadStatus(14);
        }
    };

    /**
     * Each non-null callback adds the arrival observer again, and setting null does not remove it.
     */
    public void setRouteCallback(ProfileRouteCallback callback)
    {
        routeCallback = callback;
        if (callback != null)
            NavApplication.get().addObserver(routeArriveObserver);
    }

    private void reloadRoute()
    {
        // The reply is captured now, before the background task runs, so a later request cannot
        // swap it in between; a null reply is ignored.
        final JSONObject assignment = FirebaseInstance.INSTANCE.getLastResponse();
        BackgroundExecutor.execute(new Runnable() {
            public void run()
            {
                if (assignment == null)
                    return;
                applyAssignment(assignment, true);
            }
        });
    }


    /**
     * Sends the status for latestRouteId. Success applies the reply now held as lastResponse and
     * reports null, while failure reports null and starts discovery again through syncRoute.
     */
    private void uploadStatus(final int status)
    {

        FirebaseInstance.OnUploadListener uploadListener = new FirebaseInstance.OnUploadListener()
        {
            public void onUploadSuccess()
            {
                reloadRoute();
                notifyRouteStatus(null);
            }

            public void onUploadFails()
            {
                notifyRouteStatus(null);
                syncRoute();
            }
        };

        FirebaseInstance.INSTANCE.updateStatus(latestRouteId, status, uploadListener);
    }

    /**
     * Returns without calling listener when signed out or when no server id is known; on success
     * the fetched assignment is applied as new, so it is also saved to file.
     */
    public void loadRoute(final FirebaseInstance.OnLoadListener listener)
    {
        if (!FirebaseInstance.INSTANCE.isSignedIn())
            return;

        if (latestRouteId == -1)
            return;

        FirebaseInstance.OnLoadListener loadListener = new FirebaseInstance.OnLoadListener()
        {
            public void onLoadSuccess() {
                reloadRoute();
                listener.onLoadSuccess();
                notifyRouteStatus(null);
            }

            public void onLoadFails() {
                listener.onLoadFails();
                notifyRouteStatus(null);
                syncRoute();
            }
        };

        FirebaseInstance.INSTANCE.loadAssignment(latestRouteId, loadListener);
    }

    public MapPoint getStartPoint() {
        return startPoint;
    }

    /**
     * Takes the last element of the reply's "content" array, itself a JSON string. latestRouteId
     * is reset to -1 first, so an empty list or bad JSON leaves it unknown. When the newest route
     * is already active it returns null but keeps the new latestRouteId.
     */
    final CameraRecord fetchLatestRoute()
    {
        JSONObject assignment = FirebaseInstance.INSTANCE.getLastResponse();
        if (assignment == null)
            return null;

        latestRouteId = -1;

        try
        {
            JSONArray assignmentStack = new JSONArray(assignment.getString("content"));

            int assignmentsCount = assignmentStack.length();

            if (assignmentsCount == 0)
                return null;

            JSONObject lastAssignment = assignmentStack.getJSONObject(assignmentsCount - 1);

            latestRouteId = lastAssignment.getInt("id");

            String startPos = lastAssignment.getString("start");
            String endPos = lastAssignment.getString("end");

            String routeDistanceStr = lastAssignment.getString("distance");

            double routeDistance = 0d;
            // An empty distance string leaves routeDistance at 0.
            if( routeDistanceStr != null && routeDistanceStr.length() > 0 )
            {
                routeDistance = Double.valueOf(lastAssignment.getString("distance"));
            }

            if (activeRouteId == latestRouteId)
                return null;

            return new CameraRecord(latestRouteId, "", startPos, endPos, routeDistance);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    /**
     * Checks the saved key against the current user and, when known, the server id, then checks
     * that the file exists. Key "jdoe_42" with username "j.doe" and latestRouteId -1 or 42 yields
     * 42 if jdoe_42.json exists. It returns -1 when the cached route is already active.
     * cachedRouteId is set before the file check, so it can hold an id whose file is missing.
     */
    public int findSavedRouteId()
    {
        if (activeRouteId != -1)
            if (cachedRouteId == activeRouteId)
                return -1;

        String routeInfo = Setting.getSavedRouteKey();

        if (routeInfo.length() == 0)
            return -1;

        String parts[] = routeInfo.split("_");

        if (parts.length != 2)
            return -1;

        if (!parts[0].equals(getUserKey()))
            return -1;

        if (latestRouteId != -1)
            if (!parts[1].equals(String.valueOf(latestRouteId)))
                return -1;

        cachedRouteId = Integer.valueOf(parts[1]);

        File file = new File(routeFilePath(cachedRouteId));
        if (!file.exists())
            return -1;

        return cachedRouteId;
    }

    /**
     * On success a fresh server route carries the cached id through setLaneIndex, and if there is
     * none the cached route alone is offered. On failure lastResponse is unchanged, so
     * fetchLatestRoute reads the previous reply and a cached route wins over it.
     */
    public void syncRoute()
    {
        if (!FirebaseInstance.INSTANCE.isSignedIn())
            return;

        // 1. Load route from profile
        // 2. Load route from file

        FirebaseInstance.OnLoadListener routeListener = new FirebaseInstance.OnLoadListener()
        {
            public void onLoadSuccess()
            {
                CameraRecord network = fetchLatestRoute();
                // This local shadows the field of the same name; the field itself is set inside
                // findSavedRouteId.
                int cachedRouteId = findSavedRouteId();

                if (network != null)
                    network.setLaneIndex(cachedRouteId);
                else if (cachedRouteId != -1)
                    network = newRoute(cachedRouteId);

                notifyRouteStatus(network);
            }

            public void onLoadFails()
            {
                CameraRecord network = fetchLatestRoute();
                int cachedRouteId = findSavedRouteId();

                CameraRecord route = network;

                if (cachedRouteId != -1)
                    route = newRoute(cachedRouteId);

                notifyRouteStatus(route);
            }
        };

        FirebaseInstance.INSTANCE.loadMobileAssignment(getUsername(), routeListener);
    }

    // AUTHORIZATION

    public @interface AuthResult
    {
    }

    /**
     * The login copies of the credentials are kept, so signIn still has values to send afterwards.
     */
    public static void clearCredentials()
    {
        RouteEngine.nativeCancelRoute();
        activeRouteId = -1;
        NavApplication.prefs().edit().remove("UTruckUsername").remove("UTruckSecret").apply();
    }

    public static String getUsername()
    {
        return NavApplication.prefs().getString("UTruckUsername", "");
    }

    /**
     * Keeps only ASCII letters and digits, so "j.doe_1" becomes "jdoe1" and an empty username
     * gives an empty key.
     */
    public static String getUserKey()
    {
        String username = getUsername();
        return username.replaceAll("[^a-zA-Z0-9]", "");
    }

    public static String getLoginUsername()
    {
        return NavApplication.prefs().getString("UTruckUsernameLogin", "");
    }

    public static String getLoginSecret()
    {
        return NavApplication.prefs().getString("UTruckSecretLogin", "");
    }

    public static boolean hasCredentials()
    {
        return NavApplication.prefs().contains("UTruckUsername")
                && NavApplication.prefs().contains("UTruckSecret");
    }

    public static void saveCredentials(String username, String secret)
    {
        NavApplication.prefs().edit().putString("UTruckUsername", username)
                .putString("UTruckSecret", secret).apply();
    }

    public static void saveLoginCredentials(String username, String secret)
    {
        NavApplication.prefs().edit().putString("UTruckUsernameLogin", username)
                .putString("UTruckSecretLogin", secret).apply();
    }

    /**
     * Null or empty login values make FirebaseInstance fail at once without a request.
     */
    public void signIn(FirebaseInstance.OnSignListener listener)
    {
        activeRouteId = -1;
        FirebaseInstance.INSTANCE.signIn(getLoginUsername(), getLoginSecret(), listener);
    }

    /**
     * Stops the route the user no longer follows; the panel is told there is no route.
     */
    public void cancelRoute()
    {
        RouteEngine.nativeCancelRoute();
        activeRouteId = -1;
        notifyRouteStatus(null);
    }

    public boolean hasActiveRoute()
    {
        return activeRouteId != -1;
    }

}
