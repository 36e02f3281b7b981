/*
 * Grows or shrinks a view's width by writing an interpolated width into its layout params on each
 * frame and asking for a new layout.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's width from its current width to the target width.
 */
public class IndicatorAnimation extends Animation {

    private final View view;
    private final int startWidth;
    private final int targetWidth;

    public IndicatorAnimation(View view, int targetWidth) {
        this.view = view;
        // The start width is read once, here, so a view not yet measured reports 0 and animates
        // from zero.
        this.startWidth = view.getWidth();
        this.targetWidth = targetWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        // Example: from 100 to 300 at time 0.25 gives 100 + 200 * 0.25 = 150; the cast drops any
        // fraction.
        params.width = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
