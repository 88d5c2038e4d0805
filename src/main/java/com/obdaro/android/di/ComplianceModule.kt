package com.obdaro.android.di

import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration

/**
 * Holds the CCPA settings as one value so modules compare by content.
 */
data class ComplianceModule(
  val ccpaConfig: CcpaConfiguration
)
