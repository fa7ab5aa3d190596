/*
 * Meets the advertiser contract while doing nothing. It claims no clip as an ad, has no playback
 * view, preloads nothing, ignores playlists and parent views, and never fires its inherited
 * listeners. Both control getters return the same MediaPlayerControlTestImpl instance.
 */
package com.calbeto.pdk.ads.qa;

import android.widget.FrameLayout;
import android.widget.MediaController;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.pdk.ads.api.AdMediaPlayerControl;
import com.calbeto.pdk.ads.impl.core.AdvertiserImplementationAbstract;
import com.calbeto.pdk.ads.qa.lifecycle.NoOpLifecycle;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

/**
 * An advertiser that takes no clip, preloads nothing and fires nothing.
 */
public class AdvertiserImplementationNoOp extends AdvertiserImplementationAbstract {

    private final MediaPlayerControlTestImpl adMediaPlayerControl = new MediaPlayerControlTestImpl();

    @Override
    public boolean isAdClip(final Clip clip) {
        return false;
    }

    @Override
    public boolean hasPlaybackView() {
        return false;
    }

    @Override
    public boolean preloadPod(final Clip clip) {
        return false;
    }

    @Override
    public void prepareAds(final Playlist playlist) {
    }

    @Override
    public String getId() {
        // The fully qualified class name serves as the id, so every instance of this class reports
        // the same id.
        return getClass().getName();
    }

    @Override
    public AdMediaPlayerControl asAdMediaPlayerControl() {
        return adMediaPlayerControl;
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return adMediaPlayerControl;
    }

    @Override
    public void setParentView(final FrameLayout parentView) {
    }

    @Override
    public Lifecycle getLifecycle() {
        // Returns a new NoOpLifecycle on every call rather than one kept instance.
        return new NoOpLifecycle();
    }
}
