// Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): a path in the
// JSON-file store of FirebaseDatabase. Reads and writes go to the file named by the System
// property "stub.firebase.database"; callbacks are posted to the main thread as the SDK does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {
    private static final AtomicLong PUSH_COUNT = new AtomicLong();

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        for (String key : pathString.split("/")) if (!key.isEmpty()) p.add(key);
        return new DatabaseReference(p);
    }

    public DatabaseReference getRef() {
        return this;
    }

    /** A child under a new key: the time, then a counter, so keys are unique and sort in push order. */
    public DatabaseReference push() {
        return child(String.format("-%013d%06d", System.currentTimeMillis(), PUSH_COUNT.incrementAndGet() % 1000000));
    }

    /** Stores the value at this path (null removes it) and saves the file. */
    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        try {
            synchronized (FirebaseDatabase.LOCK) {
                Object v = FirebaseDatabase.toSdkValue(value);
                Object root = FirebaseDatabase.readTree();
                if (path.isEmpty()) {
                    root = v;
                } else {
                    root = asMap(root);
                    Map<String, Object> node = (Map<String, Object>) root;
                    for (int i = 0; i < path.size() - 1; i++) {
                        Map<String, Object> next = asMap(node.get(path.get(i)));
                        node.put(path.get(i), next);
                        node = next;
                    }
                    if (v == null) node.remove(path.get(path.size() - 1));
                    else node.put(path.get(path.size() - 1), v);
                }
                FirebaseDatabase.writeTree(root);
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object node) {
        if (node instanceof Map) return (Map<String, Object>) node;
        Map<String, Object> map = new HashMap<>();
        if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int i = 0; i < list.size(); i++) if (list.get(i) != null) map.put(String.valueOf(i), list.get(i));
        }
        return map;
    }

    /** Reads the file when the callback runs, on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Object node;
            try {
                node = FirebaseDatabase.readTree();
            } catch (Exception e) {
                listener.onCancelled(new DatabaseError(String.valueOf(e.getMessage())));
                return;
            }
            for (String key : path) node = DataSnapshot.childOf(node, key);
            listener.onDataChange(new DataSnapshot(node));
        });
    }
}
