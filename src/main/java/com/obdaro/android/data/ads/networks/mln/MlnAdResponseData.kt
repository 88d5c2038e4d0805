package com.obdaro.android.data.ads.networks.mln

import com.google.gson.annotations.Expose

/**
 * The MLN ad endpoint's JSON answer: a result code ("filled", "no_inventory" or "error") and the
 * ads, of which only the first is used.
 */
class MlnAdResponseData(
    @Expose val rc: String?,
    @Expose val ads: List<AdData>?
) {

    /**
     * One ad; which fields are set depends on its [type] (an [MlnAdType] name): box and app-open
     * ads have an image, feed ads their [text], banners an HTML template with head and body.
     */
    class AdData(
        @Expose val id: String?,
        @Expose val type: String?,
        @Expose val imageUrl: String?,
        @Expose val clickActionUrl: String?,
        @Expose val clickActionDescription: String?,
        @Expose val text: Text?,
        @Expose val mlnAdTemplate: String?,
        @Expose val mlnAdHead: String?,
        @Expose val mlnAdBody: String?
    )

    class Text(
        @Expose val title: String?,
        @Expose val content: String?,
        @Expose val image: String?
    )
}
