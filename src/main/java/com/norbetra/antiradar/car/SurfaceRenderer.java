/*
 * Connects the car host's surface callbacks to a MainMap set up for the car display. The
 * constructor registers it with the host. When a surface arrives, the map draws on it at full
 * size; visible-area changes resize the map only while a surface is held, and destroying the
 * surface detaches it. Pan gestures become drags, and pinches become single zoom steps.
 */
package com.norbetra.antiradar.car;

import android.graphics.Rect;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.car.app.AppManager;
import androidx.car.app.CarContext;
import androidx.car.app.SurfaceCallback;
import androidx.car.app.SurfaceContainer;

import com.norbetra.antiradar.MainMap;

import unnamed.DisplayType;

/**
 * Draws the engine's map on the surface the car host gives, and passes the host's pan and zoom
 * gestures on to it.
 */
public class SurfaceRenderer implements SurfaceCallback {

    private final CarContext carContext;
    private final MainMap mainMap = new MainMap(DisplayType.Car);
    private Surface surface;
    /**
     * Starts empty; a new surface replaces it with the surface's full size.
     */
    private Rect visibleArea = new Rect();

    public SurfaceRenderer(@NonNull CarContext carContext) {
        this.carContext = carContext;
        carContext.getCarService(AppManager.class).setSurfaceCallback(this);
    }

    @Override
    public void onSurfaceAvailable(@NonNull SurfaceContainer surfaceContainer) {
        surface = surfaceContainer.getSurface();
        // A container can hold no surface; nothing is drawn until the next callback brings one.
        if (surface == null) {
            return;
        }
        visibleArea = new Rect(0, 0, surfaceContainer.getWidth(), surfaceContainer.getHeight());
        mainMap.onSurfaceCreated(carContext, surface, visibleArea, surfaceContainer.getDpi());
        // A resize follows the creation so the map sizes itself to the full surface.
        mainMap.onSurfaceResized(carContext, surface, visibleArea, false);
    }

    @Override
    public void onVisibleAreaChanged(@NonNull Rect visibleArea) {
        this.visibleArea = visibleArea;
        // Without a surface the new area is only stored.
        if (surface != null) {
            mainMap.onSurfaceResized(carContext, surface, visibleArea, false);
        }
    }

    @Override
    public void onSurfaceDestroyed(@NonNull SurfaceContainer surfaceContainer) {
        mainMap.detachSurface();
        surface = null;
    }

    @Override
    public void onScroll(float distanceX, float distanceY) {
        mainMap.onDrag(distanceX, distanceY);
    }

    @Override
    public void onScale(float focusX, float focusY, float scaleFactor) {
        // Only the direction counts: 1.05 or 2.0 both zoom in one step, exactly 1.0 does nothing,
        // and the focus point is ignored.
        if (scaleFactor > 1f) {
            MainMap.zoomInByStep();
        } else if (scaleFactor < 1f) {
            MainMap.zoomOutByStep();
        }
    }
}
