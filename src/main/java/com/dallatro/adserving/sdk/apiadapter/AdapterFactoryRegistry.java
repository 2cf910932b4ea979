/*
 * Maps a media name to a newly built adapter factory; only "bytd" matches, and null or any other
 * name gives null, because the literal is the side that calls equals.
 */
package com.dallatro.adserving.sdk.apiadapter;

public class AdapterFactoryRegistry {

    /**
     * A new factory for a known media name, else null.
     */
    public static IAdapterFactory get(String mediaName) {
        if ("bytd".equals(mediaName)) {
            return new com.dallatro.adserving.sdk.apiadapter.bytd.AdapterFactory();
        }
        return null;
    }
}
