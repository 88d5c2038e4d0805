/*
 * Names the two header network kinds as plain constants without extra data.
 */
package com.obdaro.ads.config.constants

enum class HeaderNetworkType {
    A9,
    PREBID
}
