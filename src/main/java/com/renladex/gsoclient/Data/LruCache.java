package com.renladex.gsoclient.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The LruCache of GSODataImageProvider, which uses it as a Map: a map that
 * keeps at most maxSize entries and drops the least recently used one beyond that.
 */
public class LruCache<K,V> extends LinkedHashMap<K,V> {
	private static final long serialVersionUID = 1L;
	private final int _maxSize;
	
	public LruCache(int maxSize) {
		super(maxSize + 1, 0.75f, true);
		_maxSize = maxSize;
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
		return size() > _maxSize;
	}
}
