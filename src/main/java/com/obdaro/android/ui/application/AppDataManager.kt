/*
 * Pairs the settings retriever and the content retriever the app reads from.
 */
package com.obdaro.android.ui.application

import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.SettingRetriever

data class AppDataManager(
    val settings: SettingRetriever,
    val content: ContentRetriever,
)
