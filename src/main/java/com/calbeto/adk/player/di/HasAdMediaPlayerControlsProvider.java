/*
 * Collects the media player control of each advertiser into a HasAdMediaPlayerControls, reading
 * the advertisers from the AdvertiserImplementationsContainer.
 */
package com.calbeto.adk.player.di;

import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.ads.api.HasAdMediaPlayerControl;
import com.calbeto.pdk.ads.api.HasAdMediaPlayerControls;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The advertisers' media player controls, in the advertisers' order; none for a null collection.
 */
public class HasAdMediaPlayerControlsProvider implements Provider<HasAdMediaPlayerControls> {
    private final AdvertiserImplementationsContainer advertiserImplementationsContainer;

    @Inject
    public HasAdMediaPlayerControlsProvider(AdvertiserImplementationsContainer advertiserImplementationsContainer) {
        this.advertiserImplementationsContainer = advertiserImplementationsContainer;
    }

    @Override
    public HasAdMediaPlayerControls get() {
        // The list is built when get runs, so advertisers added to the source collection later are
        // not in it.
        final Collection<HasAdMediaPlayerControl> mediaPlayerControls = new ArrayList<HasAdMediaPlayerControl>();
        // Without this check, a null collection would make addAll throw a NullPointerException;
        // with it, null gives an empty list.
        if (advertiserImplementationsContainer.getAdvertiserImplementations() != null) {
            // Each AdvertiserImplementation is added as a HasAdMediaPlayerControl; for example,
            // two advertisers give a two-element list in the collection's iteration order.
            mediaPlayerControls.addAll(advertiserImplementationsContainer.getAdvertiserImplementations());
        }

        return new HasAdMediaPlayerControls() {
            @Override
            public Collection<HasAdMediaPlayerControl> getMediaPlayerControls() {
                // Every call returns the same list object, not a copy.
                return mediaPlayerControls;
            }
        };
    }
}
