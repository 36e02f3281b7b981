package com.norbetra.antiradar;

import com.norbetra.antiradar.core.RouteState;

/**
 * Java side of the native route engine. Like MainMap, it only declares the natives.
 */
public class RouteEngine {

    /**
     * One step of a route built outside the engine and handed to it whole.
     */
    public static class InnerRouteStep {
        public double[] lon;
        public double[] lat;
        public double distance;
        public double time;
        public String streetName;
        public int turnType;
        public int roundaboutExit;
        public int destinationStop;
    }

    public static native void nativeApplyExternalRoute(InnerRouteStep[] steps);
    public static native void nativeCancelRoute();
    public static native boolean nativeIsRouteActive();
    /**
     * Returns null while no route is active.
     */
    public static native RouteState nativeGetRouteState();
}
