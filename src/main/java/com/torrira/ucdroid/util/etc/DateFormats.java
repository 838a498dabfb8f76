/*
 * Shared date formats built once at class load: an ISO-style timestamp with numeric zone, an RFC
 * 1123 timestamp in the US locale, and a display format picked from the default locale.
 */
package com.torrira.ucdroid.util.etc;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateFormats {
    public static final DateFormat isoFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZZ");
    public static final DateFormat rfc1123Format = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private static DateFormat localDateFormat;

    static {
        Locale locale = Locale.getDefault();

        // Japanese locales get a year-first pattern.
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            localDateFormat = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5");
        } else {
            localDateFormat = new SimpleDateFormat("dd MMM. yyyy", Locale.US);
        }
    }
}
