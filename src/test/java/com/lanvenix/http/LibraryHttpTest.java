/*
 * Tests the helper libraries' GET path against a local HttpServer that is started on a free port
 * before each test and stopped after it. The server counts hits and returns that count as "n", so
 * a test can tell a response fetched from the network from one served out of the cache. request()
 * builds a GET with its own expiration, so the cache tests can control when an entry goes stale.
 * The last test checks how JSONValidator records and logs missing keys.
 */
package com.lanvenix.http;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.lanvenix.http.converter.JSONObjectConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.request.HttpGetRequestBuilder;
import com.lanvenix.http.task.HttpGetTask;
import com.lanvenix.uberutils.json.JSONValidator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The helper libraries' GET path (builder, task, converter, disk Cache) and JSONValidator's rules. */
@RunWith(RobolectricTestRunner.class)
public class LibraryHttpTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance of the test class for each test, so the count starts at 0 in
     * every test.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String url;

    /** Answers {"n": number of this request} and lets it be cached for 60 s. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and the url below reads the real port back from
        // the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The nth request gets {"n":n}, so the first fetch sees 1 and the second real
                // fetch sees 2.
                byte[] body = ("{\"n\":" + hits.incrementAndGet() + "}").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // max-age=60 is where the 60000 ms minimum expiration asserted in the first test
                // comes from.
                ex.getResponseHeaders().set("Cache-Control", "max-age=60");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server immediately, so the next test's server starts cleanly.
        server.stop(0);
    }

    private BaseHttpRequest<JSONObject> request(long expirationMs) {
        // The expiration is set per request. The 50 ms used in the stale test lets an entry expire
        // long before the server's 60 s.
        BaseHttpRequest<JSONObject> r = HttpGetRequestBuilder.getRequestBuilder().buildRequest(app, url, JSONObjectConverter.instance);
        r.setExpirationInterval(expirationMs);
        return r;
    }

    /** A GET through the task goes to the server and is cached; a second request is served fresh from the cache. */
    @Test
    public void getThroughTaskIsCachedAndServedFreshFromCache() throws Exception {
        HttpGetTask<Void, JSONObject> task = new HttpGetTask<Void, JSONObject>(app, url, JSONObjectConverter.instance);
        // A 10 s timeout makes the test fail instead of hanging if the task never completes.
        JSONObject first = task.execute().get(10, TimeUnit.SECONDS);
        assertNull(task.getError());
        assertEquals(1, first.getInt("n"));
        assertEquals(60000, task.getHttpRequest().getMinimumExpirationInterval());

        // A new request for the same URL still sees n=1, and hits stays at 1, so this answer came
        // from the cache and not the server.
        JSONObject again = request(60000).fetchResult();
        assertEquals(1, again.getInt("n"));
        assertEquals(1, hits.get());
    }

    /** A stale entry is refetched while online; offline it is served only while stale data is allowed. */
    @Test
    public void staleEntryRefetchedOnlineAndServedOffline() throws Exception {
        // Each 100 ms sleep outlasts the 50 ms expiration. While online, the stale entry is
        // fetched again, which gives n=2.
        assertEquals(1, request(50).fetchResult().getInt("n"));
        Thread.sleep(100);
        assertEquals(2, request(50).fetchResult().getInt("n"));
        Thread.sleep(100);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the library treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the stale entry is returned while stale data is allowed, still n=2, and no
        // request reaches the server.
        assertEquals(2, request(50).fetchResult().getInt("n"));
        BaseHttpRequest<JSONObject> fresh = request(50);
        fresh.setAllowStaleReturnData(false);
        // When stale data is not allowed, the result is null and the error is NO_NETWORK. hits
        // stays at 2 throughout.
        assertNull(fresh.fetchResult());
        assertEquals(HttpErrorCode.NO_NETWORK, fresh.getError().getCode());
        assertEquals(2, hits.get());
    }

    /** A missing required key is recorded once and logged once; optional keys (missing or mistyped) are not errors. */
    @Test
    public void validatorRecordsRequiredKeysOnly() throws Exception {
        JSONValidator v = new JSONValidator("LibraryHttpTest");
        JSONObject json = new JSONObject("{\"name\":\"x\",\"age\":\"old\"}");
        assertEquals("x", v.getJsonString(json, "name", true));
        assertEquals("d", v.getJsonString(json, "nick", "d", false));
        // "age" holds a string, not an int. Because the key is optional, the call gives 0 and
        // records no error.
        assertEquals(0, v.getJsonInt(json, "age", false));
        assertTrue(v.isValid());

        assertNull(v.getJsonString(json, "id", true));
        // Asking again for the same missing required key, this time as a long, still leaves a
        // single error, as the one expected log line shows.
        v.getJsonLong(json, "id", true);
        assertFalse(v.isValid());
        v.logErrorMessage();
        // The second call must add no further ERROR line, so errors comes out as 1.
        v.logErrorMessage();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LibraryHttpTest");
        int errors = 0;
        for (ShadowLog.LogItem item : logs) {
            if (item.type == Log.ERROR) {
                errors++;
                assertEquals("JSON validation failed: Missing required key 'id'", item.msg);
            }
        }
        assertEquals(1, errors);
        v.clear();
        assertTrue(v.isValid());
    }
}
