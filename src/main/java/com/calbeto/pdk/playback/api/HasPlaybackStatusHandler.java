/*
 * Gathers the event sources for a player's status behind one interface. Each getter exposes its
 * own HasValueChangeHandlers, typed by the value that kind of event carries, so listeners
 * subscribe per event kind.
 */
package com.calbeto.pdk.playback.api;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.pdk.playback.api.data.PlaybackBufferingUpdate;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackError;
import com.calbeto.pdk.playback.api.data.PlaybackInfo;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.pdk.playback.api.data.PlaybackSeekComplete;

public interface HasPlaybackStatusHandler {
    public HasValueChangeHandlers<PlaybackError> getOnErrorHandler();

    public HasValueChangeHandlers<PlaybackPrepared> getOnPreparedHandler();

    public HasValueChangeHandlers<PlaybackCompletion> getOnCompletionHandler();

    public HasValueChangeHandlers<PlaybackBufferingUpdate> getOnBufferingUpdateHandler();

    public HasValueChangeHandlers<PlaybackSeekComplete> getOnSeekCompleteHandler();

    public HasValueChangeHandlers<PlaybackInfo> getOnInfoHandler();

    /**
     * Uses the same handler type with a Runnable as the event value instead of a status data
     * class.
     */
    public HasValueChangeHandlers<Runnable> getPostedRunnableHandler();
}
