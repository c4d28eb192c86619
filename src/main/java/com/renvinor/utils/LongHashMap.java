package com.renvinor.utils;

import java.util.HashMap;

/**
 * Hash map with primitive long keys.
 */
public class LongHashMap<V> {
	private final HashMap<Long, V> map;

	public LongHashMap(int initialCapacity) {
		map = new HashMap<Long, V>(initialCapacity);
	}

	/**
	 * @return the previous value of the key, or null
	 */
	public V put(long key, V value) {
		return map.put(key, value);
	}

	public V get(long key) {
		return map.get(key);
	}

	/**
	 * @return the removed value, or null
	 */
	public V remove(long key) {
		return map.remove(key);
	}

	public void clear() {
		map.clear();
	}
}
