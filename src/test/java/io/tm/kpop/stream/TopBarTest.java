/*
 * Walks MainActivity's top bar and its Back order. Play with no liked videos shows a message,
 * search starts the search screen, and play with one liked video opens the maximized player panel.
 * Back then steps down in order: out of landscape full screen, then the panel minimizes, then it
 * closes to the left, then the exit overlay appears. The overlay's cancel hides it and its OK
 * finishes the activity.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import com.github.pedrovgs.DraggablePanel;

import io.tm.kpop.stream.data.FavoriteVideoItem;
import io.tm.kpop.stream.ui.MainActivity;
import io.tm.kpop.stream.ui.SearchActivity;
import io.tm.kpop.stream.ui.dialog.MessageDialog;

import org.junit.Test;

/** Job 8: the top bar (play liked videos, search) and Back: player, panel, then the exit overlay. */
public class TopBarTest extends AppTestBase {
    @Test
    public void playLikedOpenSearchAndBackStepsDownToExit() {
        sp().setShowTutorial(false);
        MainActivity main = launch(MainActivity.class);
        click(main.findViewById(R.id.button_player));
        // With no favorites, the player button shows a message dialog instead of the panel.
        View message = dialog(main, MessageDialog.TAG);
        assertEquals(main.getString(R.string.message_empty_video_liked),
                ((TextView) message.findViewById(R.id.text_message)).getText().toString());
        click(message.findViewById(R.id.button_positive));
        click(main.findViewById(R.id.button_search));
        started(SearchActivity.class);

        // A timestamp of 1 is enough here, because this is the only liked video.
        db().insertOrUpdateFavoriteItem(new FavoriteVideoItem(video("STRB-mv-001", "Night Drive", 1)));
        click(main.findViewById(R.id.button_player));
        DraggablePanel panel = main.findViewById(R.id.draggable_panel);
        waitFor("liked video loaded", () -> db().getTodayVideoItem("STRB-mv-001") != null);
        assertTrue(panel.isShown() && panel.isMaximized());

        click(main.findViewById(R.id.button_fullscreen));
        // Full screen requests sensor landscape; the next Back returns to sensor portrait and
        // leaves the panel maximized.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        main.onBackPressed();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        assertTrue(panel.isMaximized());
        main.onBackPressed();
        // drawFrame runs inside each poll so the panel's animation advances between checks.
        waitFor("panel minimized", () -> { drawFrame(main); return panel.isMinimized(); });
        main.onBackPressed();
        waitFor("panel closed", () -> { drawFrame(main); return panel.isClosedAtLeft(); });

        View exit = main.findViewById(R.id.layout_exit);
        // With the panel closed, Back shows the exit overlay instead of finishing.
        main.onBackPressed();
        assertTrue(exit.isShown());
        click(main.findViewById(R.id.button_exit_cancel));
        assertFalse(exit.isShown());
        // Back opens the overlay again, and this time OK finishes the activity.
        main.onBackPressed();
        click(main.findViewById(R.id.button_exit_ok));
        assertTrue(main.isFinishing());
    }
}
