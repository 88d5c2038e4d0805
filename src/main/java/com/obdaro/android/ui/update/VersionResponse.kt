/*
 * Holds the server's minimum version code and the dialog texts, which ForceUpdate replaces when
 * empty.
 */
package com.obdaro.android.ui.update

data class VersionResponse(
    var minimumRequiredVersion: Long,
    var headlineText: String,
    var descriptionText: String,
    var updateBtnText: String,
    var closeBtnText: String
)
