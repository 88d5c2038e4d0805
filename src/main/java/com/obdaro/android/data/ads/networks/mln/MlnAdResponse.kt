/*
 * Turns raw response data from the ad endpoint into one of three outcomes: no inventory, an error,
 * or a filled ad. from checks the result code first, then reads the type and id of the first ad
 * entry only. Filled.createAd then checks the fields each ad type needs and returns null when any
 * of them is missing. log writes each outcome at verbose level, or at warn level for errors.
 */
package com.obdaro.android.data.ads.networks.mln

import java.util.Locale

import timber.log.Timber

/**
 * Assists in the type safe handling of responses from the MLN Ad Endpoint.
 */
sealed class MlnAdResponse {

    object NoInventory : MlnAdResponse()

    data class Error(val message: String, val throwable: Throwable? = null) : MlnAdResponse()

    data class Filled(
        val adId: String,
        val adType: MlnAdType,
        private val adData: MlnAdResponseData.AdData
    ) :
        MlnAdResponse() {

        @Suppress("IfThenToElvis")
        fun createAd(tracker: MlnAdTracker): MlnAd? = when (adType) {
            MlnAdType.MOBILE_FRONT_BOX -> {
                val imageUrl = adData.imageUrl
                val clickActionUrl = adData.clickActionUrl

                if (imageUrl != null && clickActionUrl != null) {
                    MlnAd.Box(adId, tracker, clickActionUrl, imageUrl)
                } else {
                    null
                }
            }

            MlnAdType.FEED -> {
                val title = adData.text?.title
                val content = adData.text?.content
                val image = adData.text?.image
                val clickActionUrl = adData.clickActionUrl

                if (title != null && content != null && image != null && clickActionUrl != null) {
                    MlnAd.Feed(adId, tracker, clickActionUrl, title, content, image)
                } else {
                    null
                }
            }

            MlnAdType.MOBILE_OPEN -> {
                val clickActionUrl = adData.clickActionUrl
                val clickActionDescription = adData.clickActionDescription
                val imageUrl = adData.imageUrl

                if (clickActionUrl != null && clickActionDescription != null && imageUrl != null) {
                    MlnAd.Open(
                        adId,
                        tracker,
                        clickActionUrl,
                        clickActionDescription,
                        imageUrl
                    )
                } else {
                    null
                }
            }

            // The two banner types share one builder and differ only in the top-aligned flag: true
            // for the front banner, false for the retina banner.
            MlnAdType.MOBILE_FRONT_BANNER -> this.createBanner(adId, tracker, adData, true)
            MlnAdType.RETINA_BANNER -> this.createBanner(adId, tracker, adData, false)
        }

        private fun createBanner(
            adId: String, tracker: MlnAdTracker, adData: MlnAdResponseData.AdData,
            isTopAligned: Boolean
        ): MlnAd.Banner? {

            // With no template the result is null, so no banner is made. A missing head or body
            // replaces its token with the token itself, leaving it in the HTML. The false argument
            // makes the match case-sensitive.
            val html: String? = adData.mlnAdTemplate?.let { template ->

                // Replace the head and body placeholders with the incoming data
                template
                    .replace(
                        HTML_HEAD_REPLACE_TOKEN, adData.mlnAdHead
                            ?: HTML_HEAD_REPLACE_TOKEN, false
                    )
                    .replace(
                        HTML_BODY_REPLACE_TOKEN, adData.mlnAdBody
                            ?: HTML_BODY_REPLACE_TOKEN, false
                    )
            }

            // Unlike the other types, a banner is built even when clickActionUrl is null, because
            // that value is passed through as it is.
            return html?.let {
                MlnAd.Banner(
                    adId,
                    tracker, adData.clickActionUrl, it, isTopAligned
                )
            }
        }

        companion object {

            // region Private Properties

            // HTML placeholders to replace within an ad's HTML template.
            private const val HTML_HEAD_REPLACE_TOKEN = "<!--MLN_AD-HEAD-->"
            private const val HTML_BODY_REPLACE_TOKEN = "<!--MLN_AD-BODY-->"

            // endregion
        }
    }

    /**
     * Errors that carry a throwable log it together with the message, and errors without one log
     * only the message.
     */
    fun log() {
        when (this) {
            NoInventory -> {
                Timber.v("Mln Ad responded with NO_FILL")
            }
            is Error -> {
                val throwable = this.throwable

                if (throwable != null) {
                    Timber.w(throwable, "Error while attempting to request MLN Ad : %s", message)
                } else {
                    Timber.w(message)
                }
            }
            is Filled -> {
                Timber.v("Filled Mln ad (type=%s, id=%s)", this.adType, this.adId)
            }
        }
    }

    private enum class ResponseCode {
        NO_INVENTORY,
        ERROR,
        FILLED
    }

    companion object {
        @Suppress("ComplexMethod")
        fun from(data: MlnAdResponseData): MlnAdResponse {
            // The code is upper-cased with Locale.US so its case doesn't matter. A code that
            // matches no ResponseCode becomes null, which gives the "No result code" error.
            val rc = data.rc?.uppercase(Locale.US)?.let {
                try {
                    ResponseCode.valueOf(it)
                } catch (ex: IllegalArgumentException) {
                    null
                }
            }

            // Only the first entry is used. An empty or missing list gives null, which gives an
            // error if the code is FILLED.
            val adData = data.ads?.firstOrNull()
            val type = adData?.type?.uppercase(Locale.US)?.let { rawType ->
                try {
                    MlnAdType.valueOf(rawType)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }

            val id = adData?.id

            return when {
                rc == null -> Error("No result code was specified")
                rc === ResponseCode.ERROR -> Error("MLN Ad result code was error")
                rc === ResponseCode.NO_INVENTORY -> NoInventory
                adData == null -> Error("Mln result indicated fill but there was no ad data")
                type == null -> Error("Unable to determine ad type from response")
                id == null -> Error("Unable to find ad id in response data")
                else -> Filled(id, type, adData)
            }
        }
    }
}
