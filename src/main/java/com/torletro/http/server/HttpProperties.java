package com.torletro.http.server;

import java.util.Map;
import java.util.TreeMap;

/**
 * Name/value store of HTTP header fields and query parameters. Names are matched without regard to
 * case, as HTTP header names are; each name keeps the spelling it was first stored with.
 */
public class HttpProperties {
    protected Map<String, String> mMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public boolean has(String name) {
        return mMap.containsKey(name);
    }

    public String get(String name) {
        return mMap.get(name);
    }

    public void set(String name, String value) {
        mMap.put(name, value);
    }

    /**
     * Adds a value; a name that is already there gets the new value appended after a comma, as
     * repeated HTTP header fields combine.
     */
    public void add(String name, String value) {
        String old = mMap.get(name);
        mMap.put(name, old == null ? value : old + ", " + value);
    }
}
