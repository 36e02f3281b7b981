/*
 * Pushes Android broadcasts to an outside launcher app describing the service state, the current
 * position and speed, and the leading hazard. startSession stores the target action and package in
 * shared static fields, stamps the launcher start time in MainService, sends a short state
 * broadcast and stops location updates unless location is set to persist. stopSession swaps the
 * timestamps back and restarts those updates. sendHazardBroadcast chooses between a full alert, a
 * no-alert payload, a speedometer-only payload or nothing, depending on MainService's launcher
 * flags and on the first hazard in the list. The short overload does nothing until startSession
 * has run at least once.
 */
package com.norbetra.antiradar.integration.launcher;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.norbetra.antiradar.core.FeatureState;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.service.MainService;
import com.norbetra.antiradar.util.Setting;

import java.util.Iterator;
import java.util.List;

public abstract class Launcher {
  /**
   * The launcher of the last session, where the service's hazard broadcasts go.
   */
  private static String sessionAction;
  /**
   * Set together with sessionAction, and only in startSession; stopSession leaves both in place.
   */
  private static String sessionPackage;

  /**
   * Location updates pause during a launcher session unless the persistent setting keeps them
   * running; startLocationWhenEnabled applies the same check in reverse.
   */
  private static void stopLocationWhenDisabled() {
    if (!Setting.isLocationPersistent()) {
      LocationAnalyzer.INSTANCE.stopLocation();
    }
  }

  /**
   * Start-of-session broadcast that carries only the active flag and the location-lost status,
   * with no coordinates.
   */
  private static void sendStateBroadcast(Context context, String action, String packageName) {
    Intent intent = new Intent();
    intent.setAction(action);
    intent.setPackage(packageName);
    intent.putExtra("active_state", true);
    intent.putExtra("location_lost", LocationAnalyzer.INSTANCE.isLocationLost());
    context.sendBroadcast(intent);
  }

  /**
   * For a launcher whose speedometer alone is active: state plus position and speed extras, with
   * no alert fields.
   */
  private static void sendFullStateBroadcast(Context context, String action, String packageName, Location location, SpeedometerState speedometerState) {
    Intent intent = new Intent();
    intent.setAction(action);
    intent.setPackage(packageName);
    intent.putExtra("active_state", true);
    putLocationExtras(intent, location, speedometerState);
    context.sendBroadcast(intent);
  }

  /**
   * Uses the same setting check as stopLocationWhenDisabled, so only updates paused by a session
   * are restarted.
   */
  private static void startLocationWhenEnabled() {
    if (!Setting.isLocationPersistent()) {
      LocationAnalyzer.INSTANCE.startLocation();
    }
  }

  // Maps a hazard sign to the camera type code expected by the launcher
  private static int getCameraType(HazardState.HazardSign hazardSign, int signType) {
    // A null sign makes this switch throw NullPointerException. Signs not listed fall through to
    // 1. A stationary sign gives 2 when signType is 1 and 1 for any other value. Several signs
    // share a code: 4 for CAM and CONTROL, 6 for live and mobile cameras, 7 for the three post
    // kinds, and 11 for both parking kinds.
    switch (hazardSign) {
      case MAX_SPEED_SIGN_STATIONARY: {
        if (signType == 1) {
          return 2;
        } else {
          return 1;
        }
      }

      case TRAFFIC_LIGHTS_WARN: {
        return 3;
      }

      case MAX_SPEED_SIGN_CAM: {
        return 4;
      }

      case MAX_SPEED_SIGN_CONTROL: {
        return 4;
      }

      case LIVE_SPEED_CAMERA: {
        return 6;
      }

      case TRAFFIC_POST: {
        return 7;
      }

      case LIVE_ROAD_WORKS: {
        return 8;
      }

      case LIVE_ROAD_INFORMATION: {
        return 9;
      }

      case LIVE_ROAD_ACCIDENT: {
        return 10;
      }

      case PARKING_CONTROL: {
        return 11;
      }

      case MAX_SPEED_SIGN_CAM_FAKE: {
        return 12;
      }

      case VIDEO_CONTROL: {
        return 13;
      }

      case QUADROCOPTER: {
        return 14;
      }

      case CRUISING_CONTROL: {
        return 15;
      }

      case ANTIVANDAL_BOX: {
        return 16;
      }

      case TRUCK_INSPECTION: {
        return 18;
      }

      case TRUCK_CONTROL: {
        return 5;
      }

      case TRUCK_WEIGHT: {
        return 19;
      }

      case TRUCK_PARKING: {
        return 11;
      }

      case TRUCK_MOBILE_CAMERA: {
        return 17;
      }

      case TRUCK_WEIGHT_MOBILE: {
        return 20;
      }

      case TRUCK_WEIGHT_SIZE: {
        return 21;
      }

      case MOBILE_CAMERA:
          return 6;
      case MOBILE_POST:
          return 7;
      case LIVE_TRAFFIC_POST:
          return 7;
    }

    return 1;
  }

  /**
   * Used when the launcher is active but there is no dangerous hazard to report, so active_alert
   * is false.
   */
  private static void sendInactiveAlertBroadcast(Context context, String action, String packageName, Location location, SpeedometerState speedometerState) {
    Intent intent = new Intent();
    intent.setAction(action);
    intent.setPackage(packageName);
    intent.putExtra("active_alert", false);
    intent.putExtra("active_state", true);
    putLocationExtras(intent, location, speedometerState);
    context.sendBroadcast(intent);
  }

