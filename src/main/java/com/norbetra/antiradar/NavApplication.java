/*
 * Starts the app process and brings up a native navigation engine in two guarded stages, then
 * relays the engine's callbacks to Java listeners. The static block loads the native library
 * before anything else runs. Callers go through initPlatformAndCore(): the platform stage creates
 * directories and passes paths to native code, and only if it succeeds does the core stage pass
 * language, memory class, strings and storage folder and start the helper singletons. The flags
 * mCorePlatform and mCoreEngine make each stage run once. They are set only at the end, so a stage
 * that returns early can be retried. Four native event interfaces are bridged to public observer
 * lists.
 */
package com.norbetra.antiradar;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.service.AppBackgroundStateObserver;
import com.norbetra.antiradar.service.MainServiceTrigger;
import com.norbetra.antiradar.service.PurchaseReminderAlarm;
import com.norbetra.antiradar.storage.StorageManager;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.display.DisplayManager;
import com.norbetra.antiradar.util.ObserverList;
import com.norbetra.antiradar.util.PrefsHelper;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.UIHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import permission.core.PermissionHelper;
import unnamed.MainThreadHandler;
import unnamed.CustomizedExceptionHandler;
import unnamed.UserSession;

/**
 * General android application.
 * It is configured in project manifest file.
 *
 * @see AndroidManifest.xml
 */
public class NavApplication extends Application
{
    /**
     * Log tag, used by initResources when copying assets fails.
     */
    private static final String TAG = "NavApplication";
    static {
        // Runs when the class is loaded, so the native methods below are bound before any instance
        // exists.
        try {
            System.loadLibrary("VestigoEngines");
        } catch (UnsatisfiedLinkError error) {
            String errorString = error.getMessage();
            // A link error whose message names this library ends the process with status 0, while
            // any other link error is rethrown unchanged.
            if (errorString.contains("VestigoEngines")) {
                System.exit(0);
            }
            else {
                throw error;
            }
        }
    }

    private static final String PW_EMPTY_APP_ID = "XXXXX";
    /**
     * Assigned in the constructor, so get() and the static helpers work once the platform has
     * built the Application object.
     */
    private static NavApplication theSelf;

    private SharedPreferences mPrefs;
    /**
     * Signals application has been launched.
     */
    boolean isStarted;
    /**
     * Set to true by the first initNativeStringsExtra call that gets past the core check. Later
     * calls still register the strings again.
     */
    boolean extraStringsInited;
    /**
     * True only after initNativeCore has run to its last line. Read by isCoreInitialized and
     * returned by initPlatformAndCore.
     */
    boolean mCoreEngine;
    /**
     * True only after initNativePlatform has prepared native code and registered its observers.
     */
    boolean mCorePlatform;

    /**
     * Created in onCreate, so backgroundTracker() dereferences null if it is called before
     * onCreate.
     */
    private AppBackgroundStateObserver mBackgroundTracker;

    private native static void nativePreparePlatform(String apkPath, String filesPath);
    private native static void nativeInitVestigoCore(int languageKey, int coreClass, boolean unlocked);
    private native static void nativeAddLocalizedString(String key, String value);

    /**
     * Private callback types that native code invokes. The matching final fields below are the
     * instances handed to the nativeSubscribe methods.
     */
    private interface  OnMapUpdateObserver {
        void onMapUpdate();
    }
    private interface  OnMapEndUpdateObserver {
        void onMapEndUpdate();
    }
    private interface  OnCompassUpdateObserver {
        void onCompassUpdate(float fromNorthDegreees);
    }
    public native static void nativeSubscribeOnMapUpdateObserver(OnMapUpdateObserver onMapUpdateObserver);
    public native static void nativeSubscribeOnMapEndUpdateObserver(OnMapEndUpdateObserver onMapEndUpdateObserver);
    public native static void nativeSubscribeOnCompassUpdateObserver(OnCompassUpdateObserver onCompassUpdateObserver);


