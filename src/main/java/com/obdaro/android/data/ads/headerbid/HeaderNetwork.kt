package com.obdaro.android.data.ads.headerbid

/**
 * The base interface for all header bidding networks
 */
interface HeaderNetwork
