/*
 * Checks GeoConversion's metres-per-degree at a latitude and its negative, which must agree, at
 * 60° for longitude, and close to the pole.
 */
package com.torrira.ucdroid.util.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoConversionTest {
    @Test
    public void metersPerDegreeInterpolateMirrorAndClamp() {
        assertEquals(110949.7890625, GeoConversion.latMetersPerDegree(35.5), 1e-6);
        assertEquals(110949.7890625, GeoConversion.latMetersPerDegree(-35.5), 1e-6);
        assertEquals(55800.0, GeoConversion.lonMetersPerDegree(60.0), 1e-6);
        assertEquals(1949.326782, GeoConversion.lonMetersPerDegree(89.5), 1e-6);
    }
}
