/*
 * Drives the panel that offers a suggested route. AppProfile reports route changes through a
 * callback, which stores the route and redraws the panel. The panel's button then either restores
 * a saved route or starts the suggested one, showing a spinner until the request ends. The
 * callback is attached by startRouteTracking and detached by stopRouteTracking, so updates arrive
 * only between those calls. As a left animation track listener, the class also slides the panel
 * sideways through its left margin.
 */
package com.norbetra.antiradar.profile.model;

import android.graphics.LightingColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.UIHelper;

import com.norbetra.antiradar.util.DistanceFormatter;
import unnamed.MainThreadHandler;
import unnamed.ProfileRoute;
import unnamed.ThemeAttrResolver;

public class SuggestNewRoute implements MainActivity.LeftAnimationTrackListener {

	private final TextView fromView;
	private final TextView toView;

	private final TextView startView;
	private final TextView finishView;
	private final TextView titleView;
	private final TextView distanceView;
	private final Button button;
	private final ProgressBar progressBar;
	private final MainActivity activity;
	private final View frame;
	private ProfileRoute route;
	/**
	 * The field is replaced before redrawing because both updateRouteViews and the button handler
	 * read it.
	 */
	private final AppProfile.ProfileRouteCallback routeCallback =
		new AppProfile.ProfileRouteCallback(){
			@Override
			public void onStatusChanged(ProfileRoute route) {
				SuggestNewRoute.this.route = route;
				updateRouteViews();
			}
		};

	public SuggestNewRoute(MainActivity activity) {

		this.activity = activity;
		this.frame = activity.findViewById(R.id.suggested_new_route);

		fromView = frame.findViewById(R.id.new_route_from);
		toView = frame.findViewById(R.id.new_route_to);

		startView = frame.findViewById(R.id.new_route_start);
		finishView = frame.findViewById(R.id.new_route_finish);
		titleView = frame.findViewById(R.id.new_route_title);
		distanceView = frame.findViewById(R.id.new_route_distance);

		View controlFrame = frame.findViewById(R.id.new_route_controls_frame);

		Button cancelButton = frame.findViewById(R.id.new_route_button_cancel);
		// Hides the panel only and keeps the route, so the next route callback can make the panel
		// visible again.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIHelper.hideView(frame);
			}
		});

		progressBar = controlFrame.findViewById(R.id.new_route_progress);
		// A LightingColorFilter with add 0 multiplies the spinner's colours by the theme's
		// secondary menu text colour. The spinner starts hidden until a request is in flight.
		progressBar.getIndeterminateDrawable().setColorFilter(
			new LightingColorFilter(ThemeAttrResolver.getColor(progressBar.getContext(), R.attr.textMenuSecondary), 0));
		UIHelper.hideView(progressBar);

		button = controlFrame.findViewById(R.id.new_route_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the route last delivered by the callback; the panel is made visible only
				// when that route is non-null.
				if (route.isSaved()) {
					AppProfile.INSTANCE.restoreRoute();
				}
				else {
					// Clears the label so the spinner shows alone; resetButton restores the label
					// whether the request fails or succeeds.
					button.setText("");
					UIHelper.showView(progressBar);
					AppProfile.INSTANCE.startSuggestedRoute(
						new AuthService.OnInvokeObserver() {
							@Override
							public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
								resetButton();
							}

							@Override
							public void onInvokeSuccess() {
								resetButton();
							}
						});
				}
			}
		});
	}

	public void startRouteTracking(){
		AppProfile.INSTANCE.setRouteCallback(routeCallback);
	}

	public void stopRouteTracking(){
		AppProfile.INSTANCE.setRouteCallback(null);
	}

	private void resetButton(){
		// Posted so the label and spinner change on the main thread, whichever thread delivers the
		// invoke result.
		MainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				button.setText(activity.getString(R.string.route_go));
				UIHelper.hideView(progressBar);
			}
		});
	}

	private void updateRouteViews(){
		// With a null route, only the panel's visibility changes, to hidden; the child views and
		// button keep what they last showed.
		boolean suggestionEnabled = route != null;
		if (suggestionEnabled) {
			boolean restore = route.isSaved();
			// A saved route shows just its number in the title; an unsaved one shows start, finish
			// and distance instead.
			if (restore) {
				UIHelper.hideView(toView);
				UIHelper.hideView(fromView);
				UIHelper.hideView(distanceView);

				UIHelper.hideView(startView);
				UIHelper.hideView(finishView);

				UIHelper.showView(titleView);
				titleView.setText(activity.getString(R.string.route_number,
					String.valueOf(route.getNumber())));
			}
			else {
				UIHelper.showView(toView);
				UIHelper.showView(fromView);
				UIHelper.showView(distanceView);

				UIHelper.showView(startView);
				UIHelper.showView(finishView);

				UIHelper.hideView(titleView);

				// getDistance is divided by 1000 to get kilometres, so 12500 gives 12.5, which
				// passes through kmToMiles before being formatted with a unit.
				double dstKm = route.getDistance() / 1000.0;
				distanceView.setText(DistanceFormatter.formatDistanceWithUnit(activity,
					DistanceFormatter.kmToMiles(dstKm), true));
				startView.setText(route.getStartName());
				finishView.setText(route.getFinishName());
			}

			if (restore) {
				button.setText(activity.getString(R.string.route_restore));
			}
			else{
				button.setText(activity.getString(R.string.route_go));
			}
		}

		UIHelper.setVisible(suggestionEnabled, frame);
	}

	@Override
	public void onTrackStarted(boolean toLeft) {
	}

	@Override
	public void onTrackFinished(boolean toLeft) {
	}

	@Override
	public void onTrackLeftAnimation(float pixels) {
		// The frame must have MarginLayoutParams or the cast fails. The offset is truncated, so
		// 37.8 pixels becomes a 37 pixel left margin, and setLayoutParams is what makes the new
		// margin get laid out.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)frame.getLayoutParams();
		params.leftMargin = (int)pixels;
		frame.setLayoutParams(params);
	}
}
