package com.calbeto.adk.player.di;

/**
 * Puts the kernel's view into the player view, where the kernel needs that done for it.
 */
public interface CanAttachVideoImplementation {
    void attach();
}
