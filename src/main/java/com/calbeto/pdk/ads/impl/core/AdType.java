package com.calbeto.pdk.ads.impl.core;

/**
 * Where an ad stands in its playlist.
 */
public enum AdType {
    PREROLL,
    MIDROLL,
    POSTROLL
}
