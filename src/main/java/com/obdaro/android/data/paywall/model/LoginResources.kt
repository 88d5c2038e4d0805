package com.obdaro.android.data.paywall.model

import com.google.gson.annotations.Expose

/**
 * The login screen's texts: field hints, the button label, the assist blurb with its mode
 * (0 none, 1 e-mail, 2 phone, 3 both) and the titles and descriptions of the error dialogs.
 */
class LoginResources(
    @Expose val idHint: String?,
    @Expose val secretHint: String?,
    @Expose val action: String?,
    @Expose val assist: String?,
    @Expose val assistMode: Int,
    @Expose val errorTitle: String?,
    @Expose val errorDescription: String?,
    @Expose val entitlementErrorTitle: String?,
    @Expose val entitlementErrorDescription: String?
)
