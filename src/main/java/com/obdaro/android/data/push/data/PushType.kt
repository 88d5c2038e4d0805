package com.obdaro.android.data.push.data

import androidx.annotation.DrawableRes
import com.obdaro.android.ui.navigation.NotificationIds
import com.newssynergy.farm.R

/**
 * What a push is about, named by the "type" key of its attributes.
 */
enum class PushType(val key: String, @DrawableRes val icon: Int, @DrawableRes val stackIcon: Int) {
    NEWS("news", R.drawable.icon_alert_news, R.drawable.ic_notification_on),
    WEATHER("weather", R.drawable.icon_alert_weather, R.drawable.ic_notification_on),
    OTHER("other", R.drawable.icon_alert_default, R.drawable.ic_notification_on);

    /**
     * Id of the type's group summary, and of its single notification where groups are not
     * supported.
     */
    val notificationId: Int
        get() = NotificationIds.GROUP_STACK_NOTIFICATION.getId(name.hashCode())

    companion object {
        /**
         * A missing or unknown key is OTHER.
         */
        @JvmStatic
        fun fromKey(key: String?): PushType = values().firstOrNull { it.key == key } ?: OTHER
    }
}
