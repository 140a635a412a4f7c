/*
 * Maps rows of the today_videos SQLite table to Parcelable video objects and back. Static methods
 * create the table, query rows, upsert and look up by video id, and delete one row by row id or
 * delete all rows. Reads chain the Cursor-based setters over each row, and writes chain the put
 * methods into one ContentValues. An item can also be copied from a VideoItem, which leaves the
 * row id at 0. Parcel order is fixed by writeToParcel and the Parcel constructor, and equality
 * rests only on the index field.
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

public class TodayVideoItem extends TableObject implements Parcelable {

    /**
     * The _id row id. It is set only from a cursor, a Parcel or setRowId; deleteTodayVideoItem
     * matches on it.
     */
    private long id;
    /**
     * The only field used by equals and hashCode.
     */
    private int index;

    private String kind;
    private String etag; // eTag
    private String videoId;

    private String channelId;
    private String channelTitle;
    private String channelThumbnail;
    private int channelCategory;

    private String title;
    private String description;

    private String thumbnail;
    private String duration;

    private long publishedAt;
    private long historyAt;
    private int viewCount;

    public TodayVideoItem() {
        super();
    }

    /**
     * The _id column is named the same as in RecommendItem, and these two classes read and write
     * it the same way.
     */
    public static final String TABLE_NAME = "today_videos";

    // database fields.
    public static final String ROW_ID = "_id";
    public static final String TODAY_INDEX = "today_index";

    public static final String TODAY_KIND = "today_kind";
    public static final String TODAY_ETAG = "today_etag";
    public static final String TODAY_VIDEO_ID = "today_video_id";

    public static final String TODAY_CHANNEL_ID = "today_channel_id";
    public static final String TODAY_CHANNEL_TITLE = "today_channel_title";
    public static final String TODAY_CHANNEL_THUMBNAIL = "today_channel_thumbnail";
    public static final String TODAY_CHANNEL_CATEGORY = "today_channel_category";

    public static final String TODAY_TITLE = "today_title";
    public static final String TODAY_DESCRIPTION = "today_description";

    public static final String TODAY_THUMBNAIL = "today_thumbnail";
    public static final String TODAY_DURATION = "today_duration";

    public static final String TODAY_PUBLISHED_AT = "today_published_at";
    public static final String TODAY_HISTORY_AT = "today_history_at";
    public static final String TODAY_VIEW_COUNT = "today_video_count";

    // create table
    public static void createTableTodayVideoItems(SQLiteDatabase db) {
        // The video id must be non-null but is not unique, so several rows may share one. The
        // history time must also be non-null, which the upsert always satisfies because it puts a
        // primitive long, 0 when unset.
        db.execSQL("create table " + TABLE_NAME + " ("
                + ROW_ID + " integer primary key autoincrement, "
                + TODAY_VIDEO_ID + " text not null, "
                + TODAY_INDEX + " integer, "
                + TODAY_KIND + " text, "
                + TODAY_ETAG + " text, "
                + TODAY_CHANNEL_ID + " text, "
                + TODAY_CHANNEL_TITLE + " text, "
                + TODAY_CHANNEL_THUMBNAIL + " text, "
                + TODAY_CHANNEL_CATEGORY + " integer, "
                + TODAY_TITLE + " text, "
                + TODAY_DESCRIPTION + " text, "
                + TODAY_THUMBNAIL + " text, "
                + TODAY_DURATION + " text, "
                + TODAY_VIEW_COUNT + " integer, "
                + TODAY_PUBLISHED_AT + " integer, "
                + TODAY_HISTORY_AT + " integer not null) "
        );
    }

    /**
     * Works like RecommendItem.getRecommendItems. Every column is looked up by name, so cols must
     * be null or include all sixteen columns. Exceptions are printed and swallowed, and the rows
     * built so far are returned.
     */
    public static List<TodayVideoItem> getTodayVideoItems(SQLiteDatabase db, String[] cols, String selection, String[] selArgs,
                                                          String groupBy, String having, String orderBy, String limit) {
        List<TodayVideoItem> items = new ArrayList<>();
        try {
            Cursor cursor = db.query(TABLE_NAME, cols, selection, selArgs, groupBy, having, orderBy, limit);
            // An empty result leaves the cursor after the last row at once, so the loop is skipped
            // and an empty list comes back.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                TodayVideoItem item = new TodayVideoItem()
                        .setRowId(cursor)
                        .setVideoId(cursor)
                        .setIndex(cursor)
                        .setKind(cursor)
                        .setEtag(cursor)
                        .setChannelId(cursor)
                        .setChannelTitle(cursor)
                        .setChannelThumbnail(cursor)
                        .setChannelCategory(cursor)
                        .setTitle(cursor)
                        .setDescription(cursor)
                        .setThumbnail(cursor)
                        .setDuration(cursor)
                        .setPublishedAt(cursor)
                        .setHistoryAt(cursor)
                        .setViewCount(cursor)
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

    /**
     * Returns the first row with this video id, or null when none matches or the query failed.
     * With no order given, which of several rows sharing a video id comes back is up to SQLite.
     */
    public static TodayVideoItem getTodayVideoItem(SQLiteDatabase db, String videoId) {
        List<TodayVideoItem> list = TodayVideoItem.getTodayVideoItems(db, null, TODAY_VIDEO_ID + " = ? ", new String[] {videoId}, null, null, null, "1");
        return list.size() <= 0 ? null : list.get(0);
    }

    // Insert
    public static boolean insertOrUpdateTodayVideoItem(SQLiteDatabase db, TodayVideoItem item) {
        // The ContentValues hold every field but _id, so an insert gets a fresh autoincrement id.
        // The videoId must be non-null, since the column is not null and it is the match argument
        // of the update.
        try {
            ContentValues cv = new ContentValues();
            item.putVideoId(cv)
                    .putIndex(cv)
                    .putKind(cv)
                    .putEtag(cv)
                    .putChannelId(cv)
                    .putChannelTitle(cv)
                    .putChannelThumbnail(cv)
                    .putChannelCategory(cv)
                    .putTitle(cv)
                    .putDescription(cv)
                    .putThumbnail(cv)
                    .putDuration(cv)
                    .putPublishedAt(cv)
                    .putHistoryAt(cv)
                    .putViewCount(cv)
            ;
            // Because video ids are not unique, this update rewrites every row with the same video
            // id. Only when it changes 0 rows is a new row inserted. Example: a video stored twice
            // gets both rows overwritten and no new row.
            if (db.update(TABLE_NAME, cv, TODAY_VIDEO_ID + " =? ", new String[]{item.getVideoId()}) == 0) {
                db.insert(TABLE_NAME, null, cv);
            }
            // True only reports that no exception escaped; the result of insert is not checked.
            return true;
        } catch (Exception e) {
            LogUtil.log("DB Insert Error !!!! " + item.getTitle());
            LogUtil.log(e.getMessage());
            return false;
        }
    }

    // delete method
    public static boolean deleteTodayVideoItem(SQLiteDatabase db, TodayVideoItem item) {
        try {
            // Matches on the row id, not the video id. An item built from a VideoItem still has id
            // 0, and autoincrement ids start at 1, so it deletes nothing until its id has been
            // read back from a cursor.
            db.delete(TABLE_NAME, ROW_ID + " =? ", new String[]{item.getRowId() + ""});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteAllTodayVideoItems(SQLiteDatabase db) {
        try {
            // Deletes every row but keeps the table.
            db.delete(TABLE_NAME, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Copies every field from the VideoItem except the row id, which stays 0.
     */
    public TodayVideoItem(VideoItem item) {
        this.index = item.getIndex();
        this.kind = item.getKind();
        this.etag = item.getEtag();
        this.videoId = item.getVideoId();
        this.channelId = item.getChannelId();
        this.channelTitle = item.getChannelTitle();
        this.channelThumbnail = item.getChannelThumbnail();
        this.channelCategory = item.getChannelCategory();
        this.title = item.getTitle();
        this.description = item.getDescription();
        this.thumbnail = item.getThumbnail();
        this.duration = item.getDuration();
        this.publishedAt = item.getPublishedAt();
        this.historyAt = item.getHistoryAt();
        this.viewCount = item.getViewCount();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the parent's state; the
     * two must change together.
     */
    public TodayVideoItem(Parcel in) {
        super(in);
        this.id = in.readLong();
        this.index = in.readInt();
        this.kind = in.readString();
        this.etag = in.readString();
        this.videoId = in.readString();
        this.channelId = in.readString();
        this.channelTitle = in.readString();
        this.channelThumbnail = in.readString();
        this.channelCategory = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.thumbnail = in.readString();
        this.duration = in.readString();
        this.publishedAt = in.readLong();
        this.historyAt = in.readLong();
        this.viewCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent writes first, then these sixteen fields. Ints and longs must stay paired with
        // readInt and readLong at the same positions in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeInt(index);
        dest.writeString(kind);
        dest.writeString(etag);
        dest.writeString(videoId);
        dest.writeString(channelId);
        dest.writeString(channelTitle);
        dest.writeString(channelThumbnail);
        dest.writeInt(channelCategory);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(thumbnail);
        dest.writeString(duration);
        dest.writeLong(publishedAt);
        dest.writeLong(historyAt);
        dest.writeInt(viewCount);
    }

    @Override
    public boolean equals(Object obj) {
        // Items with the same index are equal even when their video ids differ. For example, a
        // HashSet given two videos that both have index 3 keeps only the first one.
        return obj instanceof TodayVideoItem &&
                index == ((TodayVideoItem) obj).index;
    }

    @Override
    public int hashCode() {
        // Returns the index itself, consistent with equals.
        return index;
    }

    /**
     * Parcelable requires this static CREATOR; it rebuilds items through the Parcel constructor.
     */
    public static final Creator<TodayVideoItem> CREATOR = new Creator<TodayVideoItem>() {
        @Override
        public TodayVideoItem createFromParcel(Parcel in) {
            return new TodayVideoItem(in);
        }

        @Override
        public TodayVideoItem[] newArray(int size) {
            return new TodayVideoItem[size];
        }
    };

    public long getRowId() {
        return id;
    }

    public TodayVideoItem setRowId(long rowId) {
        this.id = rowId;
        return this;
    }

    /**
     * Each Cursor-based setter reads one column of the cursor's current row by name and returns
     * this, so getTodayVideoItems can chain all of them.
     */
    public TodayVideoItem setRowId(Cursor cursor) {
        this.id = getLong(cursor, ROW_ID);
        return this;
    }

    /**
     * Not called by insertOrUpdateTodayVideoItem, so upserts never write _id.
     */
    public TodayVideoItem putRowId(ContentValues cv) {
        cv.put(ROW_ID, this.id);
        return this;
    }

    public int getIndex() {
        return index;
    }

    public TodayVideoItem setIndex(int index) {
        this.index = index;
        return this;
    }

    /**
     * The index column is an integer, read with getInt.
     */
    public TodayVideoItem setIndex(Cursor cursor) {
        this.index = getInt(cursor, TODAY_INDEX);
        return this;
    }

    /**
     * Each put method writes one field under its column name into the shared ContentValues and
     * returns this for chaining.
     */
    public TodayVideoItem putIndex(ContentValues cv) {
        cv.put(TODAY_INDEX, this.index);
        return this;
    }

    public String getKind() {
        return kind;
    }

    public TodayVideoItem setKind(String kind) {
        this.kind = kind;
        return this;
    }

    public TodayVideoItem setKind(Cursor cursor) {
        this.kind = getString(cursor, TODAY_KIND);
        return this;
    }

    public TodayVideoItem putKind(ContentValues cv) {
        cv.put(TODAY_KIND, this.kind);
        return this;
    }

    public String getEtag() {
        return etag;
    }

    public TodayVideoItem setEtag(String etag) {
        this.etag = etag;
        return this;
    }

    public TodayVideoItem setEtag(Cursor cursor) {
        this.etag = getString(cursor, TODAY_ETAG);
        return this;
    }

    public TodayVideoItem putEtag(ContentValues cv) {
        cv.put(TODAY_ETAG, this.etag);
        return this;
    }

    public String getVideoId() {
        return videoId;
    }

    public TodayVideoItem setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    /**
     * Reads the not-null video id column, so a row read from this table always yields a non-null
     * video id.
     */
    public TodayVideoItem setVideoId(Cursor cursor) {
        this.videoId = getString(cursor, TODAY_VIDEO_ID);
        return this;
    }

    /**
     * A null video id here makes the upsert fail, because the column is not null.
     */
    public TodayVideoItem putVideoId(ContentValues cv) {
        cv.put(TODAY_VIDEO_ID, this.videoId);
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public TodayVideoItem setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public TodayVideoItem setChannelId(Cursor cursor) {
        this.channelId = getString(cursor, TODAY_CHANNEL_ID);
        return this;
    }

    public TodayVideoItem putChannelId(ContentValues cv) {
        cv.put(TODAY_CHANNEL_ID, this.channelId);
        return this;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public TodayVideoItem setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
        return this;
    }

    public TodayVideoItem setChannelTitle(Cursor cursor) {
        this.channelTitle = getString(cursor, TODAY_CHANNEL_TITLE);
        return this;
    }

    public TodayVideoItem putChannelTitle(ContentValues cv) {
        cv.put(TODAY_CHANNEL_TITLE, this.channelTitle);
        return this;
    }

    public String getChannelThumbnail() {
        return channelThumbnail;
    }

    public TodayVideoItem setChannelThumbnail(String channelThumbnail) {
        this.channelThumbnail = channelThumbnail;
        return this;
    }

    public TodayVideoItem setChannelThumbnail(Cursor cursor) {
        this.channelThumbnail = getString(cursor, TODAY_CHANNEL_THUMBNAIL);
        return this;
    }

    public TodayVideoItem putChannelThumbnail(ContentValues cv) {
        cv.put(TODAY_CHANNEL_THUMBNAIL, this.channelThumbnail);
        return this;
    }

    public int getChannelCategory() {
        return channelCategory;
    }

    public TodayVideoItem setChannelCategory(int channelCategory) {
        this.channelCategory = channelCategory;
        return this;
    }

    /**
     * The channel category column is an integer in this table, so getInt reads it directly.
     */
    public TodayVideoItem setChannelCategory(Cursor cursor) {
        this.channelCategory = getInt(cursor, TODAY_CHANNEL_CATEGORY);
        return this;
    }

    public TodayVideoItem putChannelCategory(ContentValues cv) {
        cv.put(TODAY_CHANNEL_CATEGORY, this.channelCategory);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public TodayVideoItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public TodayVideoItem setTitle(Cursor cursor) {
        this.title = getString(cursor, TODAY_TITLE);
        return this;
    }

    public TodayVideoItem putTitle(ContentValues cv) {
        cv.put(TODAY_TITLE, this.title);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TodayVideoItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public TodayVideoItem setDescription(Cursor cursor) {
        this.description = getString(cursor, TODAY_DESCRIPTION);
        return this;
    }

    public TodayVideoItem putDescription(ContentValues cv) {
        cv.put(TODAY_DESCRIPTION, this.description);
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public TodayVideoItem setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public TodayVideoItem setThumbnail(Cursor cursor) {
        this.thumbnail = getString(cursor, TODAY_THUMBNAIL);
        return this;
    }

    public TodayVideoItem putThumbnail(ContentValues cv) {
        cv.put(TODAY_THUMBNAIL, this.thumbnail);
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public TodayVideoItem setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public TodayVideoItem setDuration(Cursor cursor) {
        this.duration = getString(cursor, TODAY_DURATION);
        return this;
    }

    public TodayVideoItem putDuration(ContentValues cv) {
        cv.put(TODAY_DURATION, this.duration);
        return this;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public TodayVideoItem setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
        return this;
    }

    /**
     * The published time is stored as an integer column and read back as a long.
     */
    public TodayVideoItem setPublishedAt(Cursor cursor) {
        this.publishedAt = getLong(cursor, TODAY_PUBLISHED_AT);
        return this;
    }

    public TodayVideoItem putPublishedAt(ContentValues cv) {
        cv.put(TODAY_PUBLISHED_AT, this.publishedAt);
        return this;
    }

    public long getHistoryAt() {
        return historyAt;
    }

    public TodayVideoItem setHistoryAt(long historyAt) {
        this.historyAt = historyAt;
        return this;
    }

    public TodayVideoItem setHistoryAt(Cursor cursor) {
        this.historyAt = getLong(cursor, TODAY_HISTORY_AT);
        return this;
    }

    /**
     * A primitive long is always put, so the not-null history column gets 0 when it was never set.
     */
    public TodayVideoItem putHistoryAt(ContentValues cv) {
        cv.put(TODAY_HISTORY_AT, this.historyAt);
        return this;
    }

    public int getViewCount() {
        return viewCount;
    }

    public TodayVideoItem setViewCount(int viewCount) {
        this.viewCount = viewCount;
        return this;
    }

    /**
     * The view count is read as an int from an integer column.
     */
    public TodayVideoItem setViewCount(Cursor cursor) {
        this.viewCount= getInt(cursor, TODAY_VIEW_COUNT);
        return this;
    }

    /**
     * The last put in the upsert chain; like every primitive field it is written even when 0.
     */
    public TodayVideoItem putViewCount(ContentValues cv) {
        cv.put(TODAY_VIEW_COUNT, this.viewCount);
        return this;
    }
}
