/*
 * Fills a shape whose top-left corner is a quarter circle of radius half the view's height, with
 * the other corners square, and clips child views to it. onSizeChanged rebuilds the path, onDraw
 * fills it with a theme-resolved color, and dispatchDraw clips children to it.
 */
package com.norbetra.antiradar.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norbetra.antiradar.R;

import unnamed.ThemeAttrResolver;

public class CurveModelView extends ConstraintLayout {

    private Path curvePath;

    private Paint paint;

    public CurveModelView(Context context) {
        super(context);
        init(null);
    }

    public CurveModelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CurveModelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The path stays empty until the first size change.
        curvePath = new Path();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        setPaintColorAttr(R.attr.bgRDMainLight);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Resolves the theme attribute on each call; the new color appears at the next draw.
     */
    public void setPaintColorAttr(int attr) {
        int color = ThemeAttrResolver.resolve(getContext(), attr);
        paint.setColor(color);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Save and restore confine the clip to the children's drawing.
        int saveCount = canvas.save();
        canvas.clipPath(curvePath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(curvePath, paint);
    }

    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {
        super.onLayout(b, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final int width = getWidth();
        final float height = getHeight();
        // For a height of 40 the radius is 20, and the arc in box (0,0)-(40,40) sweeps from 180 to
        // 270 degrees, joining (0,20) to (20,0).
        final float radius = height * 0.5f;

        curvePath.reset();
        curvePath.moveTo(radius, 0);
        curvePath.lineTo(width, 0);
        curvePath.lineTo(width, height);
        curvePath.lineTo(0, height);
        curvePath.lineTo(0, radius);

        final float diameter = radius * 2;
        curvePath.arcTo(0, 0, diameter, diameter, 180, 90, false);
        curvePath.close();
    }

}
