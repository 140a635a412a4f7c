/*
 * Maps rows of the recommend_channel SQLite table to Parcelable objects and back. Static methods
 * create the table, query rows, upsert, look up and delete by channel id. Each row is read by
 * chaining the Cursor-based setters, and each write is built by chaining the put methods into one
 * ContentValues. The channel id is the key: it is unique in the schema, it drives update, delete
 * and lookup, and it is the sole basis of equals and hashCode. The Parcel constructor and
 * writeToParcel must handle fields in the same order, after the parent's own state.
 */
package io.tm.kpop.stream.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import io.tm.kpop.stream.common.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendItem extends TableObject implements Parcelable {
    /**
     * Holds the _id row id read back from the table. The insert path never writes it, so on a new
     * object it stays 0 until the row is read back.
     */
    private long id;
    private String channelId;
    private String title;
    private int category;
    private String tag;
    private long at;
    private long updateAt;

    public RecommendItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public RecommendItem(Parcel in) {
        super(in);
        id = in.readLong();
        channelId = in.readString();
        title = in.readString();
        category = in.readInt();
        tag = in.readString();
        at = in.readLong();
        updateAt = in.readLong();
    }

    public static final String TABLE_NAME = "recommend_channel";

    // database fields.
    public static final String ROW_ID = "_id";
    /**
     * Unique and not null in the schema, so it identifies at most one row; upsert, delete and
     * single lookup all match on it.
     */
    public static final String RECOMMEND_CHANNEL_ID = "recommend_channel_id";
    public static final String RECOMMEND_TITLE = "recommend_title";
    public static final String RECOMMEND_CATEGORY = "recommend_category";
    public static final String RECOMMEND_TAG = "recommend_tag";
    public static final String RECOMMEND_AT = "recommend_at";
    public static final String RECOMMEND_UPDATE_AT = "recommend_update_at";

    // create table
    public static void createTableRecommend(SQLiteDatabase db) {
        // The category column is declared text while the code writes and reads an int. SQLite's
        // TEXT affinity stores the number as text, and Cursor.getInt converts it back on read.
        db.execSQL("create table " + TABLE_NAME + " ("
                + ROW_ID + " integer primary key autoincrement, "
                + RECOMMEND_CHANNEL_ID + " text not null unique, "
                + RECOMMEND_TITLE + " text , "
                + RECOMMEND_CATEGORY + " text , "
                + RECOMMEND_TAG + " text, "
                + RECOMMEND_AT + " integer, "
                + RECOMMEND_UPDATE_AT + " integer) "
        );
    }

    /**
     * Arguments go straight to SQLiteDatabase.query. Each row becomes one item built by the
     * chained setters, which look columns up by name. So cols must be null or name all seven
     * columns. Any exception is printed and swallowed, and the method returns whatever rows were
     * built before it, possibly none.
     */
    public static List<RecommendItem> getRecommendItems(SQLiteDatabase db, String[] cols, String selection, String[] selArgs,
                                                 String groupBy, String having, String orderBy, String limit) {
        List<RecommendItem> items = new ArrayList<>();
        try {
            Cursor cursor = db.query(TABLE_NAME, cols, selection, selArgs, groupBy, having, orderBy, limit);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list is returned.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                RecommendItem item = new RecommendItem()
                        .setRowId(cursor)
                        .setChannelId(cursor)
                        .setTitle(cursor)
                        .setCategory(cursor)
                        .setTag(cursor)
                        .setAt(cursor)
                        .setUpdateAt(cursor)
                        ;
                items.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    // Insert
    public static boolean insertOrUpdateRecommendItem(SQLiteDatabase db, RecommendItem item) {
        // The ContentValues omit _id, so on insert SQLite assigns the next autoincrement id.
        // Returns true when no exception escapes; the result of insert itself is not checked.
        try {
            ContentValues cv = new ContentValues();
            item.putChannelId(cv)
                    .putTitle(cv)
                    .putCategory(cv)
                    .putTag(cv)
                    .putAt(cv)
                    .putUpdateAt(cv);

            // update returns the number of rows changed, which is 0 or 1 because channel ids are
            // unique. Example: a new channel id updates 0 rows, so the same values are inserted as
            // a new row. A known id has its other columns overwritten in place.
            if (db.update(TABLE_NAME, cv,
                    RECOMMEND_CHANNEL_ID + " =? ", new String[]{item.getChannelId()}) == 0) {
                db.insert(TABLE_NAME, null, cv);
            }
            LogUtil.log("DB Insert SUCCESS !!!! " + item.getTitle());
            return true;
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + item.getTitle());
            LogUtil.log(e.getMessage());
            return false;
        }
    }

    // delete method
    public static boolean deleteRecommendItem(SQLiteDatabase db, RecommendItem item) {
        try {
            // String concatenation turns a null channel id into the text "null", so only a row
            // whose channel id is literally that text would be deleted.
            db.delete(TABLE_NAME, RECOMMEND_CHANNEL_ID + " = ?", new String[]{item.getChannelId() + ""});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteAllRecommendItem(SQLiteDatabase db) {
        try {
            // A null where clause deletes every row but keeps the table.
            db.delete(TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static RecommendItem getRecommendItem(SQLiteDatabase db, String channelId) {
        // The limit of "1" stops the query after the first match. An unknown channel id, or a
        // query that failed inside getRecommendItems, yields an empty list and so a null result.
        List<RecommendItem> list = getRecommendItems(db, null, RECOMMEND_CHANNEL_ID + " = ?", new String[] {channelId}, null, null, null, "1");
        return list.size() <= 0 ? null : list.get(0);
    }

    /**
     * Returns a new map keyed by column names holding channel id, title, category (boxed Integer)
     * and at (boxed Long). Row id, tag and update time are not included.
     */
    public Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<>();
        data.put(RECOMMEND_CHANNEL_ID, this.channelId);
        data.put(RECOMMEND_TITLE, this.title);
        data.put(RECOMMEND_CATEGORY, this.category);
        data.put(RECOMMEND_AT, this.at);
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's state goes first, matching the Parcel constructor, which calls super(in)
        // before reading these fields.
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(channelId);
        dest.writeString(title);
        dest.writeInt(category);
        dest.writeString(tag);
        dest.writeLong(at);
        dest.writeLong(updateAt);
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal when their channel ids are equal, or both null; hashCode uses the
        // same field so hashed collections stay consistent.
        return obj instanceof RecommendItem &&
                (channelId == null ? ((RecommendItem) obj).channelId == null
                        : channelId.equals(((RecommendItem) obj).channelId));
    }

    @Override
    public int hashCode() {
        return channelId == null ? 0 : channelId.hashCode();
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds items through the Parcel constructor.
     */
    public static final Creator<RecommendItem> CREATOR = new Creator<RecommendItem>() {
        @Override
        public RecommendItem createFromParcel(Parcel in) {
            return new RecommendItem(in);
        }

        @Override
        public RecommendItem[] newArray(int size) {
            return new RecommendItem[size];
        }
    };

    public long getId() {
        return id;
    }

    public RecommendItem setId(long id) {
        this.id = id;
        return this;
    }

    /**
     * Each Cursor-based setter reads its column from the cursor's current row by name and returns
     * this so getRecommendItems can chain them.
     */
    public RecommendItem setRowId(Cursor cursor) {
        this.id = getLong(cursor, ROW_ID);
        return this;
    }

    /**
     * Not used by insertOrUpdateRecommendItem, which leaves _id to the database; putting a stored
     * id here would target that exact row id.
     */
    public RecommendItem putRowId(ContentValues cv) {
        cv.put(ROW_ID, this.id);
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public RecommendItem setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public RecommendItem setChannelId(Cursor cursor) {
        this.channelId = getString(cursor, RECOMMEND_CHANNEL_ID);
        return this;
    }

    /**
     * Each put method writes one field under its column name into the shared ContentValues and
     * returns this for chaining.
     */
    public RecommendItem putChannelId(ContentValues cv) {
        cv.put(RECOMMEND_CHANNEL_ID, this.channelId);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public RecommendItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public RecommendItem setTitle(Cursor cursor) {
        this.title = getString(cursor, RECOMMEND_TITLE);
        return this;
    }

    public RecommendItem putTitle(ContentValues cv) {
        cv.put(RECOMMEND_TITLE, this.title);
        return this;
    }

    public int getCategory() {
        return category;
    }

    public RecommendItem setCategory(int category) {
        this.category = category;
        return this;
    }

    /**
     * Reads the text-affinity category column as an int; Cursor.getInt performs the conversion.
     */
    public RecommendItem setCategory(Cursor cursor) {
        this.category = getInt(cursor, RECOMMEND_CATEGORY);
        return this;
    }

    public RecommendItem putCategory(ContentValues cv) {
        cv.put(RECOMMEND_CATEGORY, this.category);
        return this;
    }

    public String getTag() {
        return tag;
    }

    public RecommendItem setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public RecommendItem setTag(Cursor cursor) {
        this.tag = getString(cursor, RECOMMEND_TAG);
        return this;
    }

    public RecommendItem putTag(ContentValues cv) {
        cv.put(RECOMMEND_TAG, this.tag);
        return this;
    }

    public long getAt() {
        return at;
    }

    public RecommendItem setAt(long at) {
        this.at = at;
        return this;
    }

    public RecommendItem setAt(Cursor cursor) {
        this.at = getLong(cursor, RECOMMEND_AT);
        return this;
    }

    public RecommendItem putAt(ContentValues cv) {
        cv.put(RECOMMEND_AT, this.at);
        return this;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public RecommendItem setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
        return this;
    }

    public RecommendItem setUpdateAt(Cursor cursor) {
        this.updateAt = getLong(cursor, RECOMMEND_UPDATE_AT);
        return this;
    }

    /**
     * The last put in the upsert chain; a value of 0 is written as is, not left out.
     */
    public RecommendItem putUpdateAt(ContentValues cv) {
        cv.put(RECOMMEND_UPDATE_AT, this.updateAt);
        return this;
    }
}
