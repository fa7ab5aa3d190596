package com.calbeto.pdk.smil.api.shared.data;

/**
 * A completed seek: the timing when it was requested, the timing when it completed and the clip
 * it happened in (may be null).
 */
public class SeekInfo {
	private final TimeInfo start;
	private final TimeInfo end;
	private final Clip clip;

	public SeekInfo(final TimeInfo start, final TimeInfo end, final Clip clip) {
		this.start = start;
		this.end = end;
		this.clip = clip;
	}

	public TimeInfo getStart() {
		return start;
	}

	public TimeInfo getEnd() {
		return end;
	}
}
