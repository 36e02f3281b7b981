/*
 * Fills the route guidance panel from the native route state. update fetches a RouteState and,
 * when there is one, applies in turn the simple-nav row visibility, the day or night theme, the
 * current and next turn, the remaining time and the total distance. The panel remembers the
 * simple-nav and night flags it last applied, so backgrounds, colors and row visibility are only
 * touched when those flags change. Remaining time is shown as hours and minutes, or as an arrival
 * clock time when showRemainingTime is false.
 */
package com.norbetra.antiradar.display;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RouteEngine;
import com.norbetra.antiradar.core.RouteState;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RouteInfoPanel implements View.OnClickListener {

	private final View panelRoot;
	private final View topRow;
	private final ImageView turnIcon;
	private final TextView distanceText;
	private final TextView roundaboutExitText;
	private final View nextTurnRow;
	private final ImageView nextTurnIcon;
	private final TextView nextDistanceText;
	private final View timeRow;
	private final TextView clockText;
	private final TextView hoursLabel;
	private final TextView minutesText;
	private final TextView minutesLabel;
	private final View totalRow;
	private final TextView totalDistanceText;
	private final TextView totalDistanceUnitText;

	/**
	 * Last applied flags. Both start false, so a first update in day theme and full navigation
	 * leaves the layout's own backgrounds, colors and row visibility in place.
	 */
	private boolean nightTheme;
	private boolean simpleNav;
	/**
	 * Selects duration display when true and arrival clock time when false, in showRemaining.
	 */
	private boolean showRemainingTime = true;

	public RouteInfoPanel(Activity activity) {
		this.panelRoot = activity.findViewById(R.id.route_panel);

		View topPanel = this.panelRoot.findViewById(R.id.panel_top);

		this.topRow = topPanel.findViewById(R.id.panel_top_row);
		this.turnIcon = this.topRow.findViewById(R.id.turn_icon);
		this.distanceText = this.topRow.findViewById(R.id.distanceText);
		this.roundaboutExitText = this.topRow.findViewById(R.id.roundaboutExit);

		this.nextTurnRow = topPanel.findViewById(R.id.panel_next_turn_row);
		// The same id is looked up inside each row, so turnIcon and nextTurnIcon resolve to
		// different views.
		this.nextTurnIcon = this.nextTurnRow.findViewById(R.id.turn_icon);
		this.nextDistanceText = this.nextTurnRow.findViewById(R.id.nextTurnDistance);

		this.timeRow = topPanel.findViewById(R.id.panel_time_row);
		this.clockText = this.timeRow.findViewById(R.id.clock);
		this.hoursLabel = this.timeRow.findViewById(R.id.hours);
		this.minutesText = this.timeRow.findViewById(R.id.minutes);
		this.minutesLabel = this.timeRow.findViewById(R.id.minutes_label);

		this.totalRow = topPanel.findViewById(R.id.panel_total_row);
		this.totalDistanceText = this.totalRow.findViewById(R.id.totalDistance);
		this.totalDistanceUnitText = this.totalRow.findViewById(R.id.totalDistance_unit);

		UIHelper.addStatusBarTopMargin(topPanel);
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}

	/**
	 * Compares the freshly computed theme with the cached one and, only on a change, sets the same
	 * background on all four rows and the same color on all eight text views.
	 */
	private void updateTheme() {
		boolean nightTheme = this.isNightTheme();

		if (this.nightTheme != nightTheme) {
			this.nightTheme = nightTheme;

			if (nightTheme) {
				topRow.setBackgroundResource(R.drawable.panel_background_night);
				nextTurnRow.setBackgroundResource(R.drawable.panel_background_night);
				timeRow.setBackgroundResource(R.drawable.panel_background_night);
				totalRow.setBackgroundResource(R.drawable.panel_background_night);

				distanceText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_night));
				nextDistanceText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_night));
				clockText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_night));
				hoursLabel.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_night));
				minutesText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_night));
				minutesLabel.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_night));
				totalDistanceText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_night));
				totalDistanceUnitText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_night));
			} else {
				topRow.setBackgroundResource(R.drawable.panel_background_day);
				nextTurnRow.setBackgroundResource(R.drawable.panel_background_day);
				timeRow.setBackgroundResource(R.drawable.panel_background_day);
				totalRow.setBackgroundResource(R.drawable.panel_background_day);

				distanceText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_day));
				nextDistanceText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_day));
				clockText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_day));
				hoursLabel.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_day));
				minutesText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_day));
				minutesLabel.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_day));
				totalDistanceText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_day));
				totalDistanceUnitText.setTextColor(this.panelRoot.getResources().getColor(R.color.panel_text_day));
			}
		}
	}

	/**
	 * In simple navigation the time and total distance rows are hidden; otherwise both are shown
	 * again. The flag is cached like the theme so the rows are only toggled on a change.
	 */
	private void updateSimpleNav() {
		if (this.simpleNav == NavigationEngine.nativeIsSimpleNav()) {
			return;
		}

		this.simpleNav = NavigationEngine.nativeIsSimpleNav();

		if (this.simpleNav) {
			UIHelper.hide(timeRow);
			UIHelper.hide(totalRow);
		} else {
			UIHelper.show2(timeRow);
			UIHelper.show2(totalRow);
		}
	}

	/**
	 * Simple navigation has its own night flag; otherwise the native night flag is asked only once
	 * the core is initialized, and until then the panel stays in day theme.
	 */
	private boolean isNightTheme() {
		if (NavigationEngine.nativeIsSimpleNav()) {
			return NavigationEngine.nativeIsSimpleNavNight();
		}
		if (NavApplication.get().isCoreInitialized()) {
			return (NavigationEngine.nativeIsNight());
		}

		return false;
	}

	private void showRemaining(int remainingSec) {
		if (this.showRemainingTime) {
			this.showDuration(remainingSec);
		} else {
			this.showClockTime(remainingSec);
		}
	}

	/**
	 * Adds the remaining seconds to the current time: at 14:50 with 1500 seconds left it shows
	 * "15:15" in 24-hour format, or "3:15 PM" in an English 12-hour locale. The time goes into
	 * clockText, which holds the hour count in duration mode, and the other three time views are
	 * hidden.
	 */
	private void showClockTime(int remainingSec) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, remainingSec);

		SimpleDateFormat tf12h = new SimpleDateFormat("h:mm aa", Locale.getDefault());
		SimpleDateFormat tf24h = new SimpleDateFormat("HH:mm", Locale.getDefault());
		boolean is24h = DateFormat.is24HourFormat(this.minutesText.getContext());

		String time = is24h ? tf24h.format(c.getTime()) : tf12h.format(c.getTime());

		UIHelper.setTextAndShow(this.clockText, time);

		UIHelper.hideAll(this.hoursLabel, this.minutesText, this.minutesLabel);
	}

	/**
	 * With 3725 seconds, h is 1 and m is 62 % 60 = 2, giving "1" with the hours label and "2" with
	 * the minutes label. Above 99 hours the minutes are hidden; with 600 seconds h is 0, so only
	 * "10" and the minutes label remain.
	 */
	private void showDuration(int remainingSec) {
		long h = TimeUnit.SECONDS.toHours(remainingSec);
		long m = TimeUnit.SECONDS.toMinutes(remainingSec) % 60;

		if (h > 99) {
			UIHelper.hideAll(this.minutesLabel, this.minutesText);
		} else {
			UIHelper.setTextAndShow(this.minutesText, String.valueOf(m));

			String min = this.panelRoot.getResources().getString(R.string.abbreviation_minute);
			UIHelper.setTextAndShow(this.minutesLabel, min);
		}

		if (h == 0) {
			UIHelper.hideAll(this.hoursLabel, this.clockText);
			return;
		}

		UIHelper.setTextAndShow(this.clockText, String.valueOf(h));

		String hours = this.panelRoot.getResources().getString(R.string.abbreviation_hours);
		UIHelper.setTextAndShow(this.hoursLabel, hours);
	}

	private void updateRouteState(RouteState state) {
		// Number and unit are joined into one text drawn at two sizes taken from dimension
		// resources.
		this.distanceText.setText(StringHelper.buildSizedSpannable(
				this.panelRoot.getContext(), R.dimen.panel_distance_text_size, R.dimen.panel_distance_unit_text_size,
				DistanceFormatter.formatDistance(state.distance),
				DistanceFormatter.getDistanceUnitLabel(this.panelRoot.getContext(), state.distance, true)));

		state.turnType.setDrawable(this.turnIcon);
		// The exit number is shown only for roundabout turn types and hidden otherwise.
		if (RouteState.TurnType.isRoundabout(state.turnType)) {
			UIHelper.setTextAndShow(this.roundaboutExitText, String.valueOf(state.roundaboutExit));
		} else {
			UIHelper.hide(this.roundaboutExitText);
		}

		// The next-turn row follows hasNextTurn; inside it the distance appears only when
		// nextDistance is below 0.2, so 0.15 shows a distance while 0.3 keeps the row with the
		// icon alone.
		UIHelper.setVisibleOrGone(state.nextTurnType.hasNextTurn(), this.nextTurnRow);

		if (state.nextTurnType.hasNextTurn()) {
			state.nextTurnType.setNextDrawable(this.nextTurnIcon);

			UIHelper.setVisibleOrGone(state.nextDistance < 0.2, this.nextDistanceText);
			if (state.nextDistance < 0.2) {
				this.nextDistanceText.setText(StringHelper.buildSizedSpannable(
						this.panelRoot.getContext(), R.dimen.panel_next_distance_text_size, R.dimen.panel_next_distance_unit_text_size,
						DistanceFormatter.formatDistance(state.nextDistance),
						DistanceFormatter.getDistanceUnitLabel(this.panelRoot.getContext(), state.nextDistance, true)));
			}
		}
	}

	public void setVisible(boolean visible) {
		UIHelper.setVisibleOrGone(visible, this.panelRoot);
	}

	/**
	 * A null state from the engine leaves every view as it was.
	 */
	public void update() {
		RouteState routeState = RouteEngine.nativeGetRouteState();
		if (routeState == null) {
			return;
		}

		this.updateSimpleNav();
		this.updateTheme();
		this.updateRouteState(routeState);
		// The cast to int drops any fraction of totalTime before it is split into hours and
		// minutes.
		this.showRemaining((int) routeState.totalTime);

		// The total is plain text with the unit in its own view, unlike the sized spannables used
		// for turn distances.
		this.totalDistanceText.setText(DistanceFormatter.formatDistance(routeState.totalDistance));
		this.totalDistanceUnitText.setText(DistanceFormatter.getDistanceUnitLabel(this.panelRoot.getContext(), routeState.totalDistance, true));
	}
}
