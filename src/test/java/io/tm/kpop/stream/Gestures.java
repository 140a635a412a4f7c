package io.tm.kpop.stream;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowToast;

/** Finger gestures on a list row, sent to its RecyclerView as touch events, and the last toast's text. */
final class Gestures {
    private Gestures() {
    }

    /** Swipes the row fast to the right from its middle (away from any drag handle): the lists' touch helpers delete it. */
    static void swipe(View row) {
        RecyclerView lv = (RecyclerView) row.getParent();
        gesture(lv, lv.getWidth() * 0.4f, row.getTop() + row.getHeight() / 2f, lv.getWidth() * 0.55f, 0);
    }

    /** Holds the row's handle (whose touch starts a drag) and drags it down by dy. */
    static void drag(View row, View handle, float dy) {
        RecyclerView lv = (RecyclerView) row.getParent();
        int[] h = new int[2], l = new int[2];
        handle.getLocationInWindow(h);
        lv.getLocationInWindow(l);
        gesture(lv, h[0] - l[0] + handle.getWidth() / 2f, h[1] - l[1] + handle.getHeight() / 2f, 0, dy);
    }

    private static void gesture(RecyclerView lv, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        touch(lv, t, 0, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) touch(lv, t, i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        touch(lv, t, 176, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(RecyclerView lv, long down, long after, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, down + after, action, x, y, 0);
        lv.dispatchTouchEvent(e);
        e.recycle();
        // The touch helper moves a row only once the list has laid out the previous move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the last toast, shown with the app's toast layout or as plain text. */
    static String toast() {
        View v = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        TextView t = v == null ? null : v.findViewById(R.id.text_message);
        return t != null ? t.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
