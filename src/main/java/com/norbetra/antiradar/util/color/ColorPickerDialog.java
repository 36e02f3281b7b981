/*
 * Shows a colour-picking dialog with a ring of hues drawn as a sweep gradient, a centre swatch
 * holding the current pick, and two seek bars that rebuild the ring's colours. Dragging on the
 * ring sets the swatch to the colour interpolated at the touch angle. Pressing and releasing
 * inside the swatch passes its colour to the caller's observer and closes the dialog. The
 * constructor sets the shared static sizes from dp values before the inner view exists. The seek
 * bars write the view's intensive and gray fields, then call fillCircle and invalidate so the new
 * ring is drawn.
 */
package com.norbetra.antiradar.util.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.SystemHelper;

public class ColorPickerDialog extends Dialog
{
    // Размеры цветовой палитры
    static int viewSize = 400;
    static int centerRadius  = 64;
    static int strokeWidth  = 64;
    static int centerStrokeWidth  = 10;

    /**
     * Colour the swatch shows until the ring is touched.
     */
    private int initialColor;
    /**
     * Receives the confirmed colour through the wrapper built in onCreate.
     */
    private OnColorChangedObserver observer;

    public ColorPickerDialog(Context context, OnColorChangedObserver observer, int color)
    {
        super(context);
        this.observer = observer;
        this.initialColor = color;

        // Sizes are converted from dp for this screen. viewSize is the ring's outer radius and
        // half the side of the square view, so 140 dp gives a 280 dp square.
        viewSize = (int) SystemHelper.dpToPx(context.getResources(), 140);
        centerRadius = (int) SystemHelper.dpToPx(context.getResources(), 26);
        strokeWidth = (int) SystemHelper.dpToPx(context.getResources(), 26);
        centerStrokeWidth = (int) SystemHelper.dpToPx(context.getResources(), 10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Wraps the caller's observer so that confirming a colour also dismisses the dialog.
        OnColorChangedObserver listener = new OnColorChangedObserver()
        {
            @Override
            public void colorChanged(int color)
            {
                observer.colorChanged(color);
                dismiss();
            }
        };

        final ColorPickerView colorPickerView = new ColorPickerView(getContext(), listener, initialColor);

        LinearLayout mainLayout = new LinearLayout(getContext());

        int themeBackgroundColorId;
        boolean isDayTheme = !NavigationEngine.nativeIsNight();
        if (isDayTheme = !isDayTheme)
            themeBackgroundColorId = R.color.contrastBackgroundColor;
        else
            themeBackgroundColorId = R.color.themeBackgroundColor;

        mainLayout.setBackgroundColor(getContext().getResources().getColor(themeBackgroundColorId));

        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(colorPickerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(mainLayout);

        setTitle("Pick a Color");

        // Progress 50 matches the view's starting intensive value, which gives the plain-hue ring.
        // fillCircle's formulas assume the SeekBar's default range of 0 to 100.
        SeekBar intensityBar = new SeekBar(getContext());
        intensityBar.setProgress(50);
        LinearLayout linearLayout = new LinearLayout(getContext());
        ViewGroup.LayoutParams linearLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each bar's row is fixed at 40 dp high.
        linearLayoutParams.height = (int) SystemHelper.dpToPx(getContext().getResources(), 40);
        linearLayout.addView(intensityBar, linearLayoutParams);
        mainLayout.addView(linearLayout);

        intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the ring's gradient is rebuilt here. The swatch keeps its colour until the
                // ring is touched again.
                colorPickerView.intensive = progress;
                colorPickerView.fillCircle();
                colorPickerView.invalidate();
            }
        });

        // Starting at 0 matches gray = 0, so no grey is blended into the ring at first.
        SeekBar desatBar = new SeekBar(getContext());
        desatBar.setProgress(0);
        LinearLayout desatLayout = new LinearLayout(getContext());
        ViewGroup.LayoutParams desatLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        desatLayoutParams.height = (int) SystemHelper.dpToPx(getContext().getResources(), 40);
        desatLayout.addView(desatBar, desatLayoutParams);
        mainLayout.addView(desatLayout);

        desatBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                colorPickerView.gray = progress;
                colorPickerView.fillCircle();
                colorPickerView.invalidate();
            }
        });
    }

    /**
     * Draws the ring and swatch and turns touches into colours. fillCircle rebuilds colors and
     * paint together, and centerPaint holds the current pick.
     */
    private static class ColorPickerView extends View
    {
        /**
         * These static finals copy the static sizes once, when this class is first loaded.
         * CENTER_Y always equals CENTER_X.
         */
        private static final int CENTER_X = viewSize;
        private static final int CENTER_Y = viewSize;
        private static final int CENTER_RADIUS = centerRadius;

        private Paint paint;
        private Paint centerPaint;
        /**
         * trackCenter is true while a gesture that began inside the swatch is in progress.
         * highlightCenter records whether that finger is currently inside the swatch.
         */
        private boolean trackCenter;
        private boolean highlightCenter;
        private OnColorChangedObserver observer;

        /**
         * Both fields hold seek-bar progress from 0 to 100. intensive = 50 gives full hues, lower
         * values darken and higher values lighten; gray blends each stop's channels toward each
         * other.
         */
        private int intensive, gray;

        /**
         * Linear interpolation with rounding, for example c0 = 0, c1 = 255, p = 0.5 gives 0 +
         * round(127.5) = 128.
         */
        private int average(int c0, int c1, float p)
        {
            return c0 + Math.round(p * (c1 - c0));
        }

        private int floatToByte(float x)
        {
            int n = Math.round(x);
            return n;
        }

        private int pinToByte(int n)
        {
            if (n < 0)
                n = 0;
            else if (n > 255)
                n = 255;
            return n;
        }

        ColorPickerView(Context context, OnColorChangedObserver listener, int color)
        {
            super(context);
            observer = listener;
            intensive = 50;
            gray = 0;

            // Must run before the first draw, because onDraw reads paint.
            fillCircle();

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The swatch starts filled with the initial colour, since a new Paint's style is FILL.
            centerPaint.setColor(color);
            centerPaint.setStrokeWidth(centerStrokeWidth);
        }

        /**
         * Builds seven stops running red, magenta, blue, cyan, green, yellow and back to red, so
         * the sweep closes without a seam. Each channel of a stop is either the high level l or a
         * low level, then the stroked paint is rebuilt from them.
         */
        public void fillCircle()
        {
            int[] centerColors = new int[7];

            colors = centerColors;

            // Lightening half: k rises from 0 at 50 to 255 at 100, lifting the low channels.
            // Example: intensive = 75, gray = 0 gives k = 127.5 and l = 255, so red is
            // (255,127,127). With gray = 100, gr = 63.75, and both l and the low level become 191,
            // giving pure grey.
            if (intensive >= 50) {
                float k = ((intensive - 50) / 50.0F) * 255;
                float gr = ((255 - k) * (gray / 100.0F)) / 2;

                int l = (int) (255 - gr);
                centerColors[0] = 0xFF000000 | (l << 16) | ((int) (k + gr) << 8) | (int) (k + gr);
                centerColors[6] = centerColors[0];

                centerColors[1] = 0xFF000000 | (l << 16) | ((int) (k + gr) << 8) | l;
                centerColors[2] = 0xFF000000 | ((int) (k + gr) << 16) | ((int) (k + gr) << 8) | l;
                centerColors[3] = 0xFF000000 | ((int) (k + gr) << 16) | (l << 8) | l;
                centerColors[4] = 0xFF000000 | ((int) (k + gr) << 16) | (l << 8) | (int) (k + gr);
                centerColors[5] = 0xFF000000 | (l << 16) | (l << 8) | (int) (k + gr);
            } else {
                // Darkening half: k scales the high channel from 0 at progress 0 to 255 at 50.
                // Example: intensive = 25, gray = 0 gives l = 127, so red is (127,0,0).
                float k = (intensive / 50.0F) * 255;
                float gr = (k * (gray / 100.0F)) / 2;

                int l = (int) (k - gr);
                centerColors[0] = 0xFF000000 | (l << 16) | ((int) gr << 8) | (int) gr;
                centerColors[6] = centerColors[0];

                centerColors[1] = 0xFF000000 | (l << 16) | ((int) gr << 8) | l;
                centerColors[2] = 0xFF000000 | ((int) gr << 16) | ((int) gr << 8) | l;
                centerColors[3] = 0xFF000000 | ((int) gr << 16) | (l << 8) | l;
                centerColors[4] = 0xFF000000 | ((int) gr << 16) | (l << 8) | (int) gr;
                centerColors[5] = 0xFF000000 | (l << 16) | (l << 8) | (int) gr;
            }

            // The sweep is centred at the origin because onDraw translates the canvas to the
            // view's centre first. Null positions spread the seven stops evenly round the circle.
            SweepGradient sg = new SweepGradient(0, 0, colors, null);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(sg);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }

        private int rotateColor(int color, float rad)
        {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            ColorMatrix cm1 = new ColorMatrix();
            ColorMatrix cm2 = new ColorMatrix();

            cm1.setRGB2YUV();
            cm2.setRotate(0, rad * 180 / (float) Math.PI);
            cm1.postConcat(cm2);
            cm2.setYUV2RGB();
            cm1.postConcat(cm2);

            final float[] a = cm1.getArray();

            int ir = floatToByte(a[0] * r + a[1] * g + a[2] * b);
            int ig = floatToByte(a[5] * r + a[6] * g + a[7] * b);
            int ib = floatToByte(a[10] * r + a[11] * g + a[12] * b);

            return Color.argb(Color.alpha(color), pinToByte(ir), pinToByte(ig), pinToByte(ib));

        }

        /**
         * Maps unit 0..1 across the stops and blends the two neighbours channel by channel; values
         * outside that range clamp to the end stops. Example with 7 stops: unit 0.25 gives p =
         * 1.5, so the result lies halfway between stops 1 and 2.
         */
        private int interpColor(int colors[], float unit) {
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }

            float p = unit * (colors.length - 1);
            int i = (int) p;
            p -= i;

            int c0 = colors[i];
            int c1 = colors[i+1];
            int a = average(Color.alpha(c0), Color.alpha(c1), p);
            int r = average(Color.red(c0), Color.red(c1), p);
            int g = average(Color.green(c0), Color.green(c1), p);
            int b = average(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        /**
         * The same array the current gradient was built from, so a touch picks the colour drawn at
         * that angle.
         */
        private int[] colors;

        @Override
        protected void onDraw(Canvas canvas)
        {
            // The stroke is centred on the path, so subtracting half its width puts the ring's
            // outer edge at the view's edge.
            final float r = CENTER_X - paint.getStrokeWidth() * 0.5f;

            canvas.translate(CENTER_X, CENTER_X);

            canvas.drawOval(new RectF(-r, -r, r, r), paint);
            canvas.drawCircle(0, 0, CENTER_RADIUS, centerPaint);

            // While a centre gesture is tracked, draws a halo round the swatch: fully opaque when
            // the finger is inside, half alpha when outside.
            if (trackCenter) {
                int color = centerPaint.getColor();
                // The colour is saved first because setAlpha changes the paint's colour.
                centerPaint.setStyle(Paint.Style.STROKE);

                int alpha;
                if (highlightCenter) {
                    alpha = 0xFF;
                } else {
                    alpha = 0x80;
                }
                centerPaint.setAlpha(alpha);

                canvas.drawCircle(0, 0,
                                  CENTER_RADIUS + centerPaint.getStrokeWidth(),
                                  centerPaint);

                // Restores fill style and the original colour, including its alpha, for the next
                // frame's swatch.
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(color);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Always asks for a square of side 2 × CENTER_X and ignores the parent's measure
            // specs.
            setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
        }

        @Override public boolean onTouchEvent(MotionEvent event)
        {
            // Touch position relative to the ring's centre.
            float x = event.getX() - CENTER_X;
            float y = event.getY() - CENTER_Y;
            boolean inCenter = Math.hypot(x, y) <= CENTER_RADIUS;

            switch (event.getAction()) {
            // A press inside the swatch starts centre tracking. A press anywhere else falls
            // through to the move case, so the first touch already picks a colour.
            case MotionEvent.ACTION_DOWN:
                trackCenter = inCenter;
                if (inCenter) {
                    highlightCenter = true;
                    invalidate();
                    break;
                }
            // While tracking the centre, it redraws only when the finger crosses the swatch edge.
            // Otherwise any point, including inside the ring's hole, picks by angle.
            case MotionEvent.ACTION_MOVE:
                if (trackCenter) {
                    if (highlightCenter != inCenter) {
                        highlightCenter = inCenter;
                        invalidate();
                    }
                } else {
                    float angle = (float) Math.atan2(y, x);
                    // need to turn angle [-PI ... PI] into unit [0....1]
                    float unit = angle / (2 * (float) Math.PI);
                    if (unit < 0) {
                        unit += 1;
                    }
                    centerPaint.setColor(interpColor(colors, unit));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The colour is reported only if the finger is released inside the swatch; sliding
                // out first cancels the pick.
                if (trackCenter) {
                    if (inCenter) {
                        observer.colorChanged(centerPaint.getColor());
                    }
                    trackCenter = false; // so we draw w/o halo
                    invalidate();
                }
                break;
            }
            // Consuming every event keeps the view receiving the MOVE and UP events of the
            // gesture.
            return true;
        }
    }

    /**
     * Called with the confirmed ARGB colour.
     */
    public interface OnColorChangedObserver
    {
        void colorChanged(int color);
    }
}
