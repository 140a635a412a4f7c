/*
 * Wraps one SQLite database that is shared by the whole process and opened through a helper that
 * creates or upgrades five tables. It exposes synchronized read and write calls, and each one
 * hands the shared handle to a static method on the matching data class. The first instance
 * constructed opens the database and stores it in static fields, and later instances reuse that
 * same handle. List reads fix their sort order here, while filtering and row mapping live in the
 * data classes.
 */
package io.tm.kpop.stream.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.data.FavoriteVideoItem;
import io.tm.kpop.stream.data.KeywordItem;
import io.tm.kpop.stream.data.RecommendItem;
import io.tm.kpop.stream.data.TodayVideoItem;

import java.util.List;

public class DBController {
    /**
     * Row id column name; getKeywordItems sorts on the same name written as a literal, so renaming
     * one means renaming the other.
     */
    public static final String DB_ID = "_id";

    private static final String DB_NAME = "kpopstream.db";

    /**
     * Raising this makes the helper call onUpgrade on existing files, while new files go straight
     * to onCreate.
     */
    private static final int DB_VERSION = 2;

    /**
     * Static, so every instance shares this handle; this class never closes it.
     */
    private static SQLiteDatabase db = null;

    private static DBHelper helper = null;

    private Context context = null;

    /**
     * SQLiteOpenHelper calls onCreate when the file does not exist yet, and onUpgrade when the
     * stored version is lower than DB_VERSION.
     */
    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the recommend table was missing at version 1. Steps do not chain: a version-1
            // file opened by a later version would run only this branch, so each new version needs
            // a branch for every older version it can meet.
            if (oldVersion == 1) {
                update1to2(db);
            }
        }

        private void update1to2(SQLiteDatabase db) {
            RecommendItem.createTableRecommend(db);
        }

        /**
         * A new file gets all five tables here, including recommend, so a fresh install never
         * passes through update1to2.
         */
        private void createAllTables(SQLiteDatabase db) {
            ChannelItem.createTableChannel(db);
            TodayVideoItem.createTableTodayVideoItems(db);
            FavoriteVideoItem.createTableFavoriteVideoItems(db);
            KeywordItem.createTableKeyword(db);
            RecommendItem.createTableRecommend(db);
        }

        private void dropAllTables(SQLiteDatabase db) {

        }
    }

    public DBController(Context context) {
        this.context = context;

        // The application context keeps the static helper from holding on to whatever context the
        // caller passed. getWritableDatabase opens or creates the file and runs onCreate or
        // onUpgrade right here, on the calling thread.
        if (helper == null) {
            helper = new DBHelper(context.getApplicationContext());
            db = helper.getWritableDatabase();
        }
    }

    /**
     * SQLite keeps the highest id it has issued for each AUTOINCREMENT table in SQLITE_SEQUENCE.
     * If seq is 41, this returns 42.
     */
    public synchronized long getNextDBId(String tableName) {
        long nextId = -1L;
        Cursor cursor = db.rawQuery("select seq from SQLITE_SEQUENCE where name = ?", new String[]{tableName});

        // With no row for the table (nothing inserted yet), nextId stays -1 and the method returns
        // 0.
        if (cursor.moveToFirst()) {
            nextId = cursor.getLong(cursor.getColumnIndex("seq"));
        }
        cursor.close();
        return nextId + 1;

    }

    /**
     * Fetches the whole item and only checks it for null.
     */
    public synchronized boolean existFavoriteItem(String videoId) {
        return FavoriteVideoItem.getFavoriteVideoItem(db, videoId) != null;
    }

    public synchronized FavoriteVideoItem getFavoriteItem(String videoId) {
        return FavoriteVideoItem.getFavoriteVideoItem(db, videoId);
    }

    public synchronized List<FavoriteVideoItem> getFavoriteItems() {
        // All filters are null, so every row comes back, sorted by descending favorite_history_at.
        return FavoriteVideoItem.getFavoriteVideoItems(db, null, null, null, null, null, "favorite_history_at DESC", null);
    }

    public synchronized boolean insertOrUpdateFavoriteItem(FavoriteVideoItem item) {
        return FavoriteVideoItem.insertOrUpdateFavoriteVideoItem(db, item);
    }

    public synchronized boolean deleteFavoriteItem(FavoriteVideoItem item) {
        return FavoriteVideoItem.deleteFavoriteVideoItem(db, item);
    }

    public synchronized boolean deleteAllFavoriteItem() {
        return FavoriteVideoItem.deleteAllFavoriteVideoItems(db);
    }

    public synchronized KeywordItem getKeywordItem(String keyword) {
        return KeywordItem.getKeywordItem(db, keyword);
    }

    public synchronized List<KeywordItem> getKeywordItems() {
        // Descending _id puts the most recently inserted keywords first.
        return KeywordItem.getKeywordItems(db, null, null, null, null, null, "_id DESC", null);
    }

    public synchronized boolean insertOrUpdateKeywordItem(KeywordItem item) {
        return KeywordItem.insertOrUpdateKeywordItem(db, item);
    }

    public synchronized boolean deleteKeywordItem(KeywordItem item) {
        return KeywordItem.deleteKeywordItem(db, item);
    }

    public synchronized boolean deleteAllKeywordItems() {
        return KeywordItem.deleteAllKeywordItems(db);
    }

    public synchronized TodayVideoItem getTodayVideoItem(String videoId) {
        return TodayVideoItem.getTodayVideoItem(db, videoId);
    }

    public synchronized List<TodayVideoItem> getTodayVideoItems() {
        return TodayVideoItem.getTodayVideoItems(db, null, null, null, null, null, "today_history_at DESC", null);
    }

    public synchronized boolean insertOrUpdateTodayVideoItem(TodayVideoItem item) {
        return TodayVideoItem.insertOrUpdateTodayVideoItem(db, item);
    }

    public synchronized boolean deleteTodayVideoItem(TodayVideoItem item) {
        return TodayVideoItem.deleteTodayVideoItem(db, item);
    }

    public synchronized boolean deleteAllTodayVideoItems() {
        return TodayVideoItem.deleteAllTodayVideoItems(db);
    }

    /**
     * A row can exist with isAdded false, so this differs from getChannelItem(channelId) != null.
     */
    public synchronized boolean existAddedChannelItem(String channelId) {
        ChannelItem channelItem = ChannelItem.getChannelItem(db, channelId);

        return channelItem != null && channelItem.isAdded();
    }

    public synchronized ChannelItem getChannelItem(String channelId) {
        return ChannelItem.getChannelItem(db, channelId);
    }

    public synchronized List<ChannelItem> getChannelItems() {
        // Sorted by descending channel_index, the value updateChannelItemIndex writes.
        return ChannelItem.getChannelItems(db, null, null, null, null, null, "channel_index DESC", null);
    }

    public synchronized List<ChannelItem> getMyIDolChannelItems() {
        return ChannelItem.getMyIDolChannelItems(db);
    }

    public synchronized int getMyIdolChannelMaxIndex() {
        return ChannelItem.getMyIdolChannelMaxIndex(db);
    }

    public synchronized List<ChannelItem> getChannelItemsByCategory(int category) {
        return ChannelItem.getChannelItemsByCategory(db, category);
    }

    public synchronized boolean insertOrUpdateChannelItem(ChannelItem item) {
        return ChannelItem.insertOrUpdateChannelItem(db, item);
    }

    public synchronized boolean updateChannelItemIndex(ChannelItem item) {
        return ChannelItem.updateChannelIndex(db, item);
    }

    public synchronized boolean deleteChannelItem(ChannelItem item) {
        return ChannelItem.deleteChannelItem(db, item);
    }

    public synchronized boolean deleteAllChannelItems() {
        return ChannelItem.deleteAllChannelItems(db);
    }

    public synchronized boolean alreadyRecommendChannel(String channelId) {
        return RecommendItem.getRecommendItem(db, channelId) != null;
    }

    public synchronized RecommendItem getRecommendItem(String channelId) {
        return RecommendItem.getRecommendItem(db, channelId);
    }

    public synchronized List<RecommendItem> getRecommendItems() {
        // With no sort column, SQLite returns rows in no guaranteed order.
        return RecommendItem.getRecommendItems(db, null, null, null, null, null, null, null);
    }

    public synchronized boolean insertOrUpdateRecommendItem(RecommendItem item) {
        return RecommendItem.insertOrUpdateRecommendItem(db, item);
    }

    public synchronized boolean deleteRecommendItem(RecommendItem item) {
        return RecommendItem.deleteRecommendItem(db, item);
    }

    public synchronized boolean deleteAllRecommendItems() {
        // Delegates to the data class's singular-named deleteAllRecommendItem.
        return RecommendItem.deleteAllRecommendItem(db);
    }
}
