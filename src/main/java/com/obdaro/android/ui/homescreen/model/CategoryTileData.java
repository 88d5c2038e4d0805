/*
 * Stream item for a category tile, built from a Category by fromCategory, which targets an
 * MlnNavUri made from the category id. The wide flag is the only mutable field, and setWide
 * changes it, which also changes the id, because getId appends the flag to the target URI.
 */
package com.obdaro.android.ui.homescreen.model;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.util.StreamDataUtils;

public class CategoryTileData implements StreamData, StreamData.Flexible {
  /**
   * Values for position, stored unchanged from the constructor.
   */
  public static final int positionCenter = 0;
  public static final int positionLeft = 1;
  public static final int positionRight = 2;
  private final int width;

  /**
   * large becomes the initial wide mode; width and position are stored as given.
   */
  public static CategoryTileData fromCategory(Category category, int width, boolean large, int position) {
    return new CategoryTileData(
      width,
      category.getName(),
      category.getDescription(),
      category.getImageUrl(),
      new MlnNavUri(category.getId()),
      large,
      position);
  }

  private final String title;
  private final String description;
  private final String imageUrl;
  private final MlnUri targetUri;
  private boolean wideMode;
  private final int position;

  /**
   * No null checks here; a null targetUri makes getId throw.
   */
  public CategoryTileData(int width, String title, String description, String imageUrl, MlnUri targetUri, boolean wideMode, int position) {
    this.width = width;
    this.title = title;
    this.description = description;
    this.imageUrl = imageUrl;
    this.targetUri = targetUri;
    this.wideMode = wideMode;
    this.position = position;
  }

  @Override
  public boolean isFlexible() {
    return true;
  }

  @Override
  public boolean isWide() {
    return wideMode;
  }

  @Override
  public String getId() {
    // E.g. a target printing as X gives Xtrue when wide and Xfalse otherwise, so toggling setWide
    // gives the same tile a different id.
    return targetUri.toString() + this.wideMode;
  }

  public int getWidth() {
    return width;
  }

  @Override
  public void setWide(boolean large) {
    this.wideMode = large;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public MlnUri getTargetUri() {
    return targetUri;
  }

  public int getPosition() {
    return position;
  }

  @Override
  public String toString() {
    return StreamDataUtils.toStringHelper(this)
      .add("title", getTitle())
      .add("target", getTargetUri())
      .toString();
  }
}
