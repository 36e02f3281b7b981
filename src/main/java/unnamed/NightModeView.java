/*
 * Car screen listing every colour scheme as a row, with the current one selected. Picking a row
 * passes that scheme's lighting mode to the engine and caches it for the theme. It then
 * invalidates the screen so the host asks for a fresh template.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.car.SurfaceRenderer;
import com.norbetra.antiradar.car.util.ColorScheme;
import com.norbetra.antiradar.util.ThemeManager;

/**
 * Car screen choosing the map's colour scheme: day, night or following the time of day.
 */
public class NightModeView extends BaseView {

    public NightModeView(@NonNull CarContext carContext, SurfaceRenderer surfaceRenderer) {
        super(carContext, surfaceRenderer);
    }

    /**
     * The index is the row's position, which matches the scheme's ordinal because rows are added
     * in values() order.
     */
    private void select(int index) {
        ColorScheme scheme = ColorScheme.values()[index];
        // Picking the scheme already in use skips the engine call, but invalidate still runs.
        if (scheme != ColorScheme.getCurrent(getCarContext())) {
            NavigationEngine.nativeMarkLightingMode(scheme.getMode());
            ThemeManager.cacheLightingMode();
        }
        invalidate();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        ItemList.Builder list = new ItemList.Builder();
        for (ColorScheme scheme : ColorScheme.values()) {
            list.addItem(new Row.Builder().setTitle(getCarContext().getString(scheme.getTitleId())).build());
        }
        list.setSelectedIndex(ColorScheme.getCurrent(getCarContext()).ordinal());
        list.setOnSelectedListener(this::select);
        return CarHelper.createListOnMap(getCarContext(), getSurfaceRenderer(), R.string.global_night_mode, list.build());
    }
}
