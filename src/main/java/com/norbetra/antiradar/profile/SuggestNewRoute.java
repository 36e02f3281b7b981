/*
 * Drives a route suggestion panel in MainActivity, looking up its views once in the constructor
 * and redrawing them whenever AppProfile reports a new CameraRecord through the callback that
 * subscribeRoute registers. A null record hides the whole panel; an unassigned one shows only the
 * lane line with a cancel label, and any other record shows code, label and distance with a
 * request label. The action button cancels or requests a route depending on the last record,
 * showing a spinner while a request runs. The activity's left animation shifts the panel's left
 * margin.
 */
package com.norbetra.antiradar.profile;

import unnamed.MainThreadHandler;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.UIHelper;

public class SuggestNewRoute implements MainActivity.LeftAnimationTrackListener {

    private final MainActivity activity;
    private final View panelView;
    private final TextView primaryText;
    private final TextView secondaryText;
    private final TextView nameText;
    private final TextView dateText;
    private final TextView lengthText;
    private final TextView distanceText;
    private final ProgressBar progressBar;
    private final Button actionButton;
    /**
     * Last record from AppProfile; null until the first callback, and read by the action button's
     * click handler.
     */
    private CameraRecord routeStatus;
    /**
     * Kept in a field so subscribeRoute registers the same object each time.
     */
    private final AppProfile.ProfileRouteCallback routeCallback = new AppProfile.ProfileRouteCallback() {
        @Override
        public void onStatusChanged(CameraRecord status) {
            routeStatus = status;
            updateRouteInfo();
        }
    };

    public SuggestNewRoute(MainActivity activity) {
        this.activity = activity;

        panelView = activity.findViewById(R.id.suggestPanel);
        primaryText = panelView.findViewById(R.id.suggestDrivers);
        secondaryText = panelView.findViewById(R.id.suggestLabel);
        nameText = panelView.findViewById(R.id.suggestName);
        dateText = panelView.findViewById(R.id.suggestDate);
        lengthText = panelView.findViewById(R.id.suggestLane);
        distanceText = panelView.findViewById(R.id.suggestLength);
        Button closeButton = panelView.findViewById(R.id.suggestCloseButton);
        View actionView = panelView.findViewById(R.id.suggestActionPanel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.hide(panelView);
            }
        });

        progressBar = actionView.findViewById(R.id.suggestProgress);
        // LightingColorFilter multiplies each RGB channel by the mul colour and then adds the add
        // colour: black zeroes red, green and blue, and 0xFFFFFF raises each to 255, so the
        // spinner draws white at its own alpha.
        progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, 0xFFFFFF));
        UIHelper.hide(progressBar);
        actionButton = actionView.findViewById(R.id.suggestAction);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on routeStatus being set: the button sits inside the panel, which
                // updateRouteInfo shows only for a non-null record.
                if (routeStatus.isUnassigned()) {
                    AppProfile.INSTANCE.cancelRoute();
                } else {
                    // The label is blanked so only the spinner shows until resetActionButton
                    // restores it.
                    actionButton.setText("");
                    UIHelper.show2(progressBar);
                    AppProfile.INSTANCE.requestRoute(new AuthService.OnInvokeObserver() {
                        @Override
                        public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                            resetActionButton();
                        }

                        @Override
                        public void onInvokeSuccess() {
                            resetActionButton();
                        }
                    });
                }
            }
        });
    }

    /**
     * The request observer's callbacks may arrive off the main thread, so the view changes are
     * posted through MainThreadHandler; both success and failure restore the request label and
     * hide the spinner.
     */
    private void resetActionButton() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                actionButton.setText(activity.getString(R.string.route_request_button));
                UIHelper.hide(progressBar);
            }
        });
    }

    private void updateRouteInfo() {
        boolean isVisible = routeStatus != null;
        if (isVisible) {
            boolean isUnassigned = routeStatus.isUnassigned();
            if (isUnassigned) {
                UIHelper.hide(secondaryText);
                UIHelper.hide(primaryText);
                UIHelper.hide(distanceText);
                UIHelper.hide(nameText);
                UIHelper.hide(dateText);
                UIHelper.show2(lengthText);
                // The lane index is formatted into the route_lane_text string resource.
                lengthText.setText(activity.getString(R.string.route_lane_text, String.valueOf(routeStatus.getLaneIndex())));
            } else {
                UIHelper.show2(secondaryText);
                UIHelper.show2(primaryText);
                UIHelper.show2(distanceText);
                UIHelper.show2(nameText);
                UIHelper.show2(dateText);
                UIHelper.hide(lengthText);
                // getSpeed is divided by 1000 to get kilometres, then converted to miles: 1609.344
                // becomes 1.609344 km, which is about 1 mile.
                distanceText.setText(DistanceFormatter.formatDistanceWithUnit(activity,
                        DistanceFormatter.kmToMiles(routeStatus.getSpeed() / 1000D), true));
                nameText.setText(routeStatus.getCode());
                dateText.setText(routeStatus.getLabel());
            }
            // The label follows the same test as the click handler, so the cancel label appears
            // exactly when a click would call cancelRoute.
            if (isUnassigned) {
                actionButton.setText(activity.getString(R.string.route_cancel_button));
            } else {
                actionButton.setText(activity.getString(R.string.route_request_button));
            }
        }
        // A null record makes the panel gone rather than just invisible.
        UIHelper.setVisibleOrGone(isVisible, panelView);
    }

    public void unsubscribeRoute() {
        // Clears whatever callback AppProfile holds, not only this panel's.
        AppProfile.INSTANCE.setRouteCallback(null);
    }

    public void subscribeRoute() {
        AppProfile.INSTANCE.setRouteCallback(routeCallback);
    }

    @Override
    public void onTrackLeftAnimation(float value) {
        // The cast needs a parent whose layout params are MarginLayoutParams, or it throws
        // ClassCastException; the int cast truncates, so 12.9 becomes 12.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) panelView.getLayoutParams();
        layoutParams.leftMargin = (int) value;
        panelView.setLayoutParams(layoutParams);
    }

    @Override
    public void onTrackStarted(boolean isGoingOpen) {
    }

    @Override
    public void onTrackFinished(boolean isGoingOpen) {
    }
}
