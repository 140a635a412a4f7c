/*
 * Builds a ChannelAdapter over three ChannelItems with ids a, b and c, and checks each select mode
 * by calling select with row positions. selected() renders the adapter's selected list and the
 * items' own selected flags as one string, so each assertion checks that both agree. An observer
 * records which rows the adapter reported as changed.
 */
package io.tm.kpop.stream.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.AppTestBase;
import io.tm.kpop.stream.data.ChannelItem;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/** The three select modes, on the app's ChannelAdapter. */
public class ReSelectableAdapterTest extends AppTestBase {
    /**
     * The adapter is built over this same list, so the items' selected flags are read straight
     * from it.
     */
    private final ArrayList<ChannelItem> items = new ArrayList<>();
    private ChannelAdapter adapter;
    /** Rows the adapter asked to redraw. */
    private final Set<Integer> redrawn = new TreeSet<>();

    @Before
    public void makeAdapter() {
        for (String id : new String[]{"a", "b", "c"}) items.add(new ChannelItem().setChannelId(id));
        adapter = new ChannelAdapter(app(), 0, items, null);
        // The observer is registered after the adapter is built, so redrawn only holds
        // notifications from the test's own calls.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // RecyclerView routes item-change notifications with or without a payload to this
            // three-argument method.
            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                for (int i = start; i < start + count; i++) redrawn.add(i);
            }
        });
    }

    /**
     * The part before "|" follows the selected list's order and the part after follows the items'
     * positions; for example "ca|ac" means c was picked before a.
     */
    private String selected() {
        StringBuilder sb = new StringBuilder();
        for (ChannelItem c : adapter.getSelectedList()) sb.append(c.getChannelId());
        sb.append('|');
        for (ChannelItem c : items) if (c.isSelected()) sb.append(c.getChannelId());
        return sb.toString();
    }

    @Test
    public void singleKeepsOnePickAndIgnoresARepeat() {
        adapter.setSelectMode(ReSelectableAdapter.CHOICE_SINGLE);
        adapter.select(0);
        adapter.select(0);
        assertEquals("a|a", selected());
        redrawn.clear();
        adapter.select(1);
        assertEquals("b|b", selected());
        // Moving the single pick from a to b redraws exactly rows 0 and 1, the old pick and the
        // new one.
        assertEquals(Set.of(0, 1), redrawn);
        // Position 5 is past the three items and leaves the pick as it was.
        adapter.select(5);
        assertEquals("b|b", selected());
    }

    @Test
    public void singleEnableOffMovesThePickAndARepeatClearsIt() {
        adapter.setSelectMode(ReSelectableAdapter.CHOICE_SINGLE_ENABLE_OFF);
        adapter.select(0);
        adapter.select(2);
        assertEquals("c|c", selected());
        adapter.select(2);
        // In this mode, selecting the picked row again clears it, which empties both sides.
        assertEquals("|", selected());
        assertNull(adapter.getLastSelectedItem());
    }

    @Test
    public void multipleTogglesEachItemAndSelectAllOrClearCoversEvery() {
        adapter.setSelectMode(ReSelectableAdapter.CHOICE_MULTIPLE);
        adapter.select(2);
        adapter.select(0);
        // The selected list keeps pick order while the items keep their positions, and the last
        // selected item is the latest pick.
        assertEquals("ca|ac", selected());
        assertEquals("a", adapter.getLastSelectedItem().getChannelId());
        // Selecting c a second time toggles it off.
        adapter.select(2);
        assertEquals("a|a", selected());
        assertFalse(adapter.isSelectedAll());

        adapter.setAllSelection();
        assertTrue(adapter.isSelectedAll());
        assertEquals("abc|abc", selected());
        adapter.clearSelection();
        assertEquals("|", selected());
    }
}
