/*
 * Exercises DBController's insert-or-update, lookup, listing and delete calls for channels,
 * favorites, today's videos, keywords and recommendations. Each test uses the database from
 * AppTestBase. The row helpers join every getter into one "|" string, so a round trip through a
 * table compares all columns in one assertion. The channel and video helpers build items, and ids
 * reduces a result list to each item's key so that order checks read as plain lists.
 */
package io.tm.kpop.stream.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.tm.kpop.stream.AppTestBase;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.data.FavoriteVideoItem;
import io.tm.kpop.stream.data.KeywordItem;
import io.tm.kpop.stream.data.RecommendItem;
import io.tm.kpop.stream.data.TodayVideoItem;
import io.tm.kpop.stream.data.VideoItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Upsert and delete of each table through DBController, as the screens call them. */
public class DBControllerTest extends AppTestBase {
    private DBController db;

    @Before
    public void openDb() {
        db = db();
    }

    /**
     * Sets only the id, category, added flag, index and a title derived from the id; every other
     * field keeps its default.
     */
    private static ChannelItem channel(String id, int category, boolean added, int index) {
        return new ChannelItem().setChannelId(id).setCategory(category).setAdded(added).setIndex(index)
                .setTitle("t-" + id);
    }

    /**
     * Both sides of a comparison go through the same getter order, so a column that is dropped or
     * swapped on store shows up as one differing segment.
     */
    private static String row(ChannelItem c) {
        return c.getChannelId() + "|" + c.getIndex() + "|" + c.getType() + "|" + c.getCategory() + "|"
                + c.getTitle() + "|" + c.getDescription() + "|" + c.getSubscribers() + "|" + c.getVideoCount()
                + "|" + c.getInfo() + "|" + c.getThumbnail() + "|" + c.getBanner() + "|" + c.isCutoff() + "|"
                + c.isAdded() + "|" + c.getAt() + "|" + c.getLastAt() + "|" + c.getOpenCount() + "|" + c.getAddedAt();
    }

    private static String row(VideoItem v) {
        return v.getVideoId() + "|" + v.getIndex() + "|" + v.getKind() + "|" + v.getEtag() + "|" + v.getChannelId()
                + "|" + v.getChannelTitle() + "|" + v.getChannelThumbnail() + "|" + v.getChannelCategory() + "|"
                + v.getTitle() + "|" + v.getDescription() + "|" + v.getThumbnail() + "|" + v.getDuration() + "|"
                + v.getPublishedAt() + "|" + v.getHistoryAt() + "|" + v.getViewCount();
    }

    /** A video whose every field differs, so a column mix-up shows in row(). */
    private static VideoItem video(String id, long historyAt) {
        return new VideoItem().setVideoId(id).setIndex(7).setKind("LIVE").setEtag("1.2M").setChannelId("UC-" + id)
                .setChannelTitle("ct").setChannelThumbnail("cth").setChannelCategory(5).setTitle("title " + id)
                .setDescription("desc").setThumbnail("th").setDuration("3:21").setPublishedAt(11L)
                .setHistoryAt(historyAt).setViewCount(99);
    }

