/*
 * Builds a whole player inside a ViewGroup the caller supplies. The constructor adds a full-size
 * FrameLayout for advertiser views and builds a Guice injector from PlayerPresenterModule. From
 * that injector it takes the presenter, media control, error channel, event dispatcher and player
 * thread, and it collects the Lifecycle of each long-lived component into one list. Release URLs
 * reach the presenter as tasks on the player thread's executor, so the calling thread returns at
 * once. Ad errors and failed submissions surface as PlayerException events, which addErrorListener
 * turns into PlayerError callbacks, and getLifecycle().destroy() tears the components down in the
 * order they were added.
 */
package com.calbeto.adk;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.di.CanAttachVideoImplementation;
import com.calbeto.adk.player.di.CustomerAdvertiserImplementationsContainer;
import com.calbeto.adk.player.di.CustomerEventBusContainer;
import com.calbeto.adk.player.di.PlayerHasMediaPlayerControlProvider;
import com.calbeto.adk.player.di.PlayerPresenterModule;
import com.calbeto.adk.player.di.VideoImplementationContainer;
import com.calbeto.adk.player.event.api.EventDispatcher;
import com.calbeto.adk.player.event.api.HasEventDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.MediaEndEventDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.MediaPlayingDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.MediaStartEventDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.PauseDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.ReleaseEventDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.SeekCompletedDispatcher;
import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.adk.videokernel.impl.core.VideoImplementationTimer;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.ads.api.AdErrorException;
import com.calbeto.pdk.ads.api.AdvertiserImplementation;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.shared.PlayerPresenter;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.pdk.smil.service.api.shared.SMILService;
import com.calbeto.pdk.util.M3U8QueuedDownloader;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The player.  This is the top level class for a player, clients of this
 * class should interact only with the player.
 */
public class Player implements HasMediaPlayerControl, HasLifecycle, HasEventDispatcher {
    /**
     * Receives release URLs only from tasks that run on the player thread, never directly from the
     * caller's thread.
     */
    private final PlayerPresenter playerPresenter;
    private final HasMediaPlayerControl mediaPlayerControl;
    /**
     * Shared error channel: ad errors and play or load failures fire PlayerException events here,
     * and addErrorListener subscribes to it.
     */
    private final HasPlayerExceptionListener hasPlayerExceptionListener;
    private final Lifecycle lifecycle;
    private final EventDispatcher eventDispatcher;
    /**
     * Its executor both runs the play and load tasks and is checked for shutdown before each
     * submission.
     */
    private final HasPlayerThread hasPlayerThread;
    /**
     * Filled only in the constructor; its order is the teardown order, because destroy removes
     * entries from the front, so advertiser lifecycles go first and the player thread goes last.
     */
    private final List<Lifecycle> lifecycles = new ArrayList<Lifecycle>();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public EventDispatcher asEventDispatcher() {
        return eventDispatcher;
    }

    public Player(final ViewGroup playerView) {
        this(playerView, null, null);
    }

    public Player(final ViewGroup playerView, final Collection<AdvertiserImplementation> advertiserImplementations) {
        this(playerView, null, advertiserImplementations);
    }

    public Player(final ViewGroup playerView, final VideoImplementation videoKernel) {
        this(playerView, videoKernel, null);
    }

