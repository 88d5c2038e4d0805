/*
 * Groups a list of push topics into one stream entry that always spans the full width and always
 * reports the same id.
 */
package com.obdaro.android.ui.subscription.model

import com.ixrotor.android.mln.streams.adapter.StreamData

data class ScrollableData(
		val dataList: List<PushTopicData>
) : StreamData, StreamData.Spannable {
	override val isWide: Boolean get() = true

	override val id: String get() = "$TAG.SCROLLER"

	companion object {
		val TAG: String = ScrollableData::class.java.simpleName
	}

}
