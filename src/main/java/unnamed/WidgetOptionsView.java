/*
 * Builds a car-screen list of two toggles shown over the map, one for the speedometer and one for
 * the zoom buttons, reading both values from Setting each time a template is built. A tap writes
 * the opposite of the value captured at build time, sets the screen's result to true and calls
 * invalidate(), so the host asks for a new template that captures the new values.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Template;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.car.SurfaceRenderer;
import com.norbetra.antiradar.util.Setting;

/**
 * Car screen switching the widgets shown over the map. Its result is true once anything changed.
 */
public class WidgetOptionsView extends BaseView {

    public WidgetOptionsView(@NonNull CarContext carContext, SurfaceRenderer surfaceRenderer) {
        super(carContext, surfaceRenderer);
    }

    /**
     * value is the state read when the template was built, so writing its negation flips it;
     * without invalidate() the row would keep the old value and a second tap would write the same
     * value again.
     */
    private void toggleSpeedometer(boolean value) {
        Setting.setSpeedometerOn(!value);
        setResult(Boolean.TRUE);
        invalidate();
    }

    private void toggleZoomButtons(boolean value) {
        Setting.setShowZoomButtons(!value);
        setResult(Boolean.TRUE);
        invalidate();
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // Read once per build; the row lambdas capture these locals, not live settings.
        final boolean speedometer = Setting.isSpeedometerOn();
        final boolean zoomButtons = Setting.isShowZoomButtons();
        ItemList.Builder list = new ItemList.Builder();
        list.addItem(ItemHelper.createToggleItem(getCarContext(), R.string.android_aa_widget_speedometer,
                () -> toggleSpeedometer(speedometer), speedometer));
        list.addItem(ItemHelper.createToggleItem(getCarContext(), R.string.android_aa_widget_zoom_buttons,
                () -> toggleZoomButtons(zoomButtons), zoomButtons));
        return CarHelper.createListOnMap(getCarContext(), getSurfaceRenderer(), R.string.android_aa_widget_options, list.build());
    }
}