    /**
     * Subscriber in native code of event -
     *
     * the route arrives to the finish point.
     */
    private interface OnRouteArriveObserver {
        void onRouteArrive();
    }
    public native static void nativeSubscribeOnRouteArriveObserver(OnRouteArriveObserver onRouteArriveObserver);

    /**
     * Returns the single instance recorded by the constructor. It is null before the Application
     * is constructed.
     */
    public static NavApplication get() {
        return theSelf;
    }

    /**
     * Built when the Application object is constructed, so the getter never returns null.
     */
    private final DisplayManager displayManager = new DisplayManager();

    /**
     * Which screen, the phone's or the car's, shows the map.
     */
    public DisplayManager getDisplayManager() {
        return displayManager;
    }
    /**
     * Static shortcut to the tracker created in onCreate.
     */
    public static AppBackgroundStateObserver backgroundTracker() {
        return theSelf.mBackgroundTracker;
    }


    public NavApplication() {
        super();
        theSelf = this;
    }

    @Override
    public void onCreate() {
        // Installed before super.onCreate() so that a crash during the rest of startup also
        // reaches this handler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("StackTraces"));
        super.onCreate();

        // Opens the same file that prefs() lazily opens, so both paths return the same
        // preferences.
        mPrefs = getSharedPreferences(getString(R.string.preferences_key), Context.MODE_PRIVATE);

        mBackgroundTracker = new AppBackgroundStateObserver();
        // The launch listener is registered here for the whole process. The transition listener
        // waits until initNativePlatform.
        mBackgroundTracker.addVisibleAppLaunchObserver(mVisibleAppLaunchListener);
    }

    public String getApkPath() {
        try {
            PackageManager manager = getPackageManager();
            // Looks up this app's own package by its fixed name and returns the installed APK
            // path, which is passed to nativePreparePlatform.
            ApplicationInfo applicationInfo = manager.getApplicationInfo("com.norbetra.antiradar", 0);
            return applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException exception) {
            // An unknown package gives an empty path instead of an exception.
            return "";
        }
    }

