/*
 * Animates a two-dimensional drag offset. Touch-down and drag calls set the offset and detect a
 * fling from pointer speed. A 100 ms fling timer then queues decaying movement steps, and a second
 * timer drains that queue one step per tick, adding each step's deltas to offsetX and offsetY and
 * reporting the result through the callback. Timer tasks hand their work to
 * MainThreadHandler.post, so queue and offset updates happen inside the posted callbacks. When a
 * fling slows, or after a plain drag with overscroll on, a short bounce pulls the horizontal
 * offset toward its edge limit.
 */
package com.norbetra.antiradar.util.velocity;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.util.SystemHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.MainThreadHandler;

public class VelocityTracker {

    // UI state (offsets / velocity / bounds)
    private Timer flingTimer = null;
    /**
     * Drives applyNextStep; it is created only when null, so steps added while it runs keep the
     * period it started with.
     */
    private Timer animationTimer = null;
    private double offsetX = 0.0;
    private double offsetY = 0.0;
    private double velocityX = 0.0;
    private double velocityY = 0.0;
    private double flingStartTime = 0.0;
    /**
     * Set by queueBounce when offsetX lies outside [0, containerWidth - contentWidth];
     * settleToBounds clears it.
     */
    private boolean outOfBounds;
    private boolean overscrollEnabled;
    /**
     * Destination for settleToBounds, clamped there into the container before use.
     */
    private double targetX;
    private double targetY;
    private int containerWidth;
    private int containerHeight;
    private int contentWidth;
    private int contentHeight;
    /**
     * Set only in onTouchDown; drag velocity and the one-minute staleness check both measure from
     * it.
     */
    private long lastTouchTime;
    private int anchorX;
    private int anchorY;
    private int previousX;
    private int previousY;


    /**
     * FIFO of movement steps, each consumed once by applyNextStep; stopping either timer empties
     * it.
     */
    Deque pendingSteps = new ArrayDeque();

    VelocityUpdateCallback callback;

