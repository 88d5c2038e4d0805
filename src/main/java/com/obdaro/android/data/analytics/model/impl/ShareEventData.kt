/*
 * Holds the item id and name for a Firebase SHARE event.
 */
package com.obdaro.android.data.analytics.model.impl

data class ShareEventData(
    val itemId: String,
    val itemName: String
) : CustomEventData()
