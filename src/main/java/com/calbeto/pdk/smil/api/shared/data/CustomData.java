package com.calbeto.pdk.smil.api.shared.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string values. A later value under the same name replaces the earlier one.
 */
public class CustomData {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void addValue(final String name, final String value) {
		values.put(name, value);
	}

	/**
	 * With ignoreCase, the first name equal to the given one ignoring case is used. Returns null
	 * when no value is stored under the name.
	 */
	public String getValue(final String name, final boolean ignoreCase) {
		if (!ignoreCase) {
			return values.get(name);
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}
}
