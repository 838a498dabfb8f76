/*
 * Tests DeviceTracker on its own, with a zero ucode and five level thresholds, by calling
 * addSample and update directly. One test walks the level path, the outlier handling and the decay
 * when the tag goes unheard. The other checks the debug lines that one update writes under the
 * FilterLogger tag.
 */
package com.torrira.ucdroid.util.ble.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceTrackerTest {
    /**
     * JUnit builds a new test instance for each method, so each test starts with a new tracker at
     * 50 m.
     */
    private final DeviceTracker tag = new DeviceTracker(new byte[16], new double[] {40, 30, 20, 10, 5});

    @Test
    public void levelFollowsTheSmoothedDistanceWithTenMetresOfHysteresis() {
        // txp 0 heard at -60 is 1 m: the distance falls from 50 m by a fifth of the gap each update.
        List<Integer> levels = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // txp 0 heard at -60 maps to 1 m.
            tag.addSample(0, -60, 0.0);
            tag.update();
            // Only changes are recorded, so the list shows the path the level takes.
            if (levels.isEmpty() || levels.get(levels.size() - 1) != tag.getLevel()) levels.add(tag.getLevel());
        }
        // 50 × 0.8 + 1 × 0.2 gives 40.2, still above 40, so the first update stays at level 0. The
        // next gives 32.36, which is level 1, and each later level follows in turn.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), levels);
        assertEquals(1.0, tag.getMean(), 1e-9);

        // A far sample after steady ones is an outlier and leaves the mean alone.
        double threshold = tag.getThreshold();
        tag.addSample(0, -100, 0.0);
        tag.update();
        assertEquals(1.0, tag.getMean(), 1e-9);
        // The smoothed distance still moves a fifth of the way toward 1 m, so the outlier was
        // replaced by the steady value, not dropped.
        assertEquals(threshold * 0.8 + 0.2, tag.getThreshold(), 1e-9);

        // Unheard, the distance grows 3% an update; level 5 holds until it passes 5 + 10 m.
        while (tag.getThreshold() < 15) {
            assertEquals(5, tag.getLevel());
            tag.update();
        }
        assertEquals(4, tag.getLevel());
        // Once unheard, the mean falls to 0.
        assertEquals(0.0, tag.getMean(), 0.0);
    }

    @Test
    public void eachUpdateTracesItsFilterStepsToTheLog() {
        tag.addSample(0, -60, 0.0);
        tag.update();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FilterLogger")) {
            assertEquals(Log.DEBUG, item.type);
            messages.add(item.msg);
        }
        // The last line is the first step of the trace above: 1 × 0.2 + 50 × 0.8 = 40.2. Before
        // it, 60.00 is the path loss of -60 at txp 0 and 1.00 the distance it gives.
        assertEquals(List.of("outlier ploss 00000 IN 60.00 7.00", "outlier distance 00000 IN 1.00 3.00",
                "filter 00000 40.20 = 1.00 * 0.20 + 50.00 * (1.00 - 0.20)"), messages);
    }
}