    /**
     * Returns true for a null context. Otherwise it scans the running processes for one with this
     * pid and exactly the package name, so a secondary process with a suffixed name returns false.
     */
    private boolean isMainProcess(Context context){
        if(context == null){
            return true;
        }
        ActivityManager manager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        int pid = Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo info : processes){
            String processName = info.processName;
            if(TextUtils.isEmpty(processName)){
                continue;
            }
            if(pid == info.pid && processName.equals("com.norbetra.antiradar")){
                return true;
            }
        }
        return false;
    }

    /**
     * Create cache and file directories if not exist.
     *
     * @return true if all wasted directories are created
     */
    private boolean createPlatformDirectories(@NonNull String photopath, @NonNull final String cachePath) {
        // While this preference is enabled, nothing is created and false is returned, so
        // initNativePlatform stops without setting mCorePlatform.
        if (PrefsHelper.isPreferenceEnabled())
            return false;

        // The && operator short-circuits, so the cache directory is not attempted when the photo
        // directory fails.
        return  createPlatformDirectory(photopath) &&
                createPlatformDirectory(cachePath);
    }

    private boolean createPlatformDirectory(@NonNull final String path) {
        final File directory = new File(path);
        // Succeeds if the path already exists, even as a plain file, or if mkdirs creates it.
        if (!directory.exists() && !directory.mkdirs()) {
            PermissionHelper.supportsBackgroundLocation();
            return  false;
        }

        return true;
    }

    public void initNativePlatform() {
        // Makes the call idempotent once it has succeeded. A failed attempt leaves the flag false,
        // so the next call tries again.
        if (mCorePlatform) {
            return;
        }

        if (!createPlatformDirectories(SystemHelper.getAppPhotoPath(), SystemHelper.getCacheDirPath())) {
            return;
        }

        // Must come before the observers below, so that background transitions are only reported
        // after native code knows its paths.
        nativePreparePlatform(getApkPath(), SystemHelper.getFilesDirPath());

        mBackgroundTracker.addTransitionObserver(mBackgroundListener);

        MainServiceTrigger.registerBackgroundObserver();

        // Set last, so a failure before this line leaves the platform marked as not ready.
        mCorePlatform = true;
    }


    /**
     * Uses the stored app locale unless it is empty or "def", and otherwise the device language.
     * For example, "de" gives 52. A value such as "fr", or any string not exactly "ru", "de" or
     * "uk", falls through to 41.
     */
    private int getLanguageCode() {
        String userCurrentLocale;
        if (!AppPreferences.getAppLocale().isEmpty() && !AppPreferences.getAppLocale().equalsIgnoreCase("def"))
            userCurrentLocale = AppPreferences.getAppLocale();
        else
            userCurrentLocale = Locale.getDefault().getLanguage();
        if(userCurrentLocale.equals("ru"))
            return 134;
        if(userCurrentLocale.equals("de"))
            return 52;
        if(userCurrentLocale.equals("uk"))
            return 170;
        return 41;
    }

    /**
     * Idempotent through mCoreEngine. It expects initNativePlatform to have succeeded, as
     * initPlatformAndCore ensures.
     */
    public void initNativeCore() {
        if (mCoreEngine) {
            return;
        }
        // Applies the stored locale to the app resources before initNativeStrings reads them with
        // getString.
        setLocale();

        int coreClass;
        // Each memory band maps to a class passed to the native core. For example, 3072 MB falls
        // in 2801–4800 and gives 3, 1024 MB gives 2, 600 MB gives 0, and 400 MB or less (including
        // 0) gives 1.
        long totalMemorySize = SystemHelper.getTotalMemoryMb(this);

        // Core class chosen by the total memory size
        if((totalMemorySize > 400 && totalMemorySize <= 800))
            coreClass = 0;
        else if((totalMemorySize > 800 && totalMemorySize <= 1500) ||
                (totalMemorySize > 1500 && totalMemorySize <= 2000))
            coreClass = 2;
        else if((totalMemorySize > 2000 && totalMemorySize <= 2800) ||
                (totalMemorySize > 2800 && totalMemorySize <= 4800))
            coreClass = 3;
        else if(totalMemorySize > 4800)
            coreClass = 4;
        else
            coreClass = 1;

        nativeInitVestigoCore(getLanguageCode(), coreClass, AppPreferences.isAlwaysAllowed());

        // When this permission flag is set and the saved folder is the external app path, the
        // saved folder is switched to the app photo path before getStoragePath resolves it.
        if (AppPreferences.isAlwaysPermitted() && SystemHelper.getExternalAppPath().equals(Setting.getWritableFolder()))
            Setting.setWritableFolder(SystemHelper.getAppPhotoPath());
        // getStoragePath may also write the resolved folder back into Setting.
        NavigationEngine.nativeSetWritableFolder(getStoragePath(SystemHelper.getAppPhotoPath()));

        initNativeStrings();

        WebAssetManager.INSTANCE.init();

        LocationAnalyzer.INSTANCE.init();

        WebAssetManager.INSTANCE.observeLocation();

        AudioEngine.INSTANCE.init(this);

        // Subscribes once per process because of the mCoreEngine guard. Java observers added
        // before or after this only receive events from this point on.
        nativeSubscribeOnMapUpdateObserver(onMapUpdateObserver);
        nativeSubscribeOnMapEndUpdateObserver(onMapEndUpdateObserver);
        nativeSubscribeOnCompassUpdateObserver(onCompassUpdateObserver);
        nativeSubscribeOnRouteArriveObserver(onRouteArriveObserver);

        // Starts the service only if the user enabled background work. The call is skipped
        // otherwise and never passes false.
        if (AppPreferences.isWorkInBackground()) {
            MainServiceTrigger.setServiceActive(true);
        }

        // A weekly reminder to buy premium, until it is bought.
        if (UserSession.isPremium()) PurchaseReminderAlarm.cancelWeeklyReminder(this);
        else PurchaseReminderAlarm.scheduleWeeklyReminder(this);

        // The three delayed tasks are queued in order at 0.5 s, 5 s and 120 s, and they run on the
        // main thread after this method has returned.
        MainThreadHandler.runDelayed(new Runnable() {
            @Override
            public void run() {
                NavigationEngine.nativeLoadCollections();
            }
        },500);

        MainThreadHandler.runDelayed(new Runnable() {
            @Override
            public void run() {
                NavigationEngine.nativeDeferredProcedures();
            }
        },5000);
        
        MainThreadHandler.runDelayed(new Runnable() {
            @Override
            public void run() {
                // Two minutes after startup, sound 5 plays if the user has had more than 10
                // sessions and this speed-camera data is still not ready.
                if (AppPreferences.getAppSessionCount() > 10 && !WebAssetManager.INSTANCE.isRussiaSpeedcamsReady()) {
                    AudioEngine.INSTANCE.playSound(5);
                }
            }
        },120000);

        // Set after everything above has been started. If an earlier call throws, the next call
        // repeats the whole sequence.
        mCoreEngine = true;
    }

    /**
     * Copies three asset directories, with updateNeed passed through to each copy. An IOException
     * skips any copies after the failing one and is only logged at debug level.
     */
    public void initResources(boolean updateNeed) {
        try {
            SystemHelper.copyAssetDirectory(updateNeed, "shader", "/");
            SystemHelper.copyAssetDirectory(updateNeed, "overview", "/");
            SystemHelper.copyAssetDirectory(updateNeed, "atlases", "/");
        } catch (IOException exception) {
                Log.d(TAG, "onCreate() " + "Restoring previous state");
        }
    }

    /**
     * Sends fixed key/text pairs to native code. The texts come from the resources as localized by
     * setLocale earlier in initNativeCore.
     */
    private void initNativeStrings()
    {
        nativeAddLocalizedString("default_folder", getString(R.string.defaultcollection));
        nativeAddLocalizedString("global_untitled_street", getString(R.string.untitled_street));
        nativeAddLocalizedString("add_new_bookmark", getString(R.string.auto_bmk_color_title));
        nativeAddLocalizedString("a_new_camera", getString(R.string.speedcam_auto_name_prefix));
        nativeAddLocalizedString("add_new_track", getString(R.string.auto_track_reminder_title));

        nativeAddLocalizedString("roadProfileCity", getString(R.string.roadProfileCity));
        nativeAddLocalizedString("roadProfileHighway", getString(R.string.roadProfileHighway));
        nativeAddLocalizedString("radar_length", getString(R.string.radar_length));
        nativeAddLocalizedString("radar_length_measure", getString(R.string.radar_length_measure));
        nativeAddLocalizedString("radar_limit", getString(R.string.radar_limit));
        nativeAddLocalizedString("radar_limit_measure", getString(R.string.radar_limit_measure));

        nativeAddLocalizedString("hz_cat_stationary_camera", getString(R.string.hz_cat_stationary_camera));
        nativeAddLocalizedString("hz_red_light_camera_control", getString(R.string.hz_red_light_camera_control));
        nativeAddLocalizedString("hz_speed_camera_control", getString(R.string.hz_speed_camera_control));
        nativeAddLocalizedString("hz_speed_camera_fake", getString(R.string.hz_speed_camera_fake));
        nativeAddLocalizedString("hz_speed_camera_mobile", getString(R.string.hz_speed_camera_mobile));
        nativeAddLocalizedString("hz_mobile_post", getString(R.string.hz_mobile_post));
        nativeAddLocalizedString("hz_speed_camera_builtin", getString(R.string.hz_speed_camera_builtin));
        nativeAddLocalizedString("hz_speed_camera_pair_begin", getString(R.string.hz_speed_camera_pair_begin));
        nativeAddLocalizedString("hz_speed_camera_pair_end", getString(R.string.hz_speed_camera_pair_end));
        nativeAddLocalizedString("hz_truck_control_camera", getString(R.string.hz_truck_control_camera));
        nativeAddLocalizedString("hz_parking_control", getString(R.string.hz_parking_control));

        nativeAddLocalizedString("hz_variety_speed_camera", getString(R.string.hz_variety_speed_camera));

        nativeAddLocalizedString("hz_antivandal_box", getString(R.string.hz_antivandal_box));

        nativeAddLocalizedString("hz_cruising_control", getString(R.string.hz_cruising_control));
        nativeAddLocalizedString("hz_quadrocopter", getString(R.string.hz_quadrocopter));
        nativeAddLocalizedString("hz_truck_mobile_camera", getString(R.string.hz_truck_mobile_camera));
        nativeAddLocalizedString("hz_video_control_camera", getString(R.string.hz_video_control_camera));

        nativeAddLocalizedString("global_backshot", getString(R.string.global_backshot));

        nativeAddLocalizedString("Russia", getString(R.string.Russia));
    }

    /**
     * Passes the localized texts of the radar detector
     * quick settings to the native core.
     */
    public void initNativeStringsExtra() {
        // Returns silently before the core is ready, because the loop below asks the native engine
        // for its setting count.
        if (!isCoreInitialized()) {
            return;
        }

        if (!extraStringsInited) {
            extraStringsInited = true;
        }

        // Index i registers three strings, with the resource name and the native key both built
        // from i. For i = 2 these are quick_setting_title_2, quick_setting_title_short_2 and
        // quick_setting_subtitle_2, so the resources must exist for every index below the native
        // count.
        int RdQuickSettingsCount = RadarDetectorEngine.nativeGetRadarDetectorQuickSettingsCount();
        for (int rdSettingIdx=0; rdSettingIdx < RdQuickSettingsCount; rdSettingIdx++) {
            nativeAddLocalizedString("quick_setting_title_" + String.valueOf(rdSettingIdx),
                getString(UIHelper.getStringResourceId(this, "quick_setting_title_" + String.valueOf(rdSettingIdx))));

            nativeAddLocalizedString("quick_setting_title_short_" + String.valueOf(rdSettingIdx),
                getString(UIHelper.getStringResourceId(this, "quick_setting_title_short_" + String.valueOf(rdSettingIdx))));

            nativeAddLocalizedString("quick_setting_subtitle_" + String.valueOf(rdSettingIdx),
                getString(UIHelper.getStringResourceId(this, "quick_setting_subtitle_" + String.valueOf(rdSettingIdx))));
        }
    }

    /**
     * @return {@code true} if the main library initialized successful,
     *         {@code false} otherwise.
     */
    public boolean initPlatformAndCore() {
        // A failed platform stage stops here, so the core is never started without the platform.
        initNativePlatform();
        if (!mCorePlatform) {
            return false;
        }

        initNativeCore();
        // Runs on every call that passes the platform check, including calls made after the core
        // is already up.
        AppState.INSTANCE.init(this);
        return mCoreEngine;
    }

    /**
     * Returns the saved folder if it is non-empty and exists or can be created. Otherwise it tries
     * the preferred path from StorageManager and saves it if it is an existing directory. Failing
     * that, it saves and returns platformFolder.
     */
    private static String getStoragePath(final @NonNull String platformFolder) {
        boolean errorDetected = false;
        String writableFolder = Setting.getWritableFolder();
        // When the saved folder is empty, the || operator short-circuits, errorDetected stays
        // false, and the inner test fails on isEmpty. When it is non-empty, errorDetected records
        // whether the folder is missing and mkdirs failed.
        if (TextUtils.isEmpty(writableFolder) || !(errorDetected = !(new File(writableFolder)).exists() && !(new File(writableFolder)).mkdirs())) {
            if(!TextUtils.isEmpty(writableFolder) && !errorDetected)
                return writableFolder;
        }

        StorageManager storageManager = new StorageManager();
        String storagePath = storageManager.getPreferredStoragePath(platformFolder);
        File folder = new File(storagePath);
        if (folder.exists() && folder.isDirectory()) {
            Setting.setWritableFolder(storagePath);
            return storagePath;
        }
        Setting.setWritableFolder(platformFolder);
        return platformFolder;
    }

    /**
     * Synchronized because it may create the preferences lazily. Callers do not have to wait for
     * onCreate as long as the instance exists.
     */
    public static synchronized SharedPreferences prefs() {
        if (theSelf.mPrefs == null) {
            theSelf.mPrefs = theSelf.getSharedPreferences(theSelf.getString(R.string.preferences_key), Context.MODE_PRIVATE);
        }
        return theSelf.mPrefs;
    }

    /**
     * An empty or "def" stored locale leaves the resources on the system configuration.
     */
    private void setLocale() {
        String locale = AppPreferences.getAppLocale();
        if (locale.isEmpty() || locale.equalsIgnoreCase("def"))
            return;
        setLocale(locale);
    }

    /**
     * Resolves "def" to the system locale and cuts longer tags to their lowercased first two
     * letters. For example, "def" with system "en_US" gives "en", and "pt_BR" gives "pt".
     */
    public void setLocale(String language) {
        String newLocale = language;
        if (language.equalsIgnoreCase("def"))
            newLocale = Resources.getSystem().getConfiguration().locale.toString();

        if (newLocale.length() > 2 && !newLocale.equalsIgnoreCase("def"))
            newLocale = newLocale.substring(0,2).toLowerCase(Locale.ROOT);

        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(newLocale));
        res.updateConfiguration(conf, null);
        // Stores the argument as given, not the resolved value, so "def" keeps following the
        // system locale on later starts.
        AppPreferences.setAppLocale(language);
    }

    public boolean isCoreInitialized() {
        // Both stages must have completed, and each flag is only set at the end of its stage.
        return mCorePlatform && mCoreEngine;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    /**
     * Listener of the application launching into the visible state.
     */
    @NonNull
    private final AppBackgroundStateObserver.OnVisibleAppLaunchObserver mVisibleAppLaunchListener
            = new AppBackgroundStateObserver.OnVisibleAppLaunchObserver() {
        // Added to the tracker in onCreate. Its body is empty, so a visible launch has no effect
        // here.
        @Override
        public void onVisibleAppLaunch() {
        }
    };

    /**
     * Listener of the application transits
     * from visible to invisible state or vice versa.
     */
    @NonNull
    private final AppBackgroundStateObserver.OnTransitionObserver mBackgroundListener
            = new AppBackgroundStateObserver.OnTransitionObserver() {
        // Added to the tracker only after the native platform is prepared. Its body is empty.
        @Override
        public void onTransit(boolean isVisible) {
        }
    };

    /**
     * Subscriber in api of event -
     *
     * the map is updated.
     *
     * usage:
     * NavApplication.get().addObserver(new NavApplication.MapUpdatedObserver.Simple() {
     *    @Override
     *    public void mapUpdated() {
     *        // do something
     *    }
     * });
     */
    public interface MapUpdatedObserver {
        void mapUpdated();

        class Simple implements MapUpdatedObserver {
            @Override
            public void mapUpdated() {
                /* nothing */
            }
        }
    }

    /**
     * The list for each of the four event kinds is separate. addObserver is overloaded by
     * interface type, so passing an object that implements two of these interfaces directly is
     * ambiguous and will not compile.
     */
    @NonNull
    private final ObserverList<MapUpdatedObserver> mMapUpdateObservers = new ObserverList<>();

    @NonNull
    private final OnMapUpdateObserver onMapUpdateObserver = new OnMapUpdateObserver() {
        @Override
        public void onMapUpdate() {
            // Invoked by native code on each map update. Each listener is notified first, and
            // compact() is called only after the loop has finished.
            for (MapUpdatedObserver observer : mMapUpdateObservers) {
                observer.mapUpdated();
            }
            mMapUpdateObservers.compact();

            // Runs after the listeners on every map update, so a theme change is picked up at the
            // next redraw.
            ThemeManager.refreshThemeIfChanged();
        }
    };

    /**
     * Marked for the UI thread. removeObserver carries no such marker.
     */
    @UiThread
    public void addObserver(@NonNull MapUpdatedObserver observer) {
        mMapUpdateObservers.add(observer);
    }

    public void removeObserver(@NonNull MapUpdatedObserver observer) {
        mMapUpdateObservers.remove(observer);
    }

    /**
     * Subscriber in api of event -
     *
     * the last kind of painting is ended.
     *
     * usage:
     * NavApplication.get().addObserver(new NavApplication.MapEndUpdatedObserver.Simple() {
     *    @Override
     *    public void mapEndUpdated() {
     *        // do something
     *    }
     * });
     */
    public interface MapEndUpdatedObserver {
        void mapEndUpdated();

        class Simple implements MapEndUpdatedObserver {
            @Override
            public void mapEndUpdated() {
                /* nothing */
            }
        }
    }

    @NonNull
    private final ObserverList<MapEndUpdatedObserver> mMapEndUpdateObservers = new ObserverList<>();

    @NonNull
    private final OnMapEndUpdateObserver onMapEndUpdateObserver = new OnMapEndUpdateObserver() {
        @Override
        public void onMapEndUpdate() {
            // Called by native code when the map finishes updating. It notifies every listener
            // first and compacts the list afterward, as the other relays do.
            for (MapEndUpdatedObserver observer : mMapEndUpdateObservers) {
                observer.mapEndUpdated();
            }
            mMapEndUpdateObservers.compact();
        }
    };

    @UiThread
    public void addObserver(@NonNull MapEndUpdatedObserver observer) {
        mMapEndUpdateObservers.add(observer);
    }

    public void removeObserver(@NonNull MapEndUpdatedObserver observer) {
        mMapEndUpdateObservers.remove(observer);
    }

    /**
     * Subscriber in api of event -
     *
     * the compass position is changed.
     *
     * usage:
     * NavApplication.get().addObserver(new NavApplication.CompassUpdatedObserver.Simple() {
     *    @Override
     *    public void compassUpdated(float fromNorthDegree) {
     *        // do something
     *    }
     * });
     */
    public interface CompassUpdatedObserver {
        void compassUpdated(float fromNorth);

        class Simple implements CompassUpdatedObserver {
            @Override
            public void compassUpdated(float fromNorth) {
                /* nothing */
            }
        }
    }


    @NonNull
    private final ObserverList<CompassUpdatedObserver> mCompassObservers = new ObserverList<>();

    @NonNull
    private final OnCompassUpdateObserver onCompassUpdateObserver = new OnCompassUpdateObserver() {
        @Override
        public void onCompassUpdate(float fromNorthDegrees) {
            // Passes the angle from native code to each listener unchanged, and compacts the list
            // once the loop has ended.
            for (CompassUpdatedObserver observer : mCompassObservers) {
                observer.compassUpdated(fromNorthDegrees);
            }
            mCompassObservers.compact();
        }
    };

    @UiThread
    public void addObserver(@NonNull CompassUpdatedObserver observer) {
        mCompassObservers.add(observer);
    }

    public void removeObserver(@NonNull CompassUpdatedObserver observer) {
        mCompassObservers.remove(observer);
    }

    /**
     * Subscriber for event -
     * the route arrives to finish.
     *
     * usage:
     * NavApplication.get().addObserver(new NavApplication.RouteArriveObserver.Simple() {
     *    @Override
     *    public void routeArrive() {
     *        // do something
     *    }
     * });
     */
    public interface RouteArriveObserver {
        void routeArrive();

        class Simple implements RouteArriveObserver {
            @Override
            public void routeArrive() {
                /* nothing */
            }
        }
    }

    @NonNull
    private final ObserverList<RouteArriveObserver> mRouteArriveObservers = new ObserverList<>();

    @NonNull
    private final OnRouteArriveObserver onRouteArriveObserver = new OnRouteArriveObserver() {
        @Override
        public void onRouteArrive() {
            // Called by native code when the route reaches its finish. It notifies every listener
            // and then compacts the list.
            for (RouteArriveObserver observer : mRouteArriveObservers) {
                observer.routeArrive();
            }
            mRouteArriveObservers.compact();
        }
    };

    @UiThread
    public void addObserver(@NonNull RouteArriveObserver observer) {
        mRouteArriveObservers.add(observer);
    }

    public void removeObserver(@NonNull RouteArriveObserver observer) {
        mRouteArriveObservers.remove(observer);
    }
}
