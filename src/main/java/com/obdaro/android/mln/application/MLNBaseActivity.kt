package com.obdaro.android.mln.application

/**
 * Base of the plain screens that only need the app state loaded.
 */
open class MLNBaseActivity : ExpirableActivity()
