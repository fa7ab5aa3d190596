package com.calbeto.pdk.smil.api.shared.data;

import java.util.UUID;

/**
 * Identifier of a clip or base clip. The no-argument form generates a fresh unique id; the other
 * keeps the given text.
 */
public class SmilDataId {
	private final String id;

	public SmilDataId() {
		this(UUID.randomUUID().toString());
	}

	public SmilDataId(final String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}
}
