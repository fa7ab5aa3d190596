/*
 * Gives every advertiser two handler lists, one for ad playback states and one for ad errors.
 * Callers register through addEventListener and addErrorListener, and subclasses fire the
 * protected lists directly.
 */
package com.calbeto.pdk.ads.impl.core;

import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdErrorException;
import com.calbeto.pdk.ads.api.AdPlaybackState;
import com.calbeto.pdk.ads.api.AdvertiserImplementation;

/**
 * Base of advertisers: keeps the ad event and ad error listeners, which subclasses fire.
 */
public abstract class AdvertiserImplementationAbstract implements AdvertiserImplementation {

    /**
     * Subclasses fire ValueChangeEvents on this list. Handlers run on the firing thread, and a
     * handler that throws is logged without stopping the rest.
     */
    protected final HasValueChangeHandlers<AdPlaybackState> adPlaybackStateHasValueChangeHandlers = new HasValueChangeHandlersTrait<AdPlaybackState>();
    protected final HasValueChangeHandlers<AdErrorException> adErrorExceptionHasValueChangeHandlers = new HasValueChangeHandlersTrait<AdErrorException>();

    @Override
    public HandlerRegistration addEventListener(final ValueChangeHandler<AdPlaybackState> eventHandler) {
        // The returned registration removes only this one addition, even when the same handler was
        // added more than once.
        return adPlaybackStateHasValueChangeHandlers.addValueChangeHandler(eventHandler);
    }

    @Override
    public HandlerRegistration addErrorListener(final ValueChangeHandler<AdErrorException> errorHandler) {
        return adErrorExceptionHasValueChangeHandlers.addValueChangeHandler(errorHandler);
    }
}
