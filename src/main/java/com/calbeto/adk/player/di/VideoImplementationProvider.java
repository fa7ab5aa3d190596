/*
 * Hands out the kernel from the injected VideoImplementationWithControls. It also forwards every
 * runnable the kernel posts onto the shared player thread. The forwarding is set up in the
 * constructor, so it is active once the provider exists, before get is ever called.
 */
package com.calbeto.adk.player.di;

import com.calbeto.adk.player.controls.VideoImplementationWithControls;
import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;

import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Hands out the kernel. Work the kernel posts through its posted-runnable handler (binding the
 * surface once it exists) runs on the player thread, until that thread is shut down.
 */
public class VideoImplementationProvider implements Provider<VideoImplementation> {
    /**
     * get reads the kernel from here on every call; the provider stores no kernel of its own.
     */
    private final VideoImplementationWithControls videoImplementationWithControls;

    @Inject
    public VideoImplementationProvider(final VideoImplementationWithControls videoImplementationWithControls,
                                       final HasPlayerThread hasPlayerThread) {
        this.videoImplementationWithControls = videoImplementationWithControls;
        // The executor is looked up once and kept by the handler below.
        final ExecutorService playerThread = hasPlayerThread.getPlayerThread().asExecutorService();
        // The registration is never removed, so each instance of this provider forwards posted
        // runnables for as long as the handler holds it.
        videoImplementationWithControls.asVideoImplementation().asPlaybackStatusHandler().getPostedRunnableHandler()
                .addValueChangeHandler(new ValueChangeHandler<Runnable>() {
                    @Override
                    public void onValueChange(final ValueChangeEvent<Runnable> event) {
                        // Submitting to a shut-down ExecutorService throws
                        // RejectedExecutionException, so runnables posted after shutdown are
                        // dropped here rather than thrown back to the kernel.
                        if (!playerThread.isShutdown()) {
                            // The returned Future is ignored, so an exception thrown by the
                            // runnable is held in that Future and never reported.
                            playerThread.submit(event.getValue());
                        }
                    }
                });
    }

    @Override
    public VideoImplementation get() {
        // Returns the kernel from the pair, the same one whose handler was hooked up in the
        // constructor.
        return videoImplementationWithControls.asVideoImplementation();
    }
}
