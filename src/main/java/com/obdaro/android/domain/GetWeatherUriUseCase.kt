/*
 * Finds a navigation URI for the current-weather screen by scanning the subcategories of all the
 * given categories. A weather subcategory is preferred over a radar one.
 */
package com.obdaro.android.domain

import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Categories
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.content.util.Subcategories
import com.google.common.collect.FluentIterable

object GetWeatherUriUseCase {

    fun getCurrentWeatherUri(categories: List<Category>): MlnUri? {
        val allSubcategories = FluentIterable
            .from(categories)
            .transformAndConcat(Categories.TO_SUBCATS)

        // A WEATHER subcategory anywhere wins over a RADAR one, even when the radar one comes
        // first. If neither type is present, the subcategory is null, and so is the returned URI.
        val weatherSubcat: Subcategory? = allSubcategories
            .firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.WEATHER)))
            .or(allSubcategories.firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.RADAR))))
            .orNull()

        return if(weatherSubcat != null) MlnNavUri(weatherSubcat.parent.id, weatherSubcat.id) else null
    }
}
