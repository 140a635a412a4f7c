/*
 * Hosts a PlaylistFragment in a bare FragmentActivity with a proxy listener and feeds it n videos,
 * v0 to v(n-1). Tests set the playing video through loaded, then read next, prev and
 * getNextVideoId. They press the loop and shuffle buttons, whose modes are read back from the
 * preferences. They also delete by swipe or deletePlayNext, and compare list and videoIds.
 */
package io.tm.kpop.stream.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.AppTestBase;
import io.tm.kpop.stream.R;
import io.tm.kpop.stream.data.VideoItem;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Next, prev and the video-end choice under repeat and shuffle, and the playlist's delete rules. */
public class PlaylistFragmentRulesTest extends AppTestBase {
    private PlaylistFragment f;
    /** Ids handed to the host to play next. */
    private final List<String> toPlay = new ArrayList<>();

    private void open(int n) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        f = new PlaylistFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // The proxy records each id given to onNextButtonClicked and answers every call by return
        // type, because a null return for a boolean or int method would throw when unboxed.
        f.setListener((PlaylistFragment.PlaylistFragmentListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PlaylistFragment.PlaylistFragmentListener.class},
                (p, m, a) -> {
                    if (m.getName().equals("onNextButtonClicked")) toPlay.add((String) a[0]);
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? (Object) 0 : r == String.class ? "" : null;
                }));
        ArrayList<VideoItem> videos = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // A stored channel thumbnail keeps loaded() from reading the watch page.
            videos.add(new VideoItem().setIndex(i).setVideoId("v" + i).setTitle("Song " + i)
                    .setChannelId("UCx").setChannelTitle("X").setChannelThumbnail("file:///none.png"));
        }
        // idle runs the main-looper work that refreshList posts before any test reads the list.
        f.refreshList(videos);
        idle();
    }

    private void click(int id) {
        click(f.getView().findViewById(id));
    }

    private List<String> listed() {
        List<String> ids = new ArrayList<>();
        for (VideoItem v : f.list) ids.add(v.getVideoId());
        return ids;
    }

    /** Swipes the row away through the fragment's own touch-helper callback. */
    private void swipe(int position) throws Exception {
        RecyclerView lv = f.lv;
        // Laying the list out at 1080 by 6000 gives every row a view holder, which
        // findViewHolderForAdapterPosition needs to return a non-null row.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 6000);
        // createHelperCallback is private and is called by reflection, so the swipe reaches
        // onSwiped without any touch gesture.
        Method m = PlaylistFragment.class.getDeclaredMethod("createHelperCallback");
        m.setAccessible(true);
        ((ItemTouchHelper.Callback) m.invoke(f)).onSwiped(lv.findViewHolderForAdapterPosition(position),
                ItemTouchHelper.START);
        idle();
    }

    @Test
    public void nextAndPrevStopAtTheEnds() {
        open(4);
        f.loaded("v0");
        // At v0, prev answers "first", and at v3, next answers "last"; between the ends they
        // answer the neighbour's id.
        assertEquals("first", f.prev());
        assertEquals("v1", f.next());
        f.loaded("v3");
        assertEquals("last", f.next());
        assertEquals("v2", f.prev());
    }

    @Test
    public void videoEndFollowsTheStoredRepeatMode() {
        open(4);
        f.loaded("v1");
        // With repeat off, the end-of-video choice is "", so nothing follows v1 even though v2
        // exists.
        assertEquals("", f.getNextVideoId());

        // Each press moves none to loop to once and back to none; loop plays on in order and wraps
        // from v3 to v0, while once repeats the playing video.
        click(R.id.button_loop);
        assertEquals(PlaylistFragment.REPEAT_LOOP, sp().getPlayerRepeatMode());
        assertEquals("v2", f.getNextVideoId());
        f.loaded("v3");
        assertEquals("v0", f.getNextVideoId());

        click(R.id.button_loop);
        assertEquals(PlaylistFragment.REPEAT_ONCE, sp().getPlayerRepeatMode());
        assertEquals("v3", f.getNextVideoId());

        click(R.id.button_loop);
        assertEquals(PlaylistFragment.REPEAT_NONE, sp().getPlayerRepeatMode());
        assertEquals("", f.getNextVideoId());
    }

    @Test
    public void shuffleWalksEachVideoOnceAndRepeatOnceKeepsThePlayingOne() {
        open(6);
        List<String> inOrder = listed();
        click(R.id.button_shuffle);
        assertEquals(PlaylistFragment.SHUFFLE_ON, sp().getPlayerShuffleMode());
        // Shuffling six videos can keep the original order, 1 chance in 6! = 720, so shuffle is
        // toggled off and on until the order differs.
        while (f.videoIds.equals(inOrder)) {
            click(R.id.button_shuffle);
            click(R.id.button_shuffle);
        }
        List<String> order = new ArrayList<>(f.videoIds);

        // Next from the first of the shuffled order plays the rest of it, each once.
        List<String> walked = new ArrayList<>();
        String id = order.get(0);
        // The cap of 12 stops a runaway walk; starting from the first shuffled id, next must visit
        // all six in order and then answer "last".
        for (int i = 0; i < 12 && !id.equals("last"); i++) {
            walked.add(id);
            f.loaded(id);
            String next = f.next();
            assertNotEquals(id, next);
            id = next;
        }
        assertEquals(order, walked);

        // From repeat off, two presses reach repeat once.
        click(R.id.button_loop);
        click(R.id.button_loop);
        for (String playing : order) {
            f.loaded(playing);
            assertEquals(playing, f.getNextVideoId());
        }

        // Turning shuffle off restores the original order, so next from v1 is v2 again.
        click(R.id.button_shuffle);
        assertEquals(inOrder, f.videoIds);
        f.loaded("v1");
        assertEquals("v2", f.next());
    }

    @Test
    public void swipeDeleteSparesThePlayingVideoAndNextAndPrevFollowTheRest() throws Exception {
        open(4);
        f.loaded("v1");
        // Swiping away the playing video is refused with the playing message, and the list is
        // unchanged.
        swipe(1);
        assertEquals(List.of("v0", "v1", "v2", "v3"), listed());
        assertEquals(f.getString(R.string.message_playing), ShadowToast.getTextOfLatestToast());

        // Once v2 is deleted, next from v1 is v3; once v0 is deleted, v1 is first, so prev answers
        // "first".
        swipe(2);
        assertEquals(List.of("v0", "v1", "v3"), listed());
        assertEquals("v3", f.next());
        swipe(0);
        assertEquals(List.of("v1", "v3"), listed());
        assertEquals("first", f.prev());
        assertEquals("v3", f.next());
    }

    @Test
    public void channelReadForAVideoNoLongerPlayingIsNotShown() throws Exception {
        open(2);
        // No stored channel thumbnail: loading it reads its channel from the watch page.
        ArrayList<VideoItem> videos = new ArrayList<>(f.list);
        // This video has no channel thumbnail, so loading it starts a read of its watch page.
        VideoItem unread = new VideoItem().setIndex(2).setVideoId("MNRG-mv-001").setTitle("Unread");
        videos.add(unread);
        f.refreshList(videos);
        idle();
        f.loaded("MNRG-mv-001");
        // v1 becomes the playing video before the page arrives, so the channel text must still
        // show v1's channel X.
        f.loaded("v1");
        waitFor("watch page read", () -> unread.getChannelThumbnail() != null);
        // The pause and idle let the UI update posted after the page read run before the check.
        Thread.sleep(200);
        idle();
        assertEquals("X", f.channelText.getText().toString());

        // Nothing is playing when the page arrives.
        unread.setChannelThumbnail(null);
        f.loaded("MNRG-mv-001");
        // With nothing playing when the page arrives, the only check is that handling it throws
        // nothing.
        f.loaded("");
        waitFor("watch page read again", () -> unread.getChannelThumbnail() != null);
        Thread.sleep(200);
        idle();
    }

    @Test
    public void unplayableVideoIsDeletedAfterHandingOnTheNextAndTheLastWrapsToTheFirst() {
        open(3);
        f.loaded("v1");
        // The next id, v2, is handed to the listener before v1 is removed.
        f.deletePlayNext();
        assertEquals(List.of("v2"), toPlay);
        assertEquals(List.of("v0", "v2"), listed());

        f.loaded("v2");
        // From the last video, v2, the next id wraps to v0, and then v2 is removed.
        f.deletePlayNext();
        assertEquals(List.of("v2", "v0"), toPlay);
        assertEquals(List.of("v0"), listed());

        // The only video left is kept.
        f.loaded("v0");
        // With one video left, no id is handed on and nothing is deleted.
        f.deletePlayNext();
        assertEquals(List.of("v2", "v0"), toPlay);
        assertEquals(List.of("v0"), listed());
    }
}
