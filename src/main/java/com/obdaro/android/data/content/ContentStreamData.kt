/*
 * Declares a stream item that also exposes the ContentData it was built from.
 */
package com.obdaro.android.data.content

import com.obdaro.android.data.model.ContentData
import com.ixrotor.android.mln.streams.adapter.StreamData

@JvmDefaultWithoutCompatibility
interface ContentStreamData : StreamData {
    val contentData: ContentData
}
