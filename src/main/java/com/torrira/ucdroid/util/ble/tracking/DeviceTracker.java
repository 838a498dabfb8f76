/*
 * Turns per-channel BLE readings into a distance estimate and a proximity level from 0 to 5.
 * addSample stores a reading in the SignalTracker for its channel. update filters active trackers
 * through rssiFilter, has each tracker record a distance, and averages those histories. It then
 * filters the average with meanFilter, smooths it into threshold and clamps level against
 * thresholds. Readings must come before each update, since recordSample clears every estimate, and
 * startSampling and stopSampling bracket updates to average measured values against the model at a
 * reference distance.
 */
package com.torrira.ucdroid.util.ble.tracking;

import com.torrira.ucdroid.util.ble.FilterLogger;
import com.torrira.ucdroid.util.ble.GeoConversion;
import com.torrira.ucdroid.util.etc.HexUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceTracker {
    private double originY;
    private double originX;
    private double originZ;
    private double mean = 0.0;
    /**
     * Boundaries for levels 1 to 5, all 0 until setThresholds runs; getThresholds returns this
     * same array.
     */
    private double[] thresholds = new double[5];
    private double threshold = 50.0;
    private int level = 0;
    private List trackers = new ArrayList();
    private byte[] address;
    private OutlierFilter rssiFilter;
    private OutlierFilter meanFilter;
    /**
     * While sampling, update adds one offset per accepted active tracker to sampleSum and
     * sampleCount.
     */
    private boolean sampling = false;
    private double reference = 0.0;
    private double sampleSum = 0.0;
    private int sampleCount = 0;

    public DeviceTracker(byte[] deviceAddress) {
        this(deviceAddress, Double.NaN, Double.NaN, Double.NaN);
    }

    public DeviceTracker(byte[] deviceAddress, double[] levels) {
        this(deviceAddress, Double.NaN, Double.NaN, Double.NaN);
        setThresholds(levels);
    }

    public DeviceTracker(byte[] deviceAddress, double y, double x, double z,
            double[] levels) {
        this(deviceAddress, y, x, z);
        setThresholds(levels);
    }

    public DeviceTracker(byte[] deviceAddress, double y, double x, double z) {

        address = deviceAddress;
        originY = y;
        originX = x;
        originZ = z;
        rssiFilter = new OutlierFilter(10);
        meanFilter = new OutlierFilter(10);
    }

    /**
     * Copies the first five entries; t needs at least five or ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public void setThresholds(double[] t) {

        for (int i = 0; i < 5; i++) {
            thresholds[i] = t[i];
        }
    }

    public void addTracker(SignalTracker t) {
        trackers.add(t);
    }

    public byte[] getAddress() {
        return address;
    }

    public String getAddressText() {
        return HexUtil.toHex(address);
    }

    /**
     * Position counts as missing only when both Y and X are NaN; Z is ignored.
     */
    public boolean hasPosition() {

        if (Double.isNaN(originY) && Double.isNaN(originX)) {
            return false;
        } else {
            return true;
        }
    }

    public double getOriginY() {
        return originY;
    }

    public double getOriginX() {
        return originX;
    }

    public double getOriginZ() {
        return originZ;
    }

    public double[] getThresholds() {
        return thresholds;
    }

    public List getTrackers() {
        return trackers;
    }

    public double getMean() {
        return mean;
    }

    public double getThreshold() {
        return threshold;
    }

    public int getLevel() {
        return level;
    }

    public void startSampling(double newReference) {
        reference = newReference;
        sampling = true;
        sampleSum = 0.0;
        sampleCount = 0;
    }

    public double stopSampling() {
        sampling = false;

        if (sampleCount == 0) {
            return 0.0;
        } else {
            return sampleSum / sampleCount;
        }
    }

    /**
     * A reading overwrites its channel's estimate, and a tracker with intercept 60 and slope 20 is
     * created on first use; channel 37 with rssi -60 stores value 97.
     */
    public void addSample(int channel, int rssi, double dambientdBm) {
        for (Iterator i = trackers.iterator(); i.hasNext();) {
            SignalTracker t = (SignalTracker) i.next();

            if (t.getChannel() == channel) {
                t.setEstimate(channel - rssi, dambientdBm);
                return;
            }
        }

        SignalTracker newTracker = new SignalTracker(channel, 60.0, 20.0);
        newTracker.setEstimate(channel - rssi, dambientdBm);
        trackers.add(newTracker);
    }

    public void update() {
        boolean found = false;

        for (Iterator i = trackers.iterator(); i.hasNext();) {
            SignalTracker tracker = (SignalTracker) i.next();

            // A rejected tracker is reset, so recordSample stores 0 for it this round.
            if (tracker.isActive()) {
                found = true;
                boolean outlier = rssiFilter.update(tracker.getUpperValue(),
                        7.0, 15.0, 1.03);
                FilterLogger.getInstance().logPlossOutlier(address, outlier,
                        tracker.getUpperValue(), rssiFilter.getSpread());

                if (outlier) {
                    tracker.reset();
                } else {
                    if (sampling) {
                        // Model value at reference minus measured value; at reference 1 the log
                        // term is 0, so value 70 adds -10.
                        sampleSum += tracker.rssiFromDistance(reference)
                                - tracker.getValue();
                        sampleCount++;
                    }
                }
            }

            // Every tracker records each round, and inactive ones store 0, so old distances age
            // out of averageDistance.
            tracker.recordSample();
        }

        // With no active tracker, 0 is fed in; OutlierFilter rejects it, growing spread toward 15.
        if (!found) {
            boolean outlier = rssiFilter.update(0.0, 7.0, 15.0, 1.03);
            FilterLogger.getInstance().logPlossOutlier(address, outlier, 0.0,
                    rssiFilter.getSpread());
        }

        mean = averageDistance();

        boolean outlier = meanFilter.update(mean, 3.0, 4.0, 1.03);
        FilterLogger.getInstance().logDistanceOutlier(address, outlier, mean,
                meanFilter.getSpread());

        // A rejected mean becomes 0, so adjustThreshold grows threshold by 3 percent.
        if (outlier) {
            mean = 0.0;
        }

        adjustThreshold();
        int maxLevel = 0;
        int minLevel = 0;

        // minLevel is the last i whose boundary exceeds threshold, and maxLevel the last whose
        // boundary plus 10 exceeds it; level moves only to re-enter that band. With thresholds
        // {50,40,30,20,10} and threshold 35 the band is 2 to 3, so level 5 drops to 3.
        for (int i = 1; i <= 5; i++) {
            if (threshold < thresholds[i - 1]) {
                minLevel = i;
            }

            if (threshold < thresholds[i - 1] + 10.0) {
                maxLevel = i;
            }
        }

        if (level < minLevel) {
            level = minLevel;
        }

        if (level > maxLevel) {
            level = maxLevel;
        }
    }

    /**
     * Converts degree offsets to meters with y as latitude for both axes, scales height by
     * GeoConversion.noiseScale and returns the straight-line distance.
     */
    public double distance(double x, double y, double z) {
        double ox = (x - originX) * GeoConversion.lonMetersPerDegree(y);
        double oy = (y - originY) * GeoConversion.latMetersPerDegree(y);
        double oz = (z - originZ) * GeoConversion.noiseScale();

        return Math.sqrt(ox * ox + oy * oy + oz * oz);
    }

    /**
     * A positive mean blends 80/20, so 50 and 10 give 42; otherwise threshold grows 3 percent, 50
     * to 51.5.
     */
    private void adjustThreshold() {
        double newThreshold = threshold;

        if (mean > 0.0) {
            newThreshold = threshold * 0.8 + mean * 0.2;
            FilterLogger.getInstance().logFilterWithWeight(address, newThreshold,
                    mean, threshold, 0.2);
        } else {
            newThreshold = threshold * 1.03;
            FilterLogger.getInstance().logFilter(address, newThreshold, threshold,
                    1.03);
        }

        threshold = newThreshold;
    }

    /**
     * Averages every positive history entry of every tracker; entries 10, 0, 20 give 15, and all
     * zeros give 0.
     */
    private double averageDistance() {
        int n = 0;
        double sum = 0.0;

        for (Iterator i = trackers.iterator(); i.hasNext();) {
            SignalTracker t = (SignalTracker) i.next();

            for (int j = 0; j < 10; j++) {
                double d = t.getHistoryAt(j);

                if (d > 0.0) {
                    n++;
                    sum += d;
                }
            }
        }

        if (n == 0) {
            return 0.0;
        } else {
            return sum / n;
        }
    }
}
