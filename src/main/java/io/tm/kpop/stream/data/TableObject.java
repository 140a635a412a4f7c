/*
 * Gives table row classes typed helpers for the current row of a Cursor. Each helper looks up the
 * column index by name and then reads that column's value. The Parcel constructor just hands the
 * Parcel to the parent.
 */
package io.tm.kpop.stream.data;

import android.database.Cursor;
import android.os.Parcel;

public class TableObject extends Selectable {
    public TableObject() {
        super();
    }

    public TableObject(Parcel in) {
        super(in);
    }

    /**
     * Any nonzero integer is true; 0 is false.
     */
    protected static boolean getBoolean(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName)) != 0;
    }

    protected static float getFloat(Cursor cursor, String columnName) {
        return cursor.getFloat(cursor.getColumnIndex(columnName));
    }

    /**
     * getColumnIndex returns -1 for a column that is not in the cursor, so callers must query
     * every column they read.
     */
    protected static int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    protected static long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    protected static String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * The three one-letter helpers only forward to getLong, getString and getInt with the same
     * arguments.
     */
    protected static long l(Cursor cursor, String columnName) { return getLong(cursor, columnName); }
    protected static String s(Cursor cursor, String columnName) { return getString(cursor, columnName); }
    protected static int i(Cursor cursor, String columnName) { return getInt(cursor, columnName); }

    /**
     * Returns the column's raw bytes as stored in the row.
     */
    protected static byte[] blob(Cursor cursor, String columnName) {
        return cursor.getBlob(cursor.getColumnIndex(columnName));
    }
}