    /**
     * Create a new player from a root {@link ViewGroup}.
     *
     * @param playerView The root view group for the player
     */
    public Player(final ViewGroup playerView, final VideoImplementation videoKernel, final Collection<AdvertiserImplementation> advertiserImplementations) {
        // MATCH_PARENT in both directions makes the new frame cover the whole player view; this
        // frame, not playerView itself, becomes the parent view of every advertiser
        // implementation.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        final FrameLayout frameLayout = new FrameLayout(playerView.getContext());
        playerView.addView(frameLayout, lp);

        // A null videoKernel or advertiser collection is still wrapped in its container; the three
        // shorter public constructors rely on this when they pass null for the argument they omit.
        final Injector injector = Guice.createInjector(new PlayerPresenterModule(playerView, new VideoImplementationContainer(videoKernel), new CustomerAdvertiserImplementationsContainer(advertiserImplementations)));

        this.playerPresenter = injector.getInstance(PlayerPresenter.class);
        playerPresenter.setUseNativeControls(true);

        final PlayerHasMediaPlayerControlProvider playerHasMediaPlayerControlProvider =
                injector.getInstance(PlayerHasMediaPlayerControlProvider.class);
        // Kept so that asMediaPlayerControl can delegate without going back to the injector.
        this.mediaPlayerControl = playerHasMediaPlayerControlProvider.get();
        this.hasPlayerExceptionListener = injector.getInstance(HasPlayerExceptionListener.class);
        final CustomerEventBusContainer customerEventBusContainer = injector.getInstance(CustomerEventBusContainer.class);
        eventDispatcher = customerEventBusContainer.getEventDispatcher();

        // A null collection means no advertisers; each advertiser present gets the frame as
        // parent, an error bridge to the player's error channel and a place near the front of the
        // teardown list.
        if (advertiserImplementations != null) {
            for (final AdvertiserImplementation advertiserImplementation : advertiserImplementations) {
                advertiserImplementation.setParentView(frameLayout);
                advertiserImplementation.addErrorListener(new ValueChangeHandler<AdErrorException>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<AdErrorException> adErrorExceptionValueChangeEvent) {
                        // The null checks make the bridge ignore an empty event; the ad error
                        // becomes the cause of a PlayerException whose two numeric arguments are
                        // both 0.
                        if (hasPlayerExceptionListener != null && adErrorExceptionValueChangeEvent != null) {
                            hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException("AdvertiserImplementation exception", adErrorExceptionValueChangeEvent.getValue(), 0, 0)));
                        }

                    }
                });
                lifecycles.add(advertiserImplementation.getLifecycle());
            }
        }

        // release event dispatcher
        lifecycles.add(injector.getInstance(ReleaseEventDispatcher.class).getLifecycle());
        // start event dispatcher
        lifecycles.add(injector.getInstance(MediaStartEventDispatcher.class).getLifecycle());
        // end event dispatcher
        lifecycles.add(injector.getInstance(MediaEndEventDispatcher.class).getLifecycle());
        // pause dispatcher
        lifecycles.add(injector.getInstance(PauseDispatcher.class).getLifecycle());
        //playing dispatcher
        lifecycles.add(injector.getInstance(MediaPlayingDispatcher.class).getLifecycle());
        //seek completed dispatcher
        lifecycles.add(injector.getInstance(SeekCompletedDispatcher.class).getLifecycle());

        // video implementation event timer
        lifecycles.add(injector.getInstance(VideoImplementationTimer.class).getLifecycle());
        // periodic event timer
        lifecycles.add(injector.getInstance(MediaPlayingTimer.class).getLifecycle());

        // video implementation
        lifecycles.add(injector.getInstance(VideoImplementation.class).getLifecycle());

        // customer event bus
        lifecycles.add(customerEventBusContainer.getLifecycle());

        //smil service
        lifecycles.add(injector.getInstance(SMILService.class).getLifecycle());

        // player queued downloader
        lifecycles.add(injector.getInstance(M3U8QueuedDownloader.class).getLifecycle());
    
        // Kept in a field because both the play and load methods check and use this thread's
        // executor.
        hasPlayerThread = injector.getInstance(HasPlayerThread.class);
        // player thread is added last, so it is destroyed last
        lifecycles.add(hasPlayerThread.getPlayerThread().getLifecycle());

        // Built only after the list is complete; the inner class reads the lifecycles field
        // itself, not a copy.
        this.lifecycle = new LifecycleDefaultImpl();

        CanAttachVideoImplementation canAttachVideoImplementation = injector.getInstance(CanAttachVideoImplementation.class);
        // Attaching is the last step, after every component and its lifecycle are in place.
        canAttachVideoImplementation.attach();
    }

    /**
     * A lifecycle object for the player.  The player implements a lifecycle
     * interface, this instance of lifecycle is used to implement that
     * interface.  It destroys the lifecycles collected in the constructor,
     * in the order they were added.
     */
    private class LifecycleDefaultImpl implements Lifecycle {

        @Override
        public void destroy() {
            // Each entry is removed before its destroy runs, so a second destroy call finds an
            // empty list and does nothing; if one destroy throws, the exception leaves the loop
            // with the later entries still in the list.
            while (!lifecycles.isEmpty()) {
                final Lifecycle lifecycle = lifecycles.remove(0);
                lifecycle.destroy();
            }
        }
    }

    @Deprecated
    public void playReleaseUrl(final URI releaseUrl) {
        // Any exception, whether from toURL (for example on a relative URI) or from the URL
        // overload, is caught and reported through the error channel instead of thrown.
        try {
            playReleaseUrl(releaseUrl.toURL());
        } catch (final Exception e) {
            hasPlayerExceptionListener.fireEvent(
                    new ValueChangeEvent<PlayerException>(
                            new PlayerException("failed to play release because URI cannot be converted to URL", 0, 0)));
        }
    }

    public void playReleaseUrl(final URL releaseUrl) {
        // An executor that is shut down or terminated would reject the task, so the failure is
        // reported as a PlayerException event and the method returns without submitting.
        if (hasPlayerThread.getPlayerThread().asExecutorService().isShutdown() ||
                hasPlayerThread.getPlayerThread().asExecutorService().isTerminated()) {
            hasPlayerExceptionListener.fireEvent(
                    new ValueChangeEvent<PlayerException>(new PlayerException("failed to play release " + releaseUrl.toString() +
                            " because player thread is shut down", 0, 0)));
            return;
        }

        // The returned Future is discarded: the caller returns before setReleaseUrl runs, and any
        // exception thrown by it stays inside that unread Future.
        hasPlayerThread.getPlayerThread().asExecutorService().submit(
                new Callable<Object>() {

                    @Override
                    public Object call() throws Exception {
                        playerPresenter.setReleaseUrl(releaseUrl);

                        return null;
                    }

                }
        );
    }

    @Deprecated
    public void loadReleaseUrl(final URI releaseUrl) {
        // Same conversion and catch-all reporting as the deprecated playReleaseUrl, but it leads
        // to loadReleaseUrl.
        try {
            loadReleaseUrl(releaseUrl.toURL());
        } catch (final Exception e) {
            hasPlayerExceptionListener.fireEvent(
                    new ValueChangeEvent<PlayerException>(
                            new PlayerException("failed to load release because URI cannot be converted to URL", 0, 0)));
        }
    }

    /**
     * Same shutdown guard and hand-off to the player thread as playReleaseUrl(URL); only the
     * presenter call differs, loadReleaseUrl instead of setReleaseUrl.
     */
    public void loadReleaseUrl(final URL releaseUrl) {
        if (hasPlayerThread.getPlayerThread().asExecutorService().isShutdown() ||
                hasPlayerThread.getPlayerThread().asExecutorService().isTerminated()) {
            hasPlayerExceptionListener.fireEvent(
                    new ValueChangeEvent<PlayerException>(new PlayerException("failed to load release " + releaseUrl.toString() +
                            " because player thread is shut down", 0, 0)));
            return;
        }

        hasPlayerThread.getPlayerThread().asExecutorService().submit(
                new Callable<Object>() {

                    @Override
                    public Object call() throws Exception {
                        playerPresenter.loadReleaseUrl(releaseUrl);

                        return null;
                    }

                }
        );
    }

    @Override
    public MediaController.MediaPlayerControl asMediaPlayerControl() {
        // Delegates to the control obtained from the injector's provider at construction time.
        return this.mediaPlayerControl.asMediaPlayerControl();
    }

    public interface ListenerRegistration extends com.calbeto.adk.player.event.api.ListenerRegistration {
    }

    public interface ErrorListener {
        public void onError(final PlayerError newPlayerError);
    }

    /**
     * Each PlayerException on the error channel, from an ad error or from a failed play or load
     * submission, reaches the listener wrapped in a PlayerError that carries this player; remove
     * on the returned registration unhooks only this listener's handler.
     */
    public ListenerRegistration addErrorListener(final ErrorListener listener) {
        // the player reported with each error
        final Player player = this;

        final HandlerRegistration handlerRegistration = hasPlayerExceptionListener.addValueChangeHandler(
                new ValueChangeHandler<PlayerException>() {

                    @Override
                    public void onValueChange(final ValueChangeEvent<PlayerException> event) {
                        listener.onError(new PlayerError(event.getValue(), player));
                    }

                }
        );

        return new ListenerRegistration() {

            @Override
            public void remove() {
                handlerRegistration.removeHandler();
            }
        };
    }

}
