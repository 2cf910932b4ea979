/*
 * Runs HttpRequest against a local HttpServer on a free loopback port and checks, through one
 * shared callback, what reaches onSuccess or onFailure and how many requests the server saw. Each
 * handler adds to hits before it answers, and outcome waits up to 10 seconds for the callback's
 * next line, returning null if none comes.
 */
package app.http;

import static org.junit.Assert.*;

import com.dallatro.adserving.sdk.main.SdkTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequestTest extends SdkTestBase {
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
    private final AtomicInteger hits = new AtomicInteger();
    private final HttpCallback.JsonCallback callback = new HttpCallback.JsonCallback() {
        @Override
        public void onSuccess(JSONObject body) {
            outcomes.add("ok " + body);
        }

        @Override
        public void onFailure(int code, String msg) {
            outcomes.add(code + " " + msg);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void startLocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The echo packs method, query, Content-Type and body into one JSON string, turning double
        // quotes in the body into single ones so the JSON stays valid.
        server.createContext("/echo", exchange -> answer(exchange, 200, "{\"got\":\"" + exchange.getRequestMethod() + " "
                + exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\"", "'") + "\"}"));
        server.createContext("/fail", exchange -> answer(exchange, 500, "boom"));
        server.createContext("/silent", exchange -> answer(exchange, 500, ""));
        server.createContext("/loop", exchange -> {
            exchange.getResponseHeaders().set("Location", base + "/loop");
            answer(exchange, 302, "");
        });
        // A cached pool lets /hold stay blocked while /other is being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, int code, String body) throws IOException {
        hits.incrementAndGet();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 tells HttpServer there is no body; 0 would mean a chunked body.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void stopLocalServer() {
        server.stop(0);
    }

    private String outcome() throws InterruptedException {
        return outcomes.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void postsJsonOrFormAndGetsWithQuery() throws Exception {
        new HttpRequest(base + "/echo", "{\"a\":1}", null, 1, callback);
        // JSON is posted with a UTF-8 JSON content type and no query; the slash appears as \/
        // because JSONObject.toString escapes it.
        assertEquals("ok {\"got\":\"POST null application\\/json;charset=utf-8 {'a':1}\"}", outcome());
        new HttpRequest(HttpMethod.POST, base + "/echo", Collections.singletonMap("k", "v w"), null, 1, callback);
        // Form params are URL-encoded into the body, with the space becoming +.
        assertEquals("ok {\"got\":\"POST null application\\/x-www-form-urlencoded k=v+w\"}", outcome());
        new HttpRequest(HttpMethod.GET, base + "/echo", Collections.singletonMap("k", "v"), null, 1, callback);
        // GET moves the params into the query and sends no content type and no body.
        assertEquals("ok {\"got\":\"GET k=v null \"}", outcome());
    }

    @Test
    public void retryCountsEveryAttempt() throws Exception {
        new HttpRequest(base + "/fail", "{}", null, 3, callback);
        // A count of 3 means three attempts in all and a single failure report; the body comes
        // back with a trailing newline.
        assertEquals("500 boom\n", outcome());
        assertEquals(3, hits.get());
        new HttpRequest(HttpMethod.GET, base + "/fail", null, null, 0, callback);
        assertEquals("500 boom\n", outcome());
        // A count of 0 still sends once, so hits goes from 3 to 4.
        assertEquals(4, hits.get());
    }

    @Test
    public void followsOneRedirectOnly() throws Exception {
        // The connection follows same-protocol redirects itself; the SDK's own step is for the rest.
        HttpURLConnection.setFollowRedirects(false);
        // setFollowRedirects is a static switch for every connection, so finally turns it back on
        // for the other tests.
        try {
            new HttpRequest(base + "/loop", "{}", null, 1, callback);
            assertEquals("302 unknown error", outcome());
            // The first request plus one followed redirect make 2 hits; the second 302 is then
            // reported with the default message, as its body is empty.
            assertEquals(2, hits.get());
        } finally {
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void relativeRedirectResolvesAgainstItsOwnRequest() throws Exception {
        CountDownLatch otherArrived = new CountDownLatch(1);
        // /hold waits until /other has arrived, so both requests are open at the same time.
        server.createContext("/hold", exchange -> {
            try {
                otherArrived.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Location", "/host");
            answer(exchange, 302, "");
        });
        server.createContext("/other", exchange -> {
            otherArrived.countDown();
            answer(exchange, 204, "");
        });
        server.createContext("/host", exchange -> answer(exchange, 200, "{\"host\":\"" + exchange.getRequestHeaders().getFirst("Host") + "\"}"));
        HttpURLConnection.setFollowRedirects(false);
        try {
            new HttpRequest(base + "/hold", "{}", null, 1, callback);
            new HttpRequest(base.replace("localhost", "127.0.0.1") + "/other", "{}", null, 1, null);
            assertEquals("ok {\"host\":\"" + base.substring(7) + "\"}", outcome());
        } finally {
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Test
    public void reportErrorTakesBodyThenErrorThenException() throws Exception {
        new HttpRequest(base + "/silent", "{}", null, 1, callback);
        // An empty error body is reported as "unknown error".
        assertEquals("500 unknown error", outcome());
        server.stop(0);
        new HttpRequest(base + "/fail", "{}", null, 1, callback);
        // With the server stopped the connection fails, so the code is 0 and the message is the
        // exception's.
        assertTrue(outcome().startsWith("0 Connection refused"));
        HttpResult result = new HttpResult();
        result.result = "body";
        result.errorMsg = "error";
        callback.reportError(result);
        // When both are set, the result text wins over errorMsg, and the code reported is 0.
        assertEquals("0 body", outcome());
    }
}
