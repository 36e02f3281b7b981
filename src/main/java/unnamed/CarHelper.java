package unnamed;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.navigation.model.MapController;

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
}
