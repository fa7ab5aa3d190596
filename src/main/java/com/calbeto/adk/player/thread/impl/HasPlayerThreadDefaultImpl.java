/*
 * Builds one single-thread executor and exposes it as a PlayerThread whose lifecycle shuts that
 * executor down. The playerThread and lifecycle fields are anonymous objects that share
 * executorService. getLifecycle reads the lifecycle field only when called, so it sees the
 * initialized value even though lifecycle is declared after playerThread.
 */
package com.calbeto.adk.player.thread.impl;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.thread.api.HasPlayerThread;
import com.calbeto.adk.player.thread.api.PlayerThread;
import com.calbeto.util.log.debug.Debug;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * One executor thread; destroying its lifecycle shuts it down, waits up to 60 seconds for the
 * submitted work, then interrupts what is left.
 */
public class HasPlayerThreadDefaultImpl implements HasPlayerThread {
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private final PlayerThread playerThread = new PlayerThread() {
        @Override
        public ExecutorService asExecutorService() {
            return executorService;
        }

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    };

    private final Lifecycle lifecycle = new Lifecycle() {
        @Override
        public void destroy() {
            // After shutdown, new submissions are rejected, while tasks already queued still run.
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                    // Reached on timeout; shutdownNow interrupts running tasks and drops the
                    // queued ones, so those never run.
                    executorService.shutdownNow();
                }
            } catch (final InterruptedException e) {
                Debug.get().warn("interrupted while waiting for the player thread to end");
                executorService.shutdownNow();
                // awaitTermination cleared the interrupt flag when it threw; setting it again lets
                // the caller of destroy still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    };

    @Override
    public PlayerThread getPlayerThread() {
        return playerThread;
    }
}
