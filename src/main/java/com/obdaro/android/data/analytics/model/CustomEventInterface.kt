package com.obdaro.android.data.analytics.model

/**
 * Interface for Custom [event] data, with particular fields depending on [event] name
 */
interface CustomEventInterface
