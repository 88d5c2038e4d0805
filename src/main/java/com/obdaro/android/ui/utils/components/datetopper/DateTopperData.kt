/*
 * A stream item carrying a date and a notification count; its id joins dataId and the epoch
 * second, so "a" at second 42 gives "a.42".
 */
package com.obdaro.android.ui.utils.components.datetopper

import com.ixrotor.android.mln.streams.adapter.StreamData

import org.threeten.bp.ZonedDateTime

data class DateTopperData(
  private val dataId: String,
  val zonedDateTime: ZonedDateTime,
  val notificationsNumber: Int
) :
  StreamData {

  override val id: String
    get() = "$dataId.${zonedDateTime.toEpochSecond()}"
}
