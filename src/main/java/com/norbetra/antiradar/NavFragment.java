package com.norbetra.antiradar;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.core.MapAddress;
import com.norbetra.antiradar.core.MapObject;

import unnamed.DisplayType;

/**
 * The map on the device screen: a surface the native render draws on, owned through a MainMap.
 * Touches reach it through onTouch; a long press asks the engine what is under the finger and
 * hands it to the host's PointViewListener. While a surface is attached, a frame callback drives the
 * render's smooth moves, unless ignoreTimes is set.
 */
public class NavFragment extends Fragment implements SurfaceHolder.Callback, MainMap.MapRenderObserver {

    /**
     * The host is told when the render exists and when it comes back with a new surface.
     */
    public interface MapRenderObserver {
        void onRenderCreate();

        void onRenderRestore();

        void onNavigationModeChanged(int navigationMode);
    }

    /**
     * Shows and hides the popup of a long-tapped point. The coordinates are screen pixels.
     */
    public interface PointViewListener {
        void onLongTap(String address, double screenX, double screenY, int mode, boolean blocked, MapObject mapObject);

        void hidePointView();

        FragmentActivity getActivity();
    }

    private static final int TOUCH_DOWN = 0;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_UP = 2;

    /**
     * While set, the frame callback skips the render's smooth moves.
     */
    public boolean ignoreTimes;

    private final MainMap map = new MainMap(DisplayType.Device);
    @Nullable
    private SurfaceView surfaceView;
    private GestureDetector gestureDetector;
    private boolean renderCreated;
    private boolean surfaceJustCreated;
    private boolean frameCallbackPosted;
    private float lastX1, lastY1, lastX2, lastY2;

    /**
     * Creates the render without a surface, from the saved screen metrics.
     */
    public static boolean createRender() {
        return MainMap.createRenderFromSettings();
    }

    /**
     * Switches the map between 2D and 3D; true when it is 3D now.
     */
    public static boolean nativeToggle2d3d() {
        return MainMap.nativeToggle2d3d();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        map.updateLocale(requireContext());
        map.setRenderObserver(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        surfaceView = new SurfaceView(inflater.getContext());
        surfaceView.getHolder().addCallback(this);
        gestureDetector = new GestureDetector(inflater.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                onLongTap(e.getX(), e.getY());
            }
        });
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        map.applyRenderObserver(requireContext());
        postFrameCallback();
    }

    @Override
    public void onPause() {
        super.onPause();
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        frameCallbackPosted = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
            surfaceView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        map.clearRenderObserver();
    }

    public boolean isContextCreated() {
        return map.isSurfaceAttached();
    }

    /**
     * Lets the render go, so that a new fragment can create it again.
     */
    public void destroyContext() {
        map.clearRenderObserver();
        map.detachSurface();
    }

    //////////////////////////
    // SURFACE

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        final Rect frame = holder.getSurfaceFrame();
        map.onSurfaceCreated(requireContext(), holder.getSurface(), frame,
                getResources().getDisplayMetrics().densityDpi);
        surfaceJustCreated = true;
        postFrameCallback();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // The first change after creation carries the size the render was just created or
        // reattached with.
        map.onSurfaceResized(requireContext(), holder.getSurface(), new Rect(0, 0, width, height), surfaceJustCreated);
        surfaceJustCreated = false;
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        map.detachSurface();
    }

    //////////////////////////
    // RENDER

    @Override
    public void onRenderCreated() {
        final MapRenderObserver observer = getRenderObserver();
        if (observer == null) {
            return;
        }
        if (!renderCreated) {
            renderCreated = true;
            observer.onRenderCreate();
        } else {
            observer.onRenderRestore();
        }
    }

    @Override
    public void onRenderRestored() {
        final MapRenderObserver observer = getRenderObserver();
        if (observer != null) {
            observer.onRenderRestore();
        }
    }

    @Nullable
    private MapRenderObserver getRenderObserver() {
        return getActivity() instanceof MapRenderObserver ? (MapRenderObserver) getActivity() : null;
    }

    @Nullable
    private PointViewListener getPointViewListener() {
        return getActivity() instanceof PointViewListener ? (PointViewListener) getActivity() : null;
    }

    private void postFrameCallback() {
        if (!frameCallbackPosted) {
            frameCallbackPosted = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            frameCallbackPosted = false;
            if (!ignoreTimes && map.isSurfaceAttached()) {
                map.processSmooth();
                map.processHeading();
                map.runVelocityMove();
                map.runVelocityScale();
            }
            if (isResumed() && map.isSurfaceAttached()) {
                postFrameCallback();
            }
        }
    };

    //////////////////////////
    // TOUCH

    /**
     * One finger moves the map, two fingers pinch it; a long press shows the point under it.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        final int action = event.getActionMasked();
        if (event.getPointerCount() >= 2) {
            final float x1 = event.getX(0), y1 = event.getY(0);
            final float x2 = event.getX(1), y2 = event.getY(1);
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    map.onPinchTouch(TOUCH_DOWN, x1, y1, x2, y2, x1, y1, x2, y2);
                    break;
                case MotionEvent.ACTION_MOVE:
                    map.onPinchTouch(TOUCH_MOVE, lastX1, lastY1, lastX2, lastY2, x1, y1, x2, y2);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    map.onPinchTouch(TOUCH_UP, lastX1, lastY1, lastX2, lastY2, x1, y1, x2, y2);
                    // The finger left on the screen goes on moving the map from where it is.
                    final int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastX1 = event.getX(remaining);
                    lastY1 = event.getY(remaining);
                    map.onTouch(TOUCH_DOWN, lastX1, lastY1, lastX1, lastY1);
                    return true;
                default:
                    break;
            }
            lastX1 = x1;
            lastY1 = y1;
            lastX2 = x2;
            lastY2 = y2;
            return true;
        }

        final float x = event.getX(), y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                final PointViewListener listener = getPointViewListener();
                if (listener != null) {
                    listener.hidePointView();
                }
                map.onTouch(TOUCH_DOWN, x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                map.onTouch(TOUCH_MOVE, x, y, lastX1, lastY1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                map.onTouch(TOUCH_UP, x, y, lastX1, lastY1);
                break;
            default:
                break;
        }
        lastX1 = x;
        lastY1 = y;
        return true;
    }

    private void onLongTap(float x, float y) {
        final PointViewListener listener = getPointViewListener();
        if (listener == null) {
            return;
        }
        final CapturedObject captured = MainMap.nativeOnLongTap(x, y);
        if (captured == null) {
            return;
        }
        String address = "";
        final MapAddress mapAddress = NavigationEngine.nativeGeocodePoint(captured.getLon(), captured.getLat());
        if (mapAddress != null && mapAddress.getFullAddress() != null) {
            address = mapAddress.getFullAddress();
        }
        listener.onLongTap(address, x, y, captured.getCaptureType(), false, captured.getObject());
    }
}
