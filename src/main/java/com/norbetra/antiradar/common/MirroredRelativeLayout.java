/*
 * Flips a RelativeLayout's children left to right at draw time while the mirrored flag is set.
 * Only dispatchDraw is overridden, so measuring, layout and touch handling stay unmirrored.
 */
package com.norbetra.antiradar.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can draw itself mirrored left to right, for a head-up display reflected
 * in the windscreen.
 */
public class MirroredRelativeLayout extends RelativeLayout {

    private boolean mirrored;

    public MirroredRelativeLayout(Context context) {
        super(context);
    }

    public MirroredRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MirroredRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public void setMirrored(boolean mirrored) {
        // Does not call invalidate, so the change shows at the next draw.
        this.mirrored = mirrored;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!mirrored) {
            super.dispatchDraw(canvas);
            return;
        }
        // save and restore keep the flip on the children only; drawing done on this canvas
        // afterwards is not mirrored.
        canvas.save();
        // A scale of -1 around the centre maps x to width - x. With a width of 400, a child drawn
        // at x 100 appears at x 300.
        canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
