/*
 * Wraps another drawable and draws it centred in this drawable's bounds, rotated about the bounds'
 * centre by the angle last given to setAngle. The inner drawable is kept at its own intrinsic size
 * at 0,0, and draw shifts it into the middle. Alpha, colour filter and opacity are all forwarded
 * to the wrapped drawable.
 */
package com.norbetra.antiradar.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class RotatingDrawable extends Drawable
{
    private final Drawable drawable;

    private float angle;

    public RotatingDrawable(Drawable drawable)
    {
        this.drawable = drawable;
    }

    // Angle is given in radians and stored in degrees
    public void setAngle(float angle)
    {
        // The factor is degrees per radian, so an input of about 1.5708 (a quarter turn) gives
        // about 90.
        this.angle = angle * 57.295776F;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Saving and restoring keeps the rotation and shift from leaking into whatever is drawn on
        // this canvas afterwards.
        canvas.save();

        canvas.rotate(angle, getBounds().width() / 2f, getBounds().height() / 2f);
        canvas.translate(
            (getBounds().width() - drawable.getIntrinsicWidth()) / 2f,
            (getBounds().height() - drawable.getIntrinsicHeight()) / 2f
        );
        drawable.draw(canvas);

        canvas.restore();
    }

    @Override
    public int getOpacity()
    {
        return drawable.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        // The inner bounds ignore the outer size; draw supplies the centring offset, e.g. 100x100
        // outer bounds with a 40x40 inner drawable shift it by 30,30.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    @Override
    public void setAlpha(int alpha)
    {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        drawable.setColorFilter(cf);
    }
}
