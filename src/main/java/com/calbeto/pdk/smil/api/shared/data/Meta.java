package com.calbeto.pdk.smil.api.shared.data;

/**
 * One &lt;meta name=".." content=".."/&gt; of the document's head.
 */
public class Meta {
	private final String name;
	private final String content;

	public Meta(final String name, final String content) {
		this.name = name;
		this.content = content;
	}
}
