/*
 * Alert stream item for content at a URI; the ContentAlert is attached after construction through
 * setAlert. removeSelf hands this item to the Remover supplied at construction, and the item
 * always reports itself wide.
 */
package com.obdaro.android.ui.homescreen.model;

import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.ixrotor.android.mln.streams.util.StreamDataUtils;

public class ContentAlertStreamData implements AlertStreamData {

  private final Remover remover;
  private final String id;
  private final MlnUri contentUri;
  /**
   * Null until setAlert is called, so callers of getAlert must handle null.
   */
  private ContentAlert alert = null;

  public ContentAlertStreamData(Remover remover, String id, MlnUri contentUri) {
    this.remover = remover;
    this.id = id;
    this.contentUri = contentUri;
  }

  public MlnUri getContentUri(){
    return contentUri;
  }

  public void setAlert(ContentAlert alert){
    this.alert = alert;
  }

  public ContentAlert getAlert(){
    return alert;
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
