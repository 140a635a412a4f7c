/*
 * Seeds today's history with two videos from now and one from two days back, plus one liked video.
 * It then opens the Library tab and checks its two counts and the buttons that start the today and
 * liked list screens. Last it checks the rate-app prompt: the prompt expands, the positive answer
 * collapses it, and a store intent is sent.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.data.FavoriteVideoItem;
import io.tm.kpop.stream.data.TodayVideoItem;
import io.tm.kpop.stream.ui.FavoriteVideosActivity;
import io.tm.kpop.stream.ui.MainActivity;
import io.tm.kpop.stream.ui.TodayVideosActivity;

import org.junit.Test;

/** Job 7: the Library tab's counts, its two lists, and the rate-app prompt. */
public class LibraryTabTest extends AppTestBase {
    @Test
    public void countsOpenListsAndRatePromptOpensStoreOnce() {
        long now = System.currentTimeMillis();
        db().insertOrUpdateTodayVideoItem(new TodayVideoItem(video("v1", "One", now)));
        db().insertOrUpdateTodayVideoItem(new TodayVideoItem(video("v2", "Two", now)));
        // Two days back keeps v0 out of today's count, so only v1 and v2 make the expected "2
        // videos".
        db().insertOrUpdateTodayVideoItem(new TodayVideoItem(video("v0", "Before", now - 2 * 86400000L)));
        db().insertOrUpdateFavoriteItem(new FavoriteVideoItem(video("v1", "One", now)));
        sp().setShowTutorial(false);
        // The open count starts at 5; the wait below treats its reset to 0 as the sign that the
        // prompt has expanded.
        sp().setReviewNotiOpenCount(5);
        MainActivity main = launch(MainActivity.class);
        click(main.findViewById(R.id.layout_menu_library));

        assertEquals("2 videos", ((TextView) main.findViewById(R.id.text_today_videos)).getText().toString());
        // One liked video still reads "1 videos": the text has no singular form.
        assertEquals("1 videos", ((TextView) main.findViewById(R.id.text_liked_videos)).getText().toString());
        click(main.findViewById(R.id.button_today_videos));
        started(TodayVideosActivity.class);
        click(main.findViewById(R.id.button_liked_videos));
        started(FavoriteVideosActivity.class);

        // Both views are looked up once, so the same objects are checked before and after the
        // collapse.
        View prompt = main.findViewById(R.id.expand_rate_app), dim = main.findViewById(R.id.button_dim_rate_app);
        click(main.findViewById(R.id.button_rate_app));
        waitFor("rate prompt expanded", () -> sp().getReviewNotiOpenCount() == 0);
        assertTrue(prompt.isShown() && dim.isShown());
        click(main.findViewById(R.id.button_rate_positive));
        waitFor("rate prompt collapsed", () -> !prompt.isShown());
        assertFalse(dim.isShown());
        // Besides collapsing the prompt, the positive answer turns off the stored review flag.
        assertFalse(sp().getShowReviewNoti());
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is PLAYSTORE_URL followed by the app's own package name.
        assertEquals(Common.PLAYSTORE_URL + main.getPackageName(), store.getDataString());
    }
}
