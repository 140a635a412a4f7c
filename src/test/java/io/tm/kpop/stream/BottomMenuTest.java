/*
 * Launches MainActivity with the tutorial off, taps each bottom-menu tab in turn, and checks which
 * of the three pages and the banner ad are shown, plus the tab label colours.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.tm.kpop.stream.ui.MainActivity;

import org.junit.Test;

/** Job 4: the bottom menu switches My Idol / TV / Library; the banner ad is hidden on My Idol. */
public class BottomMenuTest extends AppTestBase {
    /**
     * Names the shown views in a fixed order, e.g. "tv ad" when the TV page and the banner are up;
     * isShown also counts a view as hidden when a parent is hidden.
     */
    private static String showing(Activity a) {
        String s = "";
        int[] ids = {R.id.layout_idol, R.id.layout_channel, R.id.layout_library, R.id.adview_bottom};
        String[] names = {"idol", "tv", "library", "ad"};
        for (int i = 0; i < ids.length; i++) if (a.findViewById(ids[i]).isShown()) s += names[i] + " ";
        return s.trim();
    }

    @Test
    public void tabsSwitchPagesAndBannerIsHiddenOnMyIdol() {
        sp().setShowTutorial(false);
        MainActivity main = launch(MainActivity.class);
        assertEquals("idol", showing(main));

        click(main.findViewById(R.id.layout_menu_tv));
        assertEquals("tv ad", showing(main));
        // The selected tab label is violet and the others gray.
        int violet = ContextCompat.getColor(main, R.color.violet_a100);
        assertEquals(violet, ((TextView) main.findViewById(R.id.text_menu_tv)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(main, R.color.gray4_a100), ((TextView) main.findViewById(R.id.text_menu_idol)).getCurrentTextColor());

        click(main.findViewById(R.id.layout_menu_library));
        assertEquals("library ad", showing(main));
        // Returning to My Idol hides the banner again, so its absence at launch is not just a
        // start-up state.
        click(main.findViewById(R.id.layout_menu_idol));
        assertEquals("idol", showing(main));
        assertEquals(violet, ((TextView) main.findViewById(R.id.text_menu_idol)).getCurrentTextColor());
    }
}
