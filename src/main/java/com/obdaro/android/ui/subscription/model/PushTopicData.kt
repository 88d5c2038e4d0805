/*
 * Turns a push channel into a stream item whose id is the channel id. newInstance picks the
 * PushType from the channel's subtype, takes the image URL only from topic channels and the
 * push-enabled flag only from weather channels, and leaves the other field null. getDefaultTopic
 * builds a fixed news entry from just a display name.
 */
package com.obdaro.android.ui.subscription.model

import com.obdaro.android.data.push.data.PushType
import com.obdaro.mlndata.channels.PushChannel
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.streams.adapter.StreamData

data class PushTopicData(
		val channelId: String,
		val type: PushType,
		val channelName: String?,
		val imageUrl: String?,
		val weatherEnabled: Boolean? = null
) : StreamData {

	override val id: String get() = channelId

	override fun toString(): String =
			"$TAG(Id:$channelId, PushType:${type.key}, Name:$channelName)"

	companion object {

		@JvmStatic
		val TAG: String = PushTopicData::class.java.simpleName

		@JvmStatic
		fun getDefaultTopic(topicName: String): PushTopicData {
			return PushTopicData(
					channelId = "main-topic",
					type = PushType.NEWS,
					channelName = topicName,
					imageUrl = null
			)
		}

		@JvmStatic
		fun newInstance(channel: PushChannel): PushTopicData {
			val isTopic = channel is TopicChannel
			// TopicChannel maps to NEWS, WeatherContentChannel to WEATHER and anything else to
			// OTHER; the topic check runs first, so a channel of both types gets NEWS.
			val type: PushType = if (isTopic) {
				PushType.NEWS
			} else if (channel is WeatherContentChannel) {
				PushType.WEATHER
			} else {
				PushType.OTHER
			}
			return PushTopicData(
					channelId = channel.id,
					type = type,
					channelName = channel.name,
					imageUrl = (channel as? TopicChannel)?.imageUrl,
					weatherEnabled = (channel as? WeatherContentChannel)?.isPushEnabled
			)
		}
	}

}
