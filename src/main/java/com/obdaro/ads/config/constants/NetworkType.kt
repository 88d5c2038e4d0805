package com.obdaro.ads.config.constants

/**
 * Each constant names an ad network type; the configuration gives the exact constant name.
 */
enum class NetworkType {
    DFP,
    MLN,
    FACEBOOK,
    VAST,
    NATIVO,
    TABOOLA
}
