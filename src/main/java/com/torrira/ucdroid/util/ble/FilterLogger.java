/*
 * Writes debug log lines for distance filtering and outlier decisions through one shared instance.
 * Each method shortens the tag address to part of its hex text and formats the given values to two
 * decimals; none of the methods computes anything.
 */
package com.torrira.ucdroid.util.ble;

import android.util.Log;

import com.torrira.ucdroid.util.etc.HexUtil;

public class FilterLogger {
    private static final String TAG = "FilterLogger";

    private static FilterLogger INSTANCE = new FilterLogger();

    public static FilterLogger getInstance() {
        return INSTANCE;
    }

    private FilterLogger() {}

    public void logFilterWithWeight(byte[] address, double distance, double mean, double distanceLast, double weight) {
        // Keeps the hex text from index 27 on; text shorter than 27 characters makes substring
        // throw.
        String mac = HexUtil.toHex(address).substring(27);
        // Prints the weighting as a formula from the values passed in; for example, mean 2, weight
        // 0.5 and last 4 are shown as "= 2.00 * 0.50 + 4.00 * (1.00 - 0.50)".
        Log.d(TAG, String.format(
                "filter %s %.2f = %.2f * %.2f + %.2f * (1.00 - %.2f)",
                mac, distance, mean, weight, distanceLast, weight
        ));
    }

    public void logFilter(byte[] address, double distance, double distance0, double value) {
        String mac = HexUtil.toHex(address).substring(27);
        Log.d(TAG, String.format(
                "filter %s %.2f = %.2f * %.2f",
                mac, distance, distance0, value
        ));
    }

    public void logPlossOutlier(byte[] address, boolean filtered, double ploss, double average) {
        String mac = HexUtil.toHex(address).substring(27);
        String dir = "IN";
        // A filtered sample is logged as OUT and a kept one as IN.
        if (filtered) dir = "OUT";
        Log.d(TAG, String.format(
                "outlier ploss %s %s %.2f %.2f",
                mac, dir, ploss, average
        ));
    }

    public void logDistanceOutlier(byte[] address, boolean filtered, double distance, double average) {
        String mac = HexUtil.toHex(address).substring(27);
        String dir = "IN";
        if (filtered) dir = "OUT";
        Log.d(TAG, String.format(
                "outlier distance %s %s %.2f %.2f",
                mac, dir, distance, average
        ));
    }
}
