/*
 * Draws its image rotated about the view's centre by an angle given in radians; for example,
 * setAngle(Math.PI / 2) turns it by 90 degrees.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class DirectionPointer extends androidx.appcompat.widget.AppCompatImageView {

    private float angle;
    private float viewWidth;
    private float viewHeight;

    public DirectionPointer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAngle(double angle) {
        this.angle = (float)Math.toDegrees(angle);
        // Requests a redraw so that the new angle takes effect.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The pivot uses the size cached in onSizeChanged; before the first size change both
        // values are 0, so the pivot is the top-left corner.
        canvas.rotate(angle, viewWidth / 2, viewHeight / 2);
        super.onDraw(canvas);
        // Undoes the rotation so that it does not carry over to later drawing on the same canvas.
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth  = getWidth();
        viewHeight = getHeight();
    }
}
