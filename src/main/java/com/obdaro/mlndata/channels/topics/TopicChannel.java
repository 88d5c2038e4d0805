/*
 * A topic as Gson stores it and as the push managers use it: its id, display name, image URL and
 * the string form of its content page URI. equals and hashCode use only the id, so two topics with
 * the same id but different names match in lists and sets.
 */
package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A news topic the app's content offers pushes for; the same id is the same topic.
 */
public class TopicChannel implements PushChannel {
    public static final Type LIST_TYPE = new TypeToken<List<TopicChannel>>() {}.getType();

    @Expose private String id;
    @Expose private String name;
    @Expose @SerializedName("image_url") private String imageUrl;
    @Expose @SerializedName("content_uri") private String contentUri;

    public TopicChannel(String id, String name, String imageUrl, String contentUri) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.contentUri = contentUri;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The subcategory the topic's articles are in, or null.
     */
    public MlnUri contentUri() {
        // The URI is parsed again on every call from the stored string, and a value tryParseUri
        // cannot parse gives null rather than an error.
        return MlnUris.tryParseUri(contentUri).orNull();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TopicChannel && id.equals(((TopicChannel) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "TopicChannel(" + id + ", " + name + ")";
    }
}
