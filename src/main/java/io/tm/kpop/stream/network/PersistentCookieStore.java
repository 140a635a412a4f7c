/*
 * Keeps cookies in an in-memory map and writes each change through to a private SharedPreferences
 * file, so they survive restarts. The constructor fills the map from that file; add, remove and
 * removeAll then update map and file together, while the read methods use the map alone. All
 * public methods are synchronized on the store, since they share the map. File writes use apply,
 * so they finish in the background.
 */
package io.tm.kpop.stream.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A CookieStore kept in its own SharedPreferences file: one entry per cookie under
 * "host|name@domain", the value a SerializableHttpCookie in Base64. Loaded once when constructed.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "cookie_store";
    private static final String SEP = "|";

    private final SharedPreferences prefs;
    private final Map<String, HttpCookie> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Entries that fail to decode, have expired, or have a key without the separator are not
        // loaded.
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            HttpCookie cookie = decode(String.valueOf(e.getValue()));
            // Requiring the separator keeps getURIs from failing on a key with no host part.
            if (cookie != null && !cookie.hasExpired() && e.getKey().contains(SEP)) {
                cookies.put(e.getKey(), cookie);
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        String key = key(uri, cookie);
        // An already expired cookie, e.g. one sent with Max-Age=0, deletes the stored cookie under
        // the same key instead of being saved.
        if (cookie.hasExpired()) {
            cookies.remove(key);
            prefs.edit().remove(key).apply();
        } else {
            cookies.put(key, cookie);
            prefs.edit().putString(key, encode(cookie)).apply();
        }
    }

    /**
     * Cookies set by this host, plus those whose domain covers it.
     */
    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> list = new ArrayList<>();
        String host = String.valueOf(uri.getHost());
        for (Map.Entry<String, HttpCookie> e : cookies.entrySet()) {
            HttpCookie c = e.getValue();
            // Matches either the host that set the cookie, via the key prefix, or its domain: a
            // cookie for ".example.com" set by "a.example.com" is returned for "b.example.com"
            // too.
            boolean match = e.getKey().startsWith(host + SEP)
                    || (c.getDomain() != null && HttpCookie.domainMatches(c.getDomain(), host));
            if (match && !c.hasExpired()) {
                list.add(c);
            }
        }
        return list;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> list = new ArrayList<>();
        for (HttpCookie c : cookies.values()) {
            if (!c.hasExpired()) {
                list.add(c);
            }
        }
        return list;
    }

    @Override
    public synchronized List<URI> getURIs() {
        Set<URI> uris = new LinkedHashSet<>();
        for (String key : cookies.keySet()) {
            // The host is the text before the first separator; the scheme is always http. The set
            // drops duplicate hosts and keeps first-seen order.
            uris.add(URI.create("http://" + key.substring(0, key.indexOf(SEP))));
        }
        return new ArrayList<>(uris);
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        String key = key(uri, cookie);
        // The file entry is removed even when no such key is held; the result reflects only the
        // map.
        prefs.edit().remove(key).apply();
        return cookies.remove(key) != null;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean changed = !cookies.isEmpty();
        cookies.clear();
        // Clearing the whole preferences file is limited to cookies, because the store has a file
        // of its own.
        prefs.edit().clear().apply();
        return changed;
    }

    private static String key(URI uri, HttpCookie cookie) {
        return uri.getHost() + SEP + cookie.getName() + "@" + cookie.getDomain();
    }

    private static String encode(HttpCookie cookie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableHttpCookie(cookie));
            out.close();
            // NO_WRAP gives one line of Base64 with no line breaks; decode reads it with the same
            // flag.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private static HttpCookie decode(String value) {
        try {
            // Bad Base64 or a wrong class throws, and the catch turns that into null, which the
            // constructor skips.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            return ((SerializableHttpCookie) in.readObject()).getCookie();
        } catch (Exception e) {
            return null;
        }
    }
}
