/*
 * Immutable value holder for one content item: a required guid and click action, with optional
 * push, audience, text, duration, author, share and publish-epoch fields.
 */
package com.obdaro.android.data.model

import com.obdaro.mlndata.content.data.PushInfo
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable

data class ContentData(
    val guid: String,
    val pushInfo: PushInfo?,
    val audienceName: String?,
    val clickAction: ClickAction,
    val title: String?,
    val description: String?,
    val duration: Int?,
    val author: String?,
    val shareData: Shareable.Share?,
    val pubEpoch: Long?,
)
