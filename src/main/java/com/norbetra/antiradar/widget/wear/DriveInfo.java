package com.norbetra.antiradar.widget.wear;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the watch shows while driving: the speed, the tolerance above a limit, and up to two
 * objects ahead. An important state (an object ahead) is always sent, even in ambient mode.
 */
public class DriveInfo {
    private final int speed;
    private final int speedTolerance;
    private final CameraRecord firstRecord;
    private final CameraRecord secondRecord;

    public DriveInfo(int speed, int speedTolerance, CameraRecord firstRecord, CameraRecord secondRecord) {
        this.speed = speed;
        this.speedTolerance = speedTolerance;
        this.firstRecord = firstRecord;
        this.secondRecord = secondRecord;
    }

    public int getSpeed() {
        return speed;
    }

    public int getSpeedTolerance() {
        return speedTolerance;
    }

    public CameraRecord getFirstRecord() {
        return firstRecord;
    }

    public CameraRecord getSecondRecord() {
        return secondRecord;
    }

    public boolean isImportant() {
        return firstRecord != null || secondRecord != null;
    }

    /**
     * The message body sent to the watch; its text form is what goes over the wire.
     */
    public JSONObject toMessage() {
        JSONObject json = new JSONObject();
        try {
            json.put("speed", speed);
            json.put("speedTolerance", speedTolerance);
            json.put("time", System.currentTimeMillis());
            if (firstRecord != null) {
                json.put("first", firstRecord.toJson());
            }
            if (secondRecord != null) {
                json.put("second", secondRecord.toJson());
            }
        } catch (JSONException ignored) {
            // Only non-finite numbers are refused, and the distance is always finite.
        }
        return json;
    }
}
