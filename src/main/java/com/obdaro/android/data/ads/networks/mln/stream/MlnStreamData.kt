/*
 * Sealed stream item types that each wrap an MlnAd and an image URL. An item's id is its ad's id,
 * so items wrapping the same ad share one id.
 */
package com.obdaro.android.data.ads.networks.mln.stream

import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.ixrotor.android.mln.streams.adapter.StreamData

sealed class MlnStreamData : StreamData{

    override val id: String get() = ad.id
    abstract val ad: MlnAd
    abstract val imageUrl: String

    data class Box(override val ad: MlnAd.Box, override val imageUrl: String): MlnStreamData()
    data class Feed(override val ad: MlnAd.Feed, override val imageUrl: String, val title: String, val content: String): MlnStreamData()
}
