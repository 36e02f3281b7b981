/*
 * A vertical wheel that keeps one pixel offset, scrollPx, where item i is centred at i times the
 * item height, and the centred item is currentPosition. Finger moves change the offset through
 * scrollTo. Lifting the finger starts either a Scroller fling or a snap. computeScroll then feeds
 * the scroller's positions back through scrollTo until it finishes, and snap either starts a short
 * settling scroll or reports the selected item. Every change of the idle, dragging or scrolling
 * state goes to the listener. Setters that change the item height recompute the offset from
 * currentPosition, so the same item stays centred.
 */
package com.norbetra.antiradar.widget.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items: drag or fling it, and it settles with one item in the centre,
 * which is the selected one. Items away from the centre are drawn smaller (curved) and fainter
 * (fading edge); the centre can be marked with lines (indicator) and a band (curtain).
 */
public class WheelPicker extends View {

    /**
     * SCROLLING covers both a fling and a startScroll animation; only in this state does
     * computeScroll move the wheel.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SCROLLING = 2;

    /**
     * Told about the wheel's movement: the pixel offset while it moves, the centred item while it
     * moves, the item it settles on, and changes of the scroll state.
     */
    public interface OnWheelChangeListener {
        /**
         * Receives the raw scrollPx, which in cyclic mode is not wrapped and may be negative or
         * larger than one turn.
         */
        void onWheelScrolled(int offset);

        /**
         * Called only from snap, once the wheel rests exactly on an item; a non-animated
         * setSelectedPosition or setData does not call it.
         */
        void onWheelSelected(int position);

        /**
         * Called from scrollTo each time the rounded centred item changes during a drag or scroll.
         */
        void onWheelScrolledPosition(int position);

        void onWheelScrollStateChanged(int state);
    }

    /**
     * Items are drawn as text through String.valueOf, except Drawables, which are drawn as square
     * icons; getData returns this same list.
     */
    private final List<Object> data = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint curtainPaint = new Paint();
    private final Scroller scroller;
    /**
     * Obtained on the first touch event and recycled at the end of each gesture.
     */
    private VelocityTracker velocityTracker;
    private OnWheelChangeListener listener;

    private int textSize;
    private int textColor = Color.BLACK;
    private int itemSpacing;
    private int visibleItemCount = 5;
    private float visibleScale = 1f;
    private boolean cyclic = false;
    private boolean curved = false;
    private boolean fadingEdge = false;
    private boolean indicator = false;
    private boolean curtain = false;
    /**
     * Null means the curtain takes the text colour.
     */
    private Integer curtainColor;
    /**
     * Replaces the alpha byte of the curtain colour, out of 255.
     */
    private int curtainAlpha = 0x1A;

