package com.obdaro.android.data.push.data

import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A push as FCM delivers it: the message JSON says what is shown, the attributes JSON whom it is
 * for and what it opens. Malformed JSON throws.
 */
class PushMessage(messageJson: String, attributesJson: String) {
    val content: Content = OkUtil.gson().fromJson(messageJson, Content::class.java)
    val attributes: Attributes = OkUtil.gson().fromJson(attributesJson, Attributes::class.java)

    /**
     * The same uuid again means an update of a push already shown.
     */
    val uuid: String
        get() = attributes.uuid

    class Content(
        @field:Expose val title: String,
        @field:Expose @field:SerializedName("image_url") val imageUrl: String?
    )

    class Attributes(
        @field:Expose val uuid: String,
        @field:Expose @field:SerializedName("app_id") val appId: String?,
        @field:Expose @field:SerializedName("type") private val typeKey: String?,
        @field:Expose @field:SerializedName("channel_id") val channelId: String?,
        @field:Expose @field:SerializedName("audience_info") val audienceInfo: AudienceInfo?,
        @field:Expose @field:SerializedName("cross_subscription") val crossSubscription: CrossSubscription?,
        @field:Expose @field:SerializedName("click_action") val clickAction: ClickAction?,
        @field:Expose val url: String?,
        @field:Expose val sound: String?,
        @field:Expose @field:SerializedName("min_version") val minVersion: String?,
        @field:Expose @field:SerializedName("max_version") val maxVersion: String?
    ) {
        val type: PushType
            get() = PushType.fromKey(typeKey)
    }

    /**
     * The topic a news push went to.
     */
    class AudienceInfo(
        @field:Expose @field:SerializedName("audience_id") val audienceId: String?,
        @field:Expose @field:SerializedName("audience_name") val audienceName: String?
    )

    /**
     * A topic the push offers to subscribe to when opened.
     */
    class CrossSubscription(
        @field:Expose @field:SerializedName("cross_subscribe_id") val crossSubscribeId: String?,
        @field:Expose @field:SerializedName("cross_subscribe_name") val crossSubscribeName: String?
    )
}
