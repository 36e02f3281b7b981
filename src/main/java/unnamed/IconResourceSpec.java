package unnamed;

/**
 * How to draw a hazard icon: a drawable, the colour to tint it with, and a background drawable
 * (0 for none).
 */
public class IconResourceSpec {

    private final int drawableResId;
    private final int color;
    private final int backgroundResId;

    public IconResourceSpec(int drawableResId, int color, int backgroundResId) {
        this.drawableResId = drawableResId;
        this.color = color;
        this.backgroundResId = backgroundResId;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public int getColor() {
        return color;
    }
}
