package com.obdaro.mlndata.content;

/**
 * Kind of push channel a piece of content belongs to.
 */
public enum ChannelType {
    TOPIC,
    WEATHER
}
