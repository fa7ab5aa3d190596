/*
 * Exposes the PlayerThread, whose executor service runs the player's work.
 */
package com.calbeto.adk.player.thread.api;

public interface HasPlayerThread {
    PlayerThread getPlayerThread();
}
