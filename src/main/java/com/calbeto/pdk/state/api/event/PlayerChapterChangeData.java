package com.calbeto.pdk.state.api.event;

/**
 * Data of a chapter change, passed on unchanged by the player state.
 */
public class PlayerChapterChangeData {
}