    private void stopAnimationTimer() {
        pendingSteps.clear();
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }
    }

    private void stopFlingTimer() {
        pendingSteps.clear();
        if (flingTimer != null) {
            flingTimer.cancel();
            flingTimer = null;
        }
    }

    /**
     * With overscroll on, this ignores size and returns 34 dp in pixels, called p below; with it
     * off, it returns size itself.
     */
    private float toPixels(int size) {
        return overscrollEnabled ? SystemHelper.dpToPx(NavApplication.get().getResources(), 34.0f) : size;
    }

    /**
     * Returns the horizontal shift toward the nearest allowed edge, or 0. With containerWidth 300,
     * contentWidth 100 and p 34: offset 250 gives 300 - 250 - 34 = 16, offset 280 gives 0, and
     * offset -30 gives -66 + 30 = -36. With overscroll off, every path returns 0.
     */
    private int computeBounceDistance() {
        if (offsetX > 0) {
            if (offsetX + contentWidth <= containerWidth) {
                return 0;
            }
            if (offsetX >= containerWidth - toPixels(contentWidth)) {
                return 0;
            }
        } else {
            if (offsetX <= -(contentWidth - toPixels(contentWidth))) {
                return 0;
            } else {
                return -(contentWidth - (int) toPixels(contentWidth)) - (int) offsetX;
            }
        }
        return containerWidth - (int) offsetX - (int) toPixels(contentWidth);
    }

    /**
     * Runs on each animation tick: an empty queue stops and drops the timer; otherwise one step's
     * deltas are added and reported.
     */
    private void applyNextStep() {
        if (pendingSteps.isEmpty()) {
            if (animationTimer != null) {
                animationTimer.cancel();
            }
            animationTimer = null;
            return;
        }

        CardPageViewDetails step = null;
        // A failed removal or cast leaves step null, so that tick moves nothing.
        try {
            step = (CardPageViewDetails) pendingSteps.removeFirst();
        } catch (Exception e) {
        }
        if (step != null) {
            offsetX += step.deltaX;
            offsetY += step.deltaY;
            if (callback != null) {
                callback.onPositionUpdated(offsetX, offsetY);
            }
        }
    }

    private void startTimer(final int period) {
        if (animationTimer == null) {
            animationTimer = new Timer();
            animationTimer.schedule(new TimerTask() {
                public void run() {
                    VelocityTracker.this.tick();
                }
            }, 0, period);
        }
    }

    /**
     * Splits the bounce into 20 equal steps at a 2 ms period, so a distance of 16 moves 0.8 pixels
     * per step; a zero distance queues nothing.
     */
    private void queueBounce() {
        outOfBounds = offsetX < 0.0d || offsetX + contentWidth > containerWidth;
        int computeBounceDistance = computeBounceDistance();
        if (computeBounceDistance != 0) {
            for (int i = 0; i < 20; i++) {
                pendingSteps.add(new CardPageViewDetails((long)1, (double)(computeBounceDistance / 20.0d), 0.0d, 0.0f));
            }
            startTimer(2);
        }
    }

    private void tick() {
        MainThreadHandler.post(() -> applyNextStep());
    }

    /**
     * Called every 100 ms while a fling runs. Speed decays as e^(-5t), with t in seconds since the
     * fling began. At t = 0.2 the factor is about 0.37, so velocityX 1000 gives 368, split into 20
     * steps of 18.4.
     */
    public void stepFling() {
        double velX = velocityX * 1;
        double velY = velocityY * 1;
        double exp = Math.exp(-((System.currentTimeMillis() / 1000d) - flingStartTime) * 5d);
        double x = velX * exp;
        double y = velY * exp;
        for (int i = 0; i < 20; i++) {
            pendingSteps.add(new CardPageViewDetails(1L, x / 20.0d, y / 20.0d, 0.0F));
        }
        startTimer(5);
        // Once both components drop under 5, the just-queued steps and both timers are dropped and
        // a bounce takes over; with velocityX 1000 that happens after about 1.06 s.
        if (Math.abs(x) < 5d && Math.abs(y) < 5d) {
            pendingSteps.clear();
            if (flingTimer != null) {
                flingTimer.cancel();
            }
            flingTimer = null;
            if (animationTimer != null) {
                animationTimer.cancel();
            }
            animationTimer = null;
            queueBounce();
        }
    }

    public void stopAll() {
        stopFlingTimer();
        stopAnimationTimer();
    }


    /**
     * With overscroll on, returns 0 to 1 by closeness to the limit, -1 when the content fits
     * wholly inside, and 0 at or past the limit. With containerSize 300, contentSize 100 and p 34,
     * j is 66. Position 250 gives 16 / 66 ≈ 0.24, position -30 gives 36 / 66 ≈ 0.55, and -66 or
     * lower gives 0.
     */
    public float getEdgeFactor(int position, int containerSize, int contentSize) {
        float j = contentSize - toPixels(contentSize);
        if (position > 0) {
            if (position + contentSize <= containerSize) {
                return -1.0F;
            }
            if (position >= containerSize - toPixels(contentSize)) {
                return 0.0F;
            }
            return Math.abs(((float) containerSize - (float) position - toPixels(contentSize)) / j);
        } else if (position <= -j) {
            return 0.0F;
        } else {
            return Math.abs(position + j) / j;
        }
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public boolean isOverscrollEnabled() {
        return overscrollEnabled;
    }

    public boolean isOutOfBounds() {
        return outOfBounds;
    }


    /**
     * Snaps back only if the content was left out of bounds and no touch-down has happened for at
     * least 60000 ms.
     */
    public void settleIfStale() {
        if (outOfBounds && System.currentTimeMillis() - lastTouchTime >= 60000) {
            settleToBounds();
        }
    }

    /**
     * Clamps the target per axis to [0, container - content], with the zero check last so it wins
     * for larger content, then queues 100 steps at a 1 ms period. For example, container 300,
     * content 100 and targetX 250 give 200; from offsetX 260 that is -0.6 per step.
     */
    public void settleToBounds() {
        if (targetX > containerWidth - contentWidth) {
            targetX = containerWidth - contentWidth;
        }
        if (targetX < 0.0d) {
            targetX = 0.0d;
        }
        if (targetY > containerHeight - contentHeight) {
            targetY = containerHeight - contentHeight;
        }
        if (targetY < 0.0d) {
            targetY = 0.0d;
        }
        double dX = -(offsetX - targetX);
        double dY = -(offsetY - targetY);
        for (int i = 0; i < 100; i++) {
            pendingSteps.add(new CardPageViewDetails(1L, dX / 100.0d, dY / 100.0d, 0.0F));
        }
        startTimer(1);
        outOfBounds = false;
    }

    public void setOverscrollEnabled(boolean overscrollEnabled) {
        this.overscrollEnabled = overscrollEnabled;
    }

    public void setOutOfBounds(boolean outOfBounds) {
        this.outOfBounds = outOfBounds;
    }

    public void setTargetX(double targetX) {
        this.targetX = targetX;
    }

    public void setTargetY(double targetY) {
        this.targetY = targetY;
    }

    /**
     * Stores the latest sizes for the bounce and clamp math, then either starts a fling or follows
     * the finger directly.
     */
    public void onDragUpdate(int containerWidth, int containerHeight, int contentWidth, int contentHeight, int moveX, int moveY) {
        boolean fling;
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;

        long currentMillis = System.currentTimeMillis();
        // Velocity is the pixel change since the touch-down point per millisecond, times 100, and
        // dt is at least 1. For example, 30 pixels over 20 ms gives 150, above 100, so within 500
        // ms of touch-down this starts a fling.
        double fx = (double)(moveX - previousX);
        long dt = Math.max(1L, currentMillis - lastTouchTime);
        double velX = fx / dt * 100.0d;
        double velY = ((double)(moveY - previousY) / dt) * 100.0d;
        fling = currentMillis - lastTouchTime < 500 && (velX > 100d || velX < -100d || velY > 100d || velY < -100d);

        if (fling) {
            // Any running animation and queued steps are discarded before the new fling timer
            // starts.
            stopFlingTimer();
            stopAnimationTimer();
            flingTimer = new Timer();
            offsetX = moveX - anchorX;
            offsetY = moveY - anchorY;
            velocityX = velX;
            velocityY = velY;
            flingStartTime = System.currentTimeMillis() / 1000.0d;
            flingTimer.schedule(new TimerTask() {
                public void run() {
                    MainThreadHandler.post(() -> {
                        // Skips a tick that was posted before stopFlingTimer cleared the timer.
                        if (flingTimer != null) {
                            VelocityTracker.this.stepFling();
                        }
                    });
                }
            }, 0, 100);
        } else {
            offsetX = moveX - anchorX;
            offsetY = moveY - anchorY;
            // With overscroll on, every plain drag queues a bounce; a running animation timer just
            // receives the extra steps.
            if (isOverscrollEnabled()) {
                queueBounce();
            }
        }

    }

    /**
     * Must precede onDragUpdate: offsets are measured from the anchor, and velocity from the
     * previous point and this time.
     */
    public void onTouchDown(int anchorX, int anchorY, int previousX, int previousY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.previousX = previousX;
        this.previousY = previousY;
        lastTouchTime = System.currentTimeMillis();
    }

    /**
     * The horizontal range is [-contentWidth + p, containerWidth - p] with overscroll on and [0,
     * containerWidth - contentWidth] with it off. The vertical range is [0, containerHeight -
     * contentHeight], with 0 winning when the content is taller.
     */
    public void clampOffsets(int containerWidth, int containerHeight, int contentWidth, int contentHeight) {
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        if (offsetX > containerWidth - toPixels(contentWidth)) {
            offsetX = containerWidth - toPixels(contentWidth);
        }
        if (offsetX < (overscrollEnabled ? -contentWidth + toPixels(contentWidth) : 0.0f)) {
            offsetX = overscrollEnabled ? -contentWidth + (double) toPixels(contentWidth) : 0.0d;
        }
        if (offsetY > containerHeight - contentHeight) {
            offsetY = containerHeight - contentHeight;
        }
        if (offsetY < 0.0d) {
            offsetY = 0.0d;
        }
    }

    /**
     * Bounds use only the container's width and height, e.g. 200 and 100 keep x in [-150, 50] and y in
     * [-100, 0].
     */
    public void clampToCenter(int containerWidth, int containerHeight, int contentWidth, int contentHeight) {
        double contentHalf = containerHeight / 2.0d;
        if (offsetX > (containerWidth / 2.0f) - contentHalf) {
            offsetX = (containerWidth / 2.0f) - contentHalf;
        }
        if (offsetX < (-containerWidth / 2.0f) - contentHalf) {
            offsetX = (-containerWidth / 2.0f) - contentHalf;
        }
        if (offsetY > (containerHeight / 2.0f) - contentHalf) {
            offsetY = (containerHeight / 2.0f) - contentHalf;
        }
        if (offsetY < (-containerHeight / 2.0f) - contentHalf) {
            offsetY = (-containerHeight / 2.0f) - contentHalf;
        }
    }


    /**
     * Receives the accumulated offsets after each applied step.
     */
    public interface VelocityUpdateCallback {
        void onPositionUpdated(double x, double y);
    }

    public VelocityTracker(VelocityUpdateCallback callback, boolean overscrollEnabled) {
        this.callback = callback;
        this.overscrollEnabled = overscrollEnabled;
    }
}
