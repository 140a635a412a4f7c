/*
 * Maps a video record to a row of the favorite_videos SQLite table and to an Android Parcel.
 * Static methods create the table, turn query rows into objects, upsert by video id, and delete
 * one row by row id or every row. Reading goes from a query Cursor through a chain of setX(Cursor)
 * calls, each filling one field and returning this. Writing goes through a chain of
 * putX(ContentValues) calls and then an update, with an insert when the update changes no rows.
 * Equality and hashing depend only on index.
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

/**
 * Each instance stands for one row. The id field mirrors the _id column and stays 0 until it is
 * filled from a Cursor or by setRowId, because neither the no-arg nor the VideoItem constructor
 * assigns it.
 */
public class FavoriteVideoItem extends TableObject {

    // TABLE
    public static final String TABLE_NAME = "favorite_videos";

    // FIELDS
    public static final String ROW_ID = "_id";
    /**
     * FAVORITE_VIDEO_ID is the lookup key in getFavoriteVideoItem and the upsert key in
     * insertOrUpdateFavoriteVideoItem. The table declares no unique constraint on it, so one row
     * per video id depends on rows being written through that upsert.
     */
    public static final String FAVORITE_VIDEO_ID = "favorite_video_id";
    public static final String FAVORITE_INDEX = "favorite_index";
    public static final String FAVORITE_KIND = "favorite_kind";
    public static final String FAVORITE_ETAG = "favorite_etag";
    public static final String FAVORITE_CHANNEL_ID = "favorite_channel_id";
    public static final String FAVORITE_CHANNEL_TITLE = "favorite_channel_title";
    public static final String FAVORITE_CHANNEL_THUMBNAIL = "favorite_channel_thumbnail";
    public static final String FAVORITE_CHANNEL_CATEGORY = "favorite_channel_category";
    public static final String FAVORITE_TITLE = "favorite_title";
    public static final String FAVORITE_DESCRIPTION = "favorite_description";
    public static final String FAVORITE_THUMBNAIL = "favorite_thumbnail";
    public static final String FAVORITE_DURATION = "favorite_duration";
    public static final String FAVORITE_VIEW_COUNT = "favorite_video_count";
    public static final String FAVORITE_PUBLISHED_AT = "favorite_published_at";
    public static final String FAVORITE_HISTORY_AT = "favorite_history_at";

    /**
     * Rebuilds an item through the Parcel constructor. newArray only allocates an array of nulls
     * of the requested size.
     */
    public static final Parcelable.Creator<FavoriteVideoItem> CREATOR =
            new Parcelable.Creator<FavoriteVideoItem>() {
                @Override
                public FavoriteVideoItem createFromParcel(Parcel in) {
                    return new FavoriteVideoItem(in);
                }

                @Override
                public FavoriteVideoItem[] newArray(int size) {
                    return new FavoriteVideoItem[size];
                }
            };


    // CREATE
    public static void createTableFavoriteVideoItems(SQLiteDatabase db) {
        // ROW_ID uses SQLite AUTOINCREMENT, so inserted rows get positive ids that are not reused
        // after deletes. The code reads and writes columns by name, so the column order in this
        // statement does not matter to it.
        db.execSQL(
                "create table " + TABLE_NAME + " ("
                        + ROW_ID + " integer primary key autoincrement, "
                        + FAVORITE_VIDEO_ID + " text not null, "
                        + FAVORITE_INDEX + " integer, "
                        + FAVORITE_KIND + " text, "
                        + FAVORITE_ETAG + " text, "
                        + FAVORITE_CHANNEL_ID + " text, "
                        + FAVORITE_CHANNEL_TITLE + " text, "
                        + FAVORITE_CHANNEL_THUMBNAIL + " text, "
                        + FAVORITE_CHANNEL_CATEGORY + " integer, "
                        + FAVORITE_TITLE + " text, "
                        + FAVORITE_DESCRIPTION + " text, "
                        + FAVORITE_THUMBNAIL + " text, "
                        + FAVORITE_DURATION + " text, "
                        + FAVORITE_VIEW_COUNT + " integer, "
                        + FAVORITE_PUBLISHED_AT + " integer, "
                        + FAVORITE_HISTORY_AT + " integer not null) ");
    }

    /**
     * Returns the first row whose video id matches, or null when none does. The limit "1" keeps
     * the result to one row. A failed query also yields null, because getFavoriteVideoItems then
     * returns an empty list.
     */
    public static FavoriteVideoItem getFavoriteVideoItem(SQLiteDatabase db, String videoId) {
        List<FavoriteVideoItem> items = getFavoriteVideoItems(db, null,
                FAVORITE_VIDEO_ID + " = ? ", new String[] {videoId},
                null, null, null, "1");

        if (items.size() <= 0) {
            return null;
        } else {
            return items.get(0);
        }
    }

