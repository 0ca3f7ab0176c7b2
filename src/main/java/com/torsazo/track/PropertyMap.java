/*
 * A Map with String keys that keeps insertion order and stores its entries in an inner
 * LinkedHashMap. Event Properties and the JSON envelope built for each event both use this type.
 */
package com.torsazo.track;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PropertyMap implements Map {
    private final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * Keys must be Strings, because any other key type throws ClassCastException here.
     */
    @Override
    public Object put(Object key, Object value) {
        return putProperty((String) key, value);
    }

    public void clear() {
        map.clear();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    /**
     * Returns the previous value or null. Replacing a key keeps its original position in the
     * iteration order.
     */
    public Object putProperty(String key, Object value) {
        return map.put(key, value);
    }

    public void putAll(Map map) {
        this.map.putAll(map);
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public Collection<Object> values() {
        return map.values();
    }

    /**
     * Equality and hash come from the inner map, so a PropertyMap equals any Map that holds the
     * same entries.
     */
    @Override
    public boolean equals(Object object) {
        return object == this || map.equals(object);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
