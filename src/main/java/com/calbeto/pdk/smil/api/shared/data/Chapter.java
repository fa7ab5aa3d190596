package com.calbeto.pdk.smil.api.shared.data;

/**
 * A chapter of the playlist. Playlist.addClip sets both indexes: adIndex is the start of the run
 * of ads right before the chapter's clip (-1 for none), contentIndex the clip's position.
 */
public class Chapter {
	public int adIndex = -1;
	public int contentIndex = -1;
}
