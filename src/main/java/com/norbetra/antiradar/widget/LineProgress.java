package com.norbetra.antiradar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat horizontal progress line: the track across the whole width, the passed part over it
 * from the left, and a marker line where the progress ends. Progress runs from 0 to 100.
 */
public class LineProgress extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineWidth;
    private float progress;
    private int shadowColor = Color.TRANSPARENT;

    public LineProgress(Context context) {
        this(context, null);
    }

    public LineProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lineWidth = 3 * context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.DKGRAY);
        markerPaint.setColor(Color.BLACK);
        markerPaint.setStrokeWidth(lineWidth);
    }

    /**
     * Width of the marker line, in pixels.
     */
    public float getLineWidth() {
        return lineWidth;
    }

    public void setProgress(float value) {
        progress = Math.max(0f, Math.min(100f, value));
        invalidate();
    }

    public void setProgressValue(float value) {
        setProgress(value);
    }

    public void setPercent(float value) {
        setProgress(value);
    }

    /**
     * Colour of the passed part.
     */
    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setPrimaryColor(int color) {
        setProgressColor(color);
    }

    public void setPassColor(int color) {
        setProgressColor(color);
    }

    /**
     * Colour of the track under the whole line.
     */
    public void setTrackColor(int color) {
        trackPaint.setColor(color);
        invalidate();
    }

    public void setSecondaryColor(int color) {
        setTrackColor(color);
    }

    public void setBackColor(int color) {
        setTrackColor(color);
    }

    /**
     * Colour of the marker at the end of the passed part.
     */
    public void setLineColor(int color) {
        markerPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorColor(int color) {
        setLineColor(color);
    }

    public void setCursorColor(int color) {
        setLineColor(color);
    }

    /**
     * Colour of the shadow under the line; transparent draws none.
     */
    public void setShadowColor(int color) {
        shadowColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float left = getPaddingLeft();
        final float top = getPaddingTop();
        final float right = getWidth() - getPaddingRight();
        final float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        final float end = left + (right - left) * progress / 100f;

        if (Color.alpha(shadowColor) != 0) {
            trackPaint.setShadowLayer(lineWidth, 0, 0, shadowColor);
        } else {
            trackPaint.clearShadowLayer();
        }
        canvas.drawRect(left, top, right, bottom, trackPaint);
        canvas.drawRect(left, top, end, bottom, progressPaint);
        canvas.drawLine(end, top, end, bottom, markerPaint);
    }
}
