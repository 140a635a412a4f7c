// Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): an immutable read
// of one node; getValue() gives HashMap / ArrayList / String / Long / Double / Boolean or null.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    static Object childOf(Object node, String key) {
        if (node instanceof Map) return ((Map<?, ?>) node).get(key);
        if (node instanceof List && key.matches("\\d+")) {
            List<?> list = (List<?>) node;
            int i = Integer.parseInt(key);
            return i < list.size() ? list.get(i) : null;
        }
        return null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : path.split("/")) if (!key.isEmpty()) node = childOf(node, key);
        return new DataSnapshot(node);
    }

    public Object getValue() {
        return value;
    }
}
