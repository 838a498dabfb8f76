/*
 * Reads a typed value from the Cursor's current row by column name; getColumnIndexOrThrow throws
 * IllegalArgumentException when the column doesn't exist.
 */
package com.torrira.ucdroid.util.etc;

import android.database.Cursor;

public class CursorUtils {
    public static final int getInt(Cursor c, String columnName) {
        return c.getInt(c.getColumnIndexOrThrow(columnName));
    }

    public static final long getLong(Cursor c, String columnName) {
        return c.getLong(c.getColumnIndexOrThrow(columnName));
    }

    public static final double getDouble(Cursor c, String columnName) {
        return c.getDouble(c.getColumnIndexOrThrow(columnName));
    }
}
