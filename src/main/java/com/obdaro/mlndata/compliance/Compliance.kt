package com.obdaro.mlndata.compliance

/**
 * The privacy law that applies where the user is, as the GeoIP service reports it. UNKNOWN when
 * the lookup failed or named no law known here.
 */
enum class Compliance {
    CCPA,
    NONE,
    UNKNOWN,
}
