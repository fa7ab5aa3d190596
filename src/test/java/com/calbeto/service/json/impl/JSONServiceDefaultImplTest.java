/*
 * Drives JSONServiceDefaultImpl against a loopback HTTP server that is started fresh for each test
 * and stopped after it. The server records each request's query string and answers every path
 * under /s/ with one fixed JSON release. Paths ending in slow are held until the gate opens or
 * five seconds pass. Every callback outcome lands in one queue, so a test reads successes,
 * failures and cancellations in arrival order.
 */
package com.calbeto.service.json.impl;

import com.calbeto.service.json.api.JSONService;
import com.calbeto.service.json.api.JSONServiceValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JSONServiceDefaultImplTest {

    private HttpServer server;
    /**
     * Only the cancel test opens this, so its request stays unanswered until cancel has been
     * called twice.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final BlockingQueue<String> queries = new LinkedBlockingQueue<String>();
    private final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<Object>();
    private final JSONService.Callback callback = new JSONService.Callback() {
        @Override
        public void onSuccess(JSONServiceValue value) {
            outcomes.add(value);
        }

        @Override
        public void onFailure(Throwable failure) {
            outcomes.add(failure);
        }

        @Override
        public void onCancelled(JSONServiceValue value) {
            outcomes.add("cancelled");
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. Backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                queries.add(exchange.getRequestURI().getQuery());
                try {
                    if (exchange.getRequestURI().getPath().endsWith("slow")) {
                        // The timeout stops a handler from blocking past five seconds if the gate
                        // is never opened. In either case the response below is still sent.
                        gate.await(5, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // handle may throw only IOException, so the interrupt is wrapped in one.
                    throw new IOException(e);
                }
                byte[] bytes = "{\"title\":\"Feature\",\"defaultThumbnailUrl\":\"http://img.invalid/t.jpg\"}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    public void handsOnTheThumbnailOfTheServedRelease() throws Exception {
        URL release = url("/s/release?format=SMIL&mbr=true");

        new JSONServiceDefaultImpl().get(release, release, callback);

        JSONServiceValue value = (JSONServiceValue) outcomes.poll(10, TimeUnit.SECONDS);
        assertEquals("http://img.invalid/t.jpg", value.getRelease().getDefaultThumbnailUrl());
        // No timeout is needed here, because the handler queued this query before writing the
        // response that led to onSuccess. The SMIL format parameter is gone, and format=json is
        // appended after mbr=true.
        assertEquals("mbr=true&format=json", queries.poll());
        assertEquals(url("/s/release?mbr=true&format=json"), value.getConvertedReleaseURI());
        assertEquals(release, value.getOriginalReleaseURI());
    }

    @Test
    public void escapesInTheReleaseUrlStayAsTheyAre() throws Exception {
        URL release = url("/s/my%20release?title=a%26b");

        new JSONServiceDefaultImpl().get(release, release, callback);

        JSONServiceValue value = (JSONServiceValue) outcomes.poll(10, TimeUnit.SECONDS);
        assertEquals(url("/s/my%20release?title=a%26b&format=json"), value.getConvertedReleaseURI());
    }

    @Test
    public void cancelEndsInExactlyOneOnCancelledAndNothingAfter() throws Exception {
        JSONService.CallbackRegistration registration = new JSONServiceDefaultImpl().get(url("/s/slow"), url("/s/slow"), callback);
        // Waiting until the server holds the request makes the two cancels below hit a request
        // that is already in flight.
        assertTrue(queries.poll(10, TimeUnit.SECONDS) != null);

        registration.cancel();
        registration.cancel();
        // The gate opens only now, so a response can arrive after cancellation. The one-second
        // poll below then checks that this late response yields no second outcome.
        gate.countDown();

        assertEquals("cancelled", outcomes.poll(10, TimeUnit.SECONDS));
        assertNull(outcomes.poll(1, TimeUnit.SECONDS));
    }
}
