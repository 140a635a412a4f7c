/*
 * Exercises the liked-videos screen end to end. It seeds three favorites with staggered
 * timestamps, then checks the list order, that a tap starts playback in the player panel, that a
 * swipe removes one record, and that the delete-all confirmation works. The assertions read both
 * the database and the views, so the steps rely on their order: the swipe acts on the full list
 * after playback, and delete-all clears the two rows that remain.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.data.FavoriteVideoItem;
import io.tm.kpop.stream.ui.FavoriteVideosActivity;
import io.tm.kpop.stream.ui.dialog.MessageDialog;

import org.junit.Test;

/** Job 12: liked videos, newest first; a tap plays the list from that video; swipe deletes one; delete all. */
public class FavoriteVideosTest extends AppTestBase {
    @Test
    public void listsNewestFirstPlaysSwipeDeletesAndDeletesAll() {
        // All three timestamps come from one reading so their order is fixed: Night Drive is 3000
        // ms back, Silver Tide 2000 and Lemon Soda 1000, so newest first gives Lemon Soda, Silver
        // Tide, Night Drive.
        long now = System.currentTimeMillis();
        db().insertOrUpdateFavoriteItem(new FavoriteVideoItem(video("STRB-mv-001", "Night Drive", now - 3000)));
        db().insertOrUpdateFavoriteItem(new FavoriteVideoItem(video("PTLC-mv-001", "Lemon Soda", now - 1000)));
        db().insertOrUpdateFavoriteItem(new FavoriteVideoItem(video("MNRG-mv-001", "Silver Tide", now - 2000)));
        FavoriteVideosActivity liked = launch(FavoriteVideosActivity.class);
        RecyclerView lv = liked.findViewById(R.id.lv);
        assertEquals("Lemon Soda", ((TextView) lv.getChildAt(0).findViewById(R.id.text_title)).getText().toString());
        assertEquals("Night Drive", ((TextView) lv.getChildAt(2).findViewById(R.id.text_title)).getText().toString());

        click(row(lv, "Silver Tide"));
        // A played video shows up as a today record, so this wait ends once the tapped row has
        // loaded.
        waitFor("tapped video loaded", () -> db().getTodayVideoItem("MNRG-mv-001") != null);
        View panel = liked.findViewById(R.id.draggable_panel);
        assertTrue(panel.isShown());
        // The player panel's list is the whole liked list.
        waitFor("playlist", () -> findText(panel, "Night Drive") != null && findText(panel, "Lemon Soda") != null);

        Gestures.swipe(row(lv, "Night Drive"));
        // The record and the adapter count are polled separately, so neither check depends on when
        // the other change lands.
        waitFor("swiped row deleted", () -> !db().existFavoriteItem("STRB-mv-001"));
        waitFor("row removed", () -> lv.getAdapter().getItemCount() == 2);
        // Only the swiped video's record is gone; the other liked videos stay.
        assertTrue(db().existFavoriteItem("PTLC-mv-001"));

        click(liked.findViewById(R.id.button_delete));
        click(dialog(liked, MessageDialog.TAG).findViewById(R.id.button_positive));
        // Checked with no wait, so the test expects the delete to be done once the positive click
        // returns.
        assertTrue(db().getFavoriteItems().isEmpty());
        assertTrue(liked.findViewById(R.id.layout_empty).isShown());
        assertFalse(lv.isShown() || liked.findViewById(R.id.button_delete).isShown());
        assertNull(findText(lv, "Lemon Soda"));
    }
}
