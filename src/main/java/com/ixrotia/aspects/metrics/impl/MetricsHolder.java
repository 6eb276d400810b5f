/*
 * Stores per-name start timestamps in milliseconds; stop returns the time elapsed since the last
 * start, or -1 if never started, and keeps the entry.
 */
package com.ixrotia.aspects.metrics.impl;

import java.util.HashMap;

public class MetricsHolder {
	private HashMap<String, Long> start = new HashMap<>();

	public void start(String name) {
		start.put(name, System.currentTimeMillis());
	}

	public long stop(String name) {
		Long l = start.get(name);
		if (l == null)
			return -1;

		return System.currentTimeMillis() - l;
	}
}
