package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of a category. Feed-backed types read their articles from the paths; web view, audio and
 * live video subcategories take their first path as the address they show or play.
 */
public class Subcategory implements ContentStructureElement, FeedPathProvider {

    @Expose private String id;
    @Expose private String name;
    @Expose private String description;
    @Expose @SerializedName("image_url") private String imageUrl;
    @Expose @SerializedName("default_image") private String defaultImage;
    @Expose private String type;
    @Expose private Boolean live;
    @Expose private List<String> devices;
    @Expose @SerializedName("ad_enabled") private boolean adEnabled;
    @Expose private boolean metered;
    @Expose private List<String> paths;
    @Expose @SerializedName("push_info") private PushInfo pushInfo;
    @Expose @SerializedName("item_count") private Integer itemCount;

    private transient Category parent;

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public SubcategoryType getSubcategoryType() {
        return SubcategoryType.parse(type);
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    /**
     * Whether reading the subcategory's articles counts against the paywall meter.
     */
    public boolean isMetered() {
        return metered;
    }

    @Override
    public List<String> getPaths() {
        return paths == null ? ImmutableList.<String>of() : paths;
    }

    /**
     * The number of items the server reports for this subcategory, or null when it gives none.
     */
    public Integer getItemCount() {
        return itemCount;
    }

    @Override
    public PushInfo getPushInfo() {
        return pushInfo;
    }

    public Category getParent() {
        return parent;
    }

    void setParent(Category parent) {
        this.parent = parent;
    }

    /**
     * Only an explicit "live": false marks a subcategory dead.
     */
    public boolean isLive() {
        return !Boolean.FALSE.equals(live);
    }

    /**
     * Device types the subcategory is meant for; empty means every device.
     */
    public List<String> getDevices() {
        return devices == null ? ImmutableList.<String>of() : devices;
    }

    @Override
    public String toString() {
        return "Subcategory(" + id + ", " + name + ", " + getSubcategoryType() + ")";
    }
}
