package io.tm.kpop.stream.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Util's time, date and entity helpers as the screens use them. A plain JUnit test, so that the
 * device zone can be chosen before Util builds its formatters: a zone half an hour off UTC, as on
 * devices in India, where a shifted clock shows in minutes as well as hours.
 */
public class UtilTest {
    private static TimeZone saved;

    @BeforeClass
    public static void deviceZone() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @AfterClass
    public static void restoreZone() {
        TimeZone.setDefault(saved);
    }

    private static long local(int y, int m, int d, int h, int min, int s) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min, s);
        return c.getTimeInMillis();
    }

    @Test
    public void playerTimeShowsElapsedTimeInAnyZone() {
        // PlaylistFragment.setVideoTime shows position and length with getTimeString.
        assertEquals("00:00", Util.getTimeString(0));
        assertEquals("01:05", Util.getTimeString(65_000));
        assertEquals("01:02:05", Util.getTimeString(3_725_000));
        assertEquals("13:00:00", Util.getTimeString(13 * 3_600_000));
    }

    @Test
    public void dayStringsChangeAtLocalMidnight() {
        // Today's videos, the library count and channel detail's once-a-day refresh compare
        // getCompareDateString; the keyword history shows getFullDateString.
        long early = local(2024, 12, 30, 0, 5, 0);
        long late = local(2024, 12, 30, 23, 59, 59);
        long next = local(2024, 12, 31, 0, 0, 1);
        assertEquals("2024-12-30", Util.getCompareDateString(early));
        assertEquals(Util.getCompareDateString(early), Util.getCompareDateString(late));
        assertEquals("2024-12-31", Util.getCompareDateString(next));
        assertEquals("2024-12-30 23:59:59", Util.getFullDateString(late));
        assertEquals("2024-12-31 00:00:01", Util.getFullDateString(next));
    }

    @Test
    public void titlesDecodeHtmlEntities() {
        assertEquals("\"Hype Boy\" & 'Ditto' <MV> \"x\" & <> '",
                Util.decodeHtmlEntities("&quot;Hype Boy&quot; &amp; &#39;Ditto&#39; &lt;MV&gt; &#34;x&#34; &#38; &#60;&#62; &apos;"));
    }

    @Test
    public void optStringGivesNullForMissingAndJsonNull() throws Exception {
        JSONObject o = new JSONObject("{\"title\":\"Next Level\",\"banner\":null}");
        assertEquals("Next Level", Util.optString(o, "title"));
        assertNull(Util.optString(o, "banner"));
        assertNull(Util.optString(o, "thumbnail"));
        JSONArray a = new JSONArray("[\"x\",null]");
        assertEquals("x", Util.optString(a, 0));
        assertNull(Util.optString(a, 1));
        assertNull(Util.optString(a, 2));
    }
}
