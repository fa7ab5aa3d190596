/*
 * Tests the SMIL fetch service against a real loopback HTTP server. Each test registers a handler
 * context on a server bound to a free port, asks the service to fetch that URL, and reads the
 * outcome the callback puts into a shared queue. setUp builds the service through a Guice injector
 * that binds the playlist parser and the selector parser. tearDown stops the server and destroys
 * the service after every test. An outcome can be a success value, a Throwable or the marker
 * string "cancelled", so tests cast or type-check whatever next() returns.
 */
package com.calbeto.pdk.smil.service.impl.server;

import com.calbeto.adk.player.di.SelectorParserProvider;
import com.calbeto.pdk.renderer.ISelectorParser;
import com.calbeto.pdk.renderer.parsers.IPlaylistParser;
import com.calbeto.pdk.renderer.parsers.SmilPlaylistParser;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.smil.service.api.shared.SMILService;
import com.calbeto.pdk.smil.service.api.shared.SMILServiceValue;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.text.ParseException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmilServiceServerImplTest {

    /**
     * Two clips in one seq. The first is an ad whose relative src resolves against the meta base.
     * The second is a feature with an absolute src, clipBegin 5000 and dur 60000, plus one param
     * that becomes a moreInfo entry.
     */
    private static final String TWO_CLIPS = "<smil xmlns=\"http://www.w3.org/2005/SMIL21/Language\">"
            + "<head><meta name=\"base\" content=\"/media/\"/></head>"
            + "<body><seq>"
            + "<video src=\"ad.mp4\" title=\"Ad\" dur=\"15000ms\" guid=\"ad-1\" isAd=\"true\"/>"
            + "<video src=\"http://cdn.invalid/main.mp4\" title=\"Feature\" abstract=\"A film\" dur=\"60000\" clipBegin=\"5000\" guid=\"g1\">"
            + "<param name=\"rating\" value=\"PG\"/></video>"
            + "</seq></body></smil>";

    private HttpServer server;
    private SMILService service;
    /**
     * The callback fills this from whatever thread the service answers on. Its blocking poll lets
     * the test thread wait with a timeout instead of reading shared fields.
     */
    private final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<Object>();
    /**
     * Each outcome kind is stored as a different kind of object so tests can tell them apart: the
     * value itself on success, the Throwable on failure, and the literal "cancelled" on
     * cancellation.
     */
    private final SMILService.Callback callback = new SMILService.Callback() {
        @Override
        public void onSuccess(SMILServiceValue value) {
            outcomes.add(value);
        }

        @Override
        public void onFailure(Throwable error) {
            outcomes.add(error);
        }

        @Override
        public void onCancelled(SMILServiceValue value) {
            outcomes.add("cancelled");
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, so parallel runs never collide. serve() reads the
        // real port back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // As the player joins it: the parser comes from SelectorParserProvider with no extension bound.
        service = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(IPlaylistParser.class).to(SmilPlaylistParser.class);
                bind(ISelectorParser.class).toProvider(SelectorParserProvider.class);
            }
        }).getInstance(SmilServiceServerImpl.class);
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once without waiting for exchanges still open. destroy is
        // reached through the implementation type.
        server.stop(0);
        ((SmilServiceServerImpl) service).destroy();
    }

    /**
     * Answers every request at path with the given status and UTF-8 body, optionally holding the
     * reply until gate opens. It returns the full loopback URL with the ?format=SMIL query, which
     * is the URL the service is handed.
     */
    private URL serve(final String path, final int status, final String body, final CountDownLatch gate) throws Exception {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (gate != null) {
                        // Holding the reply lets the cancel test call cancel() while the fetch is
                        // still in flight. The await result is ignored, so a gate that is never
                        // counted down only delays the reply by 5 seconds.
                        gate.await(5, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // handle may only throw IOException, so the interrupt is wrapped in one.
                    throw new IOException(e);
                }
                byte[] bytes = body.getBytes("UTF-8");
                // Passing the exact byte count sends a fixed-length body. Closing the body stream
                // completes the exchange.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path + "?format=SMIL");
    }

    private Object next() throws InterruptedException {
        // If nothing arrives within 10 seconds this returns null, so the caller's cast or
        // instanceof check fails the test instead of hanging it.
        return outcomes.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void servedSmilWithAnAdBecomesPlaylistOfMatchingClips() throws Exception {
        URL release = serve("/s/release", 200, TWO_CLIPS, null);

        service.get(release, callback);

        SMILServiceValue value = (SMILServiceValue) next();
        assertEquals(release, value.getReleaseURI());
        Playlist playlist = value.getPlaylist();
        // Clips and base clips line up one to one. Each clip points at the base clip with the same
        // index, and both indexes count from 0 in document order.
        assertEquals(2, playlist.getClips().size());
        assertEquals(2, playlist.getBaseClips().size());
        for (int i = 0; i < 2; i++) {
            assertSame(playlist.getBaseClips().get(i), playlist.getClips().get(i).getBaseClip());
            assertEquals(i, playlist.getBaseClips().get(i).getSmilIndex());
            assertEquals(i, playlist.getClips().get(i).getClipIndex());
        }
        // The meta base /media/ is resolved against the host and port of the release URL. So
        // ad.mp4 becomes an absolute loopback URL, while the feature's absolute src is kept as
        // written.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/";
        assertTrue(playlist.getClips().get(0).isAd());
        assertEquals(base + "ad.mp4", playlist.getClips().get(0).getURL());
        assertEquals(base + "ad.mp4", playlist.getBaseClips().get(0).getURL());
        assertEquals(15000, playlist.getClips().get(0).getLength());
        assertFalse(playlist.getClips().get(1).isAd());
        assertEquals("http://cdn.invalid/main.mp4", playlist.getClips().get(1).getURL());
        assertEquals("g1", playlist.getBaseClips().get(1).getGuid());
        assertEquals("PG", playlist.getBaseClips().get(1).getMoreInfo().get("rating"));
        // With clipBegin 5000 and dur 60000, the end time is 60000 rather than 5000 + 60000. The
        // length is therefore 60000 - 5000 = 55000.
        assertEquals(5000, playlist.getClips().get(1).getStartTime());
        assertEquals(60000, playlist.getClips().get(1).getEndTime());
        assertEquals(55000, playlist.getClips().get(1).getLength());
    }

    @Test
    public void withoutMetaBaseRelativeSourcesResolveAgainstTheReleaseUrlAndGuidsMayRepeat() throws Exception {
        URL release = serve("/s/noBase", 200, "<smil><body><seq>"
                + "<ref src=\"a.m3u8\" guid=\"g\" dur=\"1000\"/><ref src=\"a.m3u8\" guid=\"g\" dur=\"1000\"/>"
                + "</seq></body></smil>", null);

        service.get(release, callback);

        Playlist playlist = ((SMILServiceValue) next()).getPlaylist();
        // With no meta base, a.m3u8 resolves against the release URL itself: /s/noBase gives
        // /s/a.m3u8, with the query dropped.
        String expected = "http://127.0.0.1:" + server.getAddress().getPort() + "/s/a.m3u8";
        assertEquals(2, playlist.getBaseClips().size());
        assertEquals(expected, playlist.getBaseClips().get(1).getURL());
        assertEquals(expected, playlist.getClips().get(1).getURL());
        // Both refs carry guid g, yet the two base clips must still get distinct ids.
        assertFalse(playlist.getBaseClips().get(0).getId().equals(playlist.getBaseClips().get(1).getId()));
    }

    @Test
    public void httpErrorAndRefusedConnectionReachOnFailureWithTheCause() throws Exception {
        service.get(serve("/s/missing", 404, "not here", null), callback);
        assertTrue(next() instanceof IOException);

        // Binding a socket and closing it again leaves a loopback port with nothing listening, so
        // the fetch meets a refused connection.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        service.get(new URL("http://127.0.0.1:" + closed.getLocalPort() + "/s/release"), callback);
        assertTrue(next() instanceof IOException);
    }

    @Test
    public void documentsNotOfTheAcceptedFormReachOnFailure() throws Exception {
        // In order: a non-SMIL root, a video element left unclosed, a dur written as 1.5s, and an
        // empty seq. Each is served with status 200, so only the body can cause the
        // ParseException.
        String[] documents = {
                "<html><body>Not found</body></html>",
                "<smil><body><seq><video src=\"a.mp4\"></seq></body></smil>",
                "<smil><body><seq><video src=\"a.mp4\" dur=\"1.5s\"/></seq></body></smil>",
                "<smil><body><seq/></body></smil>",
        };
        for (int i = 0; i < documents.length; i++) {
            service.get(serve("/s/bad" + i, 200, documents[i], null), callback);
            // The document text is the assertion message, so a failure shows which body was
            // accepted.
            assertTrue(documents[i], next() instanceof ParseException);
        }
    }

    @Test
    public void cancelEndsInOnCancelledAndNoLateSuccess() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The gated handler holds its reply until after cancel() has returned, so the cancellation
        // always lands during the fetch.
        SMILService.CallbackRegistration registration = service.get(serve("/s/slow", 200, TWO_CLIPS, gate), callback);

        registration.cancel();
        gate.countDown();

        assertEquals("cancelled", next());
        // The extra second checks that the reply released by countDown above produces no second
        // outcome.
        assertNull(outcomes.poll(1, TimeUnit.SECONDS));
    }
}
