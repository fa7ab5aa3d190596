/*
 * String helpers for multi-pattern replacement and multi-needle search that pass their input
 * through unchanged or give false on null or empty arguments.
 */
package com.calbeto.pdk.smil.api.shared.data;

public class SmilStringUtil {

	public String replace(String baseStr, String[] searchStrs, String replaceStr) {
		if (baseStr == null || searchStrs == null || searchStrs.length == 0 || replaceStr == null) {
			return baseStr;
		}
		// The search strings are joined as regex alternatives, so ["foo","bar"] becomes "foo|bar".
		// Regex metacharacters in them, and "$" or "\" in replaceStr, keep their regex meaning.
		String regex = "";
		int searchLen = searchStrs.length;
		for (int i = 0; i < searchLen; i++) {
			if (!"".equals(regex)) {
				regex += "|";
			}
			regex += searchStrs[i];
		}
		return baseStr.replaceAll(regex, replaceStr);
	}

	public boolean contains(String text, String[] containStrings) {
		return contains(text, containStrings, 0);
	}

	public boolean contains(String text, String[] containStrings, int firstIndex) {
		return contains(text, containStrings, firstIndex, true);
	}

	/**
	 * Returns true at the first needle found at or after firstIndex. By default the search starts
	 * at 0 and ignores case by lowercasing both sides.
	 */
	public boolean contains(String text, String[] containStrings, int firstIndex, boolean ignoreCase) {
		boolean retContains = false;
		if (text == null || containStrings == null || containStrings.length == 0) {
			return false;
		}
		final String searchStr = ignoreCase ? text.toLowerCase() : text;
		for (int i = 0; i < containStrings.length; i++) {
			final String containStr = ignoreCase ? containStrings[i].toLowerCase() : containStrings[i];
			if (searchStr.indexOf(containStr, firstIndex) >= 0) {
				retContains = true;
				break;
			}
		}
		return retContains;
	}
}
