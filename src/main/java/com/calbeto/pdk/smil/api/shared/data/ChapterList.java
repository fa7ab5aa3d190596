package com.calbeto.pdk.smil.api.shared.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapters of a playlist in the order their clips were added.
 */
public class ChapterList {
	private final List<Chapter> chapters = new ArrayList<Chapter>();

	public void addChapter(final Chapter chapter) {
		chapters.add(chapter);
	}
}
