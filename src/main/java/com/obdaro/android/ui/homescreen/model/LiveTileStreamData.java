/*
 * Alert stream item for a live tile whose LiveTileAlert is attached after construction. The id is
 * fixed, removeSelf delegates to the given Remover, and the item always reports itself wide.
 */
package com.obdaro.android.ui.homescreen.model;

import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.ixrotor.android.mln.streams.util.StreamDataUtils;

public class LiveTileStreamData implements AlertStreamData {

  private final Remover remover;
  private final String id;
  /**
   * Null until setAlert is called.
   */
  private LiveTileAlert alert;

  public LiveTileStreamData(Remover remover, String id) {
    this.remover = remover;
    this.id = id;
  }

  public LiveTileAlert getAlert() {
    return alert;
  }

  public void setAlert(LiveTileAlert alert) {
    this.alert = alert;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public Remover getRemover() {
    return remover;
  }

  @Override
  public void removeSelf() {
    remover.remove(this);
  }

  @Override
  public String toString() {
    return StreamDataUtils.toStringHelper(this)
      .toString();
  }

  @Override
  public boolean isWide() {
    return true;
  }
}
