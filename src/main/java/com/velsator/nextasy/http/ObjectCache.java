package com.velsator.nextasy.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one process-wide map from string keys to any objects, created on the first getInstance
 * call. Only getInstance takes a lock.
 */
public class ObjectCache {

    private static ObjectCache instance = null;

    private Map cache = null;

    public static synchronized ObjectCache getInstance() {

        if (ObjectCache.instance == null) {
            ObjectCache.instance = new ObjectCache();
        }

        return ObjectCache.instance;
    }

    private ObjectCache() {
        this.cache = new HashMap();
    }

    public Object get(String key) {
        return this.cache.get(key);
    }

    public void put(String key, Object value) {
        this.cache.put(key, value);
    }

    /**
     * Tells a key stored with a null value apart from a missing key, which get cannot do.
     */
    public boolean contains(String key) {
        return this.cache.containsKey(key);
    }
}
