/*
 * Draws text with an outline by painting it twice per frame: first as a stroke in the outline
 * color, optionally with a drop shadow, then as a normal fill in the view's own text color on top.
 * Outline width, outline color and shadow settings come from the StrokeTextView XML attributes.
 * The horizontal padding and the measured size are enlarged so the outline is not clipped.
 */
package com.norbetra.antiradar.view.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.norbetra.antiradar.R;

public class StrokeTextView extends androidx.appcompat.widget.AppCompatTextView {
    /**
     * Stays 0 when the view is built without attributes, so the one-argument constructor gives an
     * outline of zero width and color 0, and adds no extra padding.
     */
    private int   strokeColor;
    private float strokeWidth;

    private int   shadowColor  = Color.TRANSPARENT;
    private float shadowRadius = 0;
    private float shadowDx     = 0;
    private float shadowDy     = 0;


    public StrokeTextView(Context context) {
        super(context);

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
            strokeColor  = array.getColor(R.styleable.StrokeTextView_stroke_color, Color.BLACK);
            // Without the attribute the outline is 5 wide; getDimension returns pixels, so the
            // default is 5 pixels.
            strokeWidth  = array.getDimension(R.styleable.StrokeTextView_stroke_width, 5);
            shadowColor  = array.getColor(R.styleable.StrokeTextView_shadow_color, Color.TRANSPARENT);
            shadowRadius = array.getFloat(R.styleable.StrokeTextView_shadow_radius, 0);
            shadowDx     = array.getFloat(R.styleable.StrokeTextView_shadow_dx, 0);
            shadowDy     = array.getFloat(R.styleable.StrokeTextView_shadow_dy, 0);
            array.recycle();
        }

        // leave room for the stroke on both sides
        int padding = (int) Math.ceil(strokeWidth);
        // A width of 5.0 gives ceil 5, so the left and right padding each grow by 5 pixels.
        setPadding(getPaddingLeft() + padding, getPaddingTop(), getPaddingRight() + padding, getPaddingBottom());

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saved before setTextColor replaces the text colors, so the fill pass can restore the
        // default color from it.
        ColorStateList states = getTextColors();

        getPaint().setStyle(Paint.Style.STROKE);
        getPaint().setStrokeWidth(strokeWidth);
        setTextColor(strokeColor);

        if(shadowColor != Color.TRANSPARENT) {
            getPaint().setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            // The shadowed stroke is drawn three times so the shadow layers stack on each other.
            super.onDraw(canvas);
            super.onDraw(canvas);
            super.onDraw(canvas);
        } else {
            super.onDraw(canvas);
        }

        // Cleared before the fill pass so that only the outline carries the shadow.
        getPaint().clearShadowLayer();

        getPaint().setStyle(Paint.Style.FILL);
        setTextColor(states.getDefaultColor());
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = (int) Math.ceil(strokeWidth);

        // Width grows by one stroke on each side and height by one stroke: ceil(5.0) = 5 adds 10
        // to the width and 5 to the height.
        setMeasuredDimension(getMeasuredWidth() + w*2, getMeasuredHeight() + w);
    }
}
