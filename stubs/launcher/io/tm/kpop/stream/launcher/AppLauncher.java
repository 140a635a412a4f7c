/*
 * Stand-in for the device's launcher and screen: starts the app under Robolectric (its host here).
 * It starts the stand-ins of stubs/ (the stub server, and a run copy of the data set for the
 * Firebase stand-ins), points the app's settings at them, launches the manifest's launcher
 * activity, follows the started activity to MainActivity, prints the texts the screen shows and
 * writes target/start.png. Run: mvn test -Dtest=AppLauncher
 */
package io.tm.kpop.stream.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import io.tm.kpop.stream.common.Common;
import io.tm.kpop.stream.network.KTV_RestfulAdapter;
import io.tm.kpop.stream.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /** Runs in the sandbox before Robolectric creates the Application, so its settings hold from the start. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        File data = new File("stubs/data");
        String base = StubServer.start(data);
        File run = StubServer.stage(data, base);
        System.setProperty("stub.firebase.database", new File(run, "database.json").getPath());
        System.setProperty("stub.firebase.storage", new File(run, "storage").getPath());
        Common.URL_Y = base;
        KTV_RestfulAdapter.BASE_URL = base + "/youtube/";
        System.out.println("stub server: " + base + ", run data: " + run);
    }

    @Test
    public void start() throws Exception {
        // The home screen's tap: the package's launch intent, resolved from the manifest.
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> current = start(launch);
        // Follow started activities until MainActivity shows (about a minute of real time at most).
        for (int i = 0; i < 1200 && !current.get().getClass().getSimpleName().equals("MainActivity"); i++) {
            idle(1);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                current.pause();
                ActivityController<? extends Activity> previous = current;
                current = start(next);
                if (previous.get().isFinishing()) previous.stop().destroy();
                else previous.stop();
            }
        }
        Activity shown = current.get();
        idle(60); // let the first screen load its data and images
        System.out.println("=== Screen: " + shown.getClass().getSimpleName() + " ===");
        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Every window on screen, bottom to top: the activity's, then the dialogs over it.
        List<View> roots = new ArrayList<>(List.of(decor));
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root != decor && root.isShown()) roots.add(root);
        }
        for (View root : roots) {
            if (root != decor) {
                canvas.drawColor(Color.argb(128, 0, 0, 0));
                System.out.println("--- a window over it:");
            }
            printTexts(root);
            canvas.save();
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screen image: " + png.getAbsolutePath());
        assertEquals("MainActivity", shown.getClass().getSimpleName());
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("launching " + type.getName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper's clock in 100 ms steps, with short real pauses for background threads. */
    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        Rect rect = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(rect)) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
