/*
 * Feeds a three-entry ad list and a storage icon through the stored database, and marks one
 * package as installed through the package manager's launcher query. It then checks that the app
 * keeps only the ad that is neither its own package nor installed, and that the storage paths have
 * become local file URLs. On the search screen it checks the two banners: their text, a tap that
 * opens the store, and the close button, which hides both and stores the close time. A resume
 * after the stored close time is backdated two days shows both banners again.
 */
package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.data.AdInfoItem;
import io.tm.kpop.stream.ui.SearchActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 2: the house-ad list from the database, shown as the two search banners. */
public class HouseAdTest extends AppTestBase {
    private static String ad(String title, String pkg) {
        return "{\"title\":\"" + title + "\",\"package\":\"" + pkg + "\",\"icon\":\"gs://bucket/ads/icon.png\","
                + "\"image\":\"gs://bucket/ads/icon.png\",\"message\":[\"Try " + title + "\"]}";
    }

    @Test
    public void adListDropsOwnAndInstalledAppsAndFillsSearchBanners() throws Exception {
        // The stored icon gets real image bytes so the storage download for that path has a file
        // to find.
        writeStorage("ads/icon.png", Files.readAllBytes(Path.of("stubs/data/storage/ads/lyricpad_icon.png")));
        // Three ads: one for this app's own package, one other package, and one that the next
        // lines make look installed.
        writeDatabase("{\"ad_info\":[" + ad("Own", "io.tm.kpop.stream") + "," + ad("Quiz", "com.example.quiz") + ","
                + ad("Installed", "com.example.installed") + "]}");
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = "com.example.installed";
        installed.activityInfo.name = "Main";
        // Registering a resolve info for the launcher intent lists com.example.installed as a
        // launcher app in Robolectric's package manager.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), installed);

        // The wait needs both a filled list and a set image field, so the checks below never run
        // on a half-filled item.
        waitFor("ad list and storage URLs", () -> !app().getAdInfoItems().isEmpty()
                && app().getAdInfoItems().get(0).getImage() != null);
        List<AdInfoItem> ads = app().getAdInfoItems();
        assertEquals(1, ads.size());
        assertEquals("Quiz", ads.get(0).getTitle());
        // On failure the assertion message shows the icon URL actually stored.
        assertTrue(ads.get(0).getIcon(), ads.get(0).getIcon().startsWith("file:"));

        SearchActivity search = launch(SearchActivity.class);
        View a = search.findViewById(R.id.layout_ad_c), b = search.findViewById(R.id.layout_ad_d);
        assertTrue(a.isShown() && b.isShown());
        // Both banners carry the single remaining ad: banner c's title and banner d's message both
        // come from Quiz.
        assertEquals("Quiz", ((TextView) search.findViewById(R.id.text_title_ad_c)).getText().toString());
        assertEquals("Try Quiz", ((TextView) search.findViewById(R.id.text_message_ad_d)).getText().toString());
        // A tap hides the banner and opens the store page of an app not installed.
        click(a);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Common.PLAYSTORE_URL + "com.example.quiz", store.getDataString());
        assertFalse(a.isShown());
        // The close button hides both, for 24 hours.
        click(search.findViewById(R.id.button_ad_close_d));
        assertFalse(b.isShown());
        assertFalse(sp().isShowBannerAd());
        // A fresh activity built after the close reads the stored preference and keeps both
        // banners hidden.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity again = controller.get();
        idle();
        assertFalse(again.findViewById(R.id.layout_ad_c).isShown() || again.findViewById(R.id.layout_ad_d).isShown());
        // Once the 24 hours are over, the next resume shows them again.
        sp().setBannerAdCloseAt(System.currentTimeMillis() - 2 * 86400000L);
        controller.pause().resume();
        idle();
        assertTrue(again.findViewById(R.id.layout_ad_c).isShown() && again.findViewById(R.id.layout_ad_d).isShown());
    }
}
