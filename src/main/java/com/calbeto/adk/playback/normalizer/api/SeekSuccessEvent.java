package com.calbeto.adk.playback.normalizer.api;

/**
 * Fired by a Seekable when a seek has finished.
 */
public class SeekSuccessEvent {
}
