/*
 * Holds one immutable snapshot of route guidance: the current and next turn, the distances and
 * times left, the roundabout exits and the destination stop. The caller passes turn types as plain
 * integers, and the constructor turns them into TurnType constants by position, so the order of
 * the enum constants is part of the contract. Each TurnType carries two drawable resources, which
 * the views apply with setDrawable and setNextDrawable.
 */
package com.norbetra.antiradar.core;

import android.widget.ImageView;

import com.norbetra.antiradar.R;

public class RouteState
{
    /**
     * The constructor indexes values() by ordinal, so inserting or reordering constants silently
     * changes how every incoming integer is read. The range is 0 (NONE) through 15 (STOP).
     */
    public enum TurnType
    {
        NONE(0, 0),
        STRAIGHT(R.drawable.ic_arrow_go_img, R.drawable.ic_arrow_go),
        STRAIGHT_FINISH(R.drawable.ic_arrow_finish_img, R.drawable.ic_arrow_finish),
        TURN_BACK_LEFT(R.drawable.ic_arrow_u_turn_left_img, R.drawable.ic_arrow_u_turn_left),
        TURN_BACK_RIGHT(R.drawable.ic_arrow_u_turn_right_img, R.drawable.ic_arrow_u_turn_right),
        TURN_LEFT(R.drawable.ic_arrow_sharp_left_img, R.drawable.ic_arrow_sharp_left),
        TURN_LEFT_SHARP(R.drawable.ic_arrow_real_left_img, R.drawable.ic_arrow_real_left),
        TURN_LEFT_SLIGHT(R.drawable.ic_arrow_light_left_img, R.drawable.ic_arrow_light_left),
        /**
         * This uses the same drawables as TURN_LEFT_SLIGHT, so the two look identical on screen.
         */
        TURN_KEEP_LEFT(R.drawable.ic_arrow_light_left_img, R.drawable.ic_arrow_light_left),
        TURN_RIGHT(R.drawable.ic_arrow_sharp_right_img, R.drawable.ic_arrow_sharp_right),
        TURN_RIGHT_SHARP(R.drawable.ic_arrow_real_right_img, R.drawable.ic_arrow_real_right),
        TURN_RIGHT_SLIGHT(R.drawable.ic_arrow_light_right_img, R.drawable.ic_arrow_light_right),
        TURN_KEEP_RIGHT(R.drawable.ic_arrow_light_right_img, R.drawable.ic_arrow_light_right),
        ROUNDABOUT(R.drawable.ic_arrow_rotate_right_img, R.drawable.ic_arrow_rotate_right),
        DESTINATION_STOP(R.drawable.ic_arrow_finish_img, R.drawable.ic_arrow_finish),
        STOP(0, 0);

        /**
         * Both ids are 0 for NONE and STOP. Android resource ids are never 0, so 0 acts as the "no
         * image" marker.
         */
        private final int mRes;
        private final int mNextRes;

        TurnType(int aRes, int aNextRes)
        {
            mRes = aRes;
            mNextRes = aNextRes;
        }

        /**
         * This is false only for NONE and STOP, the two constants built with a zero next resource.
         */
        public boolean hasNextTurn()
        {
            return mNextRes != 0;
        }

        public static boolean isRoundabout(TurnType type)
        {
            return type == ROUNDABOUT;
        }

        /**
         * The rotation is reset so a rotation left on the view by earlier use does not tilt the
         * new arrow. A zero resource leaves the view without an image.
         */
        public void setDrawable(ImageView view)
        {
            view.setImageResource(mRes);
            view.setRotation(0);
        }

        /**
         * Unlike setDrawable, this leaves the view's rotation as it is.
         */
        public void setNextDrawable(ImageView view)
        {
            view.setImageResource(mNextRes);
        }

    }

    public final TurnType turnType;
    public final TurnType nextTurnType;
    public final double distance;
    public final double nextDistance;
    public final double totalDistance;
    public final double time;
    public final double totalTime;
    public final int roundaboutExit;
    public final int nextRoundaboutExit;
    public final int destinationStop;

    /**
     * Each turn integer must be a valid ordinal from 0 to 15, or the array lookup throws
     * ArrayIndexOutOfBoundsException. For example, 13 gives ROUNDABOUT and 14 gives
     * DESTINATION_STOP.
     */
    public RouteState(int aTurnType, int aNextTurnType, double aDistance, double aNextDistance, double aTotalDistance, double aTime, double aTotalTime, int aRoundaboutExit, int aNextRoundaboutExit, int aDestinationStop)
    {
        turnType = TurnType.values()[aTurnType];
        nextTurnType = TurnType.values()[aNextTurnType];
        distance = aDistance;
        nextDistance = aNextDistance;
        totalDistance = aTotalDistance;
        time = aTime;
        totalTime = aTotalTime;
        roundaboutExit = aRoundaboutExit;
        nextRoundaboutExit = aNextRoundaboutExit;
        destinationStop = aDestinationStop;
    }
}
