/*
 * Java side of a native map renderer: static native methods create the render, attach and detach a
 * drawing surface, feed touch, pinch and zoom input, and run per-frame procedures for smoothing,
 * heading and velocity motion. An instance tracks surface state in three flags. onSurfaceCreated
 * either creates the render on first use, saving width, height and dpi to settings, or on
 * recreation reattaches the surface and marks a resize as pending, which onSurfaceResized then
 * sends once. A locale key stored by updateLocale makes surface creation and observer registration
 * return early when the context resolves to a different key. The dpi last sent to the native side
 * is static and shared by all instances.
 */
package com.norbetra.antiradar;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.UIHelper;

import unnamed.DisplayType;
import unnamed.MainThreadHandler;
import unnamed.ThemeAttrResolver;

public class MainMap {

    @SuppressWarnings("unused")
    public interface MapRenderObserver {
        void onRenderCreated();
        void onRenderRestored();
        default @Keep
        void onRenderInitFinished() { }
    }

    /**
     * Told when the native side fails to create the render or attach a surface; with none set,
     * those failures are not reported.
     */
    public interface CallbackUnsupported {
        public void report();
    }

    private CallbackUnsupported mCallbackUnsupported = null;
    private final DisplayType displayType;

    /**
     * True from a successful attach in onSurfaceCreated until the next detach; onSurfaceResized
     * and both detach methods do nothing while it is false.
     */
    private boolean mSurfaceAttached = false;
    /**
     * Null until updateLocale runs, and while null the locale check never blocks anything.
     */
    private String localeKey;
    /**
     * Set together with mSurfaceAttached on creation; detachSurfaceForPause needs both flags,
     * while detachSurface checks and clears only the attached one.
     */
    private boolean mSurfaceReady = false;

    /**
     * Set on reattach to an existing render so the next onSurfaceResized sends the size even for a
     * restored surface; cleared once it has.
     */
    private boolean mRenderPending = false;

    /**
     * Passed to nativeCreateRender as its isDark argument on first creation.
     */
    private boolean mApplyRenderFlag = false;

    /**
     * Static, so shared across instances: the dpi last handed to the native render. It stays 0
     * until a create or a dpi update sets it, so any real dpi compared on the recreation path
     * counts as a change.
     */
    private static int dpi = 0;

    private MapRenderObserver renderObserver;


    /**
     * The constructor calls init(false), so the render flag starts off; call init(true) before the
     * first surface for isDark to be true on creation.
     */
    public MainMap(DisplayType displayType) {
        this.displayType = displayType;
        init(false);
    }

    //////////////////////////
    // RENDER

    static native boolean nativeCreateRender(Surface surface, int width, int height, int pixelDensity, boolean isAntialiasing, boolean isDark, boolean is_GPS_navigation);
    private static native void nativeUpdateDpi(int dpi);
    private static native boolean nativeAttachSurface(final Surface surface);
    static native boolean nativeToggle2d3d();
    private static native void nativeOnTouch(int eventType, double newX, double newY, double oldX, double oldY);
    private static native void nativeOnPinchTouch(int eventType, double oldX1, double oldY1, double oldX2, double oldY2, double newX1, double newY1, double newX2, double newY2);

    public static native void nativeSetWarmColors(boolean isDark, boolean applyForMarkers);
    public static native void nativeSetContrastColors(boolean isDark, boolean applyForMarkers);

    public static native boolean nativeIsWarmColors();
    public static native boolean nativeIsContrastColors();
    public void onTick() {
    }

    /*
    MAPS
     */
    private static native void nativeClearViewPort();
    public static native void nativeAddCardPageActivationObserver( @NonNull NavigationEngine.CardPageActivationObserver observer);
    public static native void nativeRemoveCardPageActivationObserver( @NonNull NavigationEngine.CardPageActivationObserver observer);
    public static native void nativeSetViewPortSurface(int left, int top, int right, int bottom, boolean enabled);

    public static native void nativeSetRenderInitFinishedObserver( @NonNull MapRenderObserver observer);
    private static native void nativeInvalidateVelocityProcs(int mask);
    public static native void nativeSurfaceChanged(int width, int height);
    public static native void nativeMoveToEarth();
    public static native CapturedObject nativeOnLongTap(double xp, double yp);

    private static native void nativeDetachSurface(final boolean is_active);

    private static native void nativeScaleMapBy(final double scale);
    public static native void nativeScaleMapLoop(final double scale);
    public static native boolean nativeScaleMapLoopStart();
    public static native void nativeScaleMapLoopStop();


    private static native boolean nativeSmoothProc();
    private static native void nativeHeadingProc();
    private static native boolean nativeVelocityMoveProc();
    private static native boolean nativeVelocityScaleProc();


