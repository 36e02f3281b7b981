/*
 * Checks DistanceFormatter's distances and speeds under both settings of the engine's unit flag,
 * and its data-size labels.
 */
package com.norbetra.antiradar.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norbetra.antiradar.NavigationEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Distances and speeds in the engine's unit setting; data sizes up to the largest unit. */
@RunWith(RobolectricTestRunner.class)
public class DistanceFormatterTest {

    @Test
    public void distancesAndSpeedsFollowTheEngineUnits() {
        Context context = RuntimeEnvironment.getApplication();
        // Inputs are in miles and km/h: 0.5 mile is 804.672 m, shown as 805, and 2640 ft; 100 km/h
        // is 62 mph.
        NavigationEngine.nativeSetISUnits(true);
        assertEquals("805", DistanceFormatter.formatDistance(0.5));
        assertEquals("1.6", DistanceFormatter.formatDistance(1.0));
        assertEquals("100", DistanceFormatter.formatSpeed(100));
        String metric = DistanceFormatter.getSpeedUnitLabel(context);

        NavigationEngine.nativeSetISUnits(false);
        assertEquals("2640", DistanceFormatter.formatDistance(0.5));
        assertEquals("62", DistanceFormatter.formatSpeed(100));
        assertEquals(false, metric.equals(DistanceFormatter.getSpeedUnitLabel(context)));
        // The unit flag is process-wide, so metric is restored.
        NavigationEngine.nativeSetISUnits(true);
    }

    @Test
    public void dataSizesBeyondTheLastUnitStayInIt() {
        // 1536 × 1024 bytes is 1.5 × 1024²; 2 << 40 is 2 × 1024⁴ bytes, shown as 2048.0 Gb because
        // Gb is the last unit.
        assertEquals("1.5 Mb", DistanceFormatter.formatDataSize(1536L * 1024));
        assertEquals("2048.0 Gb", DistanceFormatter.formatDataSize(2L << 40));
    }
}
