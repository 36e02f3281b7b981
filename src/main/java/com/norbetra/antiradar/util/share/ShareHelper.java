/*
 * Starts Android share flows for map objects and keeps per-app usage counts for share targets. The
 * singleton loads saved ShareDest records from the "sharing" preferences when the class loads.
 * queryDestinations finds the activities that accept a builder's intent, copies known usage counts
 * onto them and sorts by use. It also drops saved apps that no longer resolve, then saves the
 * list. The static share methods build an intent with a ShareBuilder subclass, attach text or a
 * FileProvider URI, and launch the system chooser.
 */
package com.norbetra.antiradar.util.share;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ShareHelper {
    /**
     * Created when the class loads, so NavApplication.get must already return the application at
     * that point.
     */
    static final ShareHelper instance = new ShareHelper();
    final SharedPreferences prefs;
    final Map<String, ShareDest> destinations;

    private ShareHelper() {
        prefs = NavApplication.get().getSharedPreferences("sharing", 0);
        destinations = new HashMap<>();
        // Missing, empty or malformed JSON yields null, and the map stays empty. Duplicate package
        // names keep the last record.
        final ShareDest[] saved = parseDestinations(prefs.getString("items", null));
        if (saved != null) {
            for (final ShareDest dest : saved) destinations.put(dest.packageName, dest);
        }
    }

    /**
     * Строит список со всеми возможными получателями для этого интента.
     *
     * @return Список всех возможных получателей
     */
    private List<ShareDest> queryDestinations(ShareBuilder builder) {
        // Удаляем из списка уже отсутствующие приложения
        final Set<String> unusedDestinations = new HashSet<>(destinations.keySet());
        // Resolves against the builder's intent with no destination, so configure receives null.
        final Intent intent = builder.build(null);
        final PackageManager pm = NavApplication.get().getPackageManager();
        final List<ResolveInfo> handlers = pm.queryIntentActivities(intent, 0);
        final List<ShareDest> result = new ArrayList<>(handlers.size());


        for (final ResolveInfo info : handlers) {
            final ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null) continue;
            // Whatever remains in the set afterwards was saved but no longer resolves.
            unusedDestinations.remove(activityInfo.packageName);
            // Each resolved activity gives its own fresh entry, so one package can appear more
            // than once. Only the saved usage count is carried over.
            final ShareDest dest = new ShareDest(activityInfo.packageName);
            dest.label = getLabel(pm, info);
            dest.className = activityInfo.name;
            final ShareDest prevDest = destinations.get(activityInfo.packageName);
            if (prevDest != null) {
                dest.usageCount = prevDest.usageCount;
            }
            dest.icon = activityInfo.loadIcon(pm);
            result.add(dest);
        }

        // Collections.sort is stable, so entries with equal counts keep the resolver's order.
        Collections.sort(result, new Comparator<ShareDest>() {
            @Override
            public int compare(ShareDest lhs, ShareDest rhs) {
                return lhs.compareTo(rhs);
            }
        });

        for (String dest : unusedDestinations) {
            destinations.remove(dest);
        }

        // Writes only when something was removed. The new result entries are never put into the
        // map.
        if (!unusedDestinations.isEmpty()) {
            saveDestinations();
        }

        return result;
    }

    /**
     * Falls back from the activity label to the resolve label, then to the package name.
     */
    private static String getLabel(PackageManager pm, ResolveInfo info) {
        CharSequence label = info.activityInfo.loadLabel(pm);
        if (TextUtils.isEmpty(label)) {
            label = info.loadLabel(pm);
            if (TextUtils.isEmpty(label)) {
                label = info.activityInfo.packageName;
            }
        }
        return label.toString();
    }

    static ShareDest[] parseDestinations(String data) {
        if (TextUtils.isEmpty(data)) return null;
        try {
            final Gson gson = new Gson();
            return gson.fromJson(data, ShareDest[].class);
        } catch (Exception e) {
            return null;
        }
    }

    private void saveDestinations() {
        Gson gson = new Gson();
        // Gson skips the transient fields, so only package name and usage count are stored.
        String save = gson.toJson(destinations.values());
        prefs.edit().putString("items", save).apply();
    }

    private static void showDestinations(final ShareBuilder builder, final int dialogTitleRes, final List<ShareDest> destinations) {

    }

    public static void shareObjectFile(Activity activity, MapObject mo, int logId, int type) {

        // getTime is scaled by 1000 for Date, which takes milliseconds.
        Date date = new Date((long) (mo.getTime() * (double) (1000)));

        String nativeFileName = "";
        boolean isSaved = false;

        String ASSET_FOLDER = "files";

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        String dateStr = sdf.format(date);

        String trackName = activity.getString(R.string.TapActionSubj);

        // Files go to "<cache>/files/<name>.<dd.MM.yyyy>.<suffix>", and mkdir creates only that
        // last folder.
        File folder = new File(activity.getCacheDir() + "/" + ASSET_FOLDER + "/");
        folder.mkdir();

        // Сохраняем объект в выбранном формате (0 - GPX точки, 1 - GPX трек, 2 - KML, 3 - CSV):
        if (type == 0) {

            nativeFileName = activity.getCacheDir() + "/" + ASSET_FOLDER + "/" + mo.getName() + "." + dateStr + ".wpt.gpx";

            isSaved = NavigationEngine.nativeSaveMapObjectAsGPXWPT(logId, trackName, nativeFileName);

        } else if (type == 1) {

            nativeFileName = activity.getCacheDir() + "/" + ASSET_FOLDER + "/" + mo.getName() + "." + dateStr + ".trk.gpx";

            isSaved = NavigationEngine.nativeSaveMapObjectAsGPXTRK(logId, trackName, nativeFileName);

        } else if (type == 2) {

            nativeFileName = activity.getCacheDir() + "/" + ASSET_FOLDER + "/" + mo.getName() + "." + dateStr + ".kml";

            isSaved = NavigationEngine.nativeSaveMapObjectAsKML(logId, trackName, nativeFileName);

        } else if (type == 3) {

            nativeFileName = activity.getCacheDir() + "/" + ASSET_FOLDER + "/" + mo.getName() + "." + dateStr + ".csv";

            isSaved = NavigationEngine.nativeSaveMapObjectAsCSV(logId, trackName, nativeFileName);
        }

        // Only types 0 to 3 can set isSaved, so past this check builder is always assigned below.
        // A failed native save ends the method silently.
        if (!isSaved)
            return;

        String shareTitle = activity.getString(R.string.ShareTitle);
        String shareSubject = activity.getString(R.string.ShareSubject, trackName);
        String mimeType = null;

        ShareBuilder builder = null;

        if (type == 1) {
            mimeType = "application/vnd.google-earth.gpx";
            builder = new FileShareBuilder(activity, nativeFileName, mimeType);

        } else if (type == 0) {
            mimeType = "application/vnd.google-earth.gpx";
            builder = new FileShareBuilder(activity, nativeFileName, mimeType);

        } else if (type == 2) {
            mimeType = "application/vnd.google-earth.kml";
            builder = new FileShareBuilder(activity, nativeFileName, mimeType);

        } else if (type == 3) {
            mimeType = "text/csv";
            builder = new FileShareBuilder(activity, nativeFileName, mimeType);
        }

        // The title string is sent as the message text.
        builder.setText(shareTitle);
        builder.setSubject(shareSubject);

        Intent intent = builder.build(null);

        // From Android N on, setFlags replaces all flags with the read grant. The file's content
        // URI is attached both as the stream and as the data, with the MIME type chosen by type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(activity, "com.norbetra.antiradar.util.GenericShareFileProvider", new File(nativeFileName));
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            if (type == 1) {
                intent.setDataAndType(uri, "application/vnd.google-earth.gpx");

            } else if (type == 0) {
                intent.setDataAndType(uri, "application/vnd.google-earth.gpx");

            } else if (type == 2) {
                intent.setDataAndType(uri, "application/vnd.google-earth.kml");

            } else if (type == 3) {
                intent.setDataAndType(uri, "text/csv");
            }

        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The chooser's result returns to the activity's onActivityResult with request code 200.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getText(R.string.ShareChooserTitle)), 200);
    }

    public static void shareObjectText(Activity activity, MapObject mo, int mode) {
        ShareBuilder builder = new MapObjectTextShare(activity, mo);

        // The builder's own type is null, so text/plain is set after build.
        Intent shareIntent = builder.build(null);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("text/plain");

        activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.ShareChooserTitle)));
    }

    /** Shares the camera as text; the model id is the share mode. */
    public static void shareCamera(Activity activity, MapObject mo, int modelId) {
        shareObjectText(activity, mo, modelId);
    }

    public static void shareObject(Activity activity, MapObject mo) {
        shareObjectText(activity, mo, 0);
    }

    /**
     * Uses the default chooser title resource.
     */
    public static void shareWithChooser(final ShareBuilder builder) {
        shareWithChooserTitle(builder, R.string.ShareChooserTitle);
    }

    public static void shareWithChooserTitle(final ShareBuilder builder, final int dialogTitleRes) {
        // Also prunes saved entries for apps that are no longer installed.
        final List<ShareDest> destinations = instance.queryDestinations(builder);

        showDestinations(builder, dialogTitleRes, destinations);
    }

    public static void sharePhoto(Activity activity, MapObject mo) {
        MapObjectEmailShare builder = new MapObjectEmailShare(activity, mo);

        // Only the subject is on the intent here; buildText has not run yet, so the text is added
        // below.
        Intent intent = builder.build(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The photo name is appended to the app data path, and the file must exist before a URI is
        // made for it.
        String imagePath = SystemHelper.getAppDataPath() + mo.getPhoto();
        File picFile = new File(imagePath);

        if (mo.getPhoto() == null || mo.getPhoto().equalsIgnoreCase("") || !picFile.exists()) {
            UIHelper.showResourceMessageDialog(activity, R.string.ShareNoPhoto, "");
            return; // Выйдет, если фотоснимка не существует
        }

        Uri uri = FileProvider.getUriForFile(activity, "com.norbetra.antiradar.util.GenericShareFileProvider", picFile);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, builder.buildText());

        // The type comes from the part after the last dot, compared without case, so "x.JPG" gives
        // image/jpg. Any extension other than jpg or png returns without sharing.
        String extension = imagePath.substring(imagePath.lastIndexOf("."));

        if (extension.equalsIgnoreCase(".jpg")) {
            intent.setType("image/jpg");
        } else if (extension.equalsIgnoreCase(".png")) {
            intent.setType("image/png");
        } else {
            return;
        }

        activity.startActivity(Intent.createChooser(intent, activity.getResources().getText(R.string.ShareChooserTitle)));
    }
}
