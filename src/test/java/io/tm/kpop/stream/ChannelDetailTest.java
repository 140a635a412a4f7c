package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.common.Util;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.ui.ChannelDetailActivity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Job 9: channel detail lists the API's videos with an ad row, refreshes the banner, adds the channel, plays. */
public class ChannelDetailTest extends AppTestBase {
    private static final String ID = "UCstarlitBoys00000000001";

    @Test
    public void listsVideosWithAdRowAddsChannelAndPlaysWithRelatedVideos() throws Exception {
        writeStorage("ads/icon.png", Files.readAllBytes(Path.of("stubs/data/storage/ads/tunequiz_icon.png")));
        writeDatabase("{\"ad_info\":[{\"title\":\"Quiz\",\"package\":\"com.example.quiz\",\"icon\":\"gs://b/ads/icon.png\","
                + "\"image\":\"gs://b/ads/icon.png\",\"message\":[\"Try Quiz\"]}]}");
        waitFor("ad list", () -> !app().getAdInfoItems().isEmpty() && app().getAdInfoItems().get(0).getImage() != null);
        db().insertOrUpdateChannelItem(new ChannelItem().setChannelId(ID).setTitle("Starlit Boys").setSubscribers("1.2M")
                .setThumbnail("").setBanner(""));

        Intent intent = new Intent(app(), ChannelDetailActivity.class).putExtra(Common.INTENT_CHANNEL_ITEM, db().getChannelItem(ID));
        ChannelDetailActivity detail = launch(ChannelDetailActivity.class, intent);
        assertEquals("Starlit Boys", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView lv = detail.findViewById(R.id.lv);
        // The channel's four videos from the video API, with an ad row at position 1.
        waitFor("video list", () -> lv.getAdapter().getItemCount() == 5 && findText(lv, "Quiz") != null);
        assertEquals(1, lv.getChildAdapterPosition(row(lv, "Quiz")));
        assertNotNull(row(lv, "Starlit Boys 'Afterglow' MV"));
        assertEquals("1.2M", ((TextView) detail.findViewById(R.id.text_subscribers)).getText().toString());
        assertTrue(detail.findViewById(R.id.layout_subscribers).isShown());
        // Without a banner, the banner and thumbnail are read from the channel's videos page, once a day.
        waitFor("banner refresh", () -> db().getChannelItem(ID).getLastAt() > 0);
        ChannelItem stored = db().getChannelItem(ID);
        assertTrue(stored.getBanner(), stored.getBanner().endsWith("/img/" + ID + "-banner.png"));
        assertTrue(stored.getThumbnail(), stored.getThumbnail().endsWith("/img/" + ID + "-avatar.png"));
        assertEquals(Util.getCompareDateString(System.currentTimeMillis()), Util.getCompareDateString(stored.getLastAt()));

        click(detail.findViewById(R.id.layout_button_channel_add));
        assertTrue(db().getChannelItem(ID).isAdded());
        assertEquals(1, db().getMyIDolChannelItems().size());

        // Play all plays the channel's four videos; the ad row stays out of the playlist.
        click(detail.findViewById(R.id.button_channel_play));
        RecyclerView playlist = detail.findViewById(R.id.draggable_panel).findViewById(R.id.lv);
        waitFor("playlist", () -> playlist.getAdapter().getItemCount() == 4);

        // An ad row's tap opens the store page of the app, which is not installed, and removes the row.
        click(row(lv, "Quiz"));
        assertEquals(Common.PLAYSTORE_URL + "com.example.quiz", nextStarted().getDataString());
        waitFor("ad row removed", () -> lv.getAdapter().getItemCount() == 4 && findText(lv, "Quiz") == null);

        // A video's tap plays it with the related videos of its watch page.
        click(row(lv, "Starlit Boys 'Comet Tail' MV"));
        waitFor("video loaded", () -> db().getTodayVideoItem("STRB-mv-002") != null);
        assertTrue(detail.findViewById(R.id.draggable_panel).isShown());
        assertNotNull(findText(detail.findViewById(R.id.draggable_panel), "Starlit Boys 'Night Drive' MV"));
    }

    @Test
    public void aChannelTheVideoApiDoesNotKnowEndsTheLoading() {
        db().insertOrUpdateChannelItem(new ChannelItem().setChannelId("UCunknown").setTitle("Unknown")
                .setBanner("x.png").setLastAt(System.currentTimeMillis()));
        Intent intent = new Intent(app(), ChannelDetailActivity.class).putExtra(Common.INTENT_CHANNEL_ITEM, db().getChannelItem("UCunknown"));
        ChannelDetailActivity detail = launch(ChannelDetailActivity.class, intent);
        waitFor("loading ended", () -> !detail.findViewById(R.id.layout_loading).isShown());
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.lv)).getAdapter().getItemCount());
    }
}
