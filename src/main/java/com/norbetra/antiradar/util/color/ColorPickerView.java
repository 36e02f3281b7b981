/*
 * Draws a circular colour picker: a hue ring painted with a sweep gradient, around a filled centre
 * disc that shows the current pick. Touching or dragging on the ring sets the disc colour by
 * blending the same gradient stops at the touch angle. A press that starts on the disc and is
 * released on it hands the disc colour to the observer. init must run before drawing because
 * updateShader creates huePaint, and every constructor reaches it. initWithSize rescales the
 * geometry that onMeasure, onDraw and onTouchEvent read.
 */
package com.norbetra.antiradar.util.color;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.SystemHelper;

public class ColorPickerView extends View
{
    /**
     * Percentages from 0 to 100; updateShader reads all three, so it has to run again after any of
     * them changes.
     */
    public int alpha, lightness, saturation;

    private ColorPickerDialog.OnColorChangedObserver observer;
    private Paint centerPaint, huePaint;
    private int[] colors;
    /**
     * dragging is true only for a gesture that began on the centre disc; inCenter records whether
     * that gesture's pointer was last drawn as inside the disc.
     */
    private boolean dragging, inCenter;
    /**
     * Centre disc radius in pixels; initWithSize replaces this default.
     */
    private int radius = ColorPickerDialog.centerRadius;
    private int size;
    /**
     * Half the view's side in pixels; the view measures twice this and onDraw puts the picker's
     * centre at (halfWidth, halfWidth).
     */
    private int halfWidth = ColorPickerDialog.viewSize;
    private int halfHeight = halfWidth;
    private int ringInset;

    public ColorPickerView(Context context)
    {
        super(context);

        init(context, null, context.getResources().getColor(R.color.light_gray_50));
    }

