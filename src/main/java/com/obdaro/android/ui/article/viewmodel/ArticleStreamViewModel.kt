package com.obdaro.android.ui.article.viewmodel

import androidx.lifecycle.ViewModel
import com.obdaro.android.ui.article.views.controllers.VideoController
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.uri.MlnUri
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * State of the article stream screen that outlives its fragment's views: the article being read,
 * the uri naming it, the video controller holding the shared player and one-time flags.
 */
@HiltViewModel
class ArticleStreamViewModel @Inject constructor() : ViewModel() {
    var activeArticle: Article? = null
    lateinit var activeUri: MlnUri
    var activeVideoController: VideoController? = null

    /**
     * Set while an orientation change is being handled, so nested changes are ignored.
     */
    var configuring = false
    var stopped = false
    var firstsContentLoad = true
    var hasSentArticleOpenMetric = false
    var isPaywallDenied = false

    private var isAutoPlayEnabled = false

    fun setIsAutoPlayEnabled(enabled: Boolean) {
        isAutoPlayEnabled = enabled
    }

    /**
     * Whether the next video to get the player starts by itself; never behind a paywall denial.
     */
    fun shouldAutoPlay() = isAutoPlayEnabled && !isPaywallDenied
}
