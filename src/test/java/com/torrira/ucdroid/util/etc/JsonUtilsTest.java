/*
 * Tests JsonUtils' readers for WKT points and ISO 8601 times. Both give a fixed value, null or 0,
 * for a field that is missing or can't be read, instead of throwing.
 */
package com.torrira.ucdroid.util.etc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Test
    public void pointIsReadAsWritten() throws Exception {
        JSONObject json = new JSONObject("{\"a\": \"POINT (139.7 35.6)\", \"b\": \"LINESTRING(1 2, 3 4)\"}");
        // A space between POINT and the bracket is accepted, and the values come back in the order
        // written, longitude first.
        assertArrayEquals(new double[] {139.7, 35.6}, JsonUtils.getPoint(json, "a"), 0.0);
        // Any other WKT shape gives null, as a missing key does.
        assertNull(JsonUtils.getPoint(json, "b"));
        assertNull(JsonUtils.getPoint(json, "c"));
    }

    @Test
    public void isoTimesKeepTheirZoneAndBadOnesGiveZero() throws Exception {
        JSONObject json = new JSONObject("{\"a\": \"2026-01-01T09:00:00+0900\", \"b\": \"yesterday\"}");
        // The +0900 offset is applied, so the result lies nine hours before the same clock time
        // read as UTC.
        assertEquals(1767225600000L, JsonUtils.getIsoMillis(json, "a"));
        // An unparseable string and a missing key both give 0.
        assertEquals(0L, JsonUtils.getIsoMillis(json, "b"));
        assertEquals(0L, JsonUtils.getIsoMillis(json, "c"));
    }
}
