package com.calbeto.pdk.state.impl.android;

import android.widget.MediaController;

import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.chapters.api.ChapterContentBuilder;
import com.calbeto.pdk.chapters.api.ContentMonitor;
import com.calbeto.pdk.chapters.api.data.ChapterChange;
import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.playback.api.CanLoadMedia;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.MediaPlayingTimerStatus;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.HasPlaylistInfo;
import com.calbeto.pdk.state.api.PlaybackPlayer;
import com.calbeto.pdk.state.api.event.PlayerChapterChange;
import com.calbeto.pdk.state.api.event.PlayerChapterChangeData;
import com.calbeto.pdk.state.api.event.PlayerFinishChange;
import com.calbeto.pdk.state.api.event.PlayerStartChange;
import com.calbeto.util.log.debug.Debug;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Plays the contents of a playlist through the video kernel, one run of contents sharing a media
 * URL at a time, and follows the kernel's position with the content monitor. Its work runs on the
 * player thread. As HasMediaPlayerControl it offers the chaptered control, whose positions are
 * playlist positions.
 */
public class PlaybackPlayerAndroidImpl implements PlaybackPlayer, HasMediaPlayerControl {
    private final ChapterContentBuilder chapterContentBuilder;
    private final ContentMonitor contentMonitor;
    private final CanLoadMedia canLoadMedia;
    private final HasMediaPlayerControl videoKernelMediaPlayerControl;
    private final HasPlaylistInfo hasPlaylistInfo;
    private final HasPlayerThread hasPlayerThread;
    private final HasValueChangeHandlers<PlayerChapterChange> chapterChangeHandler = new HasValueChangeHandlersTrait<PlayerChapterChange>();
    private final HasValueChangeHandlers<PlayerFinishChange> finishChangeHandler = new HasValueChangeHandlersTrait<PlayerFinishChange>();
    private final HasValueChangeHandlers<PlayerStartChange> startChangeHandler = new HasValueChangeHandlersTrait<PlayerStartChange>();
    private final MediaController.MediaPlayerControl chapteredMediaPlayerControl = new ChapteredMediaPlayerControl();

    /**
     * The contents of the playing playlist, one list per run of contents with the same media URL.
     */
    private final List<List<Content>> contentGroups = new ArrayList<List<Content>>();
    private int contentGroupIndex;
    /**
     * The contents handed to the content monitor: the current group's, from the one its load
     * began in.
     */
    private List<Content> monitoredContents = new ArrayList<Content>();
    /**
     * The end of the playlist's last content, the content control's duration.
     */
    private volatile long duration;
    private boolean firstMediaOfPlay;
    /**
     * The playlist position that a seek loads a media for, where the kernel seeks once the media
     * is prepared, as in a seek within a media; -1 for none.
     */
    private long seekOnPrepared = -1;
    private int loadCount;
    /**
     * The load whose kernel events are acted on; 0 while nothing plays.
     */
    private volatile int currentLoad;
    /**
     * Set when the contents have no duration yet; their first chapter begins once the media is
     * prepared and tells its duration.
     */
    private boolean awaitingDuration;
    private volatile boolean paused = true;
    private volatile boolean donePlaying;
    private volatile boolean useNativeControls;

    @Inject
    public PlaybackPlayerAndroidImpl(final ChapterContentBuilder chapterContentBuilder,
                                     final ContentMonitor contentMonitor,
                                     final CanLoadMedia canLoadMedia,
                                     @Named("videoKernelMediaPlayerControl") final HasMediaPlayerControl videoKernelMediaPlayerControl,
                                     final HasPlaybackStatusHandler hasPlaybackStatusHandler,
                                     final MediaPlayingTimer mediaPlayingTimer,
                                     final HasPlaylistInfo hasPlaylistInfo,
                                     final HasPlayerThread hasPlayerThread) {
        this.chapterContentBuilder = chapterContentBuilder;
        this.contentMonitor = contentMonitor;
        this.canLoadMedia = canLoadMedia;
        this.videoKernelMediaPlayerControl = videoKernelMediaPlayerControl;
        this.hasPlaylistInfo = hasPlaylistInfo;
        this.hasPlayerThread = hasPlayerThread;

        contentMonitor.getSeekHandler().addValueChangeHandler(new ValueChangeHandler<ChapterChange>() {
            @Override
            public void onValueChange(final ValueChangeEvent<ChapterChange> event) {
                final ChapterChange chapterChange = event.getValue();
                // Handed on once the content monitor has finished this change, so that its other
                // listeners end the previous chapter before the player state starts this one. A
                // chapter that does not follow on in the media: the media goes on where it begins.
                onPlayerThread(currentLoad, new Runnable() {
                    @Override
                    public void run() {
                        chapterChangeHandler.fireEvent(new ValueChangeEvent<PlayerChapterChange>(
                                new PlayerChapterChange(chapterChange.getContent().getSmilIndex(), new PlayerChapterChangeData())));
                        if (!chapterChange.isAdjacentChapter() && !chapterChange.isSeeking()) {
                            seek(chapterChange.getContent().getStartTime());
                        }
                    }
                });
            }
        });
        mediaPlayingTimer.getStatusChangeHandler().addValueChangeHandler(new ValueChangeHandler<MediaPlayingTimerStatus>() {
            @Override
            public void onValueChange(final ValueChangeEvent<MediaPlayingTimerStatus> event) {
                onPlayerThread(currentLoad, new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
        });
        hasPlaybackStatusHandler.getOnPreparedHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackPrepared>() {
            @Override
            public void onValueChange(final ValueChangeEvent<PlaybackPrepared> event) {
                onPlayerThread(currentLoad, new Runnable() {
                    @Override
                    public void run() {
                        prepared();
                    }
                });
            }
        });
        hasPlaybackStatusHandler.getOnCompletionHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackCompletion>() {
            @Override
            public void onValueChange(final ValueChangeEvent<PlaybackCompletion> event) {
                onPlayerThread(currentLoad, new Runnable() {
                    @Override
                    public void run() {
                        endOfContents();
                    }
                });
            }
        });
    }

