/*
 * Wraps a Nativo ad as a stream item; its id is the ad's hash code as text, and its width is fixed
 * at construction.
 */
package com.obdaro.android.data.ads.networks.nativo

import com.ixrotor.android.mln.streams.adapter.StreamData
import net.nativo.sdk.ntvcore.NtvAdData

class NativoStreamData(val nativoAd: NtvAdData, private val wide: Boolean) : StreamData, StreamData.Spannable {
    override val id: String get() {
        return nativoAd.hashCode().toString()
    }

    override val isWide: Boolean get() {
        return wide
    }
}
