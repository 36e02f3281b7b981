/*
 * Builds the car's main navigation template: an action strip that opens the road-objects and
 * settings screens, and a map strip with a pan action. Both screens reuse this screen's renderer,
 * so the map stays on the same surface.
 */
package com.norbetra.antiradar.car.view;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.car.SurfaceRenderer;
import com.norbetra.antiradar.car.view.options.OptionsView;

import unnamed.BaseView;

/**
 * The car's main screen: the engine's map with buttons for road objects and settings.
 */
public class MapScreen extends BaseView {

    public MapScreen(@NonNull CarContext carContext, SurfaceRenderer surfaceRenderer) {
        super(carContext, surfaceRenderer);
    }

    private void openRoadObjects() {
        // Plain push: nothing is redrawn here when the road-objects screen returns.
        getScreenManager().push(new RoadObjectsView(getCarContext(), getSurfaceRenderer()));
    }

    private void openOptions() {
        // Any result from the options screen triggers invalidate, so onGetTemplate runs again and
        // reflects changed settings.
        getScreenManager().pushForResult(new OptionsView(getCarContext(), getSurfaceRenderer()), result -> invalidate());
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ActionStrip actions = new ActionStrip.Builder()
                .addAction(new Action.Builder()
                        .setTitle(getCarContext().getString(R.string.android_aa_road_objects))
                        .setOnClickListener(this::openRoadObjects)
                        .build())
                .addAction(new Action.Builder()
                        .setTitle(getCarContext().getString(R.string.settings))
                        .setOnClickListener(this::openOptions)
                        .build())
                .build();
        // The pan action lets the host enter pan mode and send scroll gestures to the renderer's
        // onScroll.
        return new NavigationTemplate.Builder()
                .setActionStrip(actions)
                .setMapActionStrip(new ActionStrip.Builder().addAction(Action.PAN).build())
                .build();
    }
}
