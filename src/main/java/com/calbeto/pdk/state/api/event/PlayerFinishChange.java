package com.calbeto.pdk.state.api.event;

/**
 * Marks the end of the content of the playing playlist.
 */
public class PlayerFinishChange {
}
