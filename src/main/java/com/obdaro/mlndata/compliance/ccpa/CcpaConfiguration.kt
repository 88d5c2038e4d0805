package com.obdaro.mlndata.compliance.ccpa

import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import okhttp3.HttpUrl
import rx.Single

/**
 * How the app handles the California privacy law (CCPA) for one app: whether it is live, whether
 * the warm welcome (onboarding) shows the CCPA page, the policy page and the texts of the privacy
 * screens. [isGdpr] is set after loading, when the GeoIP lookup finds the user in an area whose
 * privacy UI must show. An error configuration is not live and carries its [errors].
 */
data class CcpaConfiguration(
    val isLive: Boolean,
    val shouldShowWarmWelcome: Boolean,
    val isGdpr: Boolean,
    val ccpaUrl: String?,
    val welcomeText: WelcomeText,
    val settingsText: SettingsText,
    val controlsText: ControlsText,
    val requestText: RequestText,
    val errors: List<String>
) {
    val isErrorConfig: Boolean get() = errors.isNotEmpty()

    data class WelcomeText(
        @Expose val title: String? = null,
        @Expose val body: String? = null,
        @Expose val disclaimer: String? = null
    )

    data class SettingsText(
        @Expose @SerializedName("control_setting_text") val controlSettingText: String? = null
    )

    data class ControlsText(
        @Expose @SerializedName("tracking_title") val trackingTitle: String? = null,
        @Expose @SerializedName("tracking_description") val trackingDescription: String? = null,
        @Expose @SerializedName("request_title") val requestTitle: String? = null,
        @Expose @SerializedName("request_description") val requestDescription: String? = null
    )

    data class RequestText(
        @Expose @SerializedName("page_title") val pageTitle: String? = null,
        @Expose val email: String? = null,
        @Expose @SerializedName("preference_label") val preferenceLabel: String? = null,
        @Expose @SerializedName("access_label") val accessLabel: String? = null,
        @Expose @SerializedName("delete_label") val deleteLabel: String? = null
    )

    /**
     * The configuration as the CCPA service sends it.
     */
    private class Data(
        @Expose val live: Boolean?,
        @Expose @SerializedName("warm_welcome") val warmWelcome: Boolean?,
        @Expose @SerializedName("policy_url") val policyUrl: String?,
        @Expose val welcome: WelcomeText?,
        @Expose val settings: SettingsText?,
        @Expose val controls: ControlsText?,
        @Expose val request: RequestText?
    )

    companion object {
        /**
         * Loads the configuration of appId from https://{ccpaDomain}/ccpa/v1/{appId}.json. A
         * failed request or an unreadable answer gives an error configuration.
         */
        @JvmStatic
        fun create(network: OkNetwork, ccpaDomain: String, appId: String): Single<CcpaConfiguration> {
            val url = HttpUrl.Builder()
                .scheme("https")
                .host(ccpaDomain)
                .addPathSegments("ccpa/v1")
                .addPathSegment("$appId.json")
                .build()
                .toString()
            return network.getUrl(url)
                .compose(OkUtil.responseAsType(Data::class.java))
                .map(::fromData)
                .toSingle()
                .onErrorReturn { createErrorConfiguration(listOf("Loading $url failed: $it")) }
        }

        @JvmStatic
        fun createErrorConfiguration(errors: List<String>) = CcpaConfiguration(
            isLive = false,
            shouldShowWarmWelcome = false,
            isGdpr = false,
            ccpaUrl = null,
            welcomeText = WelcomeText(),
            settingsText = SettingsText(),
            controlsText = ControlsText(),
            requestText = RequestText(),
            errors = errors
        )

        /**
         * A configuration without its live flag is not live.
         */
        private fun fromData(data: Data) = CcpaConfiguration(
            isLive = data.live ?: false,
            shouldShowWarmWelcome = data.warmWelcome ?: false,
            isGdpr = false,
            ccpaUrl = data.policyUrl,
            welcomeText = data.welcome ?: WelcomeText(),
            settingsText = data.settings ?: SettingsText(),
            controlsText = data.controls ?: ControlsText(),
            requestText = data.request ?: RequestText(),
            errors = emptyList()
        )
    }
}