    public ColorPickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context, null, context.getResources().getColor(R.color.light_gray_50));
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init(context, null, context.getResources().getColor(R.color.light_gray_50));
    }

    /**
     * Takes an observer and a starting colour; the alpha byte of that colour seeds the alpha
     * field.
     */
    ColorPickerView(Context context, ColorPickerDialog.OnColorChangedObserver o, int color)
    {
        super(context);

        init(context, o, color);
    }

    private int lerp(int v0, int v1, float frac)
    {
        // Rounds the step, so frac 0.5 between 10 and 13 gives 10 + round(1.5) = 12.
        return v0 + Math.round(frac * (v1 - v0));
    }

    private int interpolateColor(int[] stops, float fraction)
    {
        if (fraction <= 0f) {
            return stops[0];
        }

        if (fraction >= 1f) {
            return stops[stops.length - 1];
        }

        // With 7 stops, fraction 0.25 gives pos 1.5, so index 1 and local 0.5, an even mix of
        // stops 1 and 2. Because fraction is below 1 here, index + 1 stays in range.
        float pos = fraction * (stops.length - 1);

        int index = (int) pos;
        float local = pos - index;
        int c0 = stops[index];
        int c1 = stops[index + 1];

        int a = lerp(Color.alpha(c0), Color.alpha(c1), local);
        int r = lerp(Color.red(c0), Color.red(c1), local);
        int g = lerp(Color.green(c0), Color.green(c1), local);
        int b = lerp(Color.blue(c0), Color.blue(c1), local);

        return Color.argb(a, r, g, b);
    }

    public void updateShader()
    {
        colors = new int[7];

        float mn;
        float v;
        int high;
        int low;

        // With lightness 50 and saturation 0, mn is 0 and v is 0, so high is 255 and low is 0,
        // giving full-strength stops.
        if (lightness >= 50) {
            mn = (lightness - 50) / 50f * 255f;

            v = (255f - mn) * (saturation / 100f) / 2f;

            high = (int) (255f - v);
            low = (int) (mn + v);
        } else {
            mn = lightness / 50f * 255f;

            v = saturation / 100f * mn / 2f;

            high = (int) (mn - v);
            low = (int) v;
        }

        // Value between 0-100
        int a = (int) (alpha * 2.55f) << 24;

        // Each stop sets one or two channels to high and the rest to low; stop 6 repeats stop 0 so
        // the sweep closes without a seam.
        colors[0] = a | high << 16 | low << 8 | low; // 0
        colors[1] = a | high << 16 | low << 8 | high; // 60
        colors[2] = a | low << 16 | low << 8 | high; // 120
        colors[3] = a | low << 16 | high << 8 | high; // 180
        colors[4] = a | low << 16 | high << 8 | low; // 240
        colors[5] = a | high << 16 | high << 8 | low; // 300
        colors[6] = colors[0]; // 360

        // Null positions spread the seven stops evenly, the same split interpolateColor assumes,
        // so a touch picks the colour drawn under it. The centre (0, 0) matches the translate in
        // onDraw.
        SweepGradient gradient = new SweepGradient(0, 0, colors, null);

        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        huePaint.setShader(gradient);
        huePaint.setStyle(Paint.Style.STROKE);
        huePaint.setStrokeWidth(ColorPickerDialog.strokeWidth);
    }


    public void init(Context context,
                     ColorPickerDialog.OnColorChangedObserver o,
                     int color)
    {
        observer = o;

        // Ring
        lightness = 50;
        saturation = 0;

        // Keeps only the top byte: 0x80FFFFFF gives 0x80 = 128, scaled to (int)(128 / 255 * 100) =
        // 50 percent.
        alpha = (~0xFFFFFF & color) >> 24 & 0xFF;
        alpha = (int) ((alpha / 255f) * 100);

        updateShader();

        // color center
        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // centerPaint keeps Paint's default FILL style; onDraw switches it to STROKE for the halo
        // and back.
        centerPaint.setColor(color);
        centerPaint.setStrokeWidth(ColorPickerDialog.centerStrokeWidth);
    }


    public void initWithSize(Context context,
                             ColorPickerDialog.OnColorChangedObserver o,
                             int color,
                             int size)
    {
        init(context, o, color);

        this.size = size;

        Resources res = getResources();

        // size is in dp. The disc radius is a third of it, the ring inset a twelfth, and the view
        // spans 2 * size dp. With size 90 that is a 30 dp disc and a 7.5 dp inset.
        radius = (int) SystemHelper.dpToPx(res, size / 3f);

        ringInset = (int) SystemHelper.dpToPx(res, size / 12f);

        halfWidth = (int) SystemHelper.dpToPx(res, size);
        halfHeight = (int) SystemHelper.dpToPx(res, size);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Pulling the path in by half the stroke width, plus ringInset, keeps the whole stroke
        // inside the view bounds.
        float r = halfWidth - 0.5f * huePaint.getStrokeWidth() - ringInset;

        canvas.translate(halfWidth, halfWidth);

        canvas.drawOval(new RectF(-r, -r, r, r), huePaint);

        canvas.drawCircle(0, 0, radius, centerPaint);

        // setAlpha changes the paint's colour, so the colour is saved first and restored
        // afterwards; otherwise the disc would keep the halo's alpha.
        if (dragging) {
            int color = centerPaint.getColor();
            centerPaint.setStyle(Paint.Style.STROKE);
            if (inCenter) {
                centerPaint.setAlpha(0xFF);
            } else {
                centerPaint.setAlpha(0x80);
            }
            canvas.drawCircle(0, 0,
                    radius + centerPaint.getStrokeWidth(),
                    centerPaint);
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setColor(color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Ignores the measure specs; the view is always its fixed square size.
        setMeasuredDimension(halfWidth * 2, halfHeight * 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX() - halfWidth;
        float y = event.getY() - halfHeight;
        // This local shadows the field, which keeps the state last drawn, so the two can be
        // compared below.
        boolean inCenter = Math.hypot(x, y) <= radius;

        switch (event.getAction()) {
            // A press on the disc starts a drag. A press elsewhere falls through to ACTION_MOVE,
            // so the ring pick happens at once.
            case MotionEvent.ACTION_DOWN:
                dragging = inCenter;
                if (inCenter) {
                    this.inCenter = true;
                    invalidate();
                    break;
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // update the changed value
                    if (inCenter != this.inCenter) {
                        this.inCenter = inCenter;
                        invalidate();
                    }
                } else {
                    // In screen coordinates, with y pointing down, atan2 grows clockwise, the same
                    // way SweepGradient lays out its stops from the positive x axis. A touch
                    // straight above the centre gives -PI/2, so unit is -0.25 and then 0.75.
                    float angle = (float) Math.atan2(y, x);
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = angle / (2 * (float) Math.PI);
                    if (unit < 0) unit += 1;

                    // While not dragging, every pointer position picks by angle, even one inside
                    // the disc.
                    centerPaint.setColor(interpolateColor(colors, unit));

                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Only a drag released on the disc reports the colour; releasing elsewhere ends
                // the drag with no report.
                if (dragging) {
                    if (inCenter) {
                        observer.colorChanged(centerPaint.getColor());
                    }
                    dragging = false;
                    invalidate();
                }
                break;
        }
        return true;
    }
}
