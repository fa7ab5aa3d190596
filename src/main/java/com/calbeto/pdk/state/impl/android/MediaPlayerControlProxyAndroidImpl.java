/*
 * Routes each MediaPlayerControl call from the customer to one of three backing controls. The
 * control is chosen again on every call from two volatile fields, which switchPlayerType and
 * setAdMediaControllerId set. Because the choice is made per call, a type switch redirects later
 * calls at once, and the customer keeps the same object throughout. Start, pause and seek announce
 * their request before acting, while the query methods announce nothing. An AD type whose id
 * matches no ad control falls back to the standby control.
 */
package com.calbeto.pdk.state.impl.android;

import android.widget.MediaController;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.ads.api.HasAdMediaPlayerControl;
import com.calbeto.pdk.ads.api.HasAdMediaPlayerControls;
import com.calbeto.pdk.player.api.shared.PlaybackManager;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.pdk.state.api.CustomerMediaControllerRequest;
import com.calbeto.pdk.state.api.MediaPlayerControlProxy;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The control the customer holds. It passes each call to the control of the current player type:
 * standby, content or the ad control with the set id. Pause, start and seek are first announced
 * as CustomerMediaControllerRequests; content pause and start go through the playback manager.
 */
@Singleton
public class MediaPlayerControlProxyAndroidImpl implements MediaPlayerControlProxy, HasMediaPlayerControl, MediaController.MediaPlayerControl {
    private final HasMediaPlayerControl standbyMediaPlayerControl;
    private final HasMediaPlayerControl chapteredMediaPlayerControl;
    private final HasAdMediaPlayerControls hasAdMediaPlayerControls;
    private final Provider<PlaybackManager> playbackManagerProvider;
    private final HasValueChangeHandlers<CustomerMediaControllerRequest> customerMediaControllerRequestHandler = new HasValueChangeHandlersTrait<CustomerMediaControllerRequest>();
    /**
     * Volatile so that a switch made on one thread is seen by calls made on another; starting at
     * STANDBY sends calls made before any switch to the standby control.
     */
    private volatile PlayerType playerType = PlayerType.STANDBY;
    /**
     * Compared with each ad control's getId in current(); while it is null or matches no control,
     * calls in AD mode go to the standby control.
     */
    private volatile String adMediaControllerId;

    @Inject
    public MediaPlayerControlProxyAndroidImpl(final StandbyMediaPlayerControl standbyMediaPlayerControl,
                                              @Named("chapteredMediaPlayerControl") final HasMediaPlayerControl chapteredMediaPlayerControl,
                                              final HasAdMediaPlayerControls hasAdMediaPlayerControls,
                                              final Provider<PlaybackManager> playbackManagerProvider) {
        this.standbyMediaPlayerControl = standbyMediaPlayerControl;
        this.chapteredMediaPlayerControl = chapteredMediaPlayerControl;
        this.hasAdMediaPlayerControls = hasAdMediaPlayerControls;
        this.playbackManagerProvider = playbackManagerProvider;
    }

    @Override
    public void switchPlayerType(final PlayerType type) {
        this.playerType = type;
    }

    @Override
    public void setAdMediaControllerId(final String adMediaControllerId) {
        this.adMediaControllerId = adMediaControllerId;
    }

    @Override
    public HasValueChangeHandlers<CustomerMediaControllerRequest> getCustomerMediaControllerRequestHandler() {
        return customerMediaControllerRequestHandler;
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        return this;
    }

    private MediaController.MediaPlayerControl current() {
        // Read once into a local so that one lookup works with a single type, even if
        // switchPlayerType runs meanwhile.
        final PlayerType type = playerType;
        if (type == PlayerType.CONTENT) {
            return chapteredMediaPlayerControl.asMediaPlayerControl();
        }
        if (type == PlayerType.AD) {
            // The list is asked for anew on every call, and the first control whose id matches is
            // used.
            for (final HasAdMediaPlayerControl hasAdMediaPlayerControl : hasAdMediaPlayerControls.getMediaPlayerControls()) {
                if (hasAdMediaPlayerControl.getId().equals(adMediaControllerId)) {
                    return hasAdMediaPlayerControl.asMediaPlayerControl();
                }
            }
        }
        return standbyMediaPlayerControl.asMediaPlayerControl();
    }

    private void fireRequest(final CustomerMediaControllerRequest.Type type) {
        // Each request builds a new event that carries only its type, and it is fired before the
        // call is passed on.
        customerMediaControllerRequestHandler.fireEvent(new ValueChangeEvent<CustomerMediaControllerRequest>(new CustomerMediaControllerRequest(type)));
    }

    @Override
    public void start() {
        fireRequest(CustomerMediaControllerRequest.Type.START);
        // Content start and pause bypass current() and go to the playback manager, which is
        // fetched from the provider on each call; pause(false) means resume.
        if (playerType == PlayerType.CONTENT) {
            playbackManagerProvider.get().pause(false);
        } else {
            current().start();
        }
    }

    @Override
    public void pause() {
        fireRequest(CustomerMediaControllerRequest.Type.PAUSE);
        if (playerType == PlayerType.CONTENT) {
            playbackManagerProvider.get().pause(true);
        } else {
            current().pause();
        }
    }

    @Override
    public void seekTo(final int position) {
        // Unlike start and pause, a content seek goes straight to the chaptered control through
        // current().
        fireRequest(CustomerMediaControllerRequest.Type.SEEK);
        current().seekTo(position);
    }

    @Override
    public int getDuration() {
        // Queries fire no request and report whichever control is picked at call time, so a
        // duration read during an ad is the ad's, not the content's.
        return current().getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return current().getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return current().isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return current().getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return current().canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return current().canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return current().canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return current().getAudioSessionId();
    }
}
