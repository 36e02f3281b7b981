/*
 * Wraps the given confetti shapes in a fixed-size list backed by the argument array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import nl.dionsegijn.konfetti.core.models.Shape;

/** Shapes of confetti particles. */
public final class ShapeHelper {

    private ShapeHelper() {
    }

    public static List<Shape> of(Shape... shapes) {
        return Arrays.asList(shapes);
    }
}