    /**
     * In cyclic mode the offset is never wrapped back into one turn; positionAt and onDraw apply
     * floorMod instead.
     */
    private int scrollPx = 0;
    /**
     * With no data this holds the requested position, and setData clamps it once items arrive.
     */
    private int currentPosition = 0;
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * The y of the previous event, so each move applies only the new delta.
     */
    private float lastTouchY;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // Defaults of 18sp text and 8dp spacing; at a density of 2 this gives 36 + 16 = 52 px per
        // item.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        itemSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        indicatorPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        curtainPaint.setStyle(Paint.Style.FILL);
    }

    // ── Data and position ────────────────────────────────────────────────────

    public void setData(List<?> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        // Clamps the position into the new list, e.g. 7 with 3 items becomes 2; with an empty list
        // it becomes 0.
        if (currentPosition >= data.size()) {
            currentPosition = Math.max(0, data.size() - 1);
        }
        scrollPx = currentPosition * itemHeight();
        // Forcing the state to idle makes computeScroll return at once, so it never reaches
        // positionAt, where floorMod by a size of 0 would throw.
        if (data.isEmpty()) {
            scroller.forceFinished(true);
            setScrollState(SCROLL_STATE_IDLE);
        }
        requestLayout();
        invalidate();
    }

    public List<Object> getData() {
        return data;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int position) {
        setSelectedPosition(position, false);
    }

    /**
     * Centres the item at position. Animated, the wheel scrolls there and reports the item it
     * settles on; otherwise it jumps there without telling the listener.
     */
    public void setSelectedPosition(int position, boolean animated) {
        // Negative values are raised to 0 and the position waits for setData.
        if (data.isEmpty()) {
            currentPosition = Math.max(0, position);
            return;
        }
        // Clamps the target, e.g. -3 becomes 0 and 10 with 4 items becomes 3.
        int target = Math.max(0, Math.min(position, data.size() - 1));
        scroller.forceFinished(true);
        if (animated) {
            int targetPx = target * itemHeight();
            if (cyclic) {
                // the nearest turn of the wheel that shows the target item
                int turn = data.size() * itemHeight();
                // Example: 5 items of 52 px make a 260 px turn; with scrollPx -40 and target 4,
                // base is -260 and best is -52, which is nearer than -312 or 208, and floorMod
                // still gives item 4.
                int base = Math.floorDiv(scrollPx, turn) * turn;
                int best = base + targetPx;
                for (int candidate : new int[] {best - turn, best + turn}) {
                    if (Math.abs(candidate - scrollPx) < Math.abs(best - scrollPx)) best = candidate;
                }
                targetPx = best;
            }
            // When this 300 ms scroll ends, computeScroll calls snap, which finds the wheel on a
            // boundary and reports the selection.
            scroller.startScroll(0, scrollPx, 0, targetPx - scrollPx, 300);
            setScrollState(SCROLL_STATE_SCROLLING);
            postInvalidateOnAnimation();
        } else {
            // The listener hears only the state change to idle, if the wheel was moving.
            scrollPx = target * itemHeight();
            currentPosition = target;
            setScrollState(SCROLL_STATE_IDLE);
            invalidate();
        }
    }

    // ── Appearance ───────────────────────────────────────────────────────────

    public void setTextSize(int sizePx) {
        textSize = sizePx;
        textPaint.setTextSize(sizePx);
        // Keeps the same item centred after the item height changes.
        scrollPx = currentPosition * itemHeight();
        requestLayout();
        invalidate();
    }

    /**
     * Colour of the curtain band; by default it is the text colour.
     */
    public void setCurtainColorRes(int colorRes) {
        curtainColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setCurtainAlpha(int alpha) {
        curtainAlpha = alpha;
        invalidate();
    }

    public void setTextColorRes(int colorRes) {
        textColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    /** Stops a fling or settling scroll where it is and settles on the nearest item. */
    public void stopScroll() {
        // Does nothing while idle or dragging.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
            snap();
        }
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setItemSpacing(int spacingPx) {
        itemSpacing = spacingPx;
        scrollPx = currentPosition * itemHeight();
        requestLayout();
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        // At least one row, so the wanted height is never only padding.
        visibleItemCount = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    /**
     * Scale of the items at the top and bottom edges, relative to the centre item (1 = same size).
     */
    public void setVisibleScale(float scale) {
        // onDraw draws an item at ratio r from the centre at 1 - (1 - scale) * r; e.g. scale 0.6
        // at r 0.5 gives 0.8.
        visibleScale = scale;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        // Leaving cyclic mode brings an unwrapped offset back into the range that the non-cyclic
        // clamps expect.
        if (!cyclic && !data.isEmpty()) {
            scrollPx = currentPosition * itemHeight();
        }
        invalidate();
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public void setFadingEdgeEnabled(boolean enabled) {
        fadingEdge = enabled;
        invalidate();
    }

    public void setIndicatorEnabled(boolean enabled) {
        indicator = enabled;
        invalidate();
    }

    public void setCurtainEnabled(boolean enabled) {
        curtain = enabled;
        invalidate();
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        this.listener = listener;
    }

    // ── Measuring and drawing ────────────────────────────────────────────────

    private int itemHeight() {
        // At least 1, so the divisions by the item height never divide by zero.
        return Math.max(1, textSize + itemSpacing);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the widest item at the base text size; a Drawable counts as textSize
        // wide.
        float widest = 0;
        for (Object item : data) {
            widest = Math.max(widest, item instanceof Drawable ? textSize : textPaint.measureText(String.valueOf(item)));
        }
        int wantedWidth = (int) widest + getPaddingLeft() + getPaddingRight();
        // E.g. 5 rows of 52 px want 260 px plus padding; resolveSize lets the parent's spec cap or
        // override it.
        int wantedHeight = visibleItemCount * itemHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        float centerY = height / 2f;
        float centerX = width / 2f;
        int itemHeight = itemHeight();

        if (curtain) {
            int color = curtainColor != null ? curtainColor : textColor;
            // Keeps the RGB and sets the alpha, e.g. 0xFF000000 with 0x1A becomes 0x1A000000.
            curtainPaint.setColor((color & 0x00FFFFFF) | (curtainAlpha << 24));
            canvas.drawRect(0, centerY - itemHeight / 2f, width, centerY + itemHeight / 2f, curtainPaint);
        }
        if (indicator) {
            indicatorPaint.setColor(textColor);
            canvas.drawLine(0, centerY - itemHeight / 2f, width, centerY - itemHeight / 2f, indicatorPaint);
            canvas.drawLine(0, centerY + itemHeight / 2f, width, centerY + itemHeight / 2f, indicatorPaint);
        }
        if (data.isEmpty()) {
            return;
        }

        int size = data.size();
        // floorDiv rounds negative cyclic offsets down, e.g. -10 over 52 gives row -1.
        int centerIndex = Math.floorDiv(scrollPx, itemHeight);
        // Rows drawn on each side, plus 2 for partly visible ones, e.g. 260 / 52 / 2 + 2 = 4, so 9
        // rows.
        int half = height / itemHeight / 2 + 2;
        // At least 1, so ratio and angle never divide by zero before layout.
        float halfHeight = Math.max(1f, height / 2f);
        for (int i = centerIndex - half; i <= centerIndex + half; i++) {
            int index = i;
            if (cyclic) {
                // E.g. row -1 with 5 items shows item 4.
                index = Math.floorMod(i, size);
            } else if (i < 0 || i >= size) {
                continue;
            }
            // Signed distance from the centre; the ratio reaches 1 at the view's top or bottom
            // edge.
            float offset = i * itemHeight - scrollPx;
            float ratio = Math.min(1f, Math.abs(offset) / halfHeight);
            float y = centerY + offset;
            float scale = 1f;
            if (curved) {
                // items lie on a drum: their distance from the centre shrinks as they turn away
                double angle = (offset / halfHeight) * (Math.PI / 2);
                if (Math.abs(angle) > Math.PI / 2) {
                    continue;
                }
                y = centerY + (float) (Math.sin(Math.max(-Math.PI / 2, Math.min(Math.PI / 2, angle))) * halfHeight);
                scale = 1f - (1f - visibleScale) * ratio;
            } else if (visibleScale != 1f) {
                scale = 1f - (1f - visibleScale) * ratio;
            }
            // Skips rows wholly outside the view, allowing one item of margin.
            if (y < -itemHeight || y > height + itemHeight) {
                continue;
            }
            // Fading runs from 255 at the centre down to 51 at the edge; a disabled wheel halves
            // it, e.g. 255 becomes 127.
            int alpha = fadingEdge ? (int) (255 * (1f - 0.8f * ratio)) : 255;
            if (!isEnabled()) {
                alpha /= 2;
            }
            Object item = data.get(index);
            if (item instanceof Drawable) {
                // icons are drawn square, as tall as the text
                Drawable drawable = ((Drawable) item).mutate();
                // The icon side follows the item scale, never below a tenth of the text size.
                int halfSize = (int) (textSize * Math.max(0.1f, scale) / 2);
                drawable.setBounds((int) centerX - halfSize, (int) y - halfSize, (int) centerX + halfSize, (int) y + halfSize);
                drawable.setAlpha(alpha);
                drawable.draw(canvas);
                continue;
            }
            textPaint.setColor(textColor);
            textPaint.setAlpha(alpha);
            textPaint.setTextSize(textSize * Math.max(0.1f, scale));
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative, so this shift centres the glyphs vertically on y.
            float baseline = y - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(String.valueOf(item), centerX, baseline, textPaint);
        }
        // Restores the base size, since onMeasure measures with the same paint.
        textPaint.setTextSize(textSize);
    }

    // ── Touch and scrolling ──────────────────────────────────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the events to other views; it also keeps an empty list away from
        // positionAt.
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                scroller.forceFinished(true);
                // Catching a moving wheel stops it and turns the gesture into a drag.
                if (scrollState == SCROLL_STATE_SCROLLING) {
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastTouchY;
                lastTouchY = event.getY();
                setScrollState(SCROLL_STATE_DRAGGING);
                // A finger moving down lowers the offset, bringing earlier items to the centre.
                scrollTo((int) (scrollPx - dy));
                return true;
            case MotionEvent.ACTION_UP:
                // Pixels per second, capped at the platform's maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = (int) velocityTracker.getYVelocity();
                if (Math.abs(velocity) > minFlingVelocity) {
                    // The velocity is negated because the offset grows as the finger moves up; in
                    // cyclic mode the bounds are effectively open, otherwise they stop at the
                    // first and last item.
                    int min = cyclic ? Integer.MIN_VALUE / 2 : 0;
                    int max = cyclic ? Integer.MAX_VALUE / 2 : (data.size() - 1) * itemHeight();
                    scroller.fling(0, scrollPx, 0, -velocity, 0, 0, min, max);
                    setScrollState(SCROLL_STATE_SCROLLING);
                    postInvalidateOnAnimation();
                } else {
                    snap();
                }
                releaseVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                releaseVelocityTracker();
                snap();
                return true;
            default:
                return true;
        }
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void scrollTo(int newScrollPx) {
        if (!cyclic) {
            // E.g. 4 items of 52 px allow 0 to 156.
            newScrollPx = Math.max(0, Math.min(newScrollPx, (data.size() - 1) * itemHeight()));
        }
        scrollPx = newScrollPx;
        if (listener != null) {
            listener.onWheelScrolled(scrollPx);
        }
        int position = positionAt(scrollPx);
        if (position != currentPosition) {
            currentPosition = position;
            if (listener != null) {
                listener.onWheelScrolledPosition(position);
            }
        }
        invalidate();
    }

    private int positionAt(int px) {
        // Rounds to the nearest row, e.g. 80 / 52 = 1.54 gives 2.
        int index = Math.round(px / (float) itemHeight());
        return cyclic ? Math.floorMod(index, data.size()) : Math.max(0, Math.min(index, data.size() - 1));
    }

    /** Scrolls to the nearest whole item, or reports the selection when already there. */
    private void snap() {
        int itemHeight = itemHeight();
        // E.g. an offset of 80 settles at 104; a non-cyclic target is kept within the list.
        int target = Math.round(scrollPx / (float) itemHeight) * itemHeight;
        if (!cyclic) {
            target = Math.max(0, Math.min(target, (data.size() - 1) * itemHeight));
        }
        // A settle reaches snap twice: first it starts the 150 ms scroll, then computeScroll calls
        // it again once the wheel rests on the boundary.
        if (target != scrollPx) {
            scroller.startScroll(0, scrollPx, 0, target - scrollPx, 150);
            setScrollState(SCROLL_STATE_SCROLLING);
            postInvalidateOnAnimation();
        } else {
            currentPosition = positionAt(scrollPx);
            setScrollState(SCROLL_STATE_IDLE);
            if (listener != null) {
                listener.onWheelSelected(currentPosition);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scrollState != SCROLL_STATE_SCROLLING) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            // The scroller's position goes through scrollTo, so clamping and callbacks match a
            // drag.
            scrollTo(scroller.getCurrY());
            postInvalidateOnAnimation();
        } else {
            snap();
        }
    }

    private void setScrollState(int state) {
        // Only real changes reach the listener.
        if (scrollState != state) {
            scrollState = state;
            if (listener != null) {
                listener.onWheelScrollStateChanged(state);
            }
        }
    }
}
