/*
 * onGetTemplate shows the help string under a header with Back and a title. It places that content
 * beside the map through a map-with-content template, so the map stays visible while the help is
 * open.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.Header;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapWithContentTemplate;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.car.SurfaceRenderer;

/**
 * Car screen with a short help text over the map.
 */
public class HelpView extends BaseView {

    public HelpView(@NonNull CarContext carContext, SurfaceRenderer surfaceRenderer) {
        super(carContext, surfaceRenderer);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        // The text and the title are read from the car context's resources each time the template
        // is built.
        MessageTemplate content = new MessageTemplate.Builder(getCarContext().getString(R.string.android_aa_help_text))
                .setHeader(new Header.Builder()
                        .setStartHeaderAction(Action.BACK)
                        .setTitle(getCarContext().getString(R.string.global_help))
                        .build())
                .build();
        // The map controls come from CarHelper, which is also what the list screens use, so this
        // screen gets the same pan action.
        return new MapWithContentTemplate.Builder()
                .setMapController(CarHelper.createMapController(getCarContext(), getSurfaceRenderer()))
                .setContentTemplate(content)
                .build();
    }
}
