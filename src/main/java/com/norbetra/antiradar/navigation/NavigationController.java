/*
 * Exposes one shared instance whose navigation status comes from the state field. isNavigating and
 * isPreparing compare that field against the private State enum, and the object hooks and alert
 * queries have empty bodies or return false.
 */
package com.norbetra.antiradar.navigation;

import com.norbetra.antiradar.core.MapObject;

public class NavigationController {

    private static final NavigationController instance = new NavigationController();

    private boolean ready = true;
    /**
     * Starts null, so isNavigating and isPreparing both return false until code in this package
     * assigns a State.
     */
    State state;

    public static NavigationController getInstance() {
        return instance;
    }

    public void onObjectDetected(MapObject object)
    {

    }

    public boolean isNavigating()
    {
        return state == State.NAVIGATION;
    }

    public boolean isPreparing()
    {
        return state == State.PREPARE;
    }

    public boolean isObjectAlerting(MapObject object)
    {
        return false;
    }

    public boolean isAlerting()
    {
        return false;
    }

    public enum BuildState {
        NONE,
        BUILDING,
        BUILT,
        ERROR
    }
    private enum State
    {
        NONE,
        PREPARE,
        NAVIGATION
    }

    public void onObjectPassed(MapObject object)
    {

    }

}
