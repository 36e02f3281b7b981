/*
 * Intent action names kept as shared constants; each starts with the package name, which keeps
 * them apart from other apps' actions.
 */
package com.norbetra.antiradar.util;

public interface Defines$ACTION {
	String MAIN_ACTION = "com.norbetra.antiradar.action.main";
	String INIT_ACTION = "com.norbetra.antiradar.action.init";
	String PREV_ACTION = "com.norbetra.antiradar.action.prev";
	String PLAY_ACTION = "com.norbetra.antiradar.action.play";
	String NEXT_ACTION = "com.norbetra.antiradar.action.next";
	String STARTFOREGROUND_ACTION = "com.norbetra.antiradar.action.startforeground";
	String STOPFOREGROUND_ACTION = "com.norbetra.antiradar.action.stopforeground";
	/**
	 * Unlike the others, this one uses a service segment and a camel-case suffix, so any matching
	 * must use this exact value.
	 */
	String RESTART_ACTION = "com.norbetra.antiradar.service.restartAction";
}
