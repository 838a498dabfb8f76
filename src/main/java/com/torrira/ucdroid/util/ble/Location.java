/*
 * An immutable position of four doubles, set once by the constructor and read back through
 * getters. Nothing checks ranges or rounds values, so what each number means is up to the caller
 * that built it.
 */
package com.torrira.ucdroid.util.ble;

/**
 * A position as longitude, latitude and floor. The fourth value is the tag's first level distance
 * from BleUcodeManager.getTagLocation, and the altitude (always 0) from TagTracker.estimateLocation.
 */
public class Location {
    private double longitude;
    private double latitude;
    /**
     * The floor is a double rather than an int, so a floor value passes through unrounded.
     */
    private double floor;
    private double altitude;

    public Location(double longitude, double latitude, double floor, double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.floor = floor;
        this.altitude = altitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getFloor() {
        return floor;
    }

    public double getAltitude() {
        return altitude;
    }
}
