package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.data.PushInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A FeedPathProvider made from a set of paths, e.g. a subcategory's paths plus the feeds of the
 * user's weather channels.
 */
public class FeedPathContainer implements FeedPathProvider {
    private final PushInfo pushInfo;
    private final List<String> paths;

    public FeedPathContainer(PushInfo pushInfo, List<String> paths) {
        this.pushInfo = pushInfo;
        this.paths = ImmutableList.copyOf(paths);
    }

    @Override
    public List<String> getPaths() {
        return paths;
    }

    @Override
    public PushInfo getPushInfo() {
        return pushInfo;
    }
}
