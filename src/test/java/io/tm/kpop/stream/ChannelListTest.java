/*
 * Checks the My Idol channel list in a single test whose steps build on one another: three added
 * channels are stored with indexes out of insertion order, the list is launched, then one row is
 * dragged, one deleted, one recommended and one opened. Each step is checked both on screen and in
 * the rows the DBController returns. The recommendation is also checked in the realtime database
 * JSON file. Order matters: after the drag Beta comes first, and Gamma is gone before Beta is
 * recommended.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.ui.ChannelDetailActivity;
import io.tm.kpop.stream.ui.ChannelListActivity;
import io.tm.kpop.stream.ui.dialog.MessageDialog;
import io.tm.kpop.stream.ui.dialog.RecommendDialog;

import java.nio.file.Files;

import org.junit.Test;

/** Job 10: the My Idol list: index order, drag to reorder, delete with confirmation, recommend, open detail. */
public class ChannelListTest extends AppTestBase {
    /**
     * Stores a channel the way the list reads it: category 0, marked added, at the given position
     * index.
     */
    private static void added(String id, String title, int index) {
        db().insertOrUpdateChannelItem(new ChannelItem().setChannelId(id).setCategory(0).setTitle(title).setAdded(true).setIndex(index));
    }

    /**
     * Reads a laid-out child, which equals the adapter position only while the list is unscrolled
     * and all three rows fit the w360dp-h640dp screen.
     */
    private static String title(RecyclerView lv, int position) {
        return ((TextView) lv.getChildAt(position).findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void reordersDeletesRecommendsAndOpensChannels() throws Exception {
        // Starts the realtime database file as an empty JSON object; the recommendation check
        // later reads this same file back.
        writeDatabase("{}");
        // Inserted as Gamma, Alpha, Beta with indexes 2, 0, 1, so the shown order Alpha Beta Gamma
        // can only come from the index.
        added("UCc", "Gamma", 2);
        added("UCa", "Alpha", 0);
        added("UCb", "Beta", 1);
        ChannelListActivity list = launch(ChannelListActivity.class);
        RecyclerView lv = list.findViewById(R.id.lv);
        assertEquals("Alpha Beta Gamma", title(lv, 0) + " " + title(lv, 1) + " " + title(lv, 2));

        // Dragging Alpha's handle down past Beta swaps them, on screen and in the stored indexes.
        View alpha = row(lv, "Alpha");
        // Drags by 1.3 row heights, more than one row, so Alpha should end up below Beta.
        Gestures.drag(alpha, alpha.findViewById(R.id.image_move), alpha.getHeight() * 1.3f);
        // Polled, since the index is stored after the gesture; Alpha goes 0→1 and Beta 1→0.
        waitFor("reorder", () -> db().getChannelItem("UCa").getIndex() == 1);
        assertEquals(0, db().getChannelItem("UCb").getIndex());
        assertEquals("Beta", db().getMyIDolChannelItems().get(0).getTitle());

        View gamma = row(lv, "Gamma");
        click(gamma.findViewById(R.id.button_delete));
        View confirm = dialog(list, MessageDialog.TAG);
        assertEquals("Remove Gamma from My Idol?", ((TextView) confirm.findViewById(R.id.text_message)).getText().toString());
        // Confirming clears the added flag but leaves the row stored, so getChannelItem still
        // finds it, and My Idol drops from three to two.
        click(confirm.findViewById(R.id.button_positive));
        assertFalse(db().getChannelItem("UCc").isAdded());
        assertEquals(2, db().getMyIDolChannelItems().size());
        waitFor("row removed", () -> findText(lv, "Gamma") == null);
        // Late taps on the removed row's buttons do nothing.
        gamma.findViewById(R.id.button_delete).performClick();
        gamma.findViewById(R.id.button_recommend).performClick();
        // Runs anything the late taps posted before checking that no dialog opened.
        idle();
        assertNull(dialog(list, MessageDialog.TAG));
        assertNull(dialog(list, RecommendDialog.TAG));

        // Recommending needs a category; the choice goes to the realtime database and the local table.
        click(row(lv, "Beta").findViewById(R.id.button_recommend));
        View recommend = dialog(list, RecommendDialog.TAG);
        // OK with no category shows the no-category toast and keeps the dialog open, which the
        // next clicks rely on, since click asserts the view is shown.
        click(recommend.findViewById(R.id.button_ok));
        assertEquals(list.getString(R.string.message_no_category), Gestures.toast());
        click(recommend.findViewById(R.id.layout_recommend_sel));
        click(recommend.findViewById(R.id.radio_category_reaction));
        click(recommend.findViewById(R.id.button_ok));
        assertTrue(db().alreadyRecommendChannel("UCb"));
        String pushed = Files.readString(database.toPath());
        // The pushed JSON must hold the node name, the app tag and the channel id.
        assertTrue(pushed, pushed.contains("recommend_channel") && pushed.contains("KPOP_STREAM") && pushed.contains("UCb"));
        // Once Beta is recommended, its recommend button is disabled, matching
        // alreadyRecommendChannel.
        assertFalse(row(lv, "Beta").findViewById(R.id.button_recommend).isEnabled());

        click(row(lv, "Alpha"));
        // started consumes the Intent, and the ChannelItem is read back from its parcel.
        ChannelItem opened = started(ChannelDetailActivity.class).getParcelableExtra(Common.INTENT_CHANNEL_ITEM);
        assertEquals("UCa", opened.getChannelId());
    }
}
