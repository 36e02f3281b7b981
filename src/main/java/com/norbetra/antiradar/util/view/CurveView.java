/*
 * Draws a translucent filled shape that covers the whole view except for a rounded notch cut down
 * into the middle of its top edge. On each size change it reads the PiP window type setting to
 * pick the notch size, computes eight points, and rebuilds a single closed Path from two cubic
 * Bézier curves and straight edges. onDraw only paints that stored path, so nothing appears until
 * the first size change has run.
 */
package com.norbetra.antiradar.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.Setting;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ThemeManager;

public class CurveView extends RelativeLayout {

    private Path path;
    private Paint paint;
    private Point topLeft;
    private Point leftControl;
    private Point midLeftControl;
    private Point midPoint;
    private Point midAnchor;
    private Point midRightControl;
    private Point rightControl;
    private Point topRight;

    private int viewWidth = 0;
    private int viewHeight = 0;

    public CurveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        topLeft = new Point();
        midPoint = new Point();
        leftControl = new Point();
        midLeftControl = new Point();
        midAnchor = new Point();
        topRight = new Point();
        midRightControl = new Point();
        rightControl = new Point();

        init();
    }

    private void init() {
        path = new Path();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        applyDefaultColor();

        // Giving this ViewGroup a background, even a transparent one, lets Android call its
        // onDraw, which a layout with no background skips.
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Takes a colour resource id, not a colour value; the resolved colour keeps its own alpha,
     * because the alpha of 160 from applyDefaultColor is not applied again here.
     */
    public void setColor(Context context, int color) {
        int c = context.getResources().getColor(color);
        paint.setColor(c);
    }

    public void applyDefaultColor() {
        final int bgColor = ThemeManager.resolveThemeColor(getContext(), R.attr.colorOverMap);
        paint.setColor(bgColor);
        // The alpha is set after the colour because Paint.setColor replaces the alpha with the
        // colour's own; 160 of 255 leaves the shape about 63% opaque.
        paint.setAlpha(160);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Size of the notch at the top edge depends on the PiP window type
        int quadSize = 0;
        // The setting is read only here, so a changed type takes effect at the next size change.
        final int pipWindowType = Setting.getPipWindowType();
        switch (pipWindowType) {
            case 0:
                quadSize = (int)SystemHelper.dpToPx(getResources(), 12);
                break;
            case 1:
            case 2:
                quadSize = (int)SystemHelper.dpToPx(getResources(), 16);
                break;
            case 3:
                quadSize = (int)SystemHelper.dpToPx(getResources(), 24);
                break;
            case 4:
                quadSize = (int)SystemHelper.dpToPx(getResources(), 28);
                break;
            default:
                // Any other type falls back to 16 raw pixels, with no dp conversion.
                quadSize = 16;
                break;
        }

        viewWidth  = CurveView.this.getWidth();
        viewHeight = CurveView.this.getHeight();

        // Worked example with quadSize 16 and width 400: topLeft x = 200-32-5 = 163, leftControl x
        // = 183, midPoint (200, 20), midLeftControl x = 184, midRightControl x = 216, topRight x =
        // 237, rightControl x = 217. The notch is thus about 74 px wide and 20 px deep.
        topLeft.set(viewWidth / 2 - (quadSize * 2) - (quadSize/3), 0);
        leftControl.set(topLeft.x + quadSize + (quadSize / 4), topLeft.y);
        midPoint.set(viewWidth / 2, quadSize + (quadSize / 4));
        midLeftControl.set(midPoint.x - (quadSize * 2) + quadSize, midPoint.y);
        // midAnchor now refers to the same Point object as midPoint, so the right curve is built
        // from where the left curve ends.
        midAnchor = midPoint;
        midRightControl.set(midAnchor.x + (quadSize * 2) - quadSize, midAnchor.y);
        topRight.set(viewWidth / 2 + (quadSize * 2) + (quadSize/3), 0);
        rightControl.set(topRight.x - (quadSize + (quadSize / 4)), topRight.y);

        // The path is cleared first; without this, each size change would add another outline to
        // the old one.
        this.path.reset();
        this.path.moveTo(0, 0);
        this.path.lineTo(topLeft.x, topLeft.y);
        this.path.cubicTo(leftControl.x,
                leftControl.y,
                midLeftControl.x,
                midLeftControl.y,
                midPoint.x,
                midPoint.y);
        this.path.cubicTo(midRightControl.x,
                midRightControl.y,
                rightControl.x,
                rightControl.y,
                topRight.x,
                topRight.y);
        // After the notch the outline continues along the top edge to the right corner, down the
        // right side and along the bottom, and close() then draws the left side.
        this.path.lineTo(viewWidth, 0);

        this.path.lineTo(viewWidth, viewHeight);
        this.path.lineTo(0, viewHeight);
        this.path.close();
    }
}
