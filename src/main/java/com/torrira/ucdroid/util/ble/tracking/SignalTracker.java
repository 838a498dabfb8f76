/*
 * Models one channel's path loss on a log-distance curve. recordSample turns value plus deviation
 * into a distance, stores it (0 when inactive) in a ten-slot ring and clears the estimate, while
 * rssiFromDistance maps a distance back to a value.
 */
package com.torrira.ucdroid.util.ble.tracking;

public class SignalTracker {
    private double intercept;
    private double slope;
    private double value;
    private double deviation;
    private double[] history = new double[10];
    private int index;
    private int channel;

    public SignalTracker(int channelID, double signalLossAtZero,
            double exponent) {
        channel = channelID;
        intercept = signalLossAtZero;
        slope = exponent;
        value = 0.0;
        index = 0;

        for (int i = 0; i < history.length; i++) {
            history[i] = 0.0;
        }
    }

    public int getChannel() {
        return channel;
    }

    public double getIntercept() {
        return intercept;
    }

    public double getSlope() {
        return slope;
    }

    public void reset() {
        value = 0.0;
        deviation = 0.0;
    }

    /**
     * Estimates of 0 or below count as absent.
     */
    public boolean isActive() {
        return value > 0.0;
    }

    public void setEstimate(double newValue, double newDeviation) {
        value = newValue;
        deviation = newDeviation;
    }

    public double getValue() {
        return value;
    }

    public double getUpperValue() {
        return value + deviation;
    }

    public void recordSample() {
        double d = 0.0;

        if (isActive()) {
            // With value 80, deviation 0, intercept 60 and slope 20, the distance is 10^1 = 10.
            d = Math.pow(10.0, (value + deviation - intercept) / slope);
            reset();
        }

        history[index] = d;
        index = (index + 1) % history.length;
    }

    public double getHistoryAt(int i) {
        return history[i];
    }

    /**
     * Distance must be positive; log10 of 0 gives negative infinity.
     */
    public double rssiFromDistance(double distance) {
        return slope * Math.log10(distance) + intercept;
    }
}
