/*
 * Produces made-up hazard updates for the observer given at construction. Once started, a Timer
 * fires at once and then every 1000 ms. Each tick builds a random speedometer state, up to two
 * hazard states, sometimes a sequence scheme, and fixed warning and alert distances of 20 and 15,
 * with map matching reported as false. All randomness goes through randomInRange. The observer is
 * called on the Timer's own thread, not the main thread; stop cancels the timer, and isRunning
 * reports whether one is held.
 */
package com.norbetra.antiradar.service;

import com.norbetra.antiradar.core.FeatureState;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.MapPoint;
import com.norbetra.antiradar.core.SeqScheme;
import com.norbetra.antiradar.core.SeqSchemePoint;
import com.norbetra.antiradar.core.SpeedometerState;
import com.norbetra.antiradar.util.SystemHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Generator of hazards
 */
public class HazardGenerator {

    /**
     * Hazard update observer
     */
    public interface HazardUpdateObserver {
        void onHazardUpdated(
            SpeedometerState state,
            HazardState hazard1,
            HazardState hazard2,
            SeqScheme[] seqSchemes,
            int warningDistance,
            int alertDistance,
            boolean mapMatched);
    }

    /**
     * May be null; a tick then builds no states and calls nothing.
     */
    private final HazardUpdateObserver observer;

    public HazardGenerator(HazardUpdateObserver observer) {
        this.observer = observer;
    }

    private Timer timer = null;

    private HazardState createHazardState() {
        int id = randomInRange(1, 255);

        int code = randomHazardCode();
        // Both offsets are the draw times 100, divided by 1000, so a draw of 5 gives 0.5.
        double x = 100 * randomInRange(1, 13) / 1000.0;
        double y = 100 * randomInRange(1, 13) / 1000.0;

        double p = 10 * randomInRange(1, 11);

        double l = 10 * randomInRange(5, 9);

        // The second test runs after the first, so a code in both lists, such as -14, ends with t
        // = 0. Meanwhile -34, -3 and positive codes get a multiple of 10.
        double t = 0;
        if (code > 0 || code == -34 || code == -14 || code == -3)
            t = 10 * randomInRange(1, 13);

        if (code == -24 || code == -17 || code == -14 || code == -35 || code == -10)
            t = 0;

        int heading = randomInRange(167, 170);
        int flags = randomHazardFlags();

        FeatureState[] featureStates = createFeatureStates();

        // Arguments are positional. Apart from id, code, the four derived values, heading, flags
        // and featureStates, every value passed is fixed.
        return new HazardState(
            0, id, code, 0,
            x, y, p, l, 1.0,
            t,
            false, false, 1, false,
            0, false, false,
            0.0, 0.0, 100.0, heading,
            0, 1, flags,
            false, false, false,
            15, 10, "", null, featureStates
        );
    }

    /**
     * Packs three draws into separate 4-bit fields at bits 8, 4 and 0. Each draw is at most 8,
     * which fits in 4 bits, so the fields do not overlap; for example, 3, 5 and 2 give 0x352 =
     * 850.
     */
    private int randomHazardFlags() {
        int flags = 0;

        flags |= (randomInRange(1, 8) << 8);
        flags |= (randomInRange(1, 8) << 4);
        flags |= randomInRange(0, 8);

        return flags;
    }

    /**
     * Static, so callers can get a zeroed state with empty place names without creating a
     * generator.
     */
    public static SpeedometerState createDefaultSpeedometerState() {
        return new SpeedometerState(
            0,
            false, false, false, false,
            0, 20, 15, 0, 0,
            0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
            null,
            "", ""
        );
    }

    private SpeedometerState createSpeedometerState() {
        int speed = 10 * randomInRange(0, 13);
        randomInRange(1, 13);

        double latitude = 10 * randomInRange(1, 13);
        double longitude = 10 * randomInRange(5, 14);
        randomInRange(1, 13);
        double heading = 60.0;
        double bearing = 60.0;
        double altitude = 100 * randomInRange(1, 130) / 1000.0;
        double baro = 100 * randomInRange(1, 1003) / 1000.0;

        createFeatureStates();

        return new SpeedometerState(
            speed,
            false, false, false, false,
            0, 20, 15, 0, 0,
            latitude,
            longitude,
            heading,
            bearing,
            altitude,
            baro,
            null,
            "City",
            "Baker street"
        );
    }

