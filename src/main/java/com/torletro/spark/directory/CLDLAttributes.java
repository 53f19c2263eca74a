/*
 * Holds an object's string attributes, such as id and parent id, in a map. On pack, each pair goes
 * to the inherited addPropValue before the inherited pack produces the output. Setting an existing
 * key overwrites its earlier value.
 */
package com.torletro.spark.directory;

import java.util.HashMap;
import java.util.Map;

/**
 * class CLDLAttributes
 *
 */
public class CLDLAttributes extends CLDLSkeleton {

    private HashMap<String, String> mAttributes = new HashMap<String, String>();

    /**
     * getAttribute
     *
     * @param key key
     * @return String
     */
    public String getAttribute(String key) {
        return mAttributes.get(key);
    }

    /**
     * setAttribute
     *
     * @param key key
     * @param value value
     */
    public void setAttribute(String key, String value) {
        mAttributes.put(key, value);
    }

    @Override
    public String pack() throws Exception {

        for (Map.Entry<String, String> item : mAttributes.entrySet()) {
            String key = item.getKey();
            String value = item.getValue();
            addPropValue(key, value);
        }
        return super.pack();
    }
}
