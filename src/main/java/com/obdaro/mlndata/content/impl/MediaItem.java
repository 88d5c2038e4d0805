package com.obdaro.mlndata.content.impl;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A piece of media of an article, as one or more entries (renditions); the first entry is the
 * one shown.
 */
public class MediaItem {

    public enum MediaType {
        IMAGE,
        VIDEO,
        AUDIO
    }

    @Expose private MediaType type;
    @Expose private List<MediaEntry> entries;

    public MediaType getType() {
        return type;
    }

    public List<MediaEntry> getEntries() {
        return entries == null ? ImmutableList.<MediaEntry>of() : entries;
    }

    public MediaEntry getEntry() {
        return get(0);
    }

    public MediaEntry get(int index) {
        return getEntries().get(index);
    }
}