    /**
     * Creates the render without a surface, using the saved screen metrics.
     */
    public static boolean createRenderFromSettings() {
        // Antialiasing, dark and GPS flags are all false here, and the size and dpi are those
        // saved by the last successful first-time onSurfaceCreated.
        return nativeCreateRender(null, Setting.getRenderWidth(), Setting.getRenderHeight(), Setting.getRenderDpi(), false, false, false);
    }

    /**
     * True once a render exists; without one it is created from the saved screen metrics.
     */
    public static boolean isReady() {
        // Because of the short-circuit, creation from settings runs only when no render exists, so
        // this check can create one as a side effect; false means that creation failed.
        return NavigationEngine.nativeIsRenderCreated() || createRenderFromSettings();
    }

    // LIFECYCLE
    public void detachSurface() {
        // The guard keeps a repeated call from detaching twice; this path always passes true as
        // is_active, unlike the pause path.
        if(!mSurfaceAttached) return;
        nativeDetachSurface(true);
        mSurfaceAttached = false;
    }

    public void detachSurfaceForPause(boolean condition1, boolean condition2) {
        // Detaches only when condition2 is set and the surface is both attached and ready. The
        // native flag is the inverse of condition1: (false, true) sends true, (true, true) sends
        // false, and condition2 false does nothing.
        if(condition2 && mSurfaceAttached && mSurfaceReady) {
            nativeDetachSurface(!condition1);
            mSurfaceAttached = false;
            mSurfaceReady = false;
        }
    }

    public static void zoomInByStep() {
        // Fixed step of 1.5; only the sign differs between zooming in and out, and scaleMapBy
        // accepts any other amount.
        nativeScaleMapBy(1.5);
    }

    public static void zoomOutByStep() {
        nativeScaleMapBy(-1.5);
    }
    public static void toggle2d3dMode() {
        nativeToggle2d3d();
    }

    public static native void nativeZoomIn();
    public static native void nativeZoomOut();

    public void processSmooth() {
        nativeSmoothProc();
    }

    public void processHeading() {
        nativeHeadingProc();
    }

    public boolean runVelocityMove() {
        return nativeVelocityMoveProc();
    }

    public boolean runVelocityScale() {
        return nativeVelocityScaleProc();
    }

    public void setUnsupportedCallback(CallbackUnsupported callback) {
        mCallbackUnsupported = callback;
    }

    public void setRenderObserver(MapRenderObserver observer) {
        this.renderObserver = observer;
    }

    public boolean attachSurface(Surface surface) {
        // Forwards straight to native without touching the attached or ready flags;
        // onSurfaceCreated sets those itself after a true result.
        return nativeAttachSurface(surface);
    }

    public boolean isSurfaceAttached() {
        return mSurfaceAttached;
    }

    public void tapAt(float x, float y) {
        // A tap is sent as event type 0 and then type 2 at the same point, with zero old
        // coordinates.
        nativeOnTouch(0, x, y, 0, 0);
        nativeOnTouch(2, x, y, 0, 0);
    }

    // View event handlers

    /**
     * Stores the render flag and resets the gesture state.
     * @param applyMapRenderMode flag passed to the render on creation
     */
    public void init(boolean applyMapRenderMode) {
        mApplyRenderFlag = applyMapRenderMode;

        // Chained assignment zeroes both pointer counts and the first pointer's down position.
        mGesturePointer1DownCount = mGesturePointer2DownCount = 0;
        mGesturePointer1DownX = mGesturePointer1DownY = 0;
    }

    public void invalidateVelocity(int mask) {
        nativeInvalidateVelocityProcs(mask);
    }

    public void onLongTap(double xp, double yp) {
        nativeOnLongTap(xp, yp);
    }

    public void updateLocale(Context context) {
        localeKey = ThemeAttrResolver.resolveKey(context);
        // The new key is stored before the native invalidation with mask 0, so later surface and
        // observer calls compare against it.
        nativeInvalidateVelocityProcs(0);
    }

    public void onPinchTouch(int eventType, double oldX1, double oldY1, double oldX2, double oldY2, double newX1, double newY1, double newX2, double newY2) {
        nativeOnPinchTouch(eventType, oldX1, oldY1, oldX2, oldY2, newX1, newY1, newX2, newY2);
    }

    public void onTouch(int eventType, double newX, double newY, double oldX, double oldY) {
        nativeOnTouch(eventType, newX, newY, oldX, oldY);
    }


    public void scaleMapBy(final double scale) {
        nativeScaleMapBy(scale);
    }

    public void onDrag(float x, float y) {
        // A drag is replayed as three events: type 0 at the origin, type 1 with the offset
        // negated, then type 2 at the origin. Dragging by (10, -4) sends (-10, 4).
        nativeOnTouch(0, 0, 0, 0, 0);
        nativeOnTouch(1, x * -1, y * -1, 0, 0);
        nativeOnTouch(2, 0, 0, 0, 0);
    }

