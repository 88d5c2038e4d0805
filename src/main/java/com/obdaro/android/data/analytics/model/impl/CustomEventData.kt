package com.obdaro.android.data.analytics.model.impl

import com.obdaro.android.data.analytics.model.CustomEventInterface

/**
 * Base class for all custom analytics events
 */
sealed class CustomEventData : CustomEventInterface
