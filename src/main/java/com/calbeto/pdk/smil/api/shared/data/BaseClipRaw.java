package com.calbeto.pdk.smil.api.shared.data;

import java.util.List;
import java.util.Map;

/**
 * The text values of a base clip as the document gave them, before they are turned into numbers.
 * A null value was not given.
 */
public class BaseClipRaw {
	public String dur;
	public String clipBegin;
	public String clipEnd;
	/**
	 * One map per chapter, with "startTime" and optionally "endTime". Null when the clip has no
	 * chapters.
	 */
	public List<Map<String, String>> chapters;
}
