package com.obdaro.mlndata.content;

/**
 * A node of an app's content structure (a category or a subcategory), addressed by its id.
 */
public interface ContentStructureElement {
    String getId();
}
