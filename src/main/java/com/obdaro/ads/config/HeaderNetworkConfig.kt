/*
 * Models the configuration of header networks as a sealed hierarchy in which each subclass fixes
 * its HeaderNetworkType through the superclass constructor and carries a slot map keyed by its own
 * size enum. String keys become those enums through case-sensitive parsers that return null for
 * null or unknown input, so callers decide what to do with an unrecognized size.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.HeaderNetworkType

/**
 * Header network config types.
 *
 * Each type has different set of required/optional properties. Types supported for now:
 *  * [A9]
 *  * [PREBID]
 */
sealed class HeaderNetworkConfig(val type: HeaderNetworkType) {
  /**
   * Each subclass overrides this as a constructor property, so it takes part in data class
   * equality.
   */
  abstract val id: String

  data class A9(
    override val id: String,
    val platformUuid: String,
    val slots: Map<AdSize, String>
  ) : HeaderNetworkConfig(HeaderNetworkType.A9) {

    enum class AdSize {
      BANNER,
      RECTANGLE,
      VIDEO_PLAY;

      companion object {
        /** Parses the ad size from its string representation (case sensitive). */
        @JvmStatic
        fun parse(string: String?): AdSize? {
          // The match is exact, so "Banner" returns null, and a null argument falls to the else
          // branch.
          return when (string) {
            "banner" -> BANNER
            "rectangle" -> RECTANGLE
            "videoPlay" -> VIDEO_PLAY
            else -> null
          }
        }
      }
    }
  }

  /**
   * A Map key appears only once, so each size holds at most one slot value.
   */
  data class PREBID(
    override val id: String,
    val accountId: String,
    val host: String,
    val storeId: String,
    val storeUrl: String,
    val slots: Map<PrebidAdSize, String>
  ) : HeaderNetworkConfig(HeaderNetworkType.PREBID) {

    enum class PrebidAdSize {
      FRONT_PAGE_INLINE,
      FRONT_PAGE_BANNER,
      CATEGORY_INLINE,
      CATEGORY_BANNER,
      ARTICLE_FOLD,
      ARTICLE_FOOTER,
      ARTICLE_BOTTOM,
      ARTICLE_BANNER,
      VIDEO
    }

    object PrebidAdSizeParser {
      /** Parses the ad size from its string representation (case sensitive). */
      fun parse(sizeStr: String?): PrebidAdSize? {
        // Keys are snake_case, so "article_fold" gives ARTICLE_FOLD and "ARTICLE_FOLD" gives null.
        return when (sizeStr) {
          "front_page_inline" -> PrebidAdSize.FRONT_PAGE_INLINE
          "front_page_banner" -> PrebidAdSize.FRONT_PAGE_BANNER
          "category_inline" -> PrebidAdSize.CATEGORY_INLINE
          "category_banner" -> PrebidAdSize.CATEGORY_BANNER
          "article_fold" -> PrebidAdSize.ARTICLE_FOLD
          "article_footer" -> PrebidAdSize.ARTICLE_FOOTER
          "article_bottom" -> PrebidAdSize.ARTICLE_BOTTOM
          "article_banner" -> PrebidAdSize.ARTICLE_BANNER
          "video" -> PrebidAdSize.VIDEO
          else -> null
        }
      }
    }
  }
}