    public void setViewPort(int left, int top, int right, int bottom, boolean enabled) { nativeSetViewPortSurface(left, top, right, bottom, enabled);}

    public static void onScrollEnd(float xa, float ya, float xb, boolean isStartedOnVehicle) {
    }

    public void applyRenderObserver(Context context) {
        // Returns without registering when the context's key differs from the stored one; with no
        // key stored, it always registers.
        if(isLocaleChanged(context)) return;
        nativeSetRenderInitFinishedObserver(renderObserver);
    }

    public void clearRenderObserver() {
        // Registers null in place of the observer.
        nativeSetRenderInitFinishedObserver(null);
    }

    public void onSurfaceResized(Context context, Surface surface, Rect visibleProportions, boolean surfaceRestored) {
        // Nothing is resized before a surface has been attached.
        if(!mSurfaceAttached) return;

        // Sends the size on a normal resize, or on a restore that follows a reattach; a restore
        // with nothing pending is skipped. After the recreation branch of onSurfaceCreated, the
        // first restored resize still reaches nativeSurfaceChanged and later ones do not.
        if(!surfaceRestored || mRenderPending) {

            // Only the visible rectangle's width and height are sent, not its offset.
            nativeSurfaceChanged((int) visibleProportions.width(), (int) visibleProportions.height());
            mRenderPending = false;

            if (renderObserver != null) {
                renderObserver.onRenderCreated();
            }
        }
    }

    public void onSurfaceCreated(Context context, final Surface surface, Rect visibleProportions, int dpi) {
        // A different locale key stops creation entirely and leaves all flags as they were.
        if(isLocaleChanged(context)) return;

        // recreation
        if(NavigationEngine.nativeIsRenderInited()) {
            nativeClearViewPort();
            if(MainMap.dpi != dpi) {
                nativeUpdateDpi(dpi);
                MainMap.dpi = dpi;
            }
            // On attach failure the flags stay unchanged and the unsupported callback is told if
            // one is set; both branches return.
            if(!attachSurface(surface)) {
                if(mCallbackUnsupported != null) {
                    mCallbackUnsupported.report();
                    return;
                }
                return;
            }

            mSurfaceAttached = true;
            mSurfaceReady = true;
            // No size is sent here; the pending flag lets the next onSurfaceResized send it even
            // when the surface counts as restored.
            mRenderPending = true;
        } else { // initial map creation

            // Metrics come from the default display; if the window service is unavailable, width
            // and height stay 0 from the fresh DisplayMetrics.
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                display.getMetrics(displayMetrics);
            }
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            int effectiveHeight = height;
            // When height exceeds width, the navigation bar height is added: a 1080 by 2220 screen
            // with a 126 px bar gives a render height of 2346. Otherwise the raw height is used.
            if(height > width) effectiveHeight += UIHelper.getNavigationBarHeight(context);

            // Read before the render is created; it decides below whether location analysis is
            // started after a successful create.
            boolean startup = StartActivity.isFirstStart();

            // On failure nothing is saved and the flags stay false; without a callback the method
            // simply ends.
            if(nativeCreateRender(surface, width, effectiveHeight, dpi, false, mApplyRenderFlag, false) == false) {
                if(mCallbackUnsupported != null) {
                    mCallbackUnsupported.report();
                    return;
                }
            }
            else {
                // These saved values are what createRenderFromSettings uses later to build a
                // render without a surface.
                Setting.setRenderWidth(width);
                Setting.setRenderHeight(effectiveHeight);
                Setting.setRenderDpi(dpi);
                MainMap.dpi = dpi;

                if (startup) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LocationAnalyzer.INSTANCE.start();
                        }
                    });
                }

                mSurfaceAttached = true;
                mSurfaceReady = true;
                // A fresh render has no pending resize, because the observer is notified directly
                // below.
                mRenderPending = false;

                // Moving the view to the earth is scheduled with a delay of 500 rather than done
                // inside surface creation.
                MainThreadHandler.postDelayed(MainMap::nativeMoveToEarth, 500);

                if(renderObserver != null) {
                    renderObserver.onRenderCreated();

                }
            }
        }
    }

    private boolean isLocaleChanged(Context context) {
        // With no key stored, no change can be detected, so callers go ahead.
        if(localeKey == null) return false;
        return !localeKey.equals(ThemeAttrResolver.resolveKey(context));
    }

    // Current touch state
    private int mGesturePointer1DownCount = 0;
    private int mGesturePointer2DownCount = 0;
    private int mGesturePointer1DownX = 0;
    private int mGesturePointer1DownY = 0;
}
