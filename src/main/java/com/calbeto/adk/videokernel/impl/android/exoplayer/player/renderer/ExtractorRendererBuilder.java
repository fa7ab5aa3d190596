/*
 * Assembles ExoPlayer track renderers for a single URI read through an extractor-based sample
 * source, then hands them to the player. One sample source is shared by the video, optional audio
 * and text renderers. It is fed by a URI data source that reports to a bandwidth meter. Building
 * finishes synchronously inside buildRenderers, so cancel has nothing to stop.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player.renderer;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.calbeto.adk.videokernel.impl.android.exoplayer.player.DemoPlayer;

/**
 * A {@link com.calbeto.adk.videokernel.impl.android.exoplayer.player.DemoPlayer.RendererBuilder} for streams that can be read using an {@link com.google.android.exoplayer.extractor.Extractor}.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * Together these cap the sample source buffer at 256 × 64 KiB = 16 MiB.
     */
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private final Context context;
    private final String userAgent;
    private final Uri uri;
    private boolean enableAudio;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri, boolean enableAudio) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.enableAudio = enableAudio;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        // Meter events are posted on the player's main handler, but with a null listener no
        // bandwidth callbacks are delivered.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
        DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
                BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
        // Arguments are no DRM session manager, clear samples played without keys, 5000 ms allowed
        // joining time, no frame release helper, the player as event listener, and a dropped-frame
        // report after every 50 dropped frames.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, null, true,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, null, player.getMainHandler(), player, 50);
        MediaCodecAudioTrackRenderer audioRenderer = null;
        // When audio is disabled the audio slot at index 1 stays null.
        if (enableAudio) {
            audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, null, true, player.getMainHandler(),
                    player, AudioCapabilities.getCapabilities(context));
        }

        // TextRenderer
        TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player, player.getMainHandler().getLooper());

        // Invoke the callback: slots are video, audio, text.
        TrackRenderer[] renderers = new TrackRenderer[4];
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = textRenderer;
        // The same bandwidth meter that the data source reports to is handed over with the
        // renderers.
        player.onRenderers(renderers, bandwidthMeter);
    }

    @Override
    public void cancel() {
        // Do nothing.
    }

}
