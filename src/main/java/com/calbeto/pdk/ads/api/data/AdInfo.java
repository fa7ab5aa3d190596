package com.calbeto.pdk.ads.api.data;

/**
 * Information about an ad of a playlist.
 */
public interface AdInfo {
}
