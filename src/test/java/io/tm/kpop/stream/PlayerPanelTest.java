/*
 * Drives the player panel from a channel detail screen with three videos. It covers play all,
 * channel info read from the watch page, the bookmark and add-channel buttons, and the shuffle and
 * repeat modes stored in preferences. It also covers the toasts at the ends of the list, and the
 * timed end of a video that loops on to one that cannot play. The not-playable dialog then removes
 * that video, and a swipe deletes another from the playlist. The second test checks that calls on
 * a PlayerFragment after onRelease finish without throwing.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.ui.ChannelDetailActivity;
import io.tm.kpop.stream.ui.dialog.MessageDialog;
import io.tm.kpop.stream.ui.fragment.PlayerFragment;
import io.tm.kpop.stream.ui.fragment.PlaylistFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 14: the player panel over a channel's "play all": history, channel info from the watch page,
 * bookmark, add channel, repeat and shuffle preferences, prev/next toasts, video end, the
 * unplayable video (NOVA-mv-03) and swipe-delete in the playlist.
 */
public class PlayerPanelTest extends AppTestBase {
    /**
     * The test channel's id; its videos are NOVA-mv-001 onward.
     */
    private static final String NOVA = "UCnovaSeven0000000000002";

    @Test
    public void playsAChannelThroughEndsUnplayableVideoAndPlaylistEdits() {
        // Banner refreshed today, no thumbnail: the panel reads the channel from the watch page.
        db().insertOrUpdateChannelItem(new ChannelItem().setChannelId(NOVA).setTitle("Nova Seven").setThumbnail("")
                .setBanner(Common.URL_Y + "/img/" + NOVA + "-banner.png").setLastAt(System.currentTimeMillis()));
        // The detail screen gets the channel as read back from the database, in the
        // INTENT_CHANNEL_ITEM extra.
        Intent intent = new Intent(app(), ChannelDetailActivity.class).putExtra(Common.INTENT_CHANNEL_ITEM, db().getChannelItem(NOVA));
        ChannelDetailActivity detail = launch(ChannelDetailActivity.class, intent);
        // Play all is pressed only once all three of the channel's videos are listed.
        waitFor("video list", () -> ((RecyclerView) detail.findViewById(R.id.lv)).getAdapter().getItemCount() == 3);
        click(detail.findViewById(R.id.button_channel_play));
        View panel = detail.findViewById(R.id.draggable_panel);
        TextView channel = panel.findViewById(R.id.text_channel_title);
        // The first video's history record and the channel title are polled together, since either
        // can land first.
        waitFor("first video and its channel", () -> db().getTodayVideoItem("NOVA-mv-001") != null
                && "Nova Seven".contentEquals(channel.getText()));
        // The subscriber text as the panel fills it from the watch page.
        assertEquals("845K subscribers", ((TextView) panel.findViewById(R.id.text_channel_sub)).getText().toString());

        click(panel.findViewById(R.id.button_bookmark));
        assertTrue(db().existFavoriteItem("NOVA-mv-001"));
        click(panel.findViewById(R.id.button_add_channel));
        assertTrue(db().getChannelItem(NOVA).isAdded());
        click(panel.findViewById(R.id.button_shuffle));
        assertEquals(PlaylistFragment.SHUFFLE_ON, sp().getPlayerShuffleMode());
        click(panel.findViewById(R.id.button_shuffle));
        // Two presses cycle shuffle from ON back to OFF.
        assertEquals(PlaylistFragment.SHUFFLE_OFF, sp().getPlayerShuffleMode());
        click(panel.findViewById(R.id.button_loop));
        // One press sets REPEAT_LOOP, which is what makes the second video's end move on to the
        // third.
        assertEquals(PlaylistFragment.REPEAT_LOOP, sp().getPlayerRepeatMode());

        click(panel.findViewById(R.id.button_prev));
        // At the first video, prev only shows the first-video toast.
        assertEquals(detail.getString(R.string.message_first_video), Gestures.toast());
        click(panel.findViewById(R.id.button_next));
        waitFor("second video", () -> db().getTodayVideoItem("NOVA-mv-002") != null);

        // Its end (at most 240 s on the player's clock) loops on to NOVA-mv-03, which cannot play:
        // after the probe comes the message, whose OK deletes it and plays the next (the first).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(241));
        // idleFor above advanced the main looper's clock by 241 s, one second past the 240 s
        // bound, so the second video has ended.
        waitFor("not playable message", () -> dialog(detail, MessageDialog.TAG) != null);
        View message = dialog(detail, MessageDialog.TAG);
        assertEquals(detail.getString(R.string.message_not_playable), ((TextView) message.findViewById(R.id.text_message)).getText().toString());
        // The time is read before the OK, so a history time at or after it shows the first video
        // was played again.
        long ok = System.currentTimeMillis();
        click(message.findViewById(R.id.button_positive));
        RecyclerView playlist = panel.findViewById(R.id.lv);
        // The playlist drops from three to two once the unplayable video is deleted.
        waitFor("unplayable deleted", () -> playlist.getAdapter().getItemCount() == 2);
        assertNull(findText(playlist, "Nova Seven 'Static' MV"));
        waitFor("first video again", () -> db().getTodayVideoItem("NOVA-mv-001").getHistoryAt() >= ok);

        click(panel.findViewById(R.id.button_next));
        // Of the two videos left, the second is now the last.
        waitFor("second video again", () -> "Nova Seven 'Blue Hour' MV".contentEquals(((TextView) panel.findViewById(R.id.text_main)).getText()));
        click(panel.findViewById(R.id.button_next));
        // A next at the last video only shows the last-video toast.
        assertEquals(detail.getString(R.string.message_last_video), Gestures.toast());

        // A swipe deletes a video that is not playing.
        Gestures.swipe(row(playlist, "Nova Seven 'Gravity Game' MV"));
        // The second video is playing, so swiping the other row removes it and leaves one.
        waitFor("swiped video removed", () -> playlist.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aReleasedPlayerIgnoresPlayPauseAndSeek() {
        // A plain FragmentActivity hosts the fragment on its own, with no panel around it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlayerFragment player = new PlayerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, player).commitNow();
        idle();
        player.startPlay("NOVA-mv-001");
        idle();
        // After onRelease each call below is made once; the test has no assertion, so it passes as
        // long as none of them throws.
        player.onRelease();
        player.onPlayButtonClicked();
        player.playVideo();
        player.pauseVideo();
        player.onSeekMoved(1000);
        idle();
    }
}
