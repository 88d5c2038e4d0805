package com.obdaro.mlndata.content.impl

import java.io.Serializable

/**
 * Content that can be shared as a title and a link.
 */
interface Shareable {
    val shareData: Share?

    data class Share(val title: String?, val link: String) : Serializable
}
