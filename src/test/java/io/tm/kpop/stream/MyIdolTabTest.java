/*
 * Tests the My Idol tab with two channels, one for each group category. The first test walks from
 * the empty state through the guide dialog to adding the boy-group channel from its group page. It
 * then checks the strip that appears and the taps that start the channel detail and channel list
 * screens. The second test recreates MainActivity and checks that the two channels still sit on
 * different pages.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.ui.ChannelDetailActivity;
import io.tm.kpop.stream.ui.ChannelListActivity;
import io.tm.kpop.stream.ui.MainActivity;
import io.tm.kpop.stream.ui.dialog.GuideAddChannelDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 5: the My Idol tab: empty strip and guide, group pages, adding a channel, detail and list. */
public class MyIdolTabTest extends AppTestBase {
    @Test
    public void addingAGroupChannelFillsTheStripThatOpensDetailAndList() {
        // Category 0 is the boy group page and category 1 the girl group page, so each channel
        // lands on its own page.
        channel("UCboy", 0, "Boy One");
        channel("UCgirl", 1, "Girl One");
        sp().setShowTutorial(false);
        MainActivity main = launch(MainActivity.class);
        View empty = main.findViewById(R.id.layout_empty_my_idol), more = main.findViewById(R.id.button_my_idol_more);
        RecyclerView strip = main.findViewById(R.id.lv_my_idol);
        // With no channel added, only the empty layout is shown; the strip and the more button
        // stay hidden.
        assertTrue(empty.isShown());
        assertFalse(strip.isShown() || more.isShown());
        click(main.findViewById(R.id.layout_button_how_to_use));
        click(dialog(main, GuideAddChannelDialog.TAG).findViewById(R.id.button_positive));
        // The positive button dismisses the guide, so its tag no longer finds a dialog.
        assertNull(dialog(main, GuideAddChannelDialog.TAG));

        // Boy and girl groups are on their own pages.
        View pages = main.findViewById(R.id.viewpager);
        View boy = row(pages, "Boy One");
        // The boy row's own list holds one item, so the girl channel is on a different page.
        assertEquals(1, ((RecyclerView) boy.getParent()).getAdapter().getItemCount());
        assertNotSame(boy.getParent(), row(pages, "Girl One").getParent());

        View add = boy.findViewById(R.id.button_add);
        // The click is performed directly with no idle, so the next check sees the views right
        // after the click, while the animation is still running.
        add.performClick();
        // The add animation plays in place of the button, which comes back as "added".
        assertTrue(boy.findViewById(R.id.lottie_add_idol).isShown() && !add.isShown());
        assertTrue(db().getChannelItem("UCboy").isAdded());
        assertEquals(1, db().getMyIDolChannelItems().size());
        // The button comes back when the animation ends, but it stays disabled because the channel
        // is already added.
        waitFor("add animation end", add::isShown);
        assertFalse(add.isEnabled());

        assertTrue(strip.isShown() && more.isShown());
        assertFalse(empty.isShown());
        waitFor("strip row", () -> findText(strip, "Boy One") != null);
        click(row(strip, "Boy One"));
        // The detail screen receives the tapped channel as a parcelable extra under
        // INTENT_CHANNEL_ITEM.
        ChannelItem opened = started(ChannelDetailActivity.class).getParcelableExtra(Common.INTENT_CHANNEL_ITEM);
        assertEquals("UCboy", opened.getChannelId());
        click(more);
        assertNotNull(started(ChannelListActivity.class));
    }

    @Test
    public void groupPagesKeepTheirGroupsWhenMainIsRecreated() {
        channel("UCboy", 0, "Boy One");
        channel("UCgirl", 1, "Girl One");
        sp().setShowTutorial(false);
        // recreate() tears the activity down and rebuilds it as on a configuration change; the
        // page-to-group assignment must survive that.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        idle();
        View pages = main.findViewById(R.id.viewpager);
        assertNotSame(row(pages, "Boy One").getParent(), row(pages, "Girl One").getParent());
    }
}
