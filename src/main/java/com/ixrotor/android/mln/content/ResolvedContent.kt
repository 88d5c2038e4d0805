package com.ixrotor.android.mln.content

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.FeedPathProvider

/**
 * Tracks the [FeedPathProvider] with the content list that was retrieved from the provider.
 */
data class ResolvedContent<PROVIDER : FeedPathProvider>(val provider: PROVIDER, val content: List<Article>)
