/*
 * Binds an article with no image or media controls, only setting its title after the superclass
 * bind.
 */
package com.obdaro.android.ui.article.views.controllers

import android.view.View

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory

class ImagelessController(nativeView: View) : NativeController(nativeView) {
    override fun bind(article:Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        configureTitle(titleView, article.title)
    }
}
