/*
 * Reads org.json values without throwing JSONException: missing or JSON-null names and unreadable
 * values give null, 0 or 0.0. Date helpers build on getString and parse with a given DateFormat,
 * and getPoint pulls two numbers out of a POINT text.
 */
package com.torrira.ucdroid.util.etc;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static final JSONObject getJsonObject(JSONObject v, String name) {
        try {
            // has and isNull keep missing and JSON-null entries from reaching getJSONObject; a
            // value of another type throws JSONException, which also gives null.
            return (v.has(name) && !v.isNull(name)) ? v
                    .getJSONObject(name) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static final JSONArray getJsonArray(JSONObject v, String name) {
        try {
            return (v.has(name) && !v.isNull(name)) ? v.getJSONArray(name)
                    : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * No has check here; any JSONException from getJSONObject, such as a non-object element, gives
     * null.
     */
    public static final JSONObject getJsonObjectAt(JSONArray array, int index) {
        try {
            return array.getJSONObject(index);
        } catch (JSONException e) {
            return null;
        }
    }

    public static final int getInt(JSONObject v, String name) {
        try {
            // A result of 0 can't be told apart from a stored 0.
            return (v.has(name) && !v.isNull(name)) ? v.getInt(name) : 0;
        } catch (JSONException e) {
            return 0;
        }
    }

    public static final double getDouble(JSONObject v, String name) {
        try {
            return (v.has(name) && !v.isNull(name)) ? v.getDouble(name) : 0.0;
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public static final double getDoubleAt(JSONArray array, int index) {
        try {
            return array.getDouble(index);
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public static final String getString(JSONObject v, String name) {
        try {
            return (v.has(name) && !v.isNull(name)) ? v.getString(name)
                    : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static final long getIsoMillis(JSONObject v, String name) {
        return getTimeMillis(v, name, DateFormats.isoFormat);
    }

    /**
     * Returns 0 for a missing or unparsable value, the same as a date at the epoch.
     */
    public static final long getTimeMillis(JSONObject v, String name,
            DateFormat format) {
        Date d = parseDate(v, name, format);

        if (d != null) {
            return d.getTime();
        } else {
            return 0;
        }
    }

    public static final Date parseDate(JSONObject v, String name,
            DateFormat format) {
        String value = getString(v, name);

        if (value == null) {
            return null;
        }
        try {
            // DateFormat.parse starts at the beginning of the text and may stop before its end,
            // ignoring trailing characters.
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static final double[] getPoint(JSONObject v, String name) {
        String value = getString(v, name);

        if (value != null) {
            // find() lets the match start anywhere; greedy groups split at the last whitespace
            // before ')', so "POINT (1.5 2.25)" gives [1.5, 2.25]. A non-numeric group makes
            // Double.parseDouble throw NumberFormatException.
            Pattern pat = Pattern.compile("POINT\\s*\\((.+)\\s+(.+)\\)");
            Matcher m = pat.matcher(value);

            if (m.find()) {
                double[] point = new double[2];
                point[0] = Double.parseDouble(m.group(1));
                point[1] = Double.parseDouble(m.group(2));
                return point;
            }
        }

        return null;
    }
}
