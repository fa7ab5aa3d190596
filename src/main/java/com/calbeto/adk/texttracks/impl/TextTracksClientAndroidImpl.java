/*
 * Routes text-track requests onto the player thread. Each setter wraps its call to a delegate in a
 * Runnable and submits it to the player thread's executor service. If that executor is shut down
 * or terminated, the request is dropped and a PlayerException is fired through the exception
 * listener instead. getLifecycle does not use the thread; it returns the delegate's lifecycle
 * directly.
 */
package com.calbeto.adk.texttracks.impl;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.dispatcher.api.CustomerEventBusState;
import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.adk.texttracks.api.HasTextTracks;
import com.calbeto.adk.texttracks.api.TextTracksClient;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.eventbus.api.CanFireEvents;

import javax.inject.Inject;
import javax.inject.Named;

public class TextTracksClientAndroidImpl implements TextTracksClient  {

    /**
     * Delegate that holds all selection state and logic; this class only decides which thread
     * calls it.
     */
    private final TextTracksClient textTracksClient;
    private final HasPlayerThread hasPlayerThread;
    private final HasPlayerExceptionListener hasPlayerExceptionListener;

    @Inject
    public TextTracksClientAndroidImpl(@Named("playerStateHasTextTracks") HasTextTracks playerStateHasTextTracks,
                                       @Named("CanFireCustomerEvents") CanFireEvents canFireCustomerEvents,
                                       CustomerEventBusState customerEventBusState,
                                       HasPlayerThread hasPlayerThread, HasPlayerExceptionListener hasPlayerExceptionListener,
                                       @Named("hasTextTracksVideoImplementation") HasTextTracks hasTextTracksVideoImplementation) {

        this.hasPlayerThread = hasPlayerThread;
        this.hasPlayerExceptionListener = hasPlayerExceptionListener;
        // The delegate is created here rather than injected, so its constructor registers its
        // event-bus state handler as soon as this object is built.
        this.textTracksClient = new TextTracksClientDefaultImpl(playerStateHasTextTracks, canFireCustomerEvents,
                customerEventBusState, hasTextTracksVideoImplementation);

    }

    @Override
    public void setTextTrackByIndex(final int index) {
        // Returns at once; the selection happens later on the player thread, so the caller gets no
        // result and no error from the delegate.
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                textTracksClient.setTextTrackByIndex(index);
            }
        });
    }

    @Override
    public void setTextTrackByLanguage(final String language) {
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                textTracksClient.setTextTrackByLanguage(language);
            }
        });

    }

    @Override
    public void setTextTrackByLanguage(final String language, final boolean isClosedCaptions) {
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                textTracksClient.setTextTrackByLanguage(language, isClosedCaptions);
            }
        });
    }

    @Override
    public Lifecycle getLifecycle() {
        // Called directly on the caller's thread, unlike the setters.
        return this.textTracksClient.getLifecycle();
    }

    /**
     * Submit a text tracks runnable on the player thread and fire a PlayerException if it is not possible.
     */
    private void submitRunnable(Runnable runNow) {
        // An ExecutorService that has been shut down rejects new tasks, so both states are checked
        // before submitting.
        if (hasPlayerThread.getPlayerThread().asExecutorService().isShutdown() ||
                hasPlayerThread.getPlayerThread().asExecutorService().isTerminated()) {
            // The request is discarded, not queued or retried; the only trace is this exception
            // event.
            hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>
                    (new PlayerException("failed to access text tracks because player thread is unavailable.", 0, 0)));
        } else {
            // The submitted tasks keep the order of the setter calls only as far as the player
            // thread's executor runs tasks in submit order.
            hasPlayerThread.getPlayerThread().asExecutorService().submit(runNow);
        }
    }
}
