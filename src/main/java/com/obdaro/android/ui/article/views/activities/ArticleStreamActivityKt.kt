/*
 * Defines the intent extra keys, each prefixed with kTag, so kExtraUri is
 * "ArticleStreamActivity.EXTRA_URI".
 */
package com.obdaro.android.ui.article.views.activities

private const val kStreamTag = "stream"
private const val kTag = "ArticleStreamActivity"
internal const val kExtraUri = "${kTag}.EXTRA_URI"
internal const val kExtraAutoPlay = "${kTag}.EXTRA_AUTOPLAY"
