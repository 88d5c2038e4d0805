/*
 * Maps each ad type to its string id used in requests.
 */
package com.obdaro.android.data.ads.networks.mln

enum class MlnAdType(val id: String) {
    RETINA_BANNER("10"),
    MOBILE_FRONT_BANNER("17"),
    FEED("2"),
    MOBILE_OPEN("16"),
    MOBILE_FRONT_BOX("20")
}
