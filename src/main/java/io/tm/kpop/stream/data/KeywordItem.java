/*
 * Maps a keyword record, made of a text key, a count and a timestamp, to rows of the keyword
 * SQLite table and to an Android Parcel. Static methods create the table, load rows through a
 * chain of Cursor setters, upsert by key text, and delete one row by row id or every row. An
 * instance carries a row id only after being read from the table or given one with setRowId. The
 * Parcel constructor and writeToParcel must keep the same field order after the TableObject part.
 */
package io.tm.kpop.stream.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import io.tm.kpop.stream.common.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class KeywordItem extends TableObject {

    // TABLE
    public static final String TABLE_NAME = "keyword";

    // FIELDS
    public static final String ROW_ID = "_id";
    /**
     * KEYWORD_KEY is the lookup key and the upsert key, though the table declares it neither not
     * null nor unique.
     */
    public static final String KEYWORD_KEY = "keyword_key";    // String - Keyword Key
    public static final String KEYWORD_COUNT = "keyword_count"; // int - Counter
    public static final String KEYWORD_AT = "keyword_at";    // Long - timestamp

    /**
     * Rebuilds an item through the Parcel constructor.
     */
    public static final Parcelable.Creator<KeywordItem> CREATOR =
            new Parcelable.Creator<KeywordItem>() {
                @Override
                public KeywordItem createFromParcel(Parcel in) {
                    return new KeywordItem(in);
                }

                @Override
                public KeywordItem[] newArray(int size) {
                    return new KeywordItem[size];
                }
            };

    // CREATE
    public static void createTableKeyword(SQLiteDatabase db) {
        // KEYWORD_COUNT and KEYWORD_AT are not null. The put chain always writes both, with count
        // defaulting to 0.
        db.execSQL(
                "create table " + TABLE_NAME + " ("
                        + ROW_ID + " integer primary key autoincrement, "
                        + KEYWORD_KEY + " text, "
                        + KEYWORD_COUNT + " integer not null, "
                        + KEYWORD_AT + " integer not null) ");
    }

    /**
     * Returns the first row with the given key, or null when there is none. A failed query also
     * gives null, because the list then comes back empty.
     */
    public static KeywordItem getKeywordItem(SQLiteDatabase db, String keywordKey) {
        List<KeywordItem> items = getKeywordItems(db, null,
                KEYWORD_KEY + " = ?",
                new String[]{keywordKey}, null, null,
                null, "1");

        if (items.size() <= 0) {
            return null;
        } else {
            return items.get(0);
        }

    }

    /**
     * Passes the arguments straight to SQLiteDatabase.query. An exception is printed and the rows
     * read so far are returned, so an empty list may also mean a failure.
     */
    public static List<KeywordItem> getKeywordItems(SQLiteDatabase db,
                                                    String[] columns, String selection,
                                                    String[] selectionArgs, String groupBy,
                                                    String having, String orderBy, String limit) {

        List<KeywordItem> keywords = new ArrayList<>();

        try {
            Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                KeywordItem item = new KeywordItem()
                        .setRowId(c)
                        .setKeywordKey(c)
                        .setKeywordCount(c)
                        .setKeywordAt(c);

                keywords.add(item);
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return keywords;
    }


    public static boolean insertOrUpdateKeywordItem(SQLiteDatabase db, KeywordItem item) {

        boolean result = true;

        try {

            ContentValues values = new ContentValues();
            // ROW_ID is left out of values, so an update keeps each row's _id and an insert lets
            // SQLite assign one.
            item.putKeywordKey(values)
                    .putKeywordCount(values)
                    .putKeywordAt(values);

            // Zero rows updated means the key is new, so the row is inserted. For an existing key,
            // the stored count and timestamp are replaced by the item's values, not added to. Any
            // caller that wants a running count must add to the loaded value before calling this.
            if (db.update(TABLE_NAME, values,
                    KEYWORD_KEY + " =? ", new String[]{item.getKeywordKey()}) == 0) {
                db.insert(TABLE_NAME, null, values);
            }

        } catch (Exception e) {
            result = false;
            LogUtil.log("DB Insert Error !!!! " + item.getKeywordKey());
            LogUtil.log(e.getMessage());
        }

        return result;
    }

    public static boolean deleteKeywordItem(SQLiteDatabase db, KeywordItem item) {

        boolean ans = true;
        try {
            // Deletes by _id. An item never loaded and never given setRowId has id 0, matches no
            // row, and still returns true.
            db.delete(TABLE_NAME, ROW_ID + " = ? ", new String[]{item.getRowId() + ""});
        } catch (Exception e) {
            e.printStackTrace();
            ans = false;
        }

        return ans;

    }

    public static boolean deleteAllKeywordItems(SQLiteDatabase db) {

        boolean ans = true;
        try {
            db.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            ans = false;
        }

        return ans;

    }

    private long id;
    private String key;
    private long at;
    /**
     * id and at start at 0 by default. count is set to 0 explicitly, which is what the not-null
     * column receives when it is never changed.
     */
    private int count = 0;


    public KeywordItem() {

    }

    /**
     * Reads id, key, count and at in the order writeToParcel writes them, after the TableObject
     * part read by super.
     */
    public KeywordItem(Parcel in) {
        super(in);
        this.id = in.readLong();
        this.key = in.readString();
        this.count = in.readInt();
        this.at = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeLong(this.id);
        out.writeString(this.key);
        out.writeInt(this.count);
        out.writeLong(this.at);
    }


    public long getRowId() {
        return id;
    }

    /**
     * Like the other Cursor overloads here, this hands the cursor and a column constant to the
     * helper l, i or s, stores the result, and returns this for chaining.
     */
    public KeywordItem setRowId(Cursor c) {
        this.id = l(c, ROW_ID);
        return this;
    }

    public KeywordItem setRowId(long id) {
        this.id = id;
        return this;
    }

    public KeywordItem putRowId(ContentValues values) {
        values.put(ROW_ID, id);
        return this;
    }


    public String getKeywordKey() {
        return key;
    }

    public KeywordItem setKeywordKey(Cursor c) {
        this.key = s(c, KEYWORD_KEY);
        return this;
    }

    public KeywordItem setKeywordKey(String keywordKey) {
        this.key = keywordKey;
        return this;
    }

    public KeywordItem putKeywordKey(ContentValues values) {
        values.put(KEYWORD_KEY, key);
        return this;
    }

    public long getKeywordAt() {
        return at;
    }

    public KeywordItem setKeywordAt(Cursor c) {
        this.at = l(c, KEYWORD_AT);
        return this;
    }

    public KeywordItem setKeywordAt(long keywordAt) {
        this.at = keywordAt;
        return this;
    }

    public KeywordItem putKeywordAt(ContentValues values) {
        values.put(KEYWORD_AT, at);
        return this;
    }

    public int getKeywordCount() {
        return count;
    }

    public KeywordItem setKeywordCount(Cursor c) {
        this.count = i(c, KEYWORD_COUNT);
        return this;
    }

    public KeywordItem setKeywordCount(int keywordCount) {
        this.count = keywordCount;
        return this;
    }

    /**
     * Always writes the int field, so an insert never leaves the not-null count column empty.
     */
    public KeywordItem putKeywordCount(ContentValues values) {
        values.put(KEYWORD_COUNT, count);
        return this;
    }


}
