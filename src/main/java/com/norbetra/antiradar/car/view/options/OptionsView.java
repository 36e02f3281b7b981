/*
 * Builds the car settings list shown over the map. It has three on/off switches backed by native
 * map and navigation engine flags, plus rows that push sub-screens for widget options, night mode
 * and help. Each switch reads its flag while the template is built and captures that value. A tap
 * writes the inverse back to the engine and invalidates the screen, so the next onGetTemplate
 * reads the flags again. The widget options screen's result is passed on as this screen's own
 * result.
 */
package com.norbetra.antiradar.car.view.options;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.Header;
import androidx.car.app.model.Item;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapWithContentTemplate;

import com.norbetra.antiradar.MainMap;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.car.SurfaceRenderer;
import com.norbetra.antiradar.car.util.ColorScheme;

import unnamed.BaseView;
import unnamed.CarHelper;
import unnamed.HelpView;
import unnamed.ItemHelper;
import unnamed.NightModeView;
import unnamed.WidgetOptionsView;

public class OptionsView extends BaseView {

    private interface PrefsSetter {
        void set(boolean value);
    }

    private interface PrefsGetter {
        boolean get();
    }

    public OptionsView(CarContext carContext, SurfaceRenderer surfaceRenderer) {
        super(carContext, surfaceRenderer);
    }

    @NonNull
    private Item createContrastColorsItem() {
        // Captured when the list is built. The tap handler inverts this snapshot and does not read
        // the engine again; invalidate() after the toggle rebuilds the list, so the next snapshot
        // is current.
        final boolean value = MainMap.nativeIsContrastColors();
        return ItemHelper.createToggleItem(
                getCarContext(), R.string.op_contrast_colors, () -> toggleContrastColors(value),
                value
        );
    }

    @NonNull
    private Header createHeader() {
        Header.Builder builder = new Header.Builder();
        builder.setStartHeaderAction(Action.BACK);
        builder.setTitle(getCarContext().getString(R.string.settings));
        return builder.build();
    }

    @NonNull
    private Item createHelpRow() {
        Row.Builder builder = new Row.Builder();
        builder.setTitle(getCarContext().getString(R.string.global_help));
        builder.setOnClickListener(this::openHelp);
        builder.setBrowsable(true);
        return builder.build();
    }

    @NonNull
    private ListTemplate createListTemplate() {
        ItemList.Builder builder = new ItemList.Builder();
        builder.addItem(createWidgetOptionsRow());
        builder.addItem(createNightModeRow());
        builder.addItem(createContrastColorsItem());
        builder.addItem(createWarmColorsItem());
        builder.addItem(createTransparentBuildingsItem());
        builder.addItem(createHelpRow());

        return new ListTemplate.Builder()
                .setHeader(createHeader())
                .setSingleList(builder.build())
                .build();
    }

    @NonNull
    private Item createNightModeRow() {
        Row.Builder builder = new Row.Builder();
        builder.setTitle(getCarContext().getString(R.string.global_night_mode));
        // The subtitle names the active colour scheme, so the row shows the current night-mode
        // choice without being opened. It is read at build time and changes when this template is
        // rebuilt.
        builder.addText(getCarContext().getString(
                ColorScheme.getCurrent(getCarContext()).getTitleId()
        ));
        builder.setOnClickListener(this::openNightMode);
        builder.setBrowsable(true);
        return builder.build();
    }

    @NonNull
    private Item createTransparentBuildingsItem() {
        final boolean value = NavigationEngine.nativeIsTransparentBuildings();
        return ItemHelper.createToggleItem(
                getCarContext(), R.string.op_transparent_buildings,
                () -> toggleTransparentBuildings(value), value
        );
    }

    @NonNull
    private Item createWarmColorsItem() {
        final boolean value = MainMap.nativeIsWarmColors();
        return ItemHelper.createToggleItem(
                getCarContext(), R.string.op_warm_colors, () -> toggleWarmColors(value), value
        );
    }

    @NonNull
    private Item createWidgetOptionsRow() {
        Row.Builder builder = new Row.Builder();
        builder.setTitle(getCarContext().getString(R.string.android_aa_widget_options));
        builder.setOnClickListener(this::openWidgetOptions);
        builder.setBrowsable(true);
        return builder.build();
    }

    private void toggleContrastColors(boolean value) {
        // Writes the inverse of the snapshot taken in createContrastColorsItem: a list built
        // showing true writes false. The other two toggles below follow the same pattern with
        // their own flags.
        MainMap.nativeSetContrastColors(!value, true);
        invalidate();
    }

    private void openHelp() {
        getScreenManager().push(new HelpView(getCarContext(), getSurfaceRenderer()));
    }

    private void openNightMode() {
        getScreenManager().push(new NightModeView(getCarContext(), getSurfaceRenderer()));
    }

    private void toggleTransparentBuildings(boolean value) {
        NavigationEngine.nativeSetTransparentBuildings(!value, true);
        invalidate();
    }

    private void toggleWarmColors(boolean value) {
        MainMap.nativeSetWarmColors(!value, true);
        invalidate();
    }

    private void openWidgetOptions() {
        // pushForResult hands whatever WidgetOptionsView returns to setResult. That value becomes
        // this screen's result and reaches the screen that pushed OptionsView when this one is
        // popped.
        getScreenManager().pushForResult(
                new WidgetOptionsView(getCarContext(), getSurfaceRenderer()),
                this::setResult
        );
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // Runs on creation and after each invalidate(). All switch values and the night-mode
        // subtitle are read again through createListTemplate.
        MapWithContentTemplate.Builder builder = new MapWithContentTemplate.Builder();
        builder.setMapController(CarHelper.createMapController(getCarContext(), getSurfaceRenderer()));
        builder.setContentTemplate(createListTemplate());
        return builder.build();
    }

}
