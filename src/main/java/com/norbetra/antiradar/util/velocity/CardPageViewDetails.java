package com.norbetra.antiradar.util.velocity;

/**
 * One step of a drag or fling animation: how far the window moves in it.
 */
public class CardPageViewDetails {

    public final long duration;
    public final double deltaX;
    public final double deltaY;
    public final float fraction;

    public CardPageViewDetails(long duration, double deltaX, double deltaY, float fraction) {
        this.duration = duration;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.fraction = fraction;
    }
}
