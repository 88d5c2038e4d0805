package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.warden.ContentWarden;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import rx.Observable;

/**
 * Where a ContentWarden gets an app's settings and structure, and the articles of a feed.
 */
public interface ContentSource {

    Observable<AppData> getApp(String appId, ContentWarden.AppType appType);

    Observable<Article> getFeed(String path);

    /**
     * An app's settings and its categories, already converted for the device.
     */
    final class AppData {
        public final Map<String, String> settings;
        public final List<Category> categories;

        public AppData(Map<String, String> settings, List<Category> categories) {
            this.settings = ImmutableMap.copyOf(settings);
            this.categories = ImmutableList.copyOf(categories);
        }
    }
}