    /**
     * Passes every argument unchanged to SQLiteDatabase.query, where null means no clause and null
     * columns selects every column. Each row becomes a new item filled by the setter chain below,
     * so any projection must include every column that chain reads. An exception is printed and
     * the rows gathered so far are returned, so an empty list can mean either no match or a
     * failure.
     */
    public static List<FavoriteVideoItem> getFavoriteVideoItems(SQLiteDatabase db,
                                                                    String[] columns,
                                                                    String selection,
                                                                    String[] selectionArgs,
                                                                    String groupBy,
                                                                    String having,
                                                                    String orderBy,
                                                                    String limit) {
        List<FavoriteVideoItem> items = new ArrayList<>();
        try {
            Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the body
            // never runs and the list stays empty.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

                // Each setX(Cursor) fills its own field and returns this. The chain order
                // therefore has no effect on the resulting item.
                FavoriteVideoItem item = new FavoriteVideoItem()
                        .setRowId                       (c)
                        .setVideoId                     (c)
                        .setIndex                       (c)
                        .setKind                        (c)
                        .setEtag                        (c)
                        .setChannelId                   (c)
                        .setChannelTitle                (c)
                        .setChannelThumbnail            (c)
                        .setChannelCategory             (c)
                        .setTitle                       (c)
                        .setDescription                 (c)
                        .setThumbnail                   (c)
                        .setDuration                    (c)
                        .setPublishedAt                 (c)
                        .setHistoryAt                   (c)
                        .setViewCount                   (c);

                items.add(item);

            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return items;
    }

    // Update & Insert
    public static boolean insertOrUpdateFavoriteVideoItem(SQLiteDatabase db, FavoriteVideoItem item) {

        // Stays true unless an exception is thrown inside the try. It does not check what update
        // or insert returned.
        boolean result = true;

        try {

            // Every column except ROW_ID goes into values. An update therefore leaves _id
            // untouched, and an insert lets SQLite assign it. The item's own id field is not
            // changed by either.
            ContentValues values = new ContentValues();
            item
                    .putVideoId                     (values)
                    .putIndex                       (values)
                    .putKind                        (values)
                    .putEtag                        (values)
                    .putChannelId                   (values)
                    .putChannelTitle                (values)
                    .putChannelThumbnail            (values)
                    .putChannelCategory             (values)
                    .putTitle                       (values)
                    .putDescription                 (values)
                    .putThumbnail                   (values)
                    .putDuration                    (values)
                    .putPublishedAt                 (values)
                    .putHistoryAt                   (values)
                    .putViewCount                   (values);

            // update returns the number of rows changed. Zero means no row has this video id, so
            // the same values are inserted as a new row. When several rows share the video id, all
            // of them are overwritten.
            if (db.update(TABLE_NAME, values,
                    FAVORITE_VIDEO_ID + " =? ", new String[]{item.getVideoId()}) == 0) {
                db.insert(TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            // Any exception from building values, updating or inserting ends up here. It is logged
            // with the item's title and message and reported as false instead of being rethrown.
            result = false;
            LogUtil.log("DB Insert Error !!!! " + item.getTitle());
            LogUtil.log(e.getMessage());
        }

        return result;
    }

    /**
     * Deletes the row whose _id equals the item's id, turned into text for the bind argument (an
     * id of 42 becomes "42"). An item whose id was never set holds 0, which this class's insert
     * never produces, so nothing is deleted and true is still returned. False means only that
     * delete threw.
     */
    public static boolean deleteFavoriteVideoItem(SQLiteDatabase db, FavoriteVideoItem item) {

        boolean ans = true;
        try {
            db.delete(TABLE_NAME, ROW_ID + " =? ", new String[]{item.getRowId() + ""});
        } catch (Exception e) {
            e.printStackTrace();
            ans = false;
        }

        return ans;

    }

    /**
     * A null where clause deletes every row in the table. Returns true unless delete throws.
     */
    public static boolean deleteAllFavoriteVideoItems(SQLiteDatabase db) {

        boolean ans = true;
        try {
            db.delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            ans = false;
        }

        return ans;

    }






    // Instance

    private long    id                      ;

    /**
     * This is the only field that equals and hashCode compare.
     */
    private int     index                   ;
    private String  kind                    ;
    private String  etag                    ;
    private String  videoId                 ;
    private String  channelId               ;
    private String  channelTitle            ;
    private String  channelThumbnail        ;
    private int     channelCategory         ;
    private String  title                   ;
    private String  description             ;
    private String  thumbnail               ;
    private String  duration                ;
    private long    publishedAt             ;

    private long    historyAt               ;
    private int     viewCount               ;

    /**
     * Used by getFavoriteVideoItems before the setter chain runs. Until then, numeric fields are 0
     * and strings are null.
     */
    public FavoriteVideoItem() {

    }

    /**
     * Copies every data field from a VideoItem except a row id. The copy is stored by video id
     * through the upsert and keeps id 0 until it is loaded back from the table.
     */
    public FavoriteVideoItem(VideoItem item) {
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
     * Reads the TableObject part first through super, then id through viewCount, in exactly the
     * order writeToParcel writes them. Reordering only one side would shift every later field onto
     * the wrong value.
     */
    public FavoriteVideoItem(Parcel in) {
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

    /**
     * Must match the Parcel constructor field for field. A new field written here needs a read of
     * the same type at the same position there.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeLong(this.id);
        out.writeInt(this.index);
        out.writeString(this.kind);
        out.writeString(this.etag);
        out.writeString(this.videoId);
        out.writeString(this.channelId);
        out.writeString(this.channelTitle);
        out.writeString(this.channelThumbnail);
        out.writeInt(this.channelCategory);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.thumbnail);
        out.writeString(this.duration);
        out.writeLong(this.publishedAt);
        out.writeLong(this.historyAt);
        out.writeInt(this.viewCount);
    }



    /**
     * Two items are equal when their index values match, whatever their other fields hold. For
     * example, two items with index 3 and different video ids are equal. Any object that is not a
     * FavoriteVideoItem, including null, is unequal.
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof FavoriteVideoItem)
            return this.index == ((FavoriteVideoItem) o).index;

        return false;
    }

    /**
     * Returns index itself, so items that equals treats as equal always share a hash code.
     */
    @Override
    public int hashCode() {
        return index;
    }

    public long getRowId() {
        return id;
    }

    public FavoriteVideoItem setRowId(long id) {
        this.id = id;
        return this;
    }

    /**
     * Like the other Cursor overloads, this passes the cursor and a column constant to the helper
     * l, i or s and stores the result. Returning this lets getFavoriteVideoItems chain the calls.
     */
    public FavoriteVideoItem setRowId(Cursor c) {
        this.id = l(c, ROW_ID);
        return this;
    }

    /**
     * Not called by insertOrUpdateFavoriteVideoItem, so the upsert never writes _id.
     */
    public FavoriteVideoItem putRowId(ContentValues values) {
        values.put(ROW_ID, id);
        return this;
    }

    public int getIndex() {
        return index;
    }

    public FavoriteVideoItem setIndex(int index) {
        this.index = index;
        return this;
    }

    public FavoriteVideoItem setIndex(Cursor c) {
        this.index = i(c, FAVORITE_INDEX);
        return this;
    }

    public FavoriteVideoItem putIndex(ContentValues values) {
        values.put(FAVORITE_INDEX, index);
        return this;
    }

    public String getKind() {
        return kind;
    }

    public FavoriteVideoItem setKind(String kind) {
        this.kind = kind;
        return this;
    }

    public FavoriteVideoItem setKind(Cursor c) {
        this.kind = s(c, FAVORITE_KIND);
        return this;
    }

    public FavoriteVideoItem putKind(ContentValues values) {
        values.put(FAVORITE_KIND, kind);
        return this;
    }

    public String getEtag() {
        return etag;
    }

    public FavoriteVideoItem setEtag(String etag) {
        this.etag = etag;
        return this;
    }

    public FavoriteVideoItem setEtag(Cursor c) {
        this.etag = s(c, FAVORITE_ETAG);
        return this;
    }

    public FavoriteVideoItem putEtag(ContentValues values) {
        values.put(FAVORITE_ETAG, etag);
        return this;
    }

    public String getVideoId() {
        return videoId;
    }

    public FavoriteVideoItem setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public FavoriteVideoItem setVideoId(Cursor c) {
        this.videoId = s(c, FAVORITE_VIDEO_ID);
        return this;
    }

    /**
     * The value put here is also the key of the upsert's where clause, so changing videoId on a
     * loaded item makes the next upsert target a different row, or insert a new one.
     */
    public FavoriteVideoItem putVideoId(ContentValues values) {
        values.put(FAVORITE_VIDEO_ID, videoId);
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public FavoriteVideoItem setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public FavoriteVideoItem setChannelId(Cursor c) {
        this.channelId = s(c, FAVORITE_CHANNEL_ID);
        return this;
    }

    public FavoriteVideoItem putChannelId(ContentValues values) {
        values.put(FAVORITE_CHANNEL_ID, channelId);
        return this;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public FavoriteVideoItem setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
        return this;
    }

    public FavoriteVideoItem setChannelTitle(Cursor c) {
        this.channelTitle = s(c, FAVORITE_CHANNEL_TITLE);
        return this;
    }

    public FavoriteVideoItem putChannelTitle(ContentValues values) {
        values.put(FAVORITE_CHANNEL_TITLE, channelTitle);
        return this;
    }

    public String getChannelThumbnail() {
        return channelThumbnail;
    }

    public FavoriteVideoItem setChannelThumbnail(String channelThumbnail) {
        this.channelThumbnail = channelThumbnail;
        return this;
    }

    public FavoriteVideoItem setChannelThumbnail(Cursor c) {
        this.channelThumbnail = s(c, FAVORITE_CHANNEL_THUMBNAIL);
        return this;
    }

    public FavoriteVideoItem putChannelThumbnail(ContentValues values) {
        values.put(FAVORITE_CHANNEL_THUMBNAIL, channelThumbnail);
        return this;
    }

    public int getChannelCategory() {
        return channelCategory;
    }

    public FavoriteVideoItem setChannelCategory(int channelCategory) {
        this.channelCategory = channelCategory;
        return this;
    }

    public FavoriteVideoItem setChannelCategory(Cursor c) {
        this.channelCategory = i(c, FAVORITE_CHANNEL_CATEGORY);
        return this;
    }

    public FavoriteVideoItem putChannelCategory(ContentValues values) {
        values.put(FAVORITE_CHANNEL_CATEGORY, channelCategory);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public FavoriteVideoItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public FavoriteVideoItem setTitle(Cursor c) {
        this.title = s(c, FAVORITE_TITLE);
        return this;
    }

    public FavoriteVideoItem putTitle(ContentValues values) {
        values.put(FAVORITE_TITLE, title);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public FavoriteVideoItem setDescription(String description) {
        this.description = description;
        return this;
    }

    public FavoriteVideoItem setDescription(Cursor c) {
        this.description = s(c, FAVORITE_DESCRIPTION);
        return this;
    }

    public FavoriteVideoItem putDescription(ContentValues values) {
        values.put(FAVORITE_DESCRIPTION, description);
        return this;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public FavoriteVideoItem setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
        return this;
    }

    public FavoriteVideoItem setThumbnail(Cursor c) {
        this.thumbnail = s(c, FAVORITE_THUMBNAIL);
        return this;
    }

    public FavoriteVideoItem putThumbnail(ContentValues values) {
        values.put(FAVORITE_THUMBNAIL, thumbnail);
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public FavoriteVideoItem setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public FavoriteVideoItem setDuration(Cursor c) {
        this.duration = s(c, FAVORITE_DURATION);
        return this;
    }

    public FavoriteVideoItem putDuration(ContentValues values) {
        values.put(FAVORITE_DURATION, duration);
        return this;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public FavoriteVideoItem setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
        return this;
    }

    /**
     * The long fields id, publishedAt and historyAt go through l. The int fields index,
     * channelCategory and viewCount go through i, and the strings go through s.
     */
    public FavoriteVideoItem setPublishedAt(Cursor c) {
        this.publishedAt = l(c, FAVORITE_PUBLISHED_AT);
        return this;
    }

    public FavoriteVideoItem putPublishedAt(ContentValues values) {
        values.put(FAVORITE_PUBLISHED_AT, publishedAt);
        return this;
    }


    public long getHistoryAt() {
        return historyAt;
    }

    public FavoriteVideoItem setHistoryAt(long historyAt) {
        this.historyAt = historyAt;
        return this;
    }

    public FavoriteVideoItem setHistoryAt(Cursor c) {
        this.historyAt = l(c, FAVORITE_HISTORY_AT);
        return this;
    }

    /**
     * Always writes the long field, so the not-null constraint on FAVORITE_HISTORY_AT is met even
     * for an item that never had it set; that item stores 0.
     */
    public FavoriteVideoItem putHistoryAt(ContentValues values) {
        values.put(FAVORITE_HISTORY_AT, historyAt);
        return this;
    }

    public int getViewCount() {
        return viewCount;
    }

    public FavoriteVideoItem setViewCount(int viewCount) {
        this.viewCount = viewCount;
        return this;
    }

    public FavoriteVideoItem setViewCount(Cursor c) {
        this.viewCount = i(c, FAVORITE_VIEW_COUNT);
        return this;
    }

    /**
     * Last put in the upsert chain. Its position is free, because ContentValues is keyed by column
     * name.
     */
    public FavoriteVideoItem putViewCount(ContentValues values) {
        values.put(FAVORITE_VIEW_COUNT, viewCount);
        return this;
    }

}