    @Override
    public void play(final Playlist smil) {
        currentLoad = 0;
        contentGroups.clear();
        contentGroupIndex = 0;
        paused = true;
        donePlaying = false;
        firstMediaOfPlay = true;
        duration = 0;
        URL groupURL = null;
        for (final Content content : chapterContentBuilder.build(smil.getBaseClips())) {
            if (!content.getMediaURI().equals(groupURL)) {
                groupURL = content.getMediaURI();
                contentGroups.add(new ArrayList<Content>());
            }
            contentGroups.get(contentGroups.size() - 1).add(content);
            duration = content.getEndTime();
        }
        if (contentGroups.isEmpty()) {
            finish();
        } else {
            loadContentGroup(0);
        }
    }

    /**
     * Hands the current contents, from the one holding the given playlist position on, to the
     * content monitor, which reports the first of them, then loads their media at its media
     * position. The load runs as a later player thread task, outside the state machines that
     * asked for the play.
     */
    private void loadContentGroup(final long playlistPosition) {
        final List<Content> group = contentGroups.get(contentGroupIndex);
        int first = 0;
        while (first + 1 < group.size() && group.get(first).getEndTime() <= playlistPosition) {
            first++;
        }
        final List<Content> contents = group.subList(first, group.size());
        monitoredContents = contents;
        currentLoad = ++loadCount;
        awaitingDuration = false;
        seekOnPrepared = -1;
        long position = contents.get(0).getAbsoluteStartTime();
        try {
            position = contentMonitor.play(contents).getChangedAtPosition();
        } catch (final IllegalArgumentException e) {
            Debug.get().log("PlaybackPlayerAndroidImpl, contents without duration, waiting for the media's: " + e.getMessage());
            awaitingDuration = true;
        } catch (final Exception e) {
            Debug.get().error("PlaybackPlayerAndroidImpl, failed to play contents: " + e);
        }
        final int loadPosition = (int) position;
        onPlayerThread(currentLoad, new Runnable() {
            @Override
            public void run() {
                canLoadMedia.loadMedia(contents.get(0).getMediaURI(), loadPosition);
            }
        });
    }

    private void prepared() {
        if (awaitingDuration) {
            awaitingDuration = false;
            contentMonitor.updateDuration(kernelControl().getDuration());
            try {
                contentMonitor.seek(monitoredContents.get(0).getStartTime());
            } catch (final IllegalArgumentException e) {
                Debug.get().warn("PlaybackPlayerAndroidImpl, media without duration: " + e.getMessage());
                endOfContents();
                return;
            }
        }
        if (seekOnPrepared >= 0) {
            seek(seekOnPrepared);
        }
        startChangeHandler.fireEvent(new ValueChangeEvent<PlayerStartChange>(new PlayerStartChange()));
        // The player state starts the first media; a later one goes on as the content was.
        if (!firstMediaOfPlay && !paused) {
            kernelControl().start();
        }
        firstMediaOfPlay = false;
    }

    private void update() {
        final MediaController.MediaPlayerControl kernelControl = kernelControl();
        if (awaitingDuration || !kernelControl.isPlaying()) {
            return;
        }
        try {
            contentMonitor.update(kernelControl.getCurrentPosition());
        } catch (final IllegalArgumentException e) {
            // the position has passed the end of the contents
            endOfContents();
        }
    }

    private void endOfContents() {
        canLoadMedia.unload();
        if (contentGroupIndex + 1 < contentGroups.size()) {
            contentGroupIndex++;
            loadContentGroup(0);
        } else {
            finish();
        }
    }

    private void finish() {
        currentLoad = 0;
        donePlaying = true;
        if (kernelControl().isPlaying()) {
            kernelControl().pause();
        }
        finishChangeHandler.fireEvent(new ValueChangeEvent<PlayerFinishChange>(new PlayerFinishChange()));
    }

