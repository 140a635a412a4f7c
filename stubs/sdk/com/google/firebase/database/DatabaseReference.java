// Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): a path in the
// JSON-file store of FirebaseDatabase. Reads and writes go to the file named by the System
// property "stub.firebase.database"; callbacks are posted to the main thread as the SDK does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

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

    /** A child under a new key: 8 characters of time, then 12 random ones bumped within one millisecond. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (lastRandom) {
            long now = System.currentTimeMillis();
            if (now == lastPushTime) {
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
                if (i >= 0) lastRandom[i]++;
            } else {
                for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
            }
            lastPushTime = now;
            char[] time = new char[8];
            for (int i = 7; i >= 0; i--, now /= 64) time[i] = PUSH_CHARS.charAt((int) (now % 64));
            key.append(time);
            for (int r : lastRandom) key.append(PUSH_CHARS.charAt(r));
        }
        return child(key.toString());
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
