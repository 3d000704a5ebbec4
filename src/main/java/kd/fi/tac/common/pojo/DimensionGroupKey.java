/*
 * A hashable grouping key made of named dimension values. equals and hashCode delegate to the
 * inner map, so two keys with the same entries are equal whatever order they were put in.
 */
package kd.fi.tac.common.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 维度为key字段组合key，key可自定义可变
 */
public class DimensionGroupKey implements Serializable {

    private Map<String, Object> keyValues;

    public DimensionGroupKey() {
        this.keyValues = new HashMap<>(4);
    }

    public Map<String, Object> getKeyValues() {
        // Returns a copy, so changing the result never alters the key or its hash.
        return new LinkedHashMap<>(keyValues);
    }

    public void setKeyValues(Map<String, Object> keyValues) {
        // Keeps the caller's map itself, so later changes to that map change this key's equality
        // and hash.
        this.keyValues = keyValues;
    }

    public Object get(String key) {
        return keyValues.get(key);
    }

    public String getString(String field) {
        // A missing key reads "null" here, so getLong and getInt then throw NumberFormatException.
        return String.valueOf(get(field));
    }

    public long getLong(String field){
        return Long.parseLong(getString(field));
    }

    public int getInt(String field){
        return Integer.parseInt(getString(field));
    }

    public void put(String key, Object value) {
        keyValues.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DimensionGroupKey that = (DimensionGroupKey) o;

        // Two keys whose maps are both null are equal, and hashCode gives 0 for them.
        return keyValues != null ? keyValues.equals(that.keyValues) : that.keyValues == null;
    }

    @Override
    public int hashCode() {
        return keyValues != null ? keyValues.hashCode() : 0;
    }

    @Override
    public String toString() {
        return keyValues.toString();
    }
}
