package unnamed;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;

import com.norbetra.antiradar.car.SurfaceRenderer;

/**
 * A car screen drawn over the engine's map; every such screen shares the session's renderer.
 */
public abstract class BaseView extends Screen {

    private final SurfaceRenderer surfaceRenderer;

    protected BaseView(@NonNull CarContext carContext, SurfaceRenderer surfaceRenderer) {
        super(carContext);
        this.surfaceRenderer = surfaceRenderer;
    }

    public SurfaceRenderer getSurfaceRenderer() {
        return surfaceRenderer;
    }
}
