/*
 * Emits a MediaSeekEvent with start and end TimeInfo for each customer seek that the player later
 * reports as complete. Four listeners, all stored in handlerRegistrations, share the object's
 * fields. Release status changes set currentPlaylist, and chapter seeks set currentClip. Customer
 * media requests track paused and, on SEEK, set seekRequested and capture the start time. The
 * seek-complete listener then uses all of these to build the end time and fire the event. Until
 * the release and chapter listeners have run, currentPlaylist and currentClip are null.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.data.MediaSeekEvent;
import com.calbeto.adk.player.event.dispatcher.api.SeekCompletedDispatcher;
import com.calbeto.adk.videokernel.impl.android.ntv.util.TimeInfoUtil;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.chapters.api.ContentMonitor;
import com.calbeto.pdk.chapters.api.data.ChapterChange;
import com.calbeto.pdk.eventbus.api.CanFireEvents;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackSeekComplete;
import com.calbeto.pdk.playback.api.metrics.HasPlaybackMetrics;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.smil.api.shared.data.SeekInfo;
import com.calbeto.pdk.smil.api.shared.data.TimeInfo;
import com.calbeto.pdk.state.api.CustomerMediaControllerRequest;
import com.calbeto.pdk.state.api.MediaPlayerControlProxy;
import com.calbeto.pdk.state.api.ReleaseState;
import com.calbeto.pdk.state.api.ReleaseStateStatus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class SeekCompletedDispatcherDefaultImpl implements SeekCompletedDispatcher, Lifecycle {

    /**
     * Holds every listener registration in the order it was added, so destroy can detach them all.
     */
    private final List<HandlerRegistration> handlerRegistrations = new ArrayList<HandlerRegistration>();
    /**
     * Time snapshot taken when the last SEEK request arrived; it stays until the next SEEK
     * overwrites it.
     */
    private TimeInfo start;
    /**
     * Clip most recently resolved from a chapter seek; it is reported in the event as the clip at
     * completion time.
     */
    private Clip currentClip;
    private Playlist currentPlaylist;
    private final BaseClipToClipCopier baseClipToClipCopier = new BaseClipToClipCopier();
    /**
     * Gates completions so that each SEEK request yields at most one MediaSeekEvent.
     */
    private boolean seekRequested = false;
    /**
     * Set by PAUSE, cleared by START; other request types leave it unchanged.
     */
    private boolean paused = false;

    @Inject
    public SeekCompletedDispatcherDefaultImpl(HasPlaybackStatusHandler hasPlaybackStatusHandler,
                                              @Named("CanFireCustomerEvents") final CanFireEvents canFireCustomerEvents,
                                              final ContentMonitor chapterMonitor,
                                              final ReleaseState releaseState,
                                              MediaPlayerControlProxy mediaPlayerControlProxy,
                                              @Named("playerStatePlaybackMetrics") final HasPlaybackMetrics playerStatePlaybackMetrics,
                                              @Named("videoKernelPlaybackMetrics") final HasPlaybackMetrics videoKernelPlaybackMetrics) {
        handlerRegistrations.add(hasPlaybackStatusHandler
                .getOnSeekCompleteHandler()
                .addValueChangeHandler(new ValueChangeHandler<PlaybackSeekComplete>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<PlaybackSeekComplete> playbackSeekCompleteValueChangeEvent) {
                        // A native completion while paused passes this check. A native completion
                        // while playing returns early without clearing seekRequested, so a later
                        // non-native completion can still fire the event.
                        if (playbackSeekCompleteValueChangeEvent.getValue().isFromNative() && !paused) {
                            // seek completes reported by the native player while not paused are ignored
                            paused = false;
                            return;
                        }
                        // Drops completions that have no pending request. Clearing the flag here
                        // means a second completion for the same seek fires nothing.
                        if (!seekRequested) {
                            return;

                        } else {
                            seekRequested = false;
                        }
                        // The end time is built exactly like the start time, from the player-state
                        // playback position, so the two values in the event are comparable.
                        TimeInfoUtil timeInfoUtil = new TimeInfoUtil(
                                playerStatePlaybackMetrics,
                                MediaPlayingDispatcherDefaultImpl.State.PLAYING_CONTENT,
                                videoKernelPlaybackMetrics,
                                currentClip,
                                currentPlaylist,
                                playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition());

                        final TimeInfo end = timeInfoUtil.getTimeInfo();
                        // Pairs the start captured at request time with the end computed now.
                        // currentClip may have changed between the two if a chapter seek arrived
                        // meanwhile.
                        canFireCustomerEvents.fireEvent(new MediaSeekEvent(new SeekInfo(start,
                                end,
                                currentClip)));
                    }
                }));

        handlerRegistrations.add(chapterMonitor.getSeekHandler()
                .addValueChangeHandler(new ValueChangeHandler<ChapterChange>() {
            @Override
            public void onValueChange(ValueChangeEvent<ChapterChange> chapterChangeValueChangeEvent) {

                //this event is always relative to the entire playlist not the current clip
                //so we have to find the current clip - and make it the current clip
                int clipIndex = chapterChangeValueChangeEvent.getValue().getContent().getSmilIndex();
                // The smil index is resolved against the latest playlist by the copier, so this
                // depends on the release listener having already set currentPlaylist.
                currentClip = baseClipToClipCopier.asClip(currentPlaylist, clipIndex);

            }
        }));

        handlerRegistrations.add(releaseState.getReleaseStateStatusHandler()
                .addValueChangeHandler(new ValueChangeHandler<ReleaseStateStatus>() {
            @Override
            public void onValueChange(ValueChangeEvent<ReleaseStateStatus> releaseStateStatusValueChangeEvent) {
                // Every release status change replaces the playlist, whatever its state.
                currentPlaylist = releaseStateStatusValueChangeEvent.getValue().getPlaylist();

            }
        }));

        handlerRegistrations.add(mediaPlayerControlProxy.getCustomerMediaControllerRequestHandler()
                .addValueChangeHandler(new ValueChangeHandler<CustomerMediaControllerRequest>() {
            @Override
            public void onValueChange(ValueChangeEvent<CustomerMediaControllerRequest> customerMediaControllerRequestValueChangeEvent) {
                // These three independent checks each test a distinct type, so one request changes
                // at most one of the flags; other types change nothing.
                if (customerMediaControllerRequestValueChangeEvent.getValue().getType() == CustomerMediaControllerRequest.Type.PAUSE) {
                    paused = true;

                }
                if (customerMediaControllerRequestValueChangeEvent.getValue().getType() == CustomerMediaControllerRequest.Type.START) {
                    paused = false;
                }
                if (customerMediaControllerRequestValueChangeEvent.getValue().getType() == CustomerMediaControllerRequest.Type.SEEK) {
                    // Marks the seek as pending before the start time is captured, so the next
                    // accepted completion is matched to this request.
                    seekRequested = true;

                    TimeInfoUtil timeInfoUtil = new TimeInfoUtil(
                            playerStatePlaybackMetrics,
                            MediaPlayingDispatcherDefaultImpl.State.PLAYING_CONTENT,
                            videoKernelPlaybackMetrics,
                            currentClip,
                            currentPlaylist,
                            playerStatePlaybackMetrics.getPlaybackMetrics().getCurrentPosition());

                    // Captured before the player moves, so it records the position the seek leaves
                    // from.
                    start = timeInfoUtil.getTimeInfo();
                }
            }
        }));

    }

    @Override
    public Lifecycle getLifecycle() {
        return this;
    }

    @Override
    public void destroy() {
        // Removes entries from the front and detaches each one until the list is empty, so a
        // second destroy call does nothing.
        while (!handlerRegistrations.isEmpty()) {
            handlerRegistrations.remove(0).removeHandler();
        }
    }
}
