package com.obdaro.mlndata.channels;

/**
 * A channel the push server can send to: a topic or a weather location.
 */
public interface PushChannel {
    String getId();

    String getName();
}
