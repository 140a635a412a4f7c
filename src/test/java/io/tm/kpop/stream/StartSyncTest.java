/*
 * Checks the start screen's channel-list sync. The setup is a stored version entry pointing at a
 * list file in storage, a version newer than the one in preferences, and two existing channels.
 * The first test checks which channels are updated, added and removed, that the new version is
 * stored, and that MainActivity is started. The second test checks that a missing list file or an
 * unreadable database still lead to MainActivity, and that a failed download keeps the old
 * version.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.ui.IntroActivity;
import io.tm.kpop.stream.ui.MainActivity;

import org.junit.Test;

/** Job 1: the start syncs a changed channel list into SQLite and the splash end opens MainActivity. */
public class StartSyncTest extends AppTestBase {
    @Test
    public void startMergesChangedChannelListThenOpensMain() throws Exception {
        writeDatabase("{\"version_info\":{\"KPOP_STREAM\":{\"version\":\"7\",\"list_url\":\"gs://bucket/list.json\"}}}");
        // UCa changes its title, category and thumbnail; UCb is new, with category 4 and no
        // thumbnail.
        writeStorage("list.json", ("[{\"channel_id\":\"UCa\",\"channel_category\":0,\"channel_title\":\"Alpha\",\"channel_video_count\":1,\"channel_thumbnail\":\"a.png\"},"
                + "{\"channel_id\":\"UCb\",\"channel_category\":4,\"channel_title\":\"Beta\",\"channel_video_count\":1}]").getBytes());
        channel("UCa", 1, "Alpha old");
        // UCgone is not in the new list and is expected to be deleted.
        channel("UCgone", 1, "Gone");
        sp().setChannelListVersion("6");

        IntroActivity intro = launch(IntroActivity.class);
        // The wait ends as soon as any activity start is recorded.
        waitFor("splash end", () -> shadowOf(app()).peekNextStartedActivity() != null);

        assertEquals("7", sp().getChannelListVersion());
        assertTrue(sp().isInitChannelList());
        ChannelItem alpha = db().getChannelItem("UCa");
        assertEquals("Alpha", alpha.getTitle());
        // The category moves from the old 1 to the list's 0.
        assertEquals(0, alpha.getCategory());
        assertEquals("a.png", alpha.getThumbnail());
        assertEquals(4, db().getChannelItem("UCb").getCategory());
        assertNull(db().getChannelItem("UCgone"));
        assertTrue(intro.isFinishing());
        // MainActivity shows the merged list: the boy group page lists category 0.
        MainActivity main = follow(MainActivity.class);
        // Alpha's new category 0 puts it on the boy group page.
        assertNotNull(row(main.findViewById(R.id.viewpager), "Alpha"));
    }

    @Test
    public void startOpensMainWhenTheListOrTheDatabaseCannotBeRead() throws Exception {
        // A list file that is not in storage keeps the stored version for the next start.
        writeDatabase("{\"version_info\":{\"KPOP_STREAM\":{\"version\":\"7\",\"list_url\":\"gs://bucket/missing.json\"}}}");
        sp().setChannelListVersion("6");
        launch(IntroActivity.class);
        waitFor("splash end after a failed download", () -> shadowOf(app()).peekNextStartedActivity() != null);
        started(MainActivity.class);
        // The stored version stays "6", so the next start tries the download again.
        assertEquals("6", sp().getChannelListVersion());

        // Content that is not JSON makes reading the version entry fail, yet the splash still
        // opens MainActivity.
        writeDatabase("not json");
        launch(IntroActivity.class);
        waitFor("splash end after a failed read", () -> shadowOf(app()).peekNextStartedActivity() != null);
        started(MainActivity.class);
    }
}
