/*
 * Shows hazard warnings as an activity over the lock screen. onCreate makes the window show when
 * locked and wake the screen, then picks the notification view from the lock screen style setting.
 * Each onResume posts registerUpdates, which may first start the core and then adds a state
 * listener; its updates drop hidden hazards before feeding the notifications. A touch release, the
 * back key or the user leaving the screen closes it through finishLockedScreen, which records the
 * close in MainService. onDestroy posts the unregistering and releases the notifications.
 */
package com.norbetra.antiradar.service;

import android.app.KeyguardManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.norbetra.antiradar.MainMap;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.RadarDetectorState;
import com.norbetra.antiradar.core.SeqScheme;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.service.notifications.BackgroundNotifications;
import com.norbetra.antiradar.service.notifications.StaticNotifications;
import com.norbetra.antiradar.service.notifications.TransformNotifications;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;

import java.util.ArrayList;
import java.util.List;

import unnamed.MainThreadHandler;
import unnamed.StateListener;

/**
 * Locked screen user interface
 */
public class OnLockedScreenActivity extends AppCompatActivity {

	private final StateListener stateListener =
		(speedometerState, radarDetectorState, hazards, seqSchemes) ->
			OnLockedScreenActivity.this.onStateUpdated(
				speedometerState, radarDetectorState, hazards, seqSchemes
			);

	/**
	 * Once the MainService flag is set, later calls return early, so a back press after a touch
	 * does not record a second close time or finish twice.
	 */
	private void finishLockedScreen() {
		if (MainService.isLockedScreenClosed())
			return;

		MainService.setLockedScreenClosed(true);
		MainService.setLockedScreenClosedTime(System.currentTimeMillis());
		OnLockedScreenActivity.this.finish();
	}

	private void onStateUpdated(
			SpeedometerState speedometerState,
			RadarDetectorState radarDetectorState,
			HazardState[] hazards,
			SeqScheme[] seqSchemes
	) {
		// Updates are dropped while the core is not initialized, while the app is in the
		// background, or after onDestroy has released the notifications.
		NavApplication navApplication = NavApplication.get();
		if (!navApplication.isCoreInitialized())
			return;

		if (NavApplication.backgroundTracker().isInBackground())
			return;

		if (notifications == null)
			return;

		// apply filter for hidden hazards
		List<HazardState> filtered = new ArrayList<>();
		if (hazards != null) {
			for (HazardState hazard : hazards) {
				if (!hazard.hidden)
					filtered.add(hazard);
			}
		}

		notifications.update(speedometerState, filtered, seqSchemes,
			radarDetectorState.getLegalExcess(), radarDetectorState.getLegalSafeExcess());
		notifications.onResume();
	}

	private void unregisterUpdates() {
		MainServiceTrigger.removeStateListener(stateListener);
	}

	private void registerUpdates() {
		NavApplication navApplication = NavApplication.get();
		// If starting the platform and core fails, or the map is not ready, no listener is added,
		// so no updates arrive until a later onResume tries again. Location analysis is started
		// only when the core was started here.
		if (!navApplication.isCoreInitialized()) {
			if (!navApplication.initPlatformAndCore())
				return;

			if (!MainMap.isReady())
				return;

			LocationAnalyzer.INSTANCE.startAnalysis();
		}

		MainServiceTrigger.addStateListener(stateListener);
	}

	private void onResumeCleanup() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishLockedScreen();
	}

	public static boolean isVisible = false;

	public static long lastLaunchTime = 0;
	private BackgroundNotifications notifications = null;
	private boolean leaveGuard;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation changes within 2000 ms of lastLaunchTime are ignored. For example, with
		// lastLaunchTime at 10000, a change at 11500 is ignored, while one at 12000 or later
		// finishes the activity.
		if (lastLaunchTime + 2000 <= System.currentTimeMillis())
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
				newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				finish();
			}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps onUserLeaveHint from closing the screen until clearLeaveGuard runs, 1000 ms after
		// onResume.
		leaveGuard = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			if (Setting.isShowWhenLocked())
				setShowWhenLocked(true);

			setTurnScreenOn(true);
		}

		// This test also holds on every version the previous block covers, so there
		// setShowWhenLocked(true) is applied whatever the setting, and the keyguard is asked to
		// dismiss. Older versions use window flags instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
			KeyguardManager keyguardManager = (KeyguardManager)
				NavApplication.get().getSystemService(KEYGUARD_SERVICE);

			keyguardManager.requestDismissKeyguard(this, null);
			setShowWhenLocked(true);
		}
		else {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		if (Setting.getLockScreenStyle() == 0) {
			notifications = new TransformNotifications(OnLockedScreenActivity.this);
		}
		else if (Setting.getLockScreenStyle() == 1) {
			notifications = new StaticNotifications(OnLockedScreenActivity.this);
		}
		notifications.registerFinishReceiver();

		if (!Setting.useSystemNavigationBar())
			getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Posted, so the listener is removed on the main thread after onDestroy has returned.
		MainThreadHandler.post(this::unregisterUpdates);

		isVisible = false;

		if (notifications != null) {
			notifications.release();
			notifications = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SystemHelper.setKeepScreenOn(true, getWindow());

		MainThreadHandler.post(this::registerUpdates);
		onResumeCleanup();

		MainThreadHandler.postDelayed(this::clearLeaveGuard, 1000);
	}

	private void clearLeaveGuard(){
		leaveGuard = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release of a touch closes the screen and consumes the event; every other action
		// returns false.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finishLockedScreen();
			return true;
		}
		return false;
	}

	@Override
	public void onUserLeaveHint() {
		if (leaveGuard)
			return;

		finishLockedScreen();
	}
}
