/*
 * Defers KeyboardHelper.focusInput on one view until run, for example when posted to a handler.
 */
package com.norbetra.antiradar.util;

import android.view.View;

class InputFocusRunnable implements Runnable {
	final View input;

	InputFocusRunnable(View input) {
		this.input = input;
	}

	@Override
	public void run() {
		KeyboardHelper.focusInput(input);
	}
}
