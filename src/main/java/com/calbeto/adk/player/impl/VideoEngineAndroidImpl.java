/*
 * Adapts the playback layer to the VideoEngineShared interface. Loading and unloading go to
 * CanLoadMedia. Seeking, pausing and time queries go to the injected videoKernel player control.
 * addEventListener bridges four named events onto playback status handlers, converting each status
 * value into a video engine event. Most other members are inert: setters ignore their arguments,
 * and getters return fixed null, false or zero values. Each event registration is stored under a
 * key made from the event name and the handler's hash code, so removeEventListener can find it and
 * detach it.
 */
package com.calbeto.adk.player.impl;

import android.widget.MediaController;

import com.calbeto.communication.event.EventHandler;
import com.calbeto.communication.exception.InvalidParameterException;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.playback.api.CanLoadMedia;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackCompletion;
import com.calbeto.pdk.playback.api.data.PlaybackError;
import com.calbeto.pdk.playback.api.data.PlaybackInfo;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.videoengine.api.shared.VideoEngineShared;
import com.calbeto.videoengine.api.shared.data.MediaFile;
import com.calbeto.videoengine.api.shared.event.MediaLoadingEvent;
import com.calbeto.videoengine.api.shared.event.MediaPlayingEvent;
import com.calbeto.videoengine.api.shared.event.PlaybackErrorEvent;
import com.calbeto.videoengine.api.shared.event.VideoEngineEvent;
import com.calbeto.videoengine.api.shared.exception.FullScreenNotSupportedException;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class VideoEngineAndroidImpl implements VideoEngineShared, HasMediaPlayerControl {

    private final CanLoadMedia canLoadMedia;
    private final HasMediaPlayerControl hasMediaPlayerControl;
    private final HasPlaybackStatusHandler hasPlaybackStatusHandler;
    /**
     * Maps "eventName:handlerHashCode" to its playback-status registration. An entry exists only
     * for the four supported event names.
     */
    private final Map<String, HandlerRegistration> handlerRegistrationMap = new HashMap<String, HandlerRegistration>();

    @Inject
    public VideoEngineAndroidImpl(CanLoadMedia canLoadMedia,
                                  @Named("videoKernelMediaPlayerControl") HasMediaPlayerControl hasMediaPlayerControl,
                                  HasPlaybackStatusHandler hasPlaybackStatusHandler) {
        // The constructor only stores the delegates; no playback listener is attached until
        // addEventListener is called.
        this.canLoadMedia = canLoadMedia;
        this.hasMediaPlayerControl = hasMediaPlayerControl;
        this.hasPlaybackStatusHandler = hasPlaybackStatusHandler;
    }

    @Override
    public void setParentElementId(String parentElementId) throws InvalidParameterException {
        // n/a
    }

    @Override
    public void setId(String id) throws InvalidParameterException {
        // n/a
    }

    /**
     * setId stores nothing, so there is no id to return and the result is null.
     */
    @Override
    public String getId() {
        return null;  // n/a
    }

    @Override
    public VIDEO_SCALING_METHOD getVideoScalingMethod() {
        return null; // n/a
    }

    @Override
    public void setVideoScalingMethod(VIDEO_SCALING_METHOD videoScalingMethod) throws InvalidParameterException {
        // n/a
    }

    @Override
    public boolean getExpandVideo() {
        return false;  // n/a
    }

    @Override
    public void setExpandVideo(boolean expandVideo) {
        // n/a
    }

    @Override
    public boolean getUseNativeControls() {
        return false; // always false
    }

    @Override
    public void setUseNativeControls(boolean useNativeControls) {
        // n/a
    }

    /**
     * Returns a new empty array rather than null, while getRuntime below returns null.
     */
    @Override
    public RUNTIME[] getRuntimes() {
        return new RUNTIME[0];  // n/a
    }

    @Override
    public RUNTIME getRuntime() {
        return null;  // n/a
    }

    @Override
    public void setRuntime(RUNTIME runtime) throws InvalidParameterException {
        // n/a
    }

    @Override
    public void setCustomValues(Object customValues) {
        // n/a
    }

    /**
     * Only the URL overload below reaches the media loader; this array form and the MediaFile form
     * do nothing.
     */
    @Override
    public void load(MediaFile[] mediaFiles, int offset) throws InvalidParameterException {
        // n/a
    }

    @Override
    public void load(MediaFile mediaFile, int offset) throws InvalidParameterException {
        // n/a
    }

    @Override
    public void load(URL url, int offset) throws InvalidParameterException {
        // Unloads any current media first, so the loader never holds two sources when the new URL
        // is loaded.
        unload();
        canLoadMedia.loadMedia(url, offset);
    }

    @Override
    public boolean isSeekSupported() {
        return false;  // n/a
    }

    @Override
    public void end() {
        // n/a
    }

    @Override
    public void unload() {
        canLoadMedia.unload();
    }

    @Override
    public void show(boolean show) {
        // n/a
    }

    @Override
    public void seek(int position) {
        // The position goes straight to the player control's seekTo, which takes milliseconds on
        // Android's MediaPlayerControl.
        hasMediaPlayerControl.asMediaPlayerControl().seekTo(position);
    }

    @Override
    public void frameForward() {
        // n/a
    }

    @Override
    public void pause(boolean pause) {
        // true pauses and false resumes, by calling start on the same control.
        if (pause) {
            hasMediaPlayerControl.asMediaPlayerControl().pause();
        }
        else {
            hasMediaPlayerControl.asMediaPlayerControl().start();
        }
    }

    @Override
    public void mute(boolean mute) {
        //n/a
    }

    @Override
    public void setVolume(double volume) throws InvalidParameterException {
        //n/a
    }

    @Override
    public double getVolume() {
        return 0;  //n/a
    }

    @Override
    public void setBitrateRange(int minBitrate, int maxBitrate) throws InvalidParameterException {
        //n/a
    }

    @Override
    public int getCurrentTime() {
        // Reads live from the delegate control on each call, in milliseconds; no value is cached
        // here.
        return hasMediaPlayerControl.asMediaPlayerControl().getCurrentPosition();
    }

    @Override
    public int getTotalTime() {
        return hasMediaPlayerControl.asMediaPlayerControl().getDuration();
    }

    @Override
    public boolean isPaused() {
        // Pause state is not tracked, so this is false even after pause(true).
        return false; // n/a
    }

    @Override
    public boolean isFullScreen() {
        return false; // n/a
    }

    @Override
    public void setFullScreen(boolean fullScreen) throws FullScreenNotSupportedException {
        // n/a
    }

    @Override
    public boolean isMuted() {
        return false; // not fully supported
    }

    @Override
    public double getPercentLoaded() {
        return 0;  // not fully supported
    }

    @Override
    public boolean isShowing() {
        return false;  // n/a
    }

    @Override
    public boolean isLoaded() {
        // Stays false even after load(URL), since no load state is recorded.
        return false;
    }

    @Override
    public boolean isMuteSupported() {
        return false;
    }

    @Override
    public boolean isSetVolumeSupported() {
        return false; // not supported
    }

    @Override
    public boolean isFullScreenSupported() {
        return false;  // n/a
    }

    @Override
    public boolean isUseNativeControls() {
        return false;  // native controls are never used
    }

    @Override
    public void setPoster(String poster) {
        // n/a
    }

    @Override
    public void addEventListener(String eventName, final EventHandler<VideoEngineEvent> videoEngineEventEventHandler) throws InvalidParameterException {
        // A null name or handler is rejected before any key is built.
        if (eventName == null  || videoEngineEventEventHandler == null) {
            throw new InvalidParameterException("incorrect video engine event listener parameters");
        }
        // A handler already added for this name stays registered once.
        if (!eventName.isEmpty() && handlerRegistrationMap.containsKey(getRegistrationMapKey(eventName, videoEngineEventEventHandler))) {
            return;
        }

        // Names are matched exactly and case-sensitively. An unrecognised name falls through all
        // four branches and registers nothing, without any error.
        if ("PlaybackErrorEvent".equals(eventName)) {

            handlerRegistrationMap.put(getRegistrationMapKey(eventName, videoEngineEventEventHandler),
                    hasPlaybackStatusHandler.getOnErrorHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackError>() {
                @Override
                public void onValueChange(ValueChangeEvent<PlaybackError> playbackErrorValueChangeEvent) {
                    PlaybackErrorEvent playbackErrorEvent = new PlaybackErrorEvent();
                    // The error code becomes the event's id, and the extra code is converted to a
                    // string for the details.
                    playbackErrorEvent.setErrorId(playbackErrorValueChangeEvent.getValue().getErrorCode());
                    playbackErrorEvent.setDetails(String.valueOf(playbackErrorValueChangeEvent.getValue().getExtraCode()));
                    videoEngineEventEventHandler.onEvent(playbackErrorEvent);
                }
            }));
        }

        if ("OnMediaStart".equals(eventName)) {

            handlerRegistrationMap.put(getRegistrationMapKey(eventName, videoEngineEventEventHandler),
                    hasPlaybackStatusHandler.getOnPreparedHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackPrepared>() {
                        @Override
                        public void onValueChange(ValueChangeEvent<PlaybackPrepared> playbackPreparedValueChangeEvent) {
                            MediaLoadingEvent mediaLoadingEvent = new MediaLoadingEvent();
                            // The prepared callback counts as fully loaded, so percentLoaded is
                            // always reported as 100.
                            mediaLoadingEvent.setPercentLoaded(100.0);
                            videoEngineEventEventHandler.onEvent(mediaLoadingEvent);
                        }
                    }));
        }

        if ("OnMediaPlaying".equals(eventName)) {

            handlerRegistrationMap.put(getRegistrationMapKey(eventName, videoEngineEventEventHandler),
                    hasPlaybackStatusHandler.getOnInfoHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackInfo>() {
                        @Override
                        public void onValueChange(ValueChangeEvent<PlaybackInfo> playbackInfoValueChangeEvent) {
                            MediaPlayingEvent mediaPlayingEvent = new MediaPlayingEvent();
                            // The info value's duration is converted to int through a Long before
                            // being set on the event.
                            mediaPlayingEvent.setDuration(new Long(playbackInfoValueChangeEvent.getValue().getDuration()).intValue());
                            videoEngineEventEventHandler.onEvent(mediaPlayingEvent);
                        }
                    }));
        }

        if ("OnMediaEnd".equals(eventName)) {

            handlerRegistrationMap.put(getRegistrationMapKey(eventName, videoEngineEventEventHandler),
                    hasPlaybackStatusHandler.getOnCompletionHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackCompletion>() {
                        @Override
                        public void onValueChange(ValueChangeEvent<PlaybackCompletion> playbackCompletionValueChangeEvent) {
                            MediaPlayingEvent mediaPlayingEvent = new MediaPlayingEvent();
                            // The completion value itself is not read; the current position and
                            // duration are fetched from the player control at completion time.
                            mediaPlayingEvent.setCurrentTime(hasMediaPlayerControl.asMediaPlayerControl().getCurrentPosition());
                            mediaPlayingEvent.setDuration(hasMediaPlayerControl.asMediaPlayerControl().getDuration());
                            videoEngineEventEventHandler.onEvent(mediaPlayingEvent);
                        }
                    }));
        }
    }

    /**
     * Detaches only a registration made with the same name and the same handler hash code. Unknown
     * pairs are ignored.
     */
    @Override
    public void removeEventListener(String eventName, EventHandler<VideoEngineEvent> videoEngineEventEventHandler) {
        try {
            String key = getRegistrationMapKey(eventName, videoEngineEventEventHandler);
            if (handlerRegistrationMap.containsKey(key)) {
                handlerRegistrationMap.remove(key).removeHandler();
            }
        } catch (InvalidParameterException e) {
            // noop
        }
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        // Exposes the same delegate control the seek, pause and time methods use.
        return hasMediaPlayerControl.asMediaPlayerControl();
    }

    private static String getRegistrationMapKey(String eventName, EventHandler<VideoEngineEvent> videoEngineEventEventHandler) throws InvalidParameterException{
        // An empty name is rejected along with null, which is why addEventListener checks isEmpty
        // before calling this.
        if (eventName == null || eventName.isEmpty()) {
            throw new InvalidParameterException("event name is null");
        }
        if (videoEngineEventEventHandler == null) {
            throw new InvalidParameterException("video engine event handler is null");
        }
        // Example: "OnMediaEnd" with a handler whose hashCode is 42 gives "OnMediaEnd:42". The
        // same handler under a different name gets a separate key.
        return eventName + ":" + videoEngineEventEventHandler.hashCode();
    }
}
