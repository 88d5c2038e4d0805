package com.obdaro.mlndata.content;

import com.google.common.base.Optional;

import rx.functions.Func1;

/**
 * Reads the app's server settings by key.
 */
public interface SettingRetriever {
    /**
     * Absent when the app has no value for the key.
     */
    Optional<String> getSettingForKey(String key);

    /**
     * Absent when the app has no value for the key, or the mapper cannot convert it (throws or
     * returns null).
     */
    <T> Optional<T> getSettingForKey(String key, Func1<String, T> mapper);
}
