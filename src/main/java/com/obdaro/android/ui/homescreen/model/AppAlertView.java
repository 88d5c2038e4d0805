/*
 * Contract for a view that renders an app alert (title, severity, background and icon) and
 * launches its target as URIs or as a click action.
 */
package com.obdaro.android.ui.homescreen.model;

import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnUri;

public interface AppAlertView {
  public static enum Severity {
    LOW,
    MEDIUM,
    HIGH;
  }

  public static enum Icon {
    NEWS,
    WEATHER,
    DEFAULT;
  }

  public void setAlertTitle(final String alertTitle);

  public void setSeverity(final Severity severity);

  public void setBackground(final String url);

  public void setIcon(final Icon icon);

  /**
   * Overload that takes an image URL instead of a built-in icon.
   */
  public void setIcon(final String url);

  public void launchUri(final MlnUri... mlnUri);

  public void launchClickAction(final ClickAction clickAction);
}
