package com.norbetra.antiradar.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.norbetra.antiradar.R;

import unnamed.ThemeAttrResolver;

/**
 * Layout whose fill and children are clipped to a shape with a curved downward step in its top
 * edge: full height left of the step, starting at 90% of the height to its right.
 */
public class CurvedBottomLayout extends ConstraintLayout {

    private final Path notchPath = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int stepViewId = -1; // The ID of a view targeted by setting in XML

    public CurvedBottomLayout(Context context) {
        super(context);
        init(context, null);
    }

    public CurvedBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CurvedBottomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // ViewGroups skip their own drawing by default; without this, draw() below may not run and
        // the shape is not filled.
        setWillNotDraw(false);

        // Taking the color from attribute theme
        paint.setColor(ThemeAttrResolver.resolve(getContext(), R.attr.bgCtrlMap));
        paint.setStyle(Paint.Style.FILL);

        // Reading atribute stepViewId
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CurvedBottomLayout);
            // -1 when the attribute is absent; the lookup below then finds no view and the
            // fallback position is used.
            stepViewId = ta.getResourceId(R.styleable.CurvedBottomLayout_stepViewId, -1);
            ta.recycle();
        }
    }

    private void updateNotchPath() {
        float w = getWidth();
        float h = getHeight();
        // Before layout gives a real size the previous path is kept.
        if (w <= 0 || h <= 0) return;

        float notchX;

        View stepView = findViewById(stepViewId);
        if (stepView != null) {
            // getRight is in the step view's parent's coordinates, which match this layout's only
            // when it is a direct child.
            notchX = stepView.getRight();
        } else {
            // Without a step view the step starts at 10% of the width, e.g. 40 px when the width
            // is 400.
            notchX = w * 0.1f;
        }

        // Top of the lower part sits at 90% of the height, e.g. 90 px for a height of 100.
        float notchY = h - (h * 0.1f);

        notchPath.reset();

        //general sketch:
        // 1) Start at the top left,
        // 2) Move to the dot notchX on the X axis,
        // 3) Draw a Bezier curve from notchX on the top edge down to notchY
        // 4) Draw a line at notchY to the right edge
        // 5) Draw to the bottom right corner, bottom left corner.
        // 6) Draw a straight line to the original point

        notchPath.moveTo(0, 0);
        notchPath.lineTo(notchX, 0);
        // Curve offsets scale with the width; with width 400 the curve ends 40 px right of notchX.
        notchPath.cubicTo(notchX + w * 0.05f,
                0,
                notchX + w * 0.02f,
                notchY,
                notchX + w * 0.1f,
                notchY);
        notchPath.lineTo(w, notchY);
        notchPath.lineTo(w, h);
        notchPath.lineTo(0, h);
        notchPath.close();

        // The path changes after layout, so a redraw is requested to show it.
        invalidate();
    }

    // Fill the notch shape and clip the content to it
    @Override
    public void draw(@NonNull Canvas canvas) {

        canvas.save();
        canvas.clipPath(notchPath);
        // The fill is drawn before super.draw, so the background and children paint over it, all
        // inside the clip.
        canvas.drawPath(notchPath, paint);

        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateNotchPath();
    }
}
