/*
 * Tests the release state's set-release flow with the real SMIL fetch service and a loopback
 * server, while playback control and overlays are no-op stubs. setRelease submits
 * REQUEST_SET_RELEASE on the player thread. Each served SMIL holds one video whose src tells the
 * releases apart. The PLAYING status and the load call are written as strings into one queue, so
 * tests can check both their order and their release. Every server handler first waits on a latch,
 * which lets a test keep one fetch open while it issues another request.
 */
package com.calbeto.pdk.state.impl.shared;

import com.calbeto.adk.player.di.SelectorParserProvider;
import com.calbeto.adk.player.thread.impl.HasPlayerThreadDefaultImpl;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.player.impl.shared.ReleaseWarmerDefaultImpl;
import com.calbeto.pdk.renderer.ISelectorParser;
import com.calbeto.pdk.renderer.parsers.IPlaylistParser;
import com.calbeto.pdk.renderer.parsers.SmilPlaylistParser;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.smil.service.impl.server.SmilServiceServerImpl;
import com.calbeto.pdk.state.api.ControlPlayback;
import com.calbeto.pdk.state.api.OverlayHider;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateData;
import com.calbeto.pdk.state.api.ReleaseStateStatus;
import com.calbeto.service.json.impl.JSONServiceDefaultImpl;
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
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PlayerStateDefaultImplTest {

    private HttpServer server;
    private SmilServiceServerImpl smilService;
    /**
     * One player thread is shared by the release state and setRelease. tearDown destroys it.
     */
    private final HasPlayerThreadDefaultImpl hasPlayerThread = new HasPlayerThreadDefaultImpl();
    /** What the release state tells and hands on, in order. */
    private final BlockingQueue<String> steps = new LinkedBlockingQueue<String>();
    private ReleaseState releaseState;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        smilService = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(IPlaylistParser.class).to(SmilPlaylistParser.class);
                bind(ISelectorParser.class).toProvider(SelectorParserProvider.class);
            }
        }).getInstance(SmilServiceServerImpl.class);
        // Only load records anything. It writes the first base clip's URL as "load <url>", which
        // the tests expect right after the PLAYING status.
        releaseState = new PlayerStateDefaultImpl(new ControlPlayback() {
            @Override
            public void load(Playlist playlist) {
                steps.add("load " + playlist.getBaseClips().get(0).getURL());
            }

            @Override
            public void pause(boolean pause) {
            }

            @Override
            public void stopPlayback() {
            }
        }, new OverlayHider() {
            @Override
            public void showOverlay() {
            }

            @Override
            public void hideOverlay() {
            }

            @Override
            public void showWarming(URL thumbnailURI) {
            }

            @Override
            public void hideWarming() {
            }
        }, new ReleaseWarmerDefaultImpl(), new JSONServiceDefaultImpl(), smilService, hasPlayerThread);
        releaseState.getReleaseStateStatusHandler().addValueChangeHandler(new ValueChangeHandler<ReleaseStateStatus>() {
            @Override
            public void onValueChange(ValueChangeEvent<ReleaseStateStatus> event) {
                // The first base clip's URL identifies which release the status is about.
                steps.add(event.getValue().getState() + " " + event.getValue().getPlaylist().getBaseClips().get(0).getURL());
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        smilService.destroy();
        hasPlayerThread.getPlayerThread().getLifecycle().destroy();
    }

    /**
     * gate must not be null. A latch created with count 0 makes the handler answer at once.
     */
    private URL serveSmil(final String path, final String media, final CountDownLatch gate) throws Exception {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // Blocks for up to 10 seconds. The result is ignored, so the reply is sent
                    // either way.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                byte[] bytes = ("<smil><body><seq><video src=\"" + media + "\" dur=\"60000ms\" guid=\"g\"/></seq></body></smil>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path + "?format=SMIL");
    }

    private void setRelease(final URL url) {
        // Submitted so that input runs on the player thread handed to the release state, not on
        // the test thread.
        hasPlayerThread.getPlayerThread().asExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                ReleaseStateData data = new ReleaseStateData();
                data.setReleaseURI(url);
                // Both the release URI and the original release URI are set to the same URL.
                data.setOriginalReleaseURI(url);
                releaseState.input(ReleaseState.Action.REQUEST_SET_RELEASE, data);
            }
        });
    }

    @Test
    public void servedSmilIsAnnouncedThenHandedToPlayback() throws Exception {
        setRelease(serveSmil("/one", "http://127.0.0.1/one.mp4", new CountDownLatch(0)));

        // PLAYING must come before load: the status is announced first, then the playlist is
        // handed to playback.
        assertEquals("PLAYING http://127.0.0.1/one.mp4", steps.poll(10, TimeUnit.SECONDS));
        assertEquals("load http://127.0.0.1/one.mp4", steps.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void secondSetReleaseDuringTheFetchCancelsTheFirst() throws Exception {
        CountDownLatch firstGate = new CountDownLatch(1);
        setRelease(serveSmil("/first", "http://127.0.0.1/first.mp4", firstGate));
        Thread.sleep(300); // the first fetch is waiting on the server
        // The second request arrives while the first fetch is still held. The first is released
        // only afterwards, so its answer comes in last.
        setRelease(serveSmil("/second", "http://127.0.0.1/second.mp4", new CountDownLatch(0)));
        firstGate.countDown();

        assertEquals("PLAYING http://127.0.0.1/second.mp4", steps.poll(10, TimeUnit.SECONDS));
        assertEquals("load http://127.0.0.1/second.mp4", steps.poll(10, TimeUnit.SECONDS));
        // the first answer arrives late and changes nothing
        assertNull(steps.poll(1, TimeUnit.SECONDS));
    }
}
