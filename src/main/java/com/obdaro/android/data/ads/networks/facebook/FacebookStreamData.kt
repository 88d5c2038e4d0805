/*
 * Wraps a NativeAd as stream data, using an empty id when the ad has none and a fixed wide flag.
 */
package com.obdaro.android.data.ads.networks.facebook

import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.streams.adapter.StreamData

class FacebookStreamData(val ad: NativeAd, private val wide: Boolean) : StreamData, StreamData.Spannable {

    override val id: String get() = ad.id ?: ""
    override val isWide: Boolean get() = wide
}
