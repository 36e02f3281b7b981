/*
 * Action strings that tag intents for the main screen, previous, play and next controls, starting
 * and stopping foreground mode, init and restart. Interface fields are implicitly public, static
 * and final, so none can be reassigned.
 */
package com.norbetra.antiradar;

public interface AppDefines$ACTION {
    public static String MAIN_ACTION = "com.norbetra.antiradar.action.main";
    public static String PREV_ACTION = "com.norbetra.antiradar.action.prev";
    public static String PLAY_ACTION = "com.norbetra.antiradar.action.play";
    public static String NEXT_ACTION = "com.norbetra.antiradar.action.next";
    public static String STARTFOREGROUND_ACTION = "com.norbetra.antiradar.action.startforeground";
    public static String STOPFOREGROUND_ACTION = "com.norbetra.antiradar.action.stopforeground";
    public static String INIT_ACTION = "com.norbetra.antiradar.action.init";
    /**
     * Unlike the others this value sits under a service segment, so it does not share the action
     * prefix above.
     */
    public static String RESTART_ACTION = "com.norbetra.antiradar.service.restartAction";
}
