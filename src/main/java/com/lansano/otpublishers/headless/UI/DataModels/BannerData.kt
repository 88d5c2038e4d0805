/*
 * Holds the text, color, flag and UI-property values that describe a banner, and derives display
 * decisions from them. The short-named methods combine flags: t checks that IAB is enabled with a
 * type set, s adds a non-empty title to that check, q decides whether the accept button shows, and
 * b picks between showing settings as a link or as a button. a(String) strips JSON-like
 * punctuation from a description. equals, hashCode and toString are written out by hand over every
 * constructor field, so two instances with equal fields count as equal.
 */
package com.lansano.otpublishers.headless.UI.DataModels

import com.lansano.otpublishers.headless.UI.UIProperty.q
import com.lansano.otpublishers.headless.UI.UIProperty.r

class BannerData(
    val alertMoreInfoText: String,
    val alertAllowCookiesText: String?,
    val bannerShowRejectAllButton: Boolean,
    val bannerRejectAllButtonText: String,
    val bannerSettingButtonDisplayLink: Boolean,
    val bannerMPButtonColor: String?,
    val bannerMPButtonTextColor: String?,
    val textColor: String?,
    val buttonColor: String?,
    val buttonTextColor: String?,
    val backgroundColor: String?,
    val bannerLinksTextColor: String?,
    val showBannerAcceptButton: Boolean,
    val showBannerCookieSetting: Boolean,
    val bannerAdditionalDescPlacement: String,
    val isIABEnabled: Boolean,
    val iABType: String?,
    val bannerDPDTitle: String,
    val bannerDPDDescription: String,
    val otBannerUIProperty: q,
    val otGlobalUIProperty: r?
) {

    /**
     * True only when t holds and bannerDPDTitle is non-empty, so a title alone is never enough.
     */
    fun s(): Boolean = t() && bannerDPDTitle.isNotEmpty()

    /**
     * Needs the accept flag and a non-null, non-empty allow text; a null text returns false
     * without an exception.
     */
    fun q(): Boolean = showBannerAcceptButton && !alertAllowCookiesText.isNullOrEmpty()

    /**
     * The Elvis operator binds tighter than &&, so a null iABType counts as false and an empty one
     * also fails.
     */
    fun t(): Boolean = isIABEnabled && iABType?.isNotEmpty() ?: false

    /**
     * A null from c yields false, and toBoolean returns true only for text equal to true, ignoring
     * case.
     */
    fun r(): Boolean = otBannerUIProperty.h().c()?.toBoolean() ?: false

    /**
     * Removes every bracket, double quote and backslash, e.g. ["A","B"] becomes A,B, while commas
     * and spaces stay.
     */
    fun a(dpdDesc: String) =
        dpdDesc.replace("[", "").replace("]", "").replace("\"", "").replace("\\", "")

    /**
     * Gives the same result as b for every buttonType.
     */
    fun a(buttonType: Int) = b(buttonType)

    fun b(buttonType: Int): Boolean {
        // 0: cookie settings shown as a link, 1: cookie settings shown as a button
        when(buttonType) {
            // When showBannerCookieSetting is false, both cases return false; when it is true,
            // exactly one of 0 and 1 is true, picked by bannerSettingButtonDisplayLink.
            0 -> return this.showBannerCookieSetting && this.bannerSettingButtonDisplayLink
            1 -> return this.showBannerCookieSetting && !this.bannerSettingButtonDisplayLink
        }

        // Any buttonType other than 0 or 1 falls through to false.
        return false
    }

    /**
     * Compares each of the twenty-one constructor fields with its own equals, so the two UI
     * property objects decide equality by their own rules.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BannerData) return false

        if (alertMoreInfoText != other.alertMoreInfoText) return false
        if (alertAllowCookiesText != other.alertAllowCookiesText) return false
        if (bannerShowRejectAllButton != other.bannerShowRejectAllButton) return false
        if (bannerRejectAllButtonText != other.bannerRejectAllButtonText) return false
        if (bannerSettingButtonDisplayLink != other.bannerSettingButtonDisplayLink) return false
        if (bannerMPButtonColor != other.bannerMPButtonColor) return false
        if (bannerMPButtonTextColor != other.bannerMPButtonTextColor) return false
        if (textColor != other.textColor) return false
        if (buttonColor != other.buttonColor) return false
        if (buttonTextColor != other.buttonTextColor) return false
        if (backgroundColor != other.backgroundColor) return false
        if (bannerLinksTextColor != other.bannerLinksTextColor) return false
        if (showBannerAcceptButton != other.showBannerAcceptButton) return false
        if (showBannerCookieSetting != other.showBannerCookieSetting) return false
        if (bannerAdditionalDescPlacement != other.bannerAdditionalDescPlacement) return false
        if (isIABEnabled != other.isIABEnabled) return false
        if (iABType != other.iABType) return false
        if (bannerDPDTitle != other.bannerDPDTitle) return false
        if (bannerDPDDescription != other.bannerDPDDescription) return false
        if (otBannerUIProperty != other.otBannerUIProperty) return false
        if (otGlobalUIProperty != other.otGlobalUIProperty) return false

        return true
    }

    /**
     * Uses the same fields as equals, folding them in with a factor of 31, with null as 0 and
     * booleans as 1 or 0, so equal instances always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = alertMoreInfoText.hashCode()
        result = 31 * result + (alertAllowCookiesText?.hashCode() ?: 0)
        result = 31 * result + (if (bannerShowRejectAllButton) 1 else 0)
        result = 31 * result + bannerRejectAllButtonText.hashCode()
        result = 31 * result + (if (bannerSettingButtonDisplayLink) 1 else 0)
        result = 31 * result + (bannerMPButtonColor?.hashCode() ?: 0)
        result = 31 * result + (bannerMPButtonTextColor?.hashCode() ?: 0)
        result = 31 * result + (textColor?.hashCode() ?: 0)
        result = 31 * result + (buttonColor?.hashCode() ?: 0)
        result = 31 * result + (buttonTextColor?.hashCode() ?: 0)
        result = 31 * result + (backgroundColor?.hashCode() ?: 0)
        result = 31 * result + (bannerLinksTextColor?.hashCode() ?: 0)
        result = 31 * result + (if (showBannerAcceptButton) 1 else 0)
        result = 31 * result + (if (showBannerCookieSetting) 1 else 0)
        result = 31 * result + bannerAdditionalDescPlacement.hashCode()
        result = 31 * result + (if (isIABEnabled) 1 else 0)
        result = 31 * result + (iABType?.hashCode() ?: 0)
        result = 31 * result + bannerDPDTitle.hashCode()
        result = 31 * result + bannerDPDDescription.hashCode()
        result = 31 * result + otBannerUIProperty.hashCode()
        result = 31 * result + (otGlobalUIProperty?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every field, nulls included, in constructor order.
     */
    override fun toString(): String {
        return "BannerData(alertMoreInfoText=$alertMoreInfoText, alertAllowCookiesText=$alertAllowCookiesText, bannerShowRejectAllButton=$bannerShowRejectAllButton, bannerRejectAllButtonText=$bannerRejectAllButtonText, bannerSettingButtonDisplayLink=$bannerSettingButtonDisplayLink, bannerMPButtonColor=$bannerMPButtonColor, bannerMPButtonTextColor=$bannerMPButtonTextColor, textColor=$textColor, buttonColor=$buttonColor, buttonTextColor=$buttonTextColor, backgroundColor=$backgroundColor, bannerLinksTextColor=$bannerLinksTextColor, showBannerAcceptButton=$showBannerAcceptButton, showBannerCookieSetting=$showBannerCookieSetting, bannerAdditionalDescPlacement=$bannerAdditionalDescPlacement, isIABEnabled=$isIABEnabled, iABType=$iABType, bannerDPDTitle=$bannerDPDTitle, bannerDPDDescription=$bannerDPDDescription, otBannerUIProperty=$otBannerUIProperty, otGlobalUIProperty=$otGlobalUIProperty)"
    }
}
