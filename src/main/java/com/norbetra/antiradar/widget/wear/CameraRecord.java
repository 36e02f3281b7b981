package com.norbetra.antiradar.widget.wear;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One camera or road object ahead, as the watch shows it. state is the alert state the object is
 * in now and triggerState the one at which the watch is notified.
 */
public class CameraRecord {
    private final int state;
    private final int triggerState;
    private final int type;
    private final int subType;
    private final int speedLimit;
    private final double distance;

    public CameraRecord(int state, int triggerState, int type, int subType, int speedLimit, double distance) {
        this.state = state;
        this.triggerState = triggerState;
        this.type = type;
        this.subType = subType;
        this.speedLimit = speedLimit;
        this.distance = distance;
    }

    public int getState() {
        return state;
    }

    public int getTriggerState() {
        return triggerState;
    }

    public int getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public double getDistance() {
        return distance;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("state", state);
        json.put("type", type);
        json.put("subType", subType);
        json.put("speedLimit", speedLimit);
        json.put("distance", distance);
        return json;
    }
}
