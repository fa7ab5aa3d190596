/*
 * Classifies URL strings by simple prefix and separator checks.
 */
package com.calbeto.pdk.smil.api.shared.data;

public class SmilUriUtil {
	public boolean isRTMP(String url) {
		if (url == null || url.isEmpty()) {
			return false;
		}
		return url.indexOf("rtmp") == 0;
	}

	public boolean isRelative(String url) {
		int separatorIndex;
		if (url == null || url.isEmpty()) {
			return false;
		}
		if (url.indexOf("urn:") == 0) {
			return false;
		} else {
			separatorIndex = url.indexOf("://");
			return (separatorIndex > 6 || separatorIndex < 0);
		}
	}
}
