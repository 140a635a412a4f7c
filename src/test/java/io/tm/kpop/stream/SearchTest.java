package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.data.KeywordItem;
import io.tm.kpop.stream.ui.SearchActivity;
import io.tm.kpop.stream.ui.dialog.MessageDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 11: search by button and keyboard, history, paged results from the site, Back, and playing a result. */
public class SearchTest extends AppTestBase {
    private static List<String> keywords() {
        List<String> k = new ArrayList<>();
        for (KeywordItem item : db().getKeywordItems()) k.add(item.getKeywordKey());
        return k;
    }

    @Test
    public void searchesSavesKeywordsPagesResultsAndPlaysOne() {
        SearchActivity search = launch(SearchActivity.class);
        EditText edit = search.findViewById(R.id.edit_search);
        RecyclerView results = search.findViewById(R.id.lv), history = search.findViewById(R.id.lv_search_history);
        assertTrue(search.findViewById(R.id.layout_empty).isShown());
        click(search.findViewById(R.id.button_search));
        assertEquals(search.getString(R.string.search_empty_main), Gestures.toast());

        // The keyboard's search action; "Starlit" matches six videos, five to a results page. The
        // scroll listener loads the next page once the last row is fully shown.
        edit.setText("Starlit");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("first page", () -> findText(results, "Starlit Boys 'Night Drive' MV") != null);
        results.scrollBy(0, 10000);
        waitFor("next page", () -> results.getAdapter().getItemCount() == 6);
        edit.setText("Night Drive");
        click(search.findViewById(R.id.button_search));
        waitFor("button search results", () -> findText(results, "Reacting to Night Drive") != null);
        assertEquals(List.of("Night Drive", "Starlit"), keywords());

        // Back hides the results, showing the history, whose tap searches again.
        search.onBackPressed();
        assertFalse(results.isShown());
        assertFalse(search.isFinishing());
        click(row(history, "Starlit"));
        waitFor("history search results", () -> results.isShown() && findText(results, "Starlit Boys 'Comet Tail' MV") != null);
        click(row(results, "Starlit Boys 'Comet Tail' MV"));
        waitFor("result played", () -> db().getTodayVideoItem("STRB-mv-002") != null);
        View panel = search.findViewById(R.id.draggable_panel);
        assertTrue(panel.isShown());
        assertNotNull(findText(panel, "Starlit Boys 'Night Drive' MV"));

        // A second quick tap on the delete button of the removed row does nothing.
        View delete = row(history, "Night Drive").findViewById(R.id.button_delete);
        delete.performClick();
        delete.performClick();
        idle();
        assertEquals(List.of("Starlit"), keywords());
        click(search.findViewById(R.id.button_delete_all));
        click(dialog(search, MessageDialog.TAG).findViewById(R.id.button_positive));
        assertTrue(keywords().isEmpty());
        assertTrue(search.findViewById(R.id.layout_empty).isShown());
    }

    @Test
    public void scrollingWhileASearchLoadsPagesNothing() throws Exception {
        SearchActivity search = launch(SearchActivity.class);
        EditText edit = search.findViewById(R.id.edit_search);
        RecyclerView results = search.findViewById(R.id.lv);
        edit.setText("Starlit");
        click(search.findViewById(R.id.button_search));
        waitFor("first page", () -> findText(results, "Starlit Boys 'Night Drive' MV") != null);
        results.scrollBy(0, 10000);
        waitFor("next page", () -> results.getAdapter().getItemCount() == 6);

        // A scroll at the end of the old results while the new search loads, as a fling's last
        // events do: the new search's first page replaces the old results all the same.
        edit.setText("Night Drive");
        search.findViewById(R.id.button_search).performClick();
        Method scrolled = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        scrolled.setAccessible(true);
        scrolled.invoke(results, 0, 0);
        waitFor("new results", () -> findText(results, "Reacting to Night Drive") != null
                && !search.findViewById(R.id.layout_loading).isShown());
        assertEquals(5, results.getAdapter().getItemCount());
    }
}
