package com.googlecode.sarasvati;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the workflow engine's token environment: named string attributes.
 */
public class Env {
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public String getAttribute(final String name) {
		return attributes.get(name);
	}

	public void setAttribute(final String name, final String value) {
		attributes.put(name, value);
	}

	public Iterable<String> getAttributeNames() {
		return attributes.keySet();
	}
}
