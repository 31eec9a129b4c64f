/*
 * Exercises HttpClient against a JDK HttpServer on a free local port that echoes each request as
 * method and URI, Content-Type, X-Token and body, joined by '|'. One shared listener feeds a
 * blocking queue: onSuccess adds the body and onFail adds the word onFail. The async test polls
 * with a 15 second limit because answers come from other threads. The sync test uses plain poll,
 * relying on init(false) making each call finish before it returns.
 */
package com.dralelin.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralelin.sdk.http.entity.ByteArrayEntity;
import com.dralelin.sdk.utils.AimiLogToFileUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * HttpClient as the SDK uses it, against a server that echoes what it got: "/echo" answers 200
 * with method, URI, content type, the X-Token header and the body; "/fail" answers 500.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private HttpServer server;
    private String url;
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final IHttpClientListener listener = new IHttpClientListener() {
        public void onSuccess(String result) {
            results.add(result);
        }

        public void onFail() {
            results.add("onFail");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url is built from the real port once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                    + exchange.getRequestHeaders().getFirst("X-Token") + "|" + body).getBytes(StandardCharsets.UTF_8);
            // Any path but /echo gets 500 with the same echo body, which the client must treat as
            // failure.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/echo") ? 200 : 500, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String next() throws InterruptedException {
        String result = results.poll(15, TimeUnit.SECONDS);
        assertTrue("no answer", result != null);
        return result;
    }

    // The async client the SDK starts with: form POST with (URL-encoded) headers, JSON body,
    // entity, GET with query parameters; a 200 body goes to onSuccess, a 500 to onFail.
    @Test
    public void asyncClientPostsFormJsonAndEntityAndGetsWithQuery() throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("name", "a b");
        form.put("n", "1");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Token", "t 1");
        HttpClient.getInstance().post(url + "/echo", form, headers, listener);
        // Form and header values come back URL-encoded, so the spaces in "a b" and "t 1" show as
        // +.
        assertEquals("POST /echo|application/x-www-form-urlencoded; charset=UTF-8|t+1|name=a+b&n=1", next());

        HttpClient.getInstance().post(url + "/echo", "{\"a\":1}", listener);
        assertEquals("POST /echo|application/json|null|{\"a\":1}", next());

        HttpClient.getInstance().post(url + "/echo",
                new ByteArrayEntity("raw".getBytes(StandardCharsets.UTF_8), "text/raw"), listener);
        assertEquals("POST /echo|text/raw|null|raw", next());

        HttpClient.getInstance().get(url + "/echo?a=1", listener);
        // A GET has no body and sends no Content-Type, so the header echoes as null.
        assertEquals("GET /echo?a=1|null|null|", next());
        HttpClient.getInstance().get(url + "/echo?a=1", Map.of("b", "2 3"), listener);
        // Extra parameters are joined with & to a URL that already has a query, and their values
        // are encoded.
        assertEquals("GET /echo?a=1&b=2+3|null|null|", next());

        HttpClient.getInstance().post(url + "/fail", form, listener);
        assertEquals("onFail", next());
        HttpClient.getInstance().get(url + "/fail", listener);
        assertEquals("onFail", next());
    }

    // The sync client answers before the call returns; HttpPost's failures land in the log file.
    @Test
    public void syncClientAnswersAtOnceAndPostFailuresAreLogged() throws Exception {
        HttpClient.getInstance().init(false);
        HttpClient.getInstance().get(url + "/echo", Map.of("q", "1"), listener);
        // poll() without a timeout returns null unless the answer is already queued, so this shows
        // the sync client called back before get returned.
        assertEquals("GET /echo?q=1|null|null|", results.poll());
        HttpClient.getInstance().post(url + "/echo", Map.of("k", "v"), Map.of("X-Token", "t"), listener);
        assertEquals("POST /echo|application/x-www-form-urlencoded; charset=UTF-8|t|k=v", results.poll());
        HttpClient.getInstance().post(url + "/fail", Map.of("k", "v"), listener);
        assertEquals("onFail", results.poll());

        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), AimiLogToFileUtil.LOG_FILE);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The log is read whole; the expected entry spans two lines, with the failing URL after
        // code:500.
        assertTrue(text, text.contains("MTZXSDK: HttpPost http post connection failed. code:500\nurl:" + url + "/fail"));
    }
}
