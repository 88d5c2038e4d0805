/*
 * Combines StreamData with its Spannable and Removable sub-interfaces for alert items.
 */
package com.obdaro.android.ui.homescreen.model;

import com.ixrotor.android.mln.streams.adapter.StreamData;

public interface AlertStreamData
  extends StreamData, StreamData.Spannable, StreamData.Removable {
 }
