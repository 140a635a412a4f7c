/*
 * Checks the today-history screen. Only records from today are listed, a swipe removes the record
 * with its row's video id, and a tap replays a video and refreshes its history time. Delete all
 * empties the records and shows the empty layout.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.data.TodayVideoItem;
import io.tm.kpop.stream.ui.TodayVideosActivity;
import io.tm.kpop.stream.ui.dialog.MessageDialog;

import org.junit.Test;

/** Job 13: today's videos only; a tap plays; swipe deletes one from the database; delete all. */
public class TodayVideosTest extends AppTestBase {
    @Test
    public void listsTodayOnlyPlaysSwipeDeletesAndDeletesAll() {
        long now = System.currentTimeMillis();
        db().insertOrUpdateTodayVideoItem(new TodayVideoItem(video("STRB-mv-001", "Night Drive", now)));
        db().insertOrUpdateTodayVideoItem(new TodayVideoItem(video("PTLC-mv-001", "Lemon Soda", now - 1000)));
        // Two days back falls outside today, so only two of the three records are listed.
        db().insertOrUpdateTodayVideoItem(new TodayVideoItem(video("MNRG-mv-001", "Silver Tide", now - 2 * 86400000L)));
        TodayVideosActivity today = launch(TodayVideosActivity.class);
        RecyclerView lv = today.findViewById(R.id.lv);
        assertEquals(2, lv.getAdapter().getItemCount());
        assertNull(findText(lv, "Silver Tide"));

        // Swiping deletes the row's own record: the one with its video id.
        Gestures.swipe(row(lv, "Night Drive"));
        // The wait is on the swiped record itself; the other record must still be there.
        waitFor("swiped row deleted", () -> db().getTodayVideoItem("STRB-mv-001") == null);
        assertNotNull(db().getTodayVideoItem("PTLC-mv-001"));
        waitFor("row removed", () -> lv.getAdapter().getItemCount() == 1);

        // The time is read before the tap, so a history time at or after it shows this play wrote
        // the record again.
        long tapped = System.currentTimeMillis();
        click(row(lv, "Lemon Soda"));
        waitFor("tapped video loaded again", () -> db().getTodayVideoItem("PTLC-mv-001").getHistoryAt() >= tapped);
        assertTrue(today.findViewById(R.id.draggable_panel).isShown());

        click(today.findViewById(R.id.button_delete_all));
        click(dialog(today, MessageDialog.TAG).findViewById(R.id.button_positive));
        assertTrue(db().getTodayVideoItems().isEmpty());
        assertTrue(today.findViewById(R.id.layout_empty_history).isShown());
        // Once the list is empty, both the list and the delete-all button are hidden.
        assertFalse(lv.isShown() || today.findViewById(R.id.button_delete_all).isShown());
    }
}
