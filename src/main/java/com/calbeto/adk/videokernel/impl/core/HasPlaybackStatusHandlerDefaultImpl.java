/*
 * Holds seven independent handler lists, six for kinds of playback status and one for posted
 * Runnables, and hands each out through its getter. Nothing here fires events: whoever holds a
 * list calls fireEvent on it, and the handlers run on that caller's thread in the order they were
 * added. Each list is a HasValueChangeHandlersTrait, so handlers may be added or removed from
 * other threads while an event fires.
 */
package com.calbeto.adk.videokernel.impl.core;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackBufferingUpdate;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackError;
import com.calbeto.pdk.playback.api.data.PlaybackInfo;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.pdk.playback.api.data.PlaybackSeekComplete;

/**
 * One handler list per kind of playback status; events fire on the caller's thread.
 */
public class HasPlaybackStatusHandlerDefaultImpl implements HasPlaybackStatusHandler {
    /**
     * Each getter returns the same instance every time, so a handler added through a getter is
     * reached by any later fireEvent on that same list.
     */
    private final HasValueChangeHandlers<PlaybackError> onErrorHandler = new HasValueChangeHandlersTrait<PlaybackError>();
    private final HasValueChangeHandlers<PlaybackPrepared> onPreparedHandler = new HasValueChangeHandlersTrait<PlaybackPrepared>();
    private final HasValueChangeHandlers<PlaybackCompletion> onCompletionHandler = new HasValueChangeHandlersTrait<PlaybackCompletion>();
    private final HasValueChangeHandlers<PlaybackBufferingUpdate> onBufferingUpdateHandler = new HasValueChangeHandlersTrait<PlaybackBufferingUpdate>();
    private final HasValueChangeHandlers<PlaybackSeekComplete> onSeekCompleteHandler = new HasValueChangeHandlersTrait<PlaybackSeekComplete>();
    private final HasValueChangeHandlers<PlaybackInfo> onInfoHandler = new HasValueChangeHandlersTrait<PlaybackInfo>();
    /**
     * Nothing here runs these Runnables; they only reach handlers as the values of
     * ValueChangeEvents.
     */
    private final HasValueChangeHandlers<Runnable> postedRunnableHandler = new HasValueChangeHandlersTrait<Runnable>();

    public HasPlaybackStatusHandlerDefaultImpl() {
    }

    @Override
    public HasValueChangeHandlers<PlaybackError> getOnErrorHandler() {
        return onErrorHandler;
    }

    @Override
    public HasValueChangeHandlers<PlaybackPrepared> getOnPreparedHandler() {
        return onPreparedHandler;
    }

    @Override
    public HasValueChangeHandlers<PlaybackCompletion> getOnCompletionHandler() {
        return onCompletionHandler;
    }

    @Override
    public HasValueChangeHandlers<PlaybackBufferingUpdate> getOnBufferingUpdateHandler() {
        return onBufferingUpdateHandler;
    }

    @Override
    public HasValueChangeHandlers<PlaybackSeekComplete> getOnSeekCompleteHandler() {
        return onSeekCompleteHandler;
    }

    @Override
    public HasValueChangeHandlers<PlaybackInfo> getOnInfoHandler() {
        return onInfoHandler;
    }

    @Override
    public HasValueChangeHandlers<Runnable> getPostedRunnableHandler() {
        return postedRunnableHandler;
    }
}
