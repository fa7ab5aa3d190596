package com.calbeto.pdk.state.api.data;

/**
 * Read-only facts about the playing playlist.
 */
public class PlaylistInfo {
  private final boolean SSA;

  public PlaylistInfo(final boolean SSA) {
    this.SSA = SSA;
  }

  /**
   * Whether the playlist's ads are stitched into the content stream (server-side ads).
   */
  public boolean isSSA() {
    return SSA;
  }
}
