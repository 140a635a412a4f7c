/*
 * Seeds four channels and a stored list version, writes a version record and a channel list
 * through writeDatabase and writeStorage, then launches IntroActivity and waits for its start
 * flag. The test then reads back how the list was merged into the channel table. A second run,
 * with the same version in upper case and an empty list, shows that nothing is merged when the
 * version matches.
 */
package io.tm.kpop.stream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.tm.kpop.stream.AppTestBase;
import io.tm.kpop.stream.common.DBController;
import io.tm.kpop.stream.common.SPController;
import io.tm.kpop.stream.data.ChannelItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** IntroActivity's channel-list sync: merge into SQLite on a new version, nothing on the same one. */
public class ChannelMergeTest extends AppTestBase {
    private void server(String version, String listJson) throws Exception {
        writeDatabase("{\"version_info\":{\"KPOP_STREAM\":{\"version\":\"" + version
                + "\",\"list_url\":\"gs://bucket/lists/channels.json\"}}}");
        writeStorage("lists/channels.json", listJson.getBytes(StandardCharsets.UTF_8));
    }

    /** Launches the start screen and waits until it has decided to move on. */
    private static void sync() {
        // Each call launches a new start screen, and waitFor polls its start field until it turns
        // true.
        IntroActivity intro = launch(IntroActivity.class);
        waitFor("the start's sync", () -> intro.start);
    }

    private static ChannelItem stored(String id, int category, boolean added, int index) {
        // Each stored row has an empty thumbnail and a banner of its own, so the image rules of
        // the merge show in row().
        return new ChannelItem().setChannelId(id).setCategory(category).setAdded(added).setIndex(index)
                .setTitle("Old " + id).setThumbnail("").setBanner("own-banner");
    }

    private static String row(ChannelItem c) {
        return c == null ? null : c.getCategory() + "|" + c.getTitle() + "|" + c.getThumbnail() + "|"
                + c.getBanner() + "|" + c.isAdded() + "|" + c.getIndex();
    }

    @Test
    public void newVersionMergesTheListAndTheSameVersionLeavesItAlone() throws Exception {
        DBController db = db();
        SPController sp = sp();
        // The list sends this id as "ucKEEP", yet the merged row is still found under "UCkeep", so
        // ids are matched regardless of case.
        db.insertOrUpdateChannelItem(stored("UCkeep", ChannelItem.CATEGORY_BOY, true, 3));
        // UCgone is neither added nor in the list, so the merge removes it.
        db.insertOrUpdateChannelItem(stored("UCgone", ChannelItem.CATEGORY_AGENCY, false, 0));
        db.insertOrUpdateChannelItem(stored("UCmine", ChannelItem.CATEGORY_COVER_DANCE, true, 1));
        // UCmine8 is already filed under My Idol, so it should come through with category 8
        // unchanged.
        db.insertOrUpdateChannelItem(stored("UCmine8", ChannelItem.CATEGORY_MY_IDOL, true, 2));
        sp.setChannelListVersion("v1");

        server("v2", "[{\"channel_id\":\"ucKEEP\",\"channel_category\":1,\"channel_title\":\"Keep\","
                + "\"channel_thumbnail\":\"srv-thumb\",\"channel_banner\":\"srv-banner\"},"
                + "{\"channel_id\":\"UCnew\",\"channel_category\":2,\"channel_title\":\"New\","
                + "\"channel_thumbnail\":\"new-thumb\",\"channel_banner\":null,\"channel_video_count\":5}]");
        sync();

        assertEquals("v2", sp.getChannelListVersion());
        assertTrue(sp.isInitChannelList());
        // Server category and title win; a stored image is kept and an empty one filled.
        assertEquals("1|Keep|srv-thumb|own-banner|true|3", row(db.getChannelItem("UCkeep")));
        // A channel that is new to the table arrives not added, at index 0, with its null banner
        // kept as null.
        assertEquals("2|New|new-thumb|null|false|0", row(db.getChannelItem("UCnew")));
        assertEquals(5, db.getChannelItem("UCnew").getVideoCount());
        assertNull(db.getChannelItem("UCgone"));
        // Added channels the list no longer has stay, filed under My Idol.
        assertEquals("8|Old UCmine||own-banner|true|1", row(db.getChannelItem("UCmine")));
        assertEquals("8|Old UCmine8||own-banner|true|2", row(db.getChannelItem("UCmine8")));
        List<String> ids = new ArrayList<>();
        for (ChannelItem c : db.getChannelItems()) ids.add(c.getChannelId());
        ids.sort(null);
        assertEquals(List.of("UCkeep", "UCmine", "UCmine8", "UCnew"), ids);

        // The same version, in other case, skips the download: an empty list changes nothing.
        server("V2", "[]");
        // "V2" matches the stored "v2" regardless of case, so the empty list is never applied.
        sync();
        assertEquals("2|New|new-thumb|null|false|0", row(db.getChannelItem("UCnew")));
        // All four channels from the first merge remain.
        assertEquals(4, db.getChannelItems().size());
    }
}
