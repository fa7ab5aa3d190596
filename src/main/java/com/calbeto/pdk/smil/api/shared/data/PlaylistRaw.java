package com.calbeto.pdk.smil.api.shared.data;

/**
 * Raw data of a playlist. The SMIL parser keeps nothing here yet.
 */
public class PlaylistRaw {
}