    /**
     * Runs work on the player thread if it still belongs to the given load.
     */
    private void onPlayerThread(final int load, final Runnable runnable) {
        final ExecutorService executorService = hasPlayerThread.getPlayerThread().asExecutorService();
        if (load != 0 && !executorService.isShutdown()) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    if (load == currentLoad) {
                        runnable.run();
                    }
                }
            });
        }
    }

    private MediaController.MediaPlayerControl kernelControl() {
        // asked each time, since the kernel swaps its control on each load
        return videoKernelMediaPlayerControl.asMediaPlayerControl();
    }

    /**
     * Seeks to a playlist position: within the monitored contents in their media, else by loading
     * the media of the content that holds it there.
     */
    private void seek(final long position) {
        for (int group = 0; group < contentGroups.size(); group++) {
            for (final Content content : contentGroups.get(group)) {
                if (content.getStartTime() <= position && position < content.getEndTime() && !monitoredContents.contains(content)) {
                    canLoadMedia.unload();
                    contentGroupIndex = group;
                    loadContentGroup(position);
                    seekOnPrepared = position;
                    return;
                }
            }
        }
        try {
            kernelControl().seekTo((int) contentMonitor.seek(position).getChangedAtPosition());
        } catch (final IllegalArgumentException e) {
            Debug.get().warn("PlaybackPlayerAndroidImpl, seek to " + position + " failed: " + e.getMessage());
        }
    }

    @Override
    public void pause(final boolean pause) {
        paused = pause;
        if (pause) {
            kernelControl().pause();
        } else {
            kernelControl().start();
        }
    }

    @Override
    public void stopPlayback() {
        currentLoad = 0;
        contentGroups.clear();
        canLoadMedia.unload();
        contentMonitor.reset();
        if (kernelControl().isPlaying()) {
            kernelControl().pause();
        }
    }

    @Override
    public void setUseNativeControls(final boolean useNativeControls) {
        this.useNativeControls = useNativeControls;
    }

    @Override
    public boolean getUseNativeControls() {
        return useNativeControls;
    }

    @Override
    public HasValueChangeHandlers<PlayerChapterChange> getChapterChangeHandler() {
        return chapterChangeHandler;
    }

    @Override
    public HasValueChangeHandlers<PlayerFinishChange> getFinishChangeHandler() {
        return finishChangeHandler;
    }

    @Override
    public HasValueChangeHandlers<PlayerStartChange> getStartChangeHandler() {
        return startChangeHandler;
    }

    @Override
    public boolean isDonePlaying() {
        return donePlaying;
    }

    /**
     * With server-side ads the stream goes on through the ads, so content resumes at the start of
     * its chapter.
     */
    @Override
    public void returnToChapterBeginningSSA() {
        if (hasPlaylistInfo.getPlaylistInfo().isSSA()) {
            final ChapterChange chapterChange = contentMonitor.getCurrentChapter();
            if (chapterChange != null) {
                seek(chapterChange.getContent().getStartTime());
            }
        }
    }

    /**
     * Nothing to resume here: the player state reapplies the pause state and shows the video when
     * content playback comes back.
     */
    @Override
    public void switchChapterPlay() {
    }

    /**
     * Parks the content while the ads of the chapter play, also while its next media loads; the
     * player state reapplies the pause state of the content when it comes back.
     */
    @Override
    public void switchAdPlay(final int position) {
        pause(true);
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return chapteredMediaPlayerControl;
    }

    /**
     * The content control: positions are playlist positions, mapped through the content monitor,
     * and the duration is the playlist's; the rest is the kernel's control.
     */
    private class ChapteredMediaPlayerControl implements MediaController.MediaPlayerControl {
        @Override
        public void start() {
            kernelControl().start();
        }

        @Override
        public void pause() {
            kernelControl().pause();
        }

        @Override
        public int getDuration() {
            return (int) duration;
        }

        @Override
        public int getCurrentPosition() {
            return (int) contentMonitor.getPlaybackPosition(kernelControl().getCurrentPosition());
        }

        @Override
        public void seekTo(final int position) {
            onPlayerThread(currentLoad, new Runnable() {
                @Override
                public void run() {
                    seek(position);
                }
            });
        }

        @Override
        public boolean isPlaying() {
            // between two media the kernel is unloaded, but the content goes on unless paused
            return kernelControl().isPlaying() || (!paused && currentLoad != 0);
        }

        @Override
        public int getBufferPercentage() {
            return kernelControl().getBufferPercentage();
        }

        @Override
        public boolean canPause() {
            return kernelControl().canPause();
        }

        @Override
        public boolean canSeekBackward() {
            return kernelControl().canSeekBackward();
        }

        @Override
        public boolean canSeekForward() {
            return kernelControl().canSeekForward();
        }

        @Override
        public int getAudioSessionId() {
            return kernelControl().getAudioSessionId();
        }
    }
}