    /**
     * Only lists of channels, favorites, today's videos or keywords may be passed here, because
     * anything else falls through to the KeywordItem cast.
     */
    private static List<String> ids(List<? extends Object> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            if (o instanceof ChannelItem) out.add(((ChannelItem) o).getChannelId());
            else if (o instanceof FavoriteVideoItem) out.add(((FavoriteVideoItem) o).getVideoId());
            else if (o instanceof TodayVideoItem) out.add(((TodayVideoItem) o).getVideoId());
            else out.add(((KeywordItem) o).getKeywordKey());
        }
        return out;
    }

    @Test
    public void channelUpsertKeepsOneRowPerIdAndMyIdolQueriesFollowAddedAndIndex() {
        ChannelItem full = channel("UCa", 1, false, 0).setType("1").setDescription("d").setSubscribers("3K")
                .setVideoCount(12).setInfo("i").setThumbnail("th").setBanner("bn").setCutOff(true).setAt(5L)
                .setLastAt(6L).setOpenCount(2).setAddedAt(0L);
        // The first store of a new id returns true, and reading it back gives every column
        // unchanged.
        assertTrue(db.insertOrUpdateChannelItem(full));
        assertEquals(row(full), row(db.getChannelItem("UCa")));
        // The row id is kept to show that a later upsert of the same channel id updates that row
        // and does not replace it.
        long rowId = db.getChannelItem("UCa").getRowId();

        db.insertOrUpdateChannelItem(channel("UCb", 1, true, 2));
        db.insertOrUpdateChannelItem(channel("UCc", 0, true, 1));
        full.setTitle("renamed");
        db.insertOrUpdateChannelItem(full);
        // Three distinct ids give three rows; writing UCa a second time does not add a fourth.
        assertEquals(3, db.getChannelItems().size());
        assertEquals("renamed", db.getChannelItem("UCa").getTitle());
        assertEquals(rowId, db.getChannelItem("UCa").getRowId());

        // A stored row that is not added is no My Idol channel.
        assertFalse(db.existAddedChannelItem("UCa"));
        assertTrue(db.existAddedChannelItem("UCb"));
        assertFalse(db.existAddedChannelItem("UCx"));
        // Only added channels are listed, in ascending index: UCc has index 1 and UCb index 2, so
        // UCc comes first, and the largest index is 2.
        assertEquals(List.of("UCc", "UCb"), ids(db.getMyIDolChannelItems()));
        assertEquals(2, db.getMyIdolChannelMaxIndex());
        // The category lookup also returns rows that are not added, since UCa is listed with UCb
        // under category 1; the result is sorted first so the check does not depend on its order.
        List<String> girls = ids(db.getChannelItemsByCategory(1));
        girls.sort(null);
        assertEquals(List.of("UCa", "UCb"), girls);

        // A reorder writes the index only.
        db.updateChannelItemIndex(channel("UCb", 9, false, 0).setTitle("other"));
        // UCb now has index 0 and comes before UCc, while the passed title "other", category 9 and
        // false added flag were not stored.
        assertEquals(List.of("UCb", "UCc"), ids(db.getMyIDolChannelItems()));
        assertEquals("t-UCb", db.getChannelItem("UCb").getTitle());
        assertTrue(db.getChannelItem("UCb").isAdded());

        // The item passed to delete shares only the channel id with the stored row, yet that row
        // is removed.
        db.deleteChannelItem(channel("UCb", 0, false, 0));
        assertNull(db.getChannelItem("UCb"));
        assertEquals(2, db.getChannelItems().size());
        db.deleteAllChannelItems();
        assertTrue(db.getChannelItems().isEmpty());
    }

    @Test
    public void favoriteUpsertByVideoIdListsNewestFirstAndDeletesByStoredRow() {
        // v1 has history time 100 and v2 has 200, so a newest-first list puts v2 ahead.
        VideoItem v1 = video("v1", 100L);
        db.insertOrUpdateFavoriteItem(new FavoriteVideoItem(v1));
        db.insertOrUpdateFavoriteItem(new FavoriteVideoItem(video("v2", 200L)));
        // Converting the stored favorite back through VideoItem's constructor must give the same
        // joined row, so every video column survives the FavoriteVideoItem round trip.
        assertEquals(row(v1), row(new VideoItem(db.getFavoriteItem("v1"))));
        assertEquals(List.of("v2", "v1"), ids(db.getFavoriteItems()));

        // Liking v1 again refreshes its row instead of adding one.
        db.insertOrUpdateFavoriteItem(new FavoriteVideoItem(video("v1", 300L)));
        // v1 now has history time 300, above v2's 200, so it leads and still counts once.
        assertEquals(List.of("v1", "v2"), ids(db.getFavoriteItems()));
        assertTrue(db.existFavoriteItem("v1"));
        assertFalse(db.existFavoriteItem("v3"));

        // The item to delete is the one read back from the table, not a newly built one.
        db.deleteFavoriteItem(db.getFavoriteItem("v1"));
        assertEquals(List.of("v2"), ids(db.getFavoriteItems()));
        db.deleteAllFavoriteItem();
        assertTrue(db.getFavoriteItems().isEmpty());
    }

    @Test
    public void todayUpsertByVideoIdListsNewestFirstAndDeletesByStoredRow() {
        VideoItem v1 = video("v1", 100L);
        db.insertOrUpdateTodayVideoItem(new TodayVideoItem(v1));
        db.insertOrUpdateTodayVideoItem(new TodayVideoItem(video("v2", 200L)));
        // Today's videos must keep every video column through the TodayVideoItem round trip, as
        // favorites do.
        assertEquals(row(v1), row(new VideoItem(db.getTodayVideoItem("v1"))));

        // Watching v1 again moves it to the top and keeps one row for it.
        db.insertOrUpdateTodayVideoItem(new TodayVideoItem(video("v1", 300L)));
        // With v1 at 300 and v2 at 200, v1 leads and appears once.
        assertEquals(List.of("v1", "v2"), ids(db.getTodayVideoItems()));

        // As with favorites, the row to delete is read back from the table first.
        db.deleteTodayVideoItem(db.getTodayVideoItem("v2"));
        assertEquals(List.of("v1"), ids(db.getTodayVideoItems()));
        db.deleteAllTodayVideoItems();
        assertTrue(db.getTodayVideoItems().isEmpty());
    }

    @Test
    public void keywordUpsertReplacesCountAndTimeAndDeletesOne() {
        db.insertOrUpdateKeywordItem(new KeywordItem().setKeywordKey("twice").setKeywordCount(1).setKeywordAt(10L));
        db.insertOrUpdateKeywordItem(new KeywordItem().setKeywordKey("aespa").setKeywordCount(1).setKeywordAt(20L));
        // At this point both newest-time-first and alphabetical order would put aespa first, so
        // this check does not tell the two apart.
        assertEquals(List.of("aespa", "twice"), ids(db.getKeywordItems()));

        // Writing the same key again replaces the count and time: the test expects 4 and 30, not 1
        // + 4 = 5.
        db.insertOrUpdateKeywordItem(new KeywordItem().setKeywordKey("twice").setKeywordCount(4).setKeywordAt(30L));
        assertEquals(2, db.getKeywordItems().size());
        KeywordItem twice = db.getKeywordItem("twice");
        assertEquals(4, twice.getKeywordCount());
        assertEquals(30L, twice.getKeywordAt());

        db.deleteKeywordItem(twice);
        assertEquals(List.of("aespa"), ids(db.getKeywordItems()));
        db.deleteAllKeywordItems();
        assertTrue(db.getKeywordItems().isEmpty());
    }

    @Test
    public void recommendUpsertByChannelIdAndDeleteByChannelId() {
        // r is written, changed and written again, and the second write replaces its row instead
        // of adding one.
        RecommendItem r = new RecommendItem().setChannelId("UCr").setTitle("R").setCategory(2).setTag("tg").setAt(7L)
                .setUpdateAt(8L);
        db.insertOrUpdateRecommendItem(r);
        // UCs gets only an id, title and category, so it adds a second row and nothing else.
        db.insertOrUpdateRecommendItem(new RecommendItem().setChannelId("UCs").setTitle("S").setCategory(1));
        db.insertOrUpdateRecommendItem(r.setCategory(3).setTitle("R2"));
        assertEquals(2, db.getRecommendItems().size());
        RecommendItem got = db.getRecommendItem("UCr");
        // After the rewrite, the title and category take the new values R2 and 3, while the tag
        // and both times keep the values from the first write.
        assertEquals("UCr|R2|3|tg|7|8", got.getChannelId() + "|" + got.getTitle() + "|" + got.getCategory() + "|"
                + got.getTag() + "|" + got.getAt() + "|" + got.getUpdateAt());
        assertTrue(db.alreadyRecommendChannel("UCr"));

        // Deleting needs only the channel id, and it leaves UCs in place.
        db.deleteRecommendItem(new RecommendItem().setChannelId("UCr"));
        assertFalse(db.alreadyRecommendChannel("UCr"));
        assertTrue(db.alreadyRecommendChannel("UCs"));
        db.deleteAllRecommendItems();
        assertTrue(db.getRecommendItems().isEmpty());
    }
}
