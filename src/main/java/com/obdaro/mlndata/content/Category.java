package com.obdaro.mlndata.content;

import androidx.annotation.IntDef;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * A top-level section of an app, holding its subcategories. Read from the app's structure by
 * CategoryConverter, which also links each subcategory back to it.
 */
public class Category implements ContentStructureElement {

    /**
     * Shown on the home screen as a tile.
     */
    public static final int TYPE_STANDARD = 1;
    /**
     * Reachable by uri only (e.g. the alerts inbox), never shown as a tile.
     */
    public static final int TYPE_HIDDEN = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_STANDARD, TYPE_HIDDEN})
    public @interface CategoryType {
    }

    @Expose private String id;
    @Expose private String name;
    @Expose private String description;
    @Expose @SerializedName("image_url") private String imageUrl;
    @Expose private int type;
    @Expose private Boolean live;
    @Expose private List<String> devices;
    @Expose private List<Subcategory> subcategories;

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

    @CategoryType
    public int getType() {
        return type;
    }

    public List<Subcategory> getSubcategories() {
        return subcategories == null ? ImmutableList.<Subcategory>of() : subcategories;
    }

    /**
     * Only an explicit "live": false marks a category dead.
     */
    public boolean isLive() {
        return !Boolean.FALSE.equals(live);
    }

    /**
     * Device types the category is meant for; empty means every device.
     */
    public List<String> getDevices() {
        return devices == null ? ImmutableList.<String>of() : devices;
    }

    /**
     * Replaces the subcategories with the ones kept by the converter and makes this category their
     * parent.
     */
    public void setSubcategories(List<Subcategory> kept) {
        subcategories = ImmutableList.copyOf(kept);
        for (Subcategory subcategory : subcategories) {
            subcategory.setParent(this);
        }
    }

    @Override
    public String toString() {
        return "Category(" + id + ", " + name + ")";
    }
}
