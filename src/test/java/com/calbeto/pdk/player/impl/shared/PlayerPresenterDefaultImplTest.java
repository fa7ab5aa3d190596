/*
 * Runs the player presenter end to end against a local HTTP server that serves a poster image and
 * a release answering in JSON or SMIL by its format query. The presenter loads the release on the
 * player thread. The test drains Robolectric's main looper until the poster view and a visible
 * play overlay appear, presses Play, and waits for the stub playback manager to receive the
 * playlist while the overlay goes away. The server, SMIL service and player thread are created per
 * test and released in tearDown.
 */
package com.calbeto.pdk.player.impl.shared;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calbeto.adk.player.di.SelectorParserProvider;
import com.calbeto.adk.player.thread.impl.HasPlayerThreadDefaultImpl;
import com.calbeto.pdk.error.impl.HasPlayerExceptionListenerDefaultImpl;
import com.calbeto.pdk.player.api.shared.PlaybackManager;
import com.calbeto.pdk.renderer.ISelectorParser;
import com.calbeto.pdk.renderer.parsers.IPlaylistParser;
import com.calbeto.pdk.renderer.parsers.SmilPlaylistParser;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.smil.service.impl.server.SmilServiceServerImpl;
import com.calbeto.pdk.state.impl.android.ControlPlaybackAndroidImpl;
import com.calbeto.pdk.state.impl.android.OverlayHiderAndroidImpl;
import com.calbeto.pdk.state.impl.shared.PlayerStateDefaultImpl;
import com.calbeto.pdk.warming.view.impl.android.PlayOverlayViewAndroidImpl;
import com.calbeto.pdk.warming.view.impl.android.WarmingImageViewAndroidImpl;
import com.calbeto.pdk.warming.view.impl.shared.WarmingOverlayViewDefaultImpl;
import com.calbeto.service.json.impl.JSONServiceDefaultImpl;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerPresenterDefaultImplTest {

    private HttpServer server;
    private SmilServiceServerImpl smilService;
    private final HasPlayerThreadDefaultImpl hasPlayerThread = new HasPlayerThreadDefaultImpl();

    @After
    public void tearDown() {
        // Stops the server with no grace delay, then shuts down the SMIL service and the player
        // thread so none outlives the test.
        server.stop(0);
        smilService.destroy();
        hasPlayerThread.getPlayerThread().getLifecycle().destroy();
    }

    /**
     * Answers every request on the path with status 200, the given content type and the fixed
     * body. The length goes in the headers before the body is written, and closing the stream ends
     * the exchange.
     */
    private void serve(final String path, final String type, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    /**
     * Polls for up to 10 s. Each pass idles the main looper so work posted to it runs, then sleeps
     * 20 ms so the server and player thread can progress. If the deadline passes first, the final
     * assert fails.
     */
    private static void idleUntil(final Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.met() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.met());
    }

    private interface Condition {
        boolean met();
    }

    @Test
    public void loadedReleaseShowsPosterAndPlaysOnPress() throws Exception {
        // Port 0 binds a free port on the loopback address, and the real port is read back to
        // build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 16x9 image encoded as PNG gives the poster URL real image data to decode.
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", png);
        serve("/poster.png", "image/png", png.toByteArray());
        server.createContext("/release", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // the same release answers in JSON or in SMIL, by the format asked for
                boolean json = exchange.getRequestURI().getQuery().contains("format=json");
                // The JSON answer carries only the poster address, and the SMIL answer is one 60 s
                // video with a guid.
                byte[] body = (json ? "{\"defaultThumbnailUrl\":\"" + base + "/poster.png\"}"
                        : "<smil><body><seq><video src=\"" + base + "/feature.mp4\" dur=\"60000ms\" guid=\"g\"/></seq></body></smil>").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });

        // The injector binds the playlist parser to the SMIL parser and the selector parser to its
        // provider, then builds the SMIL service.
        smilService = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(IPlaylistParser.class).to(SmilPlaylistParser.class);
                bind(ISelectorParser.class).toProvider(SelectorParserProvider.class);
            }
        }).getInstance(SmilServiceServerImpl.class);
        // Collects each playlist the presenter passes to play; the stub's other playback calls do
        // nothing.
        final BlockingQueue<Playlist> played = new LinkedBlockingQueue<Playlist>();
        PlaybackManager playbackManager = new PlaybackManager() {
            @Override
            public void play(Playlist playlist) {
                played.add(playlist);
            }

            @Override
            public void pause(boolean paused) {
            }

            @Override
            public void stopPlayback() {
            }

            @Override
            public void setUseNativeControls(boolean useNativeControls) {
            }

            @Override
            public boolean getUseNativeControls() {
                return false;
            }
        };
        // The warming image view and the play overlay view are both built on this layout, which
        // the waits below inspect by child index.
        final FrameLayout playerView = new FrameLayout(RuntimeEnvironment.getApplication());
        PlayOverlayViewAndroidImpl playOverlayView = new PlayOverlayViewAndroidImpl(playerView);
        OverlayHiderAndroidImpl overlayHider = new OverlayHiderAndroidImpl(new WarmingOverlayViewDefaultImpl(
                new WarmingImageViewAndroidImpl(playerView), playOverlayView, playOverlayView));
        PlayerStateDefaultImpl releaseState = new PlayerStateDefaultImpl(new ControlPlaybackAndroidImpl(playbackManager),
                overlayHider, new ReleaseWarmerDefaultImpl(), new JSONServiceDefaultImpl(), smilService, hasPlayerThread);
        final PlayerPresenterDefaultImpl presenter = new PlayerPresenterDefaultImpl(releaseState, playbackManager,
                playOverlayView, hasPlayerThread, new HasPlayerExceptionListenerDefaultImpl());

        // The release is first requested with format=script, and the final assertion shows the
        // form used for playback.
        final URL release = new URL(base + "/release?format=script");
        // Loading is submitted to the player thread instead of running on the test thread.
        hasPlayerThread.getPlayerThread().asExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                presenter.loadReleaseUrl(release);
            }
        });

        idleUntil(new Condition() {
            @Override
            public boolean met() {
                // Two children: the poster ImageView with a decoded drawable, and the visible
                // overlay.
                return playerView.getChildCount() == 2
                        && ((ImageView) playerView.getChildAt(0)).getDrawable() != null
                        && playerView.getChildAt(1).getVisibility() == View.VISIBLE;
            }
        });
        final View overlay = playerView.getChildAt(1);
        // The Play button is the overlay's first child.
        final Button play = (Button) ((FrameLayout) overlay).getChildAt(0);
        assertEquals("Play", play.getText().toString());
        // Nothing is played before the button is pressed.
        assertTrue(played.isEmpty());

        play.performClick();

        idleUntil(new Condition() {
            @Override
            public boolean met() {
                // Pressing Play must both hand a playlist to the manager and hide the overlay with
                // GONE.
                return !played.isEmpty() && overlay.getVisibility() == View.GONE;
            }
        });
        // The clip URL is the feature address from the SMIL body.
        assertEquals(base + "/feature.mp4", played.peek().getBaseClips().get(0).getURL());
        // the warmed release is fetched in its SMIL form
        assertEquals(base + "/release?format=SMIL&embedded=true&tracking=true", played.peek().getReleaseURL());
    }
}
