package com.calbeto.adk.videokernel.impl.android;

/**
 * Empty result of PlaybackFailureDetectorCallable.
 */
class PlaybackFailureDetectorCallablePayload {
}
