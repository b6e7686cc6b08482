/*
 * Wraps an Integer-to-Integer HashMap whose only public operation is clear.
 */
package com.aldetro.drastic.ui;

import java.util.HashMap;
import java.util.Map;

public class IdMap {
	private Map<Integer, Integer> cache;

	public IdMap() {
		cache = new HashMap<>();
	}

	public void clear() {
		cache.clear();
	}
}
