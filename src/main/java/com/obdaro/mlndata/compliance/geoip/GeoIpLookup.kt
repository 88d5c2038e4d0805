package com.obdaro.mlndata.compliance.geoip

import com.obdaro.mlndata.compliance.Compliance
import rx.Observable

interface GeoIpLookup {
    /**
     * Emits the compliance area of the device's public address once; a failed lookup emits
     * [Compliance.UNKNOWN] rather than an error.
     */
    fun lookupComplianceAreas(): Observable<Compliance>
}
