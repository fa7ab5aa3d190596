package com.calbeto.pdk.state.api.event;

/**
 * Marks that the main video of the playing playlist is ready to start.
 */
public class PlayerStartChange {
}
