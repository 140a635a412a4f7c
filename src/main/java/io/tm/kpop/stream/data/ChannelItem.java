/*
 * Models a channel both as a row of the SQLite table channel and as a Parcelable object. Instances
 * come from JSON, from a video's channel fields, from a parcel, or from query rows read through
 * chained cursor setters. Static helpers create the table, query rows, upsert by channel id,
 * update the sort index and delete. Each persisted field has a matching column constant, a cursor
 * setter and a put method that fills ContentValues. The recommended flag has no column, so it
 * survives parcelling but not a database round trip.
 */
package io.tm.kpop.stream.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.tm.kpop.stream.common.LogUtil;
import io.tm.kpop.stream.common.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChannelItem extends TableObject {
    /**
     * Column names are shared by the schema builder, the query selections, the cursor setters and
     * the put methods, so renaming one constant renames it everywhere at once.
     */
    public static final String TABLE_NAME         = "channel";

    public static final String ROW_ID             = "_id";

    public static final String CHANNEL_ID         = "channel_id";
    public static final String CHANNEL_INDEX      = "channel_index";
    public static final String CHANNEL_TYPE       = "channel_type";
    public static final String CHANNEL_CATEGORY   = "channel_category";
    public static final String CHANNEL_TITLE      = "channel_title";
    public static final String CHANNEL_DESCRIPTION= "channel_description";
    public static final String CHANNEL_SUBSCRIBERS= "channel_subscribers";
    public static final String CHANNEL_VIDEO_COUNT= "channel_video_count";
    public static final String CHANNEL_INFO       = "channel_info";
    public static final String CHANNEL_THUMBNAIL  = "channel_thumbnail";
    public static final String CHANNEL_BANNER     = "channel_banner";

    /**
     * The two flag columns store booleans as the integers 1 and 0.
     */
    public static final String CHANNEL_CUTOFF     = "channel_cutoff";
    public static final String CHANNEL_ADDED      = "channel_added";
    public static final String CHANNEL_AT         = "channel_at";
    public static final String CHANNEL_AT_LAST    = "channel_at_last";
    public static final String CHANNEL_AT_ADDED   = "channel_added_at";
    public static final String CHANNEL_OPEN_COUNT = "channel_count";

    /**
     * Category codes stored in channel_category; the JSON constructor falls back to -1 when the
     * key is absent or not an integer, which matches none of these codes.
     */
    public static final int CATEGORY_BOY          = 0;
    public static final int CATEGORY_GIRL         = 1;
    public static final int CATEGORY_AGENCY       = 2;
    public static final int CATEGORY_REACTION     = 3;
    public static final int CATEGORY_COVER_DANCE  = 4;
    public static final int CATEGORY_LYRICS       = 5;
    public static final int CATEGORY_TV_CHANNEL   = 6;
    public static final int CATEGORY_OTHERS       = 7;
    public static final int CATEGORY_MY_IDOL      = 8;
    public static final int CATEGORY_ETC          = 9;

    /**
     * Row id assigned by SQLite's autoincrement primary key; it stays 0 until the object is read
     * back from the table or set by hand.
     */
    private long id;
    private String channelId;
    private int index;
    private String type;
    private int category;
    private String title;
    private String description;
    private String subscribers;
    private int videoCount;
    private String info;
    private String thumbnail;
    private String banner;
    private boolean cutoff;
    private boolean added;
    /**
     * Timestamps kept as longs in integer columns; the video constructor fills at with
     * System.currentTimeMillis().
     */
    private long at;
    private long lastAt;
    private int openCount;
    private long addedAt;
    /**
     * No column exists for this flag, so rows read by getChannelItems always come back with it
     * false.
     */
    private boolean recommended;

    /**
     * Used by getChannelItems, which then fills every column field from the cursor.
     */
    public ChannelItem() {
        cutoff = false;
        added = false;
        recommended = false;
    }

    public static final Parcelable.Creator<ChannelItem> CREATOR = new Parcelable.Creator<ChannelItem>() {
        public ChannelItem createFromParcel(Parcel in) {
            return new ChannelItem(in);
        }

        public ChannelItem[] newArray(int size) {
            return new ChannelItem[size];
        }
    };

    /**
     * Field order must match writeToParcel exactly, including the three booleans that are sent as
     * ints where only 1 means true.
     */
    public ChannelItem(Parcel in) {
        super(in);

        id = in.readLong();
        channelId = in.readString();
        index = in.readInt();
        type = in.readString();
        category = in.readInt();
        title = in.readString();
        description = in.readString();
        subscribers = in.readString();
        videoCount = in.readInt();
        info = in.readString();
        thumbnail = in.readString();
        banner = in.readString();
        cutoff = in.readInt() == 1;
        added  = in.readInt() == 1;
        at = in.readLong();
        lastAt = in.readLong();
        openCount = in.readInt();
        addedAt = in.readLong();
        recommended = in.readInt() == 1;
    }

    /**
     * Index, type, info, the timestamps and the open count keep their defaults (0 or null) because
     * the JSON carries none of them.
     */
    public ChannelItem(JSONObject json) {
        cutoff = false;
        added = false;
        recommended = false;

        channelId = Util.optString(json, CHANNEL_ID);

        // getInt throws when the key is missing or not numeric; the stack trace is printed and the
        // category becomes -1.
        try {
            category = json.getInt(CHANNEL_CATEGORY);
        } catch (Exception e) {
            e.printStackTrace();
            category = -1;
        }

        title = Util.optString(json, CHANNEL_TITLE);
        subscribers = Util.optString(json, CHANNEL_SUBSCRIBERS);
        description = Util.optString(json, CHANNEL_DESCRIPTION);
        thumbnail = Util.optString(json, CHANNEL_THUMBNAIL);
        banner = Util.optString(json, CHANNEL_BANNER);

        // Same fallback pattern, with 0 videos as the default.
        try {
            videoCount = json.getInt(CHANNEL_VIDEO_COUNT);
        } catch (Exception e) {
            e.printStackTrace();
            videoCount = 0;
        }
    }

    /**
     * Takes id, thumbnail and title from the video's channel fields, files the channel under
     * CATEGORY_ETC and stamps at with the current time.
     */
    public ChannelItem(VideoItem video) {
        cutoff = false;
        added = false;
        recommended = false;

        channelId= video.getChannelId();
        thumbnail = video.getChannelThumbnail();
        title = video.getChannelTitle();
        category = CATEGORY_ETC;
        at = System.currentTimeMillis();
    }

    /**
     * Plain create table without an existence check, so running it on a database that already has
     * the table makes execSQL throw.
     */
    public static void createTableChannel(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("create ").append("table ").append(TABLE_NAME).append(" (");
        builder.append(ROW_ID)                .append(" integer primary key autoincrement, ");
        // The unique constraint on channel_id keeps one row per channel, which the lookup, upsert,
        // index update and delete helpers all rely on when they match by that column.
        builder.append(CHANNEL_ID)            .append(" text not null unique, ");
        builder.append(CHANNEL_INDEX)         .append(" integer, ");
        builder.append(CHANNEL_TYPE)          .append(" text, ");
        builder.append(CHANNEL_CATEGORY)      .append(" integer, ");
        builder.append(CHANNEL_TITLE)         .append(" text, ");
        builder.append(CHANNEL_DESCRIPTION)   .append(" text, ");
        builder.append(CHANNEL_SUBSCRIBERS)   .append(" text, ");
        builder.append(CHANNEL_VIDEO_COUNT)   .append(" integer, ");
        builder.append(CHANNEL_INFO)          .append(" text, ");
        builder.append(CHANNEL_THUMBNAIL)     .append(" text, ");
        builder.append(CHANNEL_BANNER)        .append(" text, ");
        builder.append(CHANNEL_CUTOFF)        .append(" integer, ");
        builder.append(CHANNEL_ADDED)         .append(" integer, ");
        builder.append(CHANNEL_AT)            .append(" integer, ");
        builder.append(CHANNEL_AT_LAST)       .append(" integer, ");
        builder.append(CHANNEL_AT_ADDED)      .append(" integer, ");
        builder.append(CHANNEL_OPEN_COUNT)    .append(" integer) ");
        db.execSQL(builder.toString());
    }

    /**
     * Identity is the channel id alone; two null ids compare equal, and hashCode below uses the
     * same field.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelItem)) {
            return false;

        } else {
            return TextUtils.equals(channelId, ((ChannelItem) o).channelId);
        }
    }

    @Override
    public int hashCode() {
        return channelId == null ? 0 : channelId.hashCode();
    }

    /**
     * Returns the single matching row, or null when the id is not stored; the limit of 1 stops
     * reading after the first match.
     */
    public static ChannelItem getChannelItem(SQLiteDatabase db, String channelId) {
        List<ChannelItem> list = getChannelItems(db, null, CHANNEL_ID + " = ?", new String[]{channelId}, null, null, null, "1");
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Takes the maximum channel_index over every row in the table, not only those marked added.
     * Any exception leaves the result at 0.
     */
    public static int getMyIdolChannelMaxIndex(SQLiteDatabase db) {
        int maxIndex = 0;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{"MAX(channel_index) AS MAX"}, null, null, null, null, null);
            cursor.moveToFirst();
            maxIndex = cursor.getInt(cursor.getColumnIndex("MAX"));
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxIndex;
    }

    /**
     * Returns only rows whose added flag is 1, sorted by channel_index ascending, so the stored
     * index sets the display order of this list.
     */
    public static List<ChannelItem> getMyIDolChannelItems(SQLiteDatabase db) {
        return getChannelItems(db, null, CHANNEL_ADDED + " = ? ", new String[]{"1"}, null, null, CHANNEL_INDEX + " ASC", null);
    }

    public static List<ChannelItem> getChannelItemsByCategory(SQLiteDatabase db, int category) {
        // The integer category is turned into a string argument, for example 3 becomes "3".
        return getChannelItems(db, null, CHANNEL_CATEGORY + " = ?", new String[]{category + ""}, null, null, null, null);
    }

    /**
     * Every row the cursor returns becomes one ChannelItem through the chained cursor setters. If
     * an exception occurs, it is printed and the rows gathered up to that point are returned, so
     * callers receive an empty or partial list rather than an exception.
     */
    public static List<ChannelItem> getChannelItems(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<ChannelItem> list = new ArrayList<>();

        try {
            Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            // On an empty result isAfterLast is already true, so the loop body never runs and the
            // list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ChannelItem channelItem = new ChannelItem();
                channelItem.setRowId(cursor)
                        .setChannelId(cursor)
                        .setType(cursor)
                        .setIndex(cursor)
                        .setCategory(cursor)
                        .setTitle(cursor)
                        .setDescription(cursor)
                        .setSubscribers(cursor)
                        .setVideoCount(cursor)
                        .setInfo(cursor)
                        .setThumbnail( cursor)
                        .setBanner(cursor)
                        .setCutOff(cursor)
                        .setAdded(cursor)
                        .setAt(cursor)
                        .setLastAt(cursor)
                        .setOpenCount(cursor)
                        .setAddedAt(cursor)
                ;
                list.add(channelItem);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Upserts one channel without a separate lookup, matching rows by channel_id. The values leave
     * out _id, so SQLite assigns it on insert. They also leave out recommended, which has no
     * column. True means no exception was raised; the insert's return value is not examined.
     */
    public static boolean insertOrUpdateChannelItem(SQLiteDatabase db, ChannelItem channelItem) {
        try {
            ContentValues values = new ContentValues();
            channelItem.putChannelId(values)
                    .putIndex(values)
                    .putType(values)
                    .putCategory(values)
                    .putTitle(values)
                    .putDescription(values)
                    .putSubscribers(values)
                    .putVideoCount(values)
                    .putInfo(values)
                    .putThumbnail( values)
                    .putBanner(values)
                    .putCutOff(values)
                    .putAdded(values)
                    .putAt(values)
                    .putLastAt(values)
                    .putOpenCount(values)
                    .putAddedAt(values)
            ;

            // update reports the number of rows it changed. For a stored channel that is 1 and
            // nothing more happens. For a new channel it is 0, so the same values are inserted as
            // a new row.
            if (db.update(TABLE_NAME, values,
                    CHANNEL_ID + " =? ", new String[]{channelItem.getChannelId()}) == 0) {
                db.insert(TABLE_NAME, null, values);
            }
            return true;
        } catch (Exception e) {
            // Only the title and the exception message are logged here, not the stack trace.
            LogUtil.log("DB Insert Error !!!! " + channelItem.getTitle());
            LogUtil.log(e.getMessage());
            return false;

        }
    }

    /**
     * Writes only channel_index for the row with this channel id; if no row matches, nothing
     * changes and the method still returns true.
     */
    public static boolean updateChannelIndex(SQLiteDatabase db, ChannelItem channelItem) {
        try {
            ContentValues values = new ContentValues();
            channelItem.putIndex(values);
            db.update(TABLE_NAME, values, CHANNEL_ID + " = ?", new String[]{channelItem.getChannelId()});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Matches by channel id only, so any other field values on the passed object do not affect
     * which row is removed.
     */
    public static boolean deleteChannelItem(SQLiteDatabase db, ChannelItem channelItem) {
        try {
            db.delete(TABLE_NAME, CHANNEL_ID + " = ?", new String[]{channelItem.getChannelId()});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every row but keeps the table and its schema.
     */
    public static boolean deleteAllChannelItems(SQLiteDatabase db) {
        try {
            db.delete(TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Write order here is the read order in the Parcel constructor; booleans become 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(channelId);
        dest.writeInt(index);
        dest.writeString(type);
        dest.writeInt(category);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(subscribers);
        dest.writeInt(videoCount);
        dest.writeString(info);
        dest.writeString(thumbnail);
        dest.writeString(banner);
        dest.writeInt(cutoff ? 1 : 0);
        dest.writeInt(added  ? 1 : 0);
        dest.writeLong(at);
        dest.writeLong(lastAt);
        dest.writeInt(openCount);
        dest.writeLong(addedAt);
        dest.writeInt(recommended ? 1 : 0);
    }
    public long getRowId() {
        return id;
    }
    /**
     * Cursor setters return this so getChannelItems can chain one call per column.
     */
    public ChannelItem setRowId(Cursor cursor) {
        this.id = l(cursor, ROW_ID);
        return this;
    }
    public ChannelItem setRowId(long id) {
        this.id = id;
        return this;
    }
    public ChannelItem putRowId(ContentValues contentValues) {
        contentValues.put(ROW_ID, id);
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public ChannelItem setChannelId(Cursor cursor) {
        this.channelId = s(cursor, CHANNEL_ID);
        return this;
    }

    public ChannelItem setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }
    /**
     * channel_id is declared not null, so a null channelId cannot be inserted.
     */
    public ChannelItem putChannelId(ContentValues contentValues) {
        contentValues.put(CHANNEL_ID, channelId);
        return this;
    }

    public int getIndex() {
        return index;
    }
    /**
     * channel_index is the sort key for getMyIDolChannelItems and the value read by
     * getMyIdolChannelMaxIndex.
     */
    public ChannelItem setIndex(Cursor cursor) {
        this.index = i(cursor, CHANNEL_INDEX);
        return this;
    }
    public ChannelItem setIndex(int index) {
        this.index = index;
        return this;
    }
    public ChannelItem putIndex(ContentValues contentValues) {
        contentValues.put(CHANNEL_INDEX, index);
        return this;
    }


    public String getType() {
        return type;
    }

    public ChannelItem setType(Cursor cursor) {
        this.type = s(cursor, CHANNEL_TYPE);
        return this;
    }
    public ChannelItem setType(String type) {
        this.type = type;
        return this;
    }
    public ChannelItem putType(ContentValues contentValues) {
        contentValues.put(CHANNEL_TYPE, type);
        return this;
    }

    public int getCategory() {
        return category;
    }

    public ChannelItem setCategory( int category) {
        this.category = category;
        return this;
    }

    /**
     * Reads the stored code, which may be -1 if the item came from JSON without a category.
     */
    public ChannelItem setCategory(Cursor cursor) {
        this.category = i(cursor, CHANNEL_CATEGORY);
        return this;
    }
    public ChannelItem putCategory(ContentValues contentValues) {
        contentValues.put(CHANNEL_CATEGORY, category);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ChannelItem setTitle( Cursor cursor) {
        this.title = s(cursor, CHANNEL_TITLE);
        return this;
    }

    public ChannelItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public ChannelItem putTitle(ContentValues contentValues) {
        contentValues.put(CHANNEL_TITLE, title);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ChannelItem setDescription(Cursor cursor) {
        this.description = s(cursor, CHANNEL_DESCRIPTION);
        return this;
    }

    public ChannelItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public ChannelItem putDescription(ContentValues contentValues) {
        contentValues.put(CHANNEL_DESCRIPTION, description);
        return this;
    }

    public String getSubscribers() {
        return subscribers;
    }

    public ChannelItem setSubscribers(Cursor cursor) {
        this.subscribers = s(cursor, CHANNEL_SUBSCRIBERS);
        return this;
    }

    public ChannelItem setSubscribers(String subscribers) {
        this.subscribers = subscribers;
        return this;
    }

    public ChannelItem putSubscribers(ContentValues contentValues) {
        contentValues.put(CHANNEL_SUBSCRIBERS, subscribers);
        return this;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public ChannelItem setVideoCount(Cursor cursor) {
        this.videoCount = i(cursor, CHANNEL_VIDEO_COUNT);
        return this;
    }

    public ChannelItem setVideoCount(int videoCount) {
        this.videoCount = videoCount;
        return this;
    }

    public ChannelItem putVideoCount(ContentValues contentValues) {
        contentValues.put(CHANNEL_VIDEO_COUNT, videoCount);
        return this;
    }

    public String getInfo() {
        return info;
    }

    public ChannelItem setInfo(Cursor cursor) {
        this.info = s(cursor, CHANNEL_INFO);
        return this;
    }

    public ChannelItem setInfo(String info) {
        this.info = info;
        return this;
    }

    public ChannelItem putInfo(ContentValues contentValues) {
        contentValues.put(CHANNEL_INFO, info);
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public ChannelItem setThumbnail( Cursor cursor) {
        this.thumbnail = s(cursor, CHANNEL_THUMBNAIL);
        return this;
    }

    public ChannelItem setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public ChannelItem putThumbnail(ContentValues contentValues) {
        contentValues.put(CHANNEL_THUMBNAIL, thumbnail);
        return this;
    }

    public String getBanner() {
        return banner;
    }

    public ChannelItem setBanner(Cursor cursor) {
        this.banner = s(cursor, CHANNEL_BANNER);
        return this;
    }

    public ChannelItem setBanner(String banner) {
        this.banner = banner;
        return this;
    }

    public ChannelItem putBanner(ContentValues contentValues) {
        contentValues.put(CHANNEL_BANNER, banner);
        return this;
    }

    public boolean isCutoff() {
        return cutoff;
    }

    public ChannelItem setCutOff( boolean cutoff) {
        this.cutoff = cutoff;
        return this;
    }

    /**
     * Only a stored 1 counts as true; 0 or any other integer reads as false.
     */
    public ChannelItem setCutOff( Cursor cursor) {
        this.cutoff = i(cursor, CHANNEL_CUTOFF) == 1;
        return this;
    }

    /**
     * Stored as 1 or 0 so setCutOff(Cursor) reads the same value back.
     */
    public ChannelItem putCutOff(ContentValues contentValues) {
        contentValues.put(CHANNEL_CUTOFF, cutoff ? 1 : 0);
        return this;
    }

    public boolean isAdded() {
        return added;
    }

    public ChannelItem setAdded(boolean added) {
        this.added = added;
        return this;
    }

    /**
     * Same 1-means-true rule as the cutoff column; getMyIDolChannelItems filters on this column
     * being 1.
     */
    public ChannelItem setAdded( Cursor cursor) {
        this.added = i(cursor, CHANNEL_ADDED) == 1;
        return this;
    }

    /**
     * This flag decides whether the row appears in getMyIDolChannelItems.
     */
    public ChannelItem putAdded(ContentValues contentValues) {
        contentValues.put(CHANNEL_ADDED, added ? 1 : 0);
        return this;
    }

    public long getAt() {
        return at;
    }

    public ChannelItem setAt(Cursor cursor) {
        this.at = l(cursor, CHANNEL_AT);
        return this;
    }

    public ChannelItem setAt( long at) {
        this.at = at;
        return this;
    }

    public ChannelItem putAt( ContentValues contentValues) {
        contentValues.put(CHANNEL_AT, at);
        return this;
    }

    public long getLastAt() {
        return lastAt;
    }

    /**
     * lastAt lives in channel_at_last, separate from channel_at.
     */
    public ChannelItem setLastAt(Cursor cursor) {
        this.lastAt = l(cursor, CHANNEL_AT_LAST);
        return this;
    }

    public ChannelItem setLastAt( long lastAt) {
        this.lastAt = lastAt;
        return this;
    }

    public ChannelItem putLastAt(ContentValues contentValues) {
        contentValues.put(CHANNEL_AT_LAST, lastAt);
        return this;
    }

    public int getOpenCount() {
        return openCount;
    }

    public ChannelItem setOpenCount(int openCount) {
        this.openCount = openCount;
        return this;
    }

    /**
     * The open count is kept in the column named channel_count.
     */
    public ChannelItem setOpenCount(Cursor cursor) {
        this.openCount = i(cursor, CHANNEL_OPEN_COUNT);
        return this;
    }

    public ChannelItem putOpenCount(ContentValues contentValues) {
        contentValues.put(CHANNEL_OPEN_COUNT, openCount);
        return this;
    }

    public long getAddedAt() {
        return addedAt;
    }

    public ChannelItem setAddedAt(long addedAt) {
        this.addedAt = addedAt;
        return this;
    }

    /**
     * The constant CHANNEL_AT_ADDED holds the column name channel_added_at.
     */
    public ChannelItem setAddedAt(Cursor cursor) {
        this.addedAt = l(cursor, CHANNEL_AT_ADDED);
        return this;
    }

    public ChannelItem putAddedAt(ContentValues contentValues) {
        contentValues.put(CHANNEL_AT_ADDED, addedAt);
        return this;
    }

    /**
     * Memory and parcel only: there is neither a cursor setter nor a put method for this flag.
     */
    public boolean isRecommended() {
        return recommended;
    }

    public ChannelItem setRecommended(boolean recommended) {
        this.recommended = recommended;
        return this;
    }
}