  /**
   * The stop time is cleared and the start time set to the current clock; stopSession does the
   * opposite.
   */
  public static void startSession(Context context, String action, String packageName) {
    sessionAction = action;
    sessionPackage = packageName;
    MainService.setLauncherStopTime(0L);
    MainService.setLauncherStartTime(System.currentTimeMillis());

    MainService.onLauncherStarted();
    sendStateBroadcast(context, action, packageName);
    stopLocationWhenDisabled();
  }

  /**
   * Both arguments are dereferenced, so a null location or speedometer state throws. getAccuracy
   * is Android's horizontal accuracy in meters.
   */
  private static void putLocationExtras(Intent intent, Location location, SpeedometerState speedometerState) {
    intent.putExtra("location_lost", LocationAnalyzer.INSTANCE.isLocationLost());
    intent.putExtra("lon", location.getLongitude());
    intent.putExtra("lat", location.getLatitude());
    intent.putExtra("current_speed", speedometerState.speed);
    intent.putExtra("hor_accuracy", location.getAccuracy());
    intent.putExtra("road_speed_limit", speedometerState.sign);
    intent.putExtra("road_legal_speed_limit", speedometerState.legalSpeed);
  }

  /**
   * The session target is kept, so later calls to the short sendHazardBroadcast still address the
   * last launcher. What they send then depends on MainService's active flags.
   */
  public static void stopSession() {
    MainService.setLauncherStartTime(0L);
    MainService.setLauncherStopTime(System.currentTimeMillis());
    startLocationWhenEnabled();
  }

  /**
   * To the launcher of the last session; nothing before the first session.
   */
  public static void sendHazardBroadcast(Context context, Location location, SpeedometerState speedometerState, List list, int speedLimitTolerance, int speedLimitSecondTolerance) {
    // The field is still null before the first startSession, and in that case the call sends
    // nothing.
    if (sessionAction != null) {
      sendHazardBroadcast(context, sessionAction, sessionPackage, location, speedometerState, list, speedLimitTolerance, speedLimitSecondTolerance);
    }
  }

  public static void sendHazardBroadcast(Context context, String action, String packageName, Location location, SpeedometerState speedometerState, List list, int speedLimitTolerance, int speedLimitSecondTolerance) {
    // When the launcher is not active, the speedometer flag decides between a full state broadcast
    // and sending nothing.
    boolean iwl = MainService.isLauncherActive();

    HazardState raderState;

    if (!iwl) {
      boolean iwlSP = MainService.isLauncherSpeedometerActive();
      if (iwlSP) {
        sendFullStateBroadcast(context, action, packageName, location, speedometerState);
      }
      return;
    }

    // Only the first entry counts. Elements are cast to HazardState, so any other element type
    // throws ClassCastException.
    if (list == null || list.isEmpty() || !((HazardState)list.get(0)).isDangerous()) {
      sendInactiveAlertBroadcast(context, action, packageName, location, speedometerState);
    } else {
      raderState = (HazardState)list.get(0);
      Intent intent = new Intent();
      intent.setAction(action);
      intent.setPackage(packageName);
      intent.putExtra("active_alert", true);
      intent.putExtra("active_state", true);
      intent.putExtra("camera_type", getCameraType(raderState.hazardSign, raderState.signType));
      intent.putExtra("speed_limit", raderState.max_speed);
      intent.putExtra("average_speed_limit", raderState.avgSpeed);
      intent.putExtra("speed", raderState.speed);
      intent.putExtra("average_speed", speedometerState.averageSpeed);
      // Miles to meters; -1 stays as the unknown-distance marker
      intent.putExtra("distance", raderState.dist == -1.0D ? -1 : (int)(raderState.dist * 1.60934E+03D));
      // Each feature type from 1 to 7 turns on one boolean extra. Unknown types are skipped, and a
      // repeated type just sets the same extra again.
      if (raderState.mFeatures != null) {
        Iterator iterator = raderState.mFeatures.iterator();

        while(iterator.hasNext()) {
          switch (((FeatureState)iterator.next()).type) {
            case 1: {
              intent.putExtra("road_side_control", true);
              break;
            }
            case 2: {
              intent.putExtra("backshot_control", true);
              break;
            }
            case 3: {
              intent.putExtra("dedicated_lane_control", true);
              break;
            }
            case 4: {
              intent.putExtra("cross_road_control", true);
              break;
            }
            case 5: {
              intent.putExtra("cross_walk_control", true);
              break;
            }
            case 6: {
              intent.putExtra("road_marking_control", true);
              break;
            }
            case 7: {
              intent.putExtra("various_control", true);
              break;
            }
            default:
              break;
          }
        }
      }

      // Always false in this payload.
      intent.putExtra("camera_is_pair", false);

      // Example with max_speed 60, tolerance 20 and second tolerance 10: speed 85 gives color 1,
      // 75 gives 2 and 65 gives 0. A max_speed of 0 or less always gives 0. Color 2 can only occur
      // when the second tolerance is smaller than the first.
      if ((raderState.max_speed > 0.0D) && (raderState.speed > raderState.max_speed + speedLimitTolerance)) {
        intent.putExtra("color", 1);
      } else if ((raderState.max_speed > 0.0D) && (raderState.speed > raderState.max_speed + speedLimitSecondTolerance)) {
        intent.putExtra("color", 2);
      } else {
        intent.putExtra("color", 0);
      }

      // The location keys do not overlap the alert keys set above, so nothing is overwritten.
      putLocationExtras(intent, location, speedometerState);
      context.sendBroadcast(intent);
    }
  }
}
