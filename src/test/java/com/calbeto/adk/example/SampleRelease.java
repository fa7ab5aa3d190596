/*
 * Serves a fixed set of releases from a local HTTP server and gives Robolectric's shadow media
 * player the durations of the clips those releases point to. The constructor binds the server to a
 * free port, registers the handlers and starts it, so every URL the getters build carries the
 * bound port. One handler answers all three release paths: the query picks JSON or SMIL, and the
 * path picks the clip list. Call registerMedia before playback so that the shadow player knows
 * each clip, and call stop to close the server.
 */
package com.calbeto.adk.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A sample release served from 127.0.0.1: its SMIL form (an ad clip, then two contents), its JSON
 * form (a poster) and the poster; beside it two more releases, "midroll" (an ad before, between and
 * after the two contents) and "chapters" (two chapters of one media). The clips themselves are
 * played by Robolectric's ShadowMediaPlayer, which gets their media info from
 * {@link #registerMedia()}.
 */
public class SampleRelease {
    /**
     * These durations in milliseconds feed both the SMIL dur attributes and the shadow player's
     * media info, so the playlist and the played clips agree on their lengths.
     */
    public static final int AD_MS = 1000;
    public static final int CONTENT_MS = 2000;
    public static final int CHAPTERED_MS = 2500;

    private final HttpServer server;
    private final String base;

    public SampleRelease() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
        // the real port is read back on the next line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        final HttpHandler release = new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final String query = exchange.getRequestURI().getQuery();
                // Any query containing "format=json", such as "/release?format=json", gets the
                // JSON form; a missing query or any other query gets the SMIL form.
                if (query != null && query.contains("format=json")) {
                    send(exchange, "application/json", ("{\"title\": \"Sample\", \"defaultThumbnailUrl\": \"" + base + "poster.png\"}").getBytes("UTF-8"));
                } else {
                    // The request path alone picks the clip list, so "/release", "/midroll" and
                    // "/chapters" share this handler.
                    send(exchange, "application/smil+xml", smil(exchange.getRequestURI().getPath()).getBytes("UTF-8"));
                }
            }
        };
        server.createContext("/release", release);
        server.createContext("/midroll", release);
        server.createContext("/chapters", release);
        server.createContext("/poster.png", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The poster is a blank 16 by 9 RGB image, encoded to PNG afresh on every request.
                ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", png);
                send(exchange, "image/png", png.toByteArray());
            }
        });
        // The server starts only after all contexts are registered, so no request can arrive at a
        // path that is not yet handled.
        server.start();
    }

    public URL getReleaseUrl() throws IOException {
        return getReleaseUrl("release");
    }

    public URL getReleaseUrl(final String release) throws IOException {
        return new URL(base + release);
    }

    public String getAdUrl() {
        return base + "ad.mp4";
    }

    public String getContentUrl(final int index) {
        return base + "content" + index + ".mp4";
    }

    public void registerMedia() {
        // In Robolectric's MediaInfo the first argument is the duration and the second is a
        // preparation delay, here 10 ms; the key must match the URL the player is given exactly.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getAdUrl()), new ShadowMediaPlayer.MediaInfo(AD_MS, 10));
        // Indexes 1 and 2 are the two contents and get CONTENT_MS; index 3 is the single media
        // that both chapters cut from, and it gets CHAPTERED_MS.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContentUrl(i)), new ShadowMediaPlayer.MediaInfo(i < 3 ? CONTENT_MS : CHAPTERED_MS, 10));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private String smil(final String path) {
        final String ad = "<video src=\"" + getAdUrl() + "\" dur=\"" + AD_MS + "ms\" guid=\"ad\" isAd=\"true\"/>";
        final String content1 = "<video src=\"" + getContentUrl(1) + "\" title=\"Part 1\" dur=\"" + CONTENT_MS + "ms\" guid=\"content1\"/>";
        final String content2 = "<video src=\"" + getContentUrl(2) + "\" title=\"Part 2\" dur=\"" + CONTENT_MS + "ms\" guid=\"content2\"/>";
        final String clips;
        // The midroll list plays five clips in order: ad, content1, ad, content2, ad.
        if (path.equals("/midroll")) {
            clips = ad + content1 + ad + content2 + ad;
        } else if (path.equals("/chapters")) {
            // Both chapters play content3 through clipBegin and clipEnd ranges, the first from 0
            // to 800 ms and the second from 1500 ms to the clip's end, with a gap left between
            // them.
            clips = "<video src=\"" + getContentUrl(3) + "\" clipBegin=\"0\" clipEnd=\"800ms\" guid=\"chapter1\"/>"
                    + "<video src=\"" + getContentUrl(3) + "\" clipBegin=\"1500ms\" clipEnd=\"" + CHAPTERED_MS + "\" guid=\"chapter2\"/>";
        } else {
            clips = ad + content1 + content2;
        }
        // A seq element makes the clips play one after another in the order they were
        // concatenated.
        return "<smil xmlns=\"http://www.w3.org/2005/SMIL21/Language\">"
                + "<head><meta name=\"title\" content=\"Sample\"/></head>"
                + "<body><seq>" + clips + "</seq></body></smil>";
    }

    private static void send(final HttpExchange exchange, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing the body length sets a fixed Content-Length; the headers must go out before the
        // body is written, and closing the stream ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
