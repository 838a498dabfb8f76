/*
 * Rejects readings that stray from a ring buffer of recent readings. A reading counts as an
 * outlier when its mean absolute difference from the buffer exceeds 1.96 times spread. Rejected
 * readings grow spread toward a limit and store lastValue passed through GeoConversion.addNoise,
 * while accepted ones reset spread and store the reading, so the buffer advances one slot per
 * call.
 */
package com.torrira.ucdroid.util.ble.tracking;

import com.torrira.ucdroid.util.ble.GeoConversion;

public class OutlierFilter {
    private double lastValue;
    private double spread;
    private double[] history = null;
    private int cursor;

    public OutlierFilter(int historySize) {
        history = new double[historySize];

        for (int i = 0; i < historySize; i++) {
            history[i] = 0.0;
        }

        cursor = 0;
    }

    public boolean update(double value, double accuracySpread, double limitSpread,
            double spreadGrowthRate) {
        boolean isOutlier = false;

        if (value != 0.0) {
            double meanDelta = 0.0;

            for (int i = 0; i < history.length; i++) {
                // While any slot is still empty, meanDelta ends at 0, so no reading is rejected
                // until all slots are filled.
                if (history[i] == 0.0) {
                    meanDelta = 0.0;
                    break;
                }

                meanDelta += Math.abs(history[i] - value);
            }

            meanDelta /= history.length;
            
            if (meanDelta > 0.0) {
                // With spread 7, a mean difference above 13.72 is rejected.
                isOutlier = (meanDelta > 1.96 * spread);
            }
        } else {
            // Zero always counts as an outlier.
            isOutlier = true;
        }

        if (isOutlier) {
            // Growth compounds per rejection: 7 becomes 7.21, then 7.43, capped at limitSpread.
            spread *= spreadGrowthRate;

            if (spread > limitSpread) {
                spread = limitSpread;
            }

            history[cursor] = GeoConversion.addNoise(lastValue, spread);
            cursor = (cursor + 1) % history.length;
        } else {
            spread = accuracySpread;
            lastValue = value;
            history[cursor] = value;
            cursor = (cursor + 1) % history.length;
        }

        return isOutlier;
    }

    public double getSpread() {
        return spread;
    }
}
