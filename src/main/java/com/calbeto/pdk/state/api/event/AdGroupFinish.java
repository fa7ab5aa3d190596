package com.calbeto.pdk.state.api.event;

/**
 * Marks the end of an ad group, after which content playback resumes.
 */
public class AdGroupFinish {
}
