package io.tm.kpop.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.common.DBController;
import io.tm.kpop.stream.common.SPController;
import io.tm.kpop.stream.data.ChannelItem;
import io.tm.kpop.stream.data.VideoItem;
import io.tm.kpop.stream.network.KTV_RestfulAdapter;
import io.tm.kpop.stream.stubs.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Shared support of the job tests. Each test gets its own Realtime Database file and Storage
 * folder (empty until the test writes them), a fresh SQLite database, and the app's site and API
 * URLs pointed at the stand-in server, which is started once with the data set of stubs/data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    private static String server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** The database JSON the Realtime Database stand-in reads, and the Storage stand-in's folder. */
    protected File database, storage;

    @Before
    public void setUpApp() throws Exception {
        database = tmp.newFile("database.json");
        storage = tmp.newFolder("storage");
        // Read by the stand-ins when used: the start's database read runs when the looper idles.
        System.setProperty("stub.firebase.database", database.getPath());
        System.setProperty("stub.firebase.storage", storage.getPath());
        if (server == null) server = StubServer.start(new File("stubs/data"));
        Common.URL_Y = server;
        KTV_RestfulAdapter.BASE_URL = server + "/youtube/";
        // DBController keeps its helper and handle in static fields, which outlive Robolectric's
        // per-test application: reopen them on this test's (empty) database.
        Field db = DBController.class.getDeclaredField("db"), helper = DBController.class.getDeclaredField("helper");
        db.setAccessible(true);
        helper.setAccessible(true);
        if (db.get(null) != null) ((SQLiteDatabase) db.get(null)).close();
        db.set(null, null);
        helper.set(null, null);
        new DBController(app());
    }

    protected static BaseApplication app() {
        return (BaseApplication) RuntimeEnvironment.getApplication();
    }

    protected static DBController db() {
        return app().getDBController();
    }

    protected static SPController sp() {
        return app().getSPController();
    }

    protected void writeDatabase(String json) throws Exception {
        Files.writeString(database.toPath(), json);
    }

    protected File writeStorage(String path, byte[] data) throws Exception {
        File f = new File(storage, path);
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), data).toFile();
    }

    /** Runs what is due on the main looper now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock on in 50 ms steps, with a short real sleep between (for
     * AsyncTask threads, the stand-in server and Lottie's composition loading), until done holds;
     * fails after 15 s of real time.
     */
    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Draws the activity's window once, as a display frame does; views that move in computeScroll
     * (DraggablePanel's slides) only move when drawn.
     */
    protected static void drawFrame(Activity activity) {
        View v = activity.getWindow().getDecorView();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Creates, starts and resumes the activity, as the system does for an Intent. */
    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app(), cls));
    }

    /** The Intent of the last startActivity call (consumed), or null. */
    protected static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Checks that the next started activity is cls and returns its Intent. */
    protected static Intent started(Class<? extends Activity> cls) {
        Intent intent = nextStarted();
        assertNotNull(cls.getSimpleName() + " started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Checks that the next started activity is cls and launches it with its Intent. */
    protected static <T extends Activity> T follow(Class<T> cls) {
        return launch(cls, started(cls));
    }

    /** Clicks a shown view as a tap does, then runs what the click posted. */
    protected static void click(View v) {
        assertTrue(v + " shown", v.isShown());
        v.performClick();
        idle();
    }

    /** The shown TextView under root with exactly this text, or null. */
    protected static TextView findText(View root, CharSequence text) {
        if (root instanceof TextView && root.isShown() && text.toString().contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The RecyclerView row that shows text; fails when none does. */
    protected static View row(View root, CharSequence text) {
        View v = findText(root, text);
        assertNotNull("row showing " + text, v);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** The shown dialog's window content of the dialog fragment tagged tag, or null. */
    protected static View dialog(FragmentActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog().getWindow().getDecorView();
    }

    /** Stores a channel row as the channel-list sync does. */
    protected static ChannelItem channel(String id, int category, String title) {
        ChannelItem item = new ChannelItem().setChannelId(id).setCategory(category).setTitle(title);
        db().insertOrUpdateChannelItem(item);
        return item;
    }

    protected static VideoItem video(String id, String title, long historyAt) {
        return new VideoItem().setVideoId(id).setTitle(title).setHistoryAt(historyAt);
    }
}
