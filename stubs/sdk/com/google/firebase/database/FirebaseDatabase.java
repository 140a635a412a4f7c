// Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): a small working
// store. Every database URL maps to one JSON file named by the System property
// "stub.firebase.database" (read on each use; a missing file or unset property is an empty tree).
// Values come back in the SDK's types: objects as HashMap<String,Object>, arrays as ArrayList,
// strings, whole numbers as Long, other numbers as Double, booleans.
package com.google.firebase.database;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final Object LOCK = new Object();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public static FirebaseDatabase getInstance(String url) {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    private static File file() {
        String path = System.getProperty("stub.firebase.database");
        return path == null ? null : new File(path);
    }

    /** The whole tree, freshly read; throws on an unreadable or malformed file. */
    static Object readTree() throws IOException {
        synchronized (LOCK) {
            File f = file();
            if (f == null || !f.isFile()) return null;
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            return text.trim().isEmpty() ? null : fromJson(new JsonParser().parse(text));
        }
    }

    static void writeTree(Object tree) throws IOException {
        File f = file();
        if (f == null) return;
        if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
        String text = new GsonBuilder().setPrettyPrinting().create().toJson(tree == null ? new HashMap<>() : tree);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                Object v = fromJson(en.getValue());
                if (v != null) map.put(en.getKey(), v);
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) list.add(fromJson(item));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        try {
            return Long.parseLong(p.getAsString());
        } catch (NumberFormatException ex) {
            return p.getAsDouble();
        }
    }

    /** Converts a value given to setValue into the SDK's types; other objects go through Gson's field mapping. */
    static Object toSdkValue(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long || v instanceof Double) return v;
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> en : ((Map<?, ?>) v).entrySet()) {
                Object c = toSdkValue(en.getValue());
                if (c != null) map.put(String.valueOf(en.getKey()), c);
            }
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) list.add(toSdkValue(o));
            return list;
        }
        return fromJson(new GsonBuilder().create().toJsonTree(v));
    }
}