    /**
     * Returns null rather than an empty array when the draw is 0, so consumers must accept null.
     * The single-state branch draws its value starting from 0, while the two-state branch starts
     * from 1.
     */
    private FeatureState[] createFeatureStates() {
        int count = randomInRange(0, 3);
        if (count == 0) {
            return null;
        } else if (count == 1) {
            return new FeatureState[] {
                new FeatureState(randomInRange(0, 5), true),
            };
        } else {
            return new FeatureState[] {
                new FeatureState(randomInRange(1, 5), true),
                new FeatureState(randomInRange(1, 5), true),
            };
        }
    }

    private int getWarningDistance() {
        return 20;
    }

    private int getAlertDistance() {
        return 15;
    }

    /**
     * The id parameter comes second here but is passed last to the SeqSchemePoint constructor,
     * which takes type, radarLimit, radius, average, passed, startSpl and id in that order.
     */
    private SeqSchemePoint createSeqSchemePoint(
        int type,
        int id,
        int radarLimit,
        int radius,
        double average,
        boolean passed,
        boolean startSpl
    ) {
        return new SeqSchemePoint(
            type, radarLimit, radius, average, passed, startSpl, id
        );
    }

    private int randomHazardCode() {
        // Index 0 yields a positive multiple of 10, so a draw of 6 gives 60; every other listed
        // index maps to a fixed negative code.
        int index = randomInRange(0, 13);
        switch (index) {
            case 0:
                return 10 * randomInRange(1, 15);
            case 1:
                return -34;
            case 2:
                return -8;
            case 3:
                return -17;
            case 4:
                return -9;
            case 5:
                return -14;
            case 6:
                return -35;
            case 7:
                return -5;
            case 8:
                return -1;
            case 9:
                return -11;
            case 10:
                return -10;
            case 11:
                return -24;
            case 12:
                return -36;
            case 13:
                return -3;
            case 14:
                return -41;
            default:
                return 60;
        }
    }

    private int randomInRange(int min, int max) {
        return SystemHelper.randomInt(min, max);
    }

    private SeqScheme createSeqScheme() {
        // A draw of 8 gives a main length of 96. The origin and the four points are fixed: the
        // first point is marked as the start, and the last has type 0 and an average of 1.0.
        int mainLength = 12 * randomInRange(7, 11);
        MapPoint origin = new MapPoint(47.53f, 38.4f);
        SeqSchemePoint[] points = new SeqSchemePoint[] {
            createSeqSchemePoint(1, 21, 60, 0, 0.0, false, true),
            createSeqSchemePoint(1, 19, 60, 90, 0.5, true, false),
            createSeqSchemePoint(1, 9, 60, 90, 0.7, true, false),
            createSeqSchemePoint(0, 1, 60, 0, 1.0, false, false),
        };

        return new SeqScheme(
            1,
            30,
            60,
            mainLength,
            90,
            20,
            15,
            25.0, 0.3f,
            1.0,
            0.5,
            1.7f,
            0.8f,
            true,
            origin,
            points
        );
    }

    private SeqScheme[] createSeqSchemes() {
        // Only a draw of exactly 4 yields a one-element array; any other draw gives null.
        int state = randomInRange(0, 8);
        if (state != 4) {
            return null;
        }

        return new SeqScheme[] {
            createSeqScheme()
        };
    }

    private boolean isMapMatched(){
        return false;
    }

    private void startTimer() {
        timer = new Timer();
        // A delay of 0 means the first update comes right away; later ones follow every 1000 ms on
        // the Timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                notifyObserver();
            }
        }, 0, 1000);
    }

    private void stopTimer() {
        // Does nothing when no timer is held; clearing the field makes isRunning return false.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void notifyObserver() {
        // count decides how many hazard slots are filled: the first when count > 0, the second
        // only when count > 1. An empty slot is passed as null.
        int count = randomInRange(1, 3);
        if (observer != null) {
            observer.onHazardUpdated(
                createSpeedometerState(),
                count > 0 ? createHazardState() : null,
                count > 1 ? createHazardState() : null,
                createSeqSchemes(),
                getWarningDistance(),
                getAlertDistance(),
                isMapMatched()
            );
        }
    }

    public boolean isRunning() {
        return timer != null;
    }

    public void start() {
        startTimer();
    }

    public void stop() {
        stopTimer();
    }
}
