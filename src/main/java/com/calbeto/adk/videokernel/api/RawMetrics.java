package com.calbeto.adk.videokernel.api;

/**
 * The kernel's own position, in milliseconds, before any chapter mapping.
 */
public interface RawMetrics {
    public int getCurrentPosition();
}
