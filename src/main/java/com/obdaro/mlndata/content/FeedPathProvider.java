package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;

/**
 * Names the feeds whose articles make up a piece of content, in the order they are read.
 */
public interface FeedPathProvider {
    /**
     * Feed paths, either absolute URLs or paths on the content host.
     */
    Iterable<String> getPaths();

    /**
     * The push channel the content belongs to, or null.
     */
    PushInfo getPushInfo();
}
