package com.calbeto.pdk.smil.api.shared.data;

/**
 * Placeholder type: the playlist model holds lists of it, but no parser fills it yet.
 */
public class AdPattern {
}
