package unnamed;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.Header;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.MapController;
import androidx.car.app.navigation.model.MapWithContentTemplate;

import com.norbetra.antiradar.car.SurfaceRenderer;

/**
 * Helpers shared by the car screens.
 */
public final class CarHelper {

    private CarHelper() {
    }

    /**
     * The map controls shown beside a screen's content; panning reaches the renderer's gesture
     * callbacks.
     */
    @NonNull
    public static MapController createMapController(@NonNull CarContext carContext, SurfaceRenderer surfaceRenderer) {
        return new MapController.Builder()
                .setMapActionStrip(new ActionStrip.Builder().addAction(Action.PAN).build())
                .build();
    }

    /**
     * A list under a header with Back and the title, shown beside the map.
     */
    @NonNull
    public static Template createListOnMap(@NonNull CarContext carContext, SurfaceRenderer surfaceRenderer, int titleId, ItemList list) {
        ListTemplate content = new ListTemplate.Builder()
                .setHeader(new Header.Builder()
                        .setStartHeaderAction(Action.BACK)
                        .setTitle(carContext.getString(titleId))
                        .build())
                .setSingleList(list)
                .build();
        return new MapWithContentTemplate.Builder()
                .setMapController(createMapController(carContext, surfaceRenderer))
                .setContentTemplate(content)
                .build();
    }
}
