package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.github.pedrovgs.DraggablePanel;

import io.tm.kpop.stream.ui.MainActivity;

import org.junit.Test;

/** Job 6: the TV tab's six category rows and the trending row, whose video opens the player. */
public class TvTabTest extends AppTestBase {
    private static final String TREND = "Starlit Boys 'Night Drive' MV";

    @Test
    public void categoryRowsAndTrendingVideoPlaysWithRelatedVideos() {
        int[] categories = {4, 3, 5, 2, 6, 7};
        int[] rows = {R.id.lv_dance_cover, R.id.lv_reaction, R.id.lv_lyrics, R.id.lv_agency, R.id.lv_channel, R.id.lv_others};
        for (int c : categories) channel("UC" + c, c, "Category " + c);
        channel("UCboy", 0, "Boy One");
        sp().setShowTutorial(false);
        MainActivity main = launch(MainActivity.class);
        click(main.findViewById(R.id.layout_menu_tv));

        for (int i = 0; i < rows.length; i++) {
            RecyclerView row = main.findViewById(rows[i]);
            assertEquals(1, row.getAdapter().getItemCount());
            assertNotNull(findText(row, "Category " + categories[i]));
        }
        // The trending row is the stand-in site's playlist page of Common.MAIN_PLAYLIST.
        RecyclerView trend = main.findViewById(R.id.lv_trend);
        waitFor("trending row", () -> findText(trend, TREND) != null);
        assertEquals(8, trend.getAdapter().getItemCount());

        click(row(trend, TREND));
        DraggablePanel panel = main.findViewById(R.id.draggable_panel);
        waitFor("trend video loaded", () -> db().getTodayVideoItem("STRB-mv-001") != null);
        assertTrue(panel.isShown());
        // The playlist holds the video and then its watch page's related videos.
        assertNotNull(findText(panel, TREND));
        assertNotNull(findText(panel, "Starlit Boys 'Comet Tail' MV"));
    }
}
