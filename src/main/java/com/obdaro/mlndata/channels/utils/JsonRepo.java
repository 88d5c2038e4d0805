package com.obdaro.mlndata.channels.utils;

/**
 * Keeps one value as JSON.
 */
public interface JsonRepo<T> {
    void put(T item);

    /**
     * Null when nothing is stored.
     */
    T get();

    T get(T defaultItem);
}
