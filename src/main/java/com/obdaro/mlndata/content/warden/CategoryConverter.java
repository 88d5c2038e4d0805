package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * Turns the categories read from the server into the app's structure: drops what the device
 * should not show and links each kept subcategory to its category. Subcategories are filtered
 * before categories, so a category left with none counts as empty.
 */
public class CategoryConverter {

    private final boolean filterDead;
    private final boolean filterEmpty;
    private final Set<String> deviceTypes;
    private final boolean filterUnknown;
    private final boolean filterUnsupportedRadar;

    private CategoryConverter(Builder builder) {
        filterDead = builder.filterDead;
        filterEmpty = builder.filterEmpty;
        deviceTypes = builder.deviceTypes;
        filterUnknown = builder.filterUnknown;
        filterUnsupportedRadar = builder.filterUnsupportedRadar;
    }

    public List<Category> convert(List<Category> categories) {
        final ImmutableList.Builder<Category> kept = ImmutableList.builder();
        for (Category category : categories) {
            if (!keep(category)) {
                continue;
            }
            final ImmutableList.Builder<Subcategory> subcategories = ImmutableList.builder();
            for (Subcategory subcategory : category.getSubcategories()) {
                if (keep(subcategory)) {
                    subcategories.add(subcategory);
                }
            }
            category.setSubcategories(subcategories.build());
            if (!(filterEmpty && category.getSubcategories().isEmpty())) {
                kept.add(category);
            }
        }
        return kept.build();
    }

    private boolean keep(Category category) {
        return !(filterDead && !category.isLive())
                && isForDevice(category.getDevices())
                && !(filterUnknown && category.getType() != Category.TYPE_STANDARD && category.getType() != Category.TYPE_HIDDEN);
    }

    private boolean keep(Subcategory subcategory) {
        final SubcategoryType type = subcategory.getSubcategoryType();
        return !(filterDead && !subcategory.isLive())
                && isForDevice(subcategory.getDevices())
                && !(filterUnknown && type == SubcategoryType.UNKNOWN)
                && !(filterUnsupportedRadar && type == SubcategoryType.RADAR);
    }

    /**
     * An element naming no devices is for all; without device filtering everything passes.
     */
    private boolean isForDevice(List<String> devices) {
        if (deviceTypes.isEmpty() || devices.isEmpty()) {
            return true;
        }
        for (String device : devices) {
            if (deviceTypes.contains(device)) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private boolean filterDead;
        private boolean filterEmpty;
        private Set<String> deviceTypes = ImmutableSet.of();
        private boolean filterUnknown;
        private boolean filterUnsupportedRadar;

        /**
         * Drops categories and subcategories marked not live.
         */
        public Builder filterDead(boolean filter) {
            filterDead = filter;
            return this;
        }

        /**
         * Drops categories with no subcategories left.
         */
        public Builder filterEmpty(boolean filter) {
            filterEmpty = filter;
            return this;
        }

        /**
         * Keeps only elements meant for one of these device types (or for all devices).
         */
        public Builder filterDeviceTypes(String... types) {
            deviceTypes = ImmutableSet.copyOf(types);
            return this;
        }

        /**
         * Drops categories and subcategories of a type the app does not know.
         */
        public Builder filterUnknown(boolean filter) {
            filterUnknown = filter;
            return this;
        }

        /**
         * Drops radar subcategories, for devices that cannot show radar.
         */
        public Builder filterUnsupportedRadar(boolean filter) {
            filterUnsupportedRadar = filter;
            return this;
        }

        public CategoryConverter build() {
            return new CategoryConverter(this);
        }
    }
}
