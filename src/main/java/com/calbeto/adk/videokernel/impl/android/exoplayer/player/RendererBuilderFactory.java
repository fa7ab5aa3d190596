/*
 * Chooses how a stream is rendered. A recognised mime type (MP4, HLS playlist or DASH manifest,
 * matched case-insensitively) decides first. Otherwise the URL's extension decides, and anything
 * else falls back to the extractor-based MP4 builder. Every builder gets the context and a user
 * agent built from it, and only the DASH builder also gets a DRM service wrapper.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.util.Util;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.ExoDrmServiceWrapper;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.drm.HasDrmService;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.renderer.ExtractorRendererBuilder;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.renderer.HlsRendererBuilder;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.renderer.dash.DashRendererBuilder;
import com.calbeto.util.log.debug.Debug;

public class RendererBuilderFactory {
    private Context context;
    private final HasDrmService hasDrmService;

    public RendererBuilderFactory(Context context, HasDrmService hasDrmService) {
        this.context = context;
        this.hasDrmService = hasDrmService;
    }

    /**
     * Example: mimeType "Application/Dash+XML" picks DASH whatever the URL is. With mimeType
     * "text/plain" and url "clip.M3U8", the type matches nothing, so the extension check picks
     * HLS. A null or unrecognised mime type falls through to the URL checks, where a null url
     * throws.
     */
    public DemoPlayer.RendererBuilder makeRenderer(String url, String mimeType, boolean enableAudio) {
        // Built again on each call from the context; the second argument is the application-name
        // part of the agent string.
        String userAgent = Util.getUserAgent(context, "ThePlatform ADK");

        if (mimeType != null) {
            if ("video/mp4".equals(mimeType.toLowerCase())) {
                Debug.get().log("RendererBuilderFactory, makeRenderer, choosing MP4 renderer for mimetype video/mp4");
                return getMp4Renderer(userAgent, url, enableAudio);
            } else if ("application/x-mpegurl".equals(mimeType.toLowerCase())) {
                Debug.get().log("RendererBuilderFactory, makeRenderer, choosing HLS renderer for mimetype application/x-mpegurl");
                return getHlsRenderer(userAgent, url);
            } else if ("application/dash+xml".equals(mimeType.toLowerCase())) {
                Debug.get().log("RendererBuilderFactory, makeRenderer, choosing Dash renderer for mimetype application/dash+xml");
                return getDashRenderer(userAgent, url);
            }
        }

        // The extension checks ignore case and look only at the very end of the URL, so a query
        // string after ".m3u8" or ".mpd" sends the URL to the MP4 default.
        if (url.toLowerCase().endsWith(".m3u8")) {
            Debug.get().log("RendererBuilderFactory, makeRenderer, no mimetype, choosing HLS renderer because url ends with .m3u8");
            return getHlsRenderer(userAgent, url);
        } else if (url.toLowerCase().endsWith(".mpd")) {
            Debug.get().log("RendererBuilderFactory, makeRenderer, no mimetype, choosing Dash renderer because url ends with .mpd");
            return getDashRenderer(userAgent, url);
        } else {
            Debug.get().log("RendererBuilderFactory, makeRenderer, no mimetype, defaulting to MP4");
            return getMp4Renderer(userAgent, url, enableAudio);
        }
    }

    private DemoPlayer.RendererBuilder getHlsRenderer(String userAgent, String url) {
        return new HlsRendererBuilder(context, userAgent, url);
    }

    private DemoPlayer.RendererBuilder getMp4Renderer(String userAgent, String url, boolean enableAudio) {
        return new ExtractorRendererBuilder(context, userAgent, Uri.parse(url), enableAudio);
    }

    private DemoPlayer.RendererBuilder getDashRenderer(String userAgent, String url) {
        // Each DASH renderer gets its own wrapper around the shared DRM service.
        ExoDrmServiceWrapper serviceWrapper = new ExoDrmServiceWrapper(this.hasDrmService);
        return new DashRendererBuilder(context, userAgent, url, serviceWrapper);
    }
}
