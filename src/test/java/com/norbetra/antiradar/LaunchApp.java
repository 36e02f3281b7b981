/*
 * Starts one app component from system properties and replays a person's steps on it, reporting
 * what the screen shows. launch() resolves the intent, starts the component according to its
 * class, then for each step acts on the current root view. After each step it advances the looper
 * and follows any newly started activity. It then hands surfaces to new surface views and prints
 * the view tree. Static state lives across steps: the printed-toast count, the set of surface
 * views already given a surface, and one controller per started service. At the end the root view
 * is drawn into a PNG.
 */
package com.norbetra.antiradar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start command: the host's part of starting the app in Robolectric, run by name (see README).
 * -Dlaunch=CLASS     an activity, service or receiver of the app (default: the manifest's launcher activity)
 * -Daction=ACTION    the intent's action; -Dextras=key=value,...  extras (strings, or int:5, long:5, double:1.5, bool:true)
 * -Dgrant=PERM,...   permissions the person granted before (in the system settings)
 * -Dqualifiers=...   the device's screen, e.g. w411dp-h1400dp
 * -Dsteps=STEP;...   what a person does then: tap:TEXT_OR_ID, longtap:TEXT_OR_ID, type:ID=TEXT, back, scroll, wait:MS,
 *                    allow / deny (answers the permission request on screen), location:LAT,LON[,KMH] (a GPS fix)
 * It starts the stand-in server (stubs/server), prints the visible view tree with its texts after each step and
 * saves the window as target/launch.png. A toast shown since the last step is printed after it; tap:TEXT on a row of a list
 * (a list dialog's choices) chooses that row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        System.out.println("stand-in server: " + server.StandInServer.start());
        // Qualifiers are applied before the application context is read and the component is
        // built, so the first layout already uses that screen.
        if (!System.getProperty("qualifiers", "").isEmpty()) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("launch", "");
        // Without -Dlaunch the package manager's launch intent is used; it is null when the
        // manifest has no launcher activity, which the next line turns into an error.
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        if (intent == null) throw new IllegalStateException("no launcher activity in the manifest; name one with -Dlaunch=");
        if (!System.getProperty("action", "").isEmpty()) intent.setAction(System.getProperty("action"));
        // Each comma-separated entry is split at its first '=', so "mode=int:5,name=a=b" gives
        // mode the int 5 and name the string "a=b"; entries without '=' (among them the empty
        // string of an unset property) are skipped.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) putExtra(intent, extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);   // as phones have
        if (!System.getProperty("grant", "").isEmpty()) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(System.getProperty("grant").split(","));
        // The component's class decides how it starts: activities are built and set up, services
        // go through startService and are picked up by idle(), receivers get a single onReceive on
        // a new instance, and any other class is only loaded.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        ShadowChoreographer.setPaused(true);   // frames come as the clock moves, so the map's frame loop ends
        Activity activity = null;
        if (Activity.class.isAssignableFrom(type)) {
            activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        } else if (Service.class.isAssignableFrom(type)) {
            app.startService(intent);
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            type.asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance().onReceive(app, intent);
        }
        // Runs work the start posted and creates any service it asked for before the first
        // printout.
        idle();
        giveSurfaces(root(activity));
        print("started " + type.getName(), activity);
        // Steps are split at ';' and empty ones are skipped, so an unset -Dsteps or a trailing ';'
        // adds nothing.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) continue;
            View root = root(activity);
            // The argument is everything after the first ':', so "type:name=a:b" types "a:b" into
            // the view named name; for type the id ends at the first '='.
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            if (step.startsWith("tap:")) tap(find(root, arg), arg);
            else if (step.startsWith("longtap:")) find(root, arg).performLongClick();
            else if (step.startsWith("type:")) ((EditText) find(root, arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
            else if (step.equals("back")) { activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)); activity.onBackPressed(); }   // key-down first, as a device sends
            else if (step.equals("scroll")) scroll(root);
            else if (step.startsWith("wait:")) waitFor(Long.parseLong(arg));
            else if (step.equals("allow") || step.equals("deny")) answerPermissions(activity, step.equals("allow"));
            else if (step.startsWith("location:")) locate(arg.split(","));
            // After every step the main looper advances 500 ms of clock time and pending work and
            // service starts run. current() then switches to an activity the step started, and new
            // surface views get their surface before printing.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));   // a person's pace
            idle();
            activity = current(activity);
            giveSurfaces(root(activity));
            print(step, activity);
        }
        View root = root(activity);
        // A width of 0 means the root was never laid out; then, as when there is neither activity
        // nor dialog, no image is saved.
        if (root != null && root.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved target/launch.png");
        }
    }

    /**
     * Answers the latest request on screen: every requested permission gets the same result, the
     * application's permission state is changed to match, and the activity's callback receives the
     * request code and arrays.
     */
    private static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission request on screen");
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void locate(String[] values) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(values[0]));
        fix.setLongitude(Double.parseDouble(values[1]));
        // The third value is in km/h while Location speed is in m/s, so 90 km/h becomes 25 m/s;
        // without it the fix carries no speed.
        if (values.length > 2) fix.setSpeed(Float.parseFloat(values[2]) / 3.6f);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // One second of looper time lets the location listeners receive the fix.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Number of toasts already reported, so print() names only a toast shown after the previous
     * printout.
     */
    private static int toasts;
    /**
     * Surface views already given a surface; add() returns false for these, so the callbacks run
     * once per view across all steps.
     */
    private static final java.util.Set<SurfaceView> surfaces = new java.util.HashSet<>();

    /** The device gives each new surface view (the map) its surface, as a screen does. */
    private static void giveSurfaces(View view) throws Exception {
        if (view instanceof SurfaceView && surfaces.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            // The size is at least 1×1, since a view not yet laid out reports 0.
            holder.emitSurfaceChanged(0, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
            // Lets work posted by the surface callbacks run before the rest of the tree is
            // visited.
            idle();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) giveSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Lets time pass on the main looper and in real time, so that the stand-in server's answers arrive. */
    private static void waitFor(long millis) throws InterruptedException {
        // Real sleep and looper time advance together in 50 ms slices; for 120 ms the loop runs at
        // 0, 50 and 100 and so advances 150 ms in total.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** Runs the main looper, and as the system does, creates and starts each service of the app asked to start. */
    private static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes every queued startService intent; one without a component or with a class outside
        // the app's package prefix is dropped.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
            if (!name.startsWith("com.norbetra.")) continue;
            ServiceController<? extends Service> service = services.get(name);
            // One controller per service class, created on the first start and kept in services,
            // so a later start reaches the same instance through startCommand instead of a new
            // one.
            if (service == null) services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create());
            service.withIntent(next).startCommand(0, services.size());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();

    /** A string extra, or a typed one written int:5, long:5, double:1.5 or bool:true. */
    private static void putExtra(Intent intent, String key, String value) {
        // typed is the text after the first ':' and is used only when a known prefix matches;
        // "long:5" gives 5L, while "x:y" stays the string "x:y".
        String typed = value.substring(value.indexOf(':') + 1);
        if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(typed));
        else if (value.startsWith("long:")) intent.putExtra(key, Long.parseLong(typed));
        else if (value.startsWith("double:")) intent.putExtra(key, Double.parseDouble(typed));
        else if (value.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(typed));
        else intent.putExtra(key, value);
    }

    /** The activity started last, if the app moved on to another one. */
    private static Activity current(Activity activity) {
        // Only an intent that names a component is taken off the queue; an implicit one stays
        // queued and the old activity is kept. A class that cannot be loaded is consumed but also
        // keeps the old activity.
        if (activity == null) return null;
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next == null || next.getComponent() == null) return activity;
        shadowOf(activity).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            return activity;
        }
    }

    private static View root(Activity activity) {
        // A showing dialog takes the place of the activity's window, so find, scroll, print and
        // the image all act on the dialog while it is up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    private static View find(View view, String key) {
        // Depth-first in child order, skipping invisible views with their subtrees; the first view
        // whose resource entry name or exact text equals the key wins, and clickable() turns a
        // matched label into the view that takes the tap.
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (key.equals(idName(view)) || (view instanceof TextView && key.contentEquals(((TextView) view).getText()))) return clickable(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Scrolls each visible list or scroll view down by its height. */
    private static void scroll(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // canScrollVertically(1) is true while content remains below; a container and each visible
        // descendant are scrolled, each by its own height.
        if (view.canScrollVertically(1)) view.scrollBy(0, view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scroll(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A list's row (a list dialog's choice) under the finger, or else the clickable view that holds it. */
    private static View clickable(View view) {
        View v = view;
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        return v.isClickable() || v.getParent() instanceof AdapterView ? v : view;
    }

    private static void tap(View view, String key) {
        if (view == null) {
            System.out.println("nothing visible to tap: " + key);
        } else if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int row = list.getPositionForView(view);
            list.performItemClick(view, row, list.getItemIdAtPosition(row));
        } else {
            view.performClick();
        }
    }

    private static String idName(View view) {
        try {
            // Resource lookup can throw for ids with no entry name; those, like views without an
            // id, give null and are matched and printed by text only.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void print(String title, Activity activity) {
        // The header names the step and the current activity's simple name, and notes
        // picture-in-picture mode.
        System.out.println("== " + title + (activity == null ? "" : " -> " + activity.getClass().getSimpleName())
                + (activity != null && activity.isInPictureInPictureMode() ? " (picture-in-picture)" : ""));
        StringBuilder out = new StringBuilder();
        tree(root(activity), "", out);
        System.out.print(out);
        // The shown count is compared with the last printed count and then stored, so each toast
        // is printed once.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + '"');
        toasts = ShadowToast.shownToastCount();
    }

    private static void tree(View view, String indent, StringBuilder out) {
        // Invisible views and all their children are left out, matching what find() can reach.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(view.getClass().getSimpleName());
        String id = idName(view);
        if (id != null) out.append(" #").append(id);
        // Each line holds the class name, #id, the quoted text, the content description in
        // brackets and on/off for checkable views; children are indented by two more spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(" \"").append(((TextView) view).getText()).append('"');
        if (view.getContentDescription() != null) out.append(" [").append(view.getContentDescription()).append(']');
        if (view instanceof Checkable) out.append(((Checkable) view).isChecked() ? " (on)" : " (off)");
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
        }
    }
}
