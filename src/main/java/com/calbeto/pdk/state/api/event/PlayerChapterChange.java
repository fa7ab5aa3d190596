package com.calbeto.pdk.state.api.event;

/**
 * A chapter of the playing playlist has begun: the SMIL index of its clip and its data.
 */
public class PlayerChapterChange {
  private final int smilIndex;
  private final PlayerChapterChangeData playerChapterChangeData;

  public PlayerChapterChange(final int smilIndex, final PlayerChapterChangeData playerChapterChangeData) {
    this.smilIndex = smilIndex;
    this.playerChapterChangeData = playerChapterChangeData;
  }

  public int getSmilIndex() {
    return smilIndex;
  }

  public PlayerChapterChangeData getPlayerChapterChangeData() {
    return playerChapterChangeData;
  }
}
