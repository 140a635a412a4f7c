/*
 * Points KTV_network at a local JDK HttpServer by overwriting KTV_RestfulAdapter.BASE_URL, then
 * checks the Pair that each call emits. A success gives true with the items array. A failure gives
 * false with the "all" text, the error body's "all" or "Network Error". Empty arguments give false
 * with an empty JsonObject and send no request. The handler chooses its answer from the raw query
 * and counts each path and query in hits, which lets tests count sends, retries included.
 */
package io.tm.kpop.stream.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.tm.kpop.stream.AppTestBase;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rx.Observable;

/**
 * KTV_network's answers against a small JDK server: "=ok" queries answer items, "=none" an "all"
 * text, "=err" HTTP 500 with an "all" error body, "=html" HTTP 502 with a page for a body.
 */
public class KTV_networkTest extends AppTestBase {
    /**
     * A new server is started for each test, and BASE_URL is static, so startServer resets it
     * every time.
     */
    private HttpServer server;
    /** Requests seen, by path and query. */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // BASE_URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            // The server's thread adds one per request while the test thread reads the counts,
            // which is why a ConcurrentHashMap is used.
            hits.merge(ex.getRequestURI().getPath() + "?" + query, 1, Integer::sum);
            int code = 200;
            String body = "{\"items\":[{\"video_id\":\"a1\"}]}";
            // "=none" must end the query or come before another parameter, so both
            // channel_id=none&channel_type=1 and q=none match.
            if (query.endsWith("=none") || query.contains("=none&")) body = "{\"all\":\"no result\"}";
            if (query.contains("=err")) {
                code = 500;
                body = "{\"all\":\"server broke\"}";
            }
            if (query.contains("=html")) {
                code = 502;
                body = "<html>Bad Gateway</html>";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The header claims JSON even for the 502 page, so the client gets a body that is not
            // JSON under a JSON type.
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length is the UTF-8 byte count, which is why the body is encoded before
            // the headers are sent.
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        KTV_RestfulAdapter.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * single() blocks until the Observable completes, and it fails unless exactly one Pair was
     * emitted.
     */
    private static Pair<Boolean, Object> answer(Observable<Pair<Boolean, Object>> o) {
        return o.toBlocking().single();
    }

    @Test
    public void emptyArgumentsAnswerFalseAndEmptyObjectWithoutARequest() throws Exception {
        // Covers an empty channel id, a null channel type and an empty search query.
        for (Observable<Pair<Boolean, Object>> o : Arrays.asList(KTV_network.getVideoList("", "1"),
                KTV_network.getVideoList("UCa", null), KTV_network.getSearchList(""))) {
            Pair<Boolean, Object> p = answer(o);
            assertFalse(p.first);
            assertEquals(new JsonObject(), p.second);
        }
        // None of the three calls reached the server.
        assertTrue(hits.isEmpty());
    }

    @Test
    public void itemsAnswerTrueWithTheArrayElseFalseWithTheAllText() throws Exception {
        Object items = new JsonParser().parse("[{\"video_id\":\"a1\"}]");
        Pair<Boolean, Object> videos = answer(KTV_network.getVideoList("ok", "1"));
        assertTrue(videos.first);
        assertEquals(items, videos.second);
        Pair<Boolean, Object> search = answer(KTV_network.getSearchList("ok"));
        assertTrue(search.first);
        assertEquals(items, search.second);
        // The counted queries show that the arguments are sent as channel_id and channel_type for
        // videos and as q for search, each exactly once.
        assertEquals(Integer.valueOf(1), hits.get("/api/dataApi/videos?channel_id=ok&channel_type=1"));
        assertEquals(Integer.valueOf(1), hits.get("/api/dataApi/search?q=ok"));

        Pair<Boolean, Object> noVideos = answer(KTV_network.getVideoList("none", "1"));
        assertFalse(noVideos.first);
        assertEquals("no result", noVideos.second);
        Pair<Boolean, Object> noResults = answer(KTV_network.getSearchList("none"));
        assertFalse(noResults.first);
        assertEquals("no result", noResults.second);
    }

    @Test
    public void failuresAnswerFalseWithErrorBodyAllOrNetworkErrorAfterTwoRetries() throws Exception {
        // These three are built before BASE_URL changes and are still expected to reach the live
        // server, so each call fixes its base URL when it is made, not when it is subscribed.
        Observable<Pair<Boolean, Object>> videoError = KTV_network.getVideoList("err", "1");
        Observable<Pair<Boolean, Object>> searchError = KTV_network.getSearchList("err");
        Observable<Pair<Boolean, Object>> videoPage = KTV_network.getVideoList("html", "1");
        int closedPort;
        // A port that was just bound and released has nothing listening on it, so requests to it
        // fail to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        KTV_RestfulAdapter.BASE_URL = "http://127.0.0.1:" + closedPort + "/api/";
        Observable<Pair<Boolean, Object>> videoDown = KTV_network.getVideoList("ok", "1");
        Observable<Pair<Boolean, Object>> searchDown = KTV_network.getSearchList("ok");

        // All five run at once on the io scheduler, each waiting out its retry delays.
        List<Pair<Boolean, Object>> all = Observable.zip(videoError, searchError, videoDown, searchDown, videoPage,
                (a, b, c, d, e) -> Arrays.asList(a, b, c, d, e)).toBlocking().single();
        // The 502 page has no "all" field, so it ends as "Network Error", the same as a refused
        // connection.
        List<Object> expected = Arrays.asList("server broke", "server broke", "Network Error", "Network Error", "Network Error");
        for (int i = 0; i < 5; i++) {
            assertFalse(all.get(i).first);
            assertEquals(expected.get(i), all.get(i).second);
        }
        // Three hits are the first attempt plus two retries for each 500 answer.
        assertEquals(Integer.valueOf(3), hits.get("/api/dataApi/videos?channel_id=err&channel_type=1"));
        assertEquals(Integer.valueOf(3), hits.get("/api/dataApi/search?q=err"));
    }
}
