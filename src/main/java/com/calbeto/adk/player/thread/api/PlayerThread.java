package com.calbeto.adk.player.thread.api;

import com.calbeto.adk.lifecycle.HasLifecycle;

import java.util.concurrent.ExecutorService;

/**
 * The one thread on which the player's presenter and state machines run.
 */
public interface PlayerThread extends HasLifecycle {
    ExecutorService asExecutorService();
}
