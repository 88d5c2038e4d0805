package com.obdaro.android.data.paywall.model

import com.google.gson.annotations.Expose

/**
 * The paywall texts of the app setting PAYWALL_TEXT_CONFIG_OBJECT: the prompt shown when the
 * meter is used up, the login screen's texts, and the support contacts offered under the login.
 */
class PaywallResources(
    @Expose val promptResources: PromptResources,
    @Expose val loginResources: LoginResources,
    @Expose val supportEmail: String?,
    @Expose val supportPhone: String?,
    @Expose val emailSubject: String?
)

/**
 * The meter prompt: title, description and the sign-in button's label.
 */
class PromptResources(
    @Expose val title: String?,
    @Expose val description: String?,
    @Expose val action: String?
)
