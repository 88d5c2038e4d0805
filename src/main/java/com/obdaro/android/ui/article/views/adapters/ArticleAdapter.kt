/*
 * Turns a list of articles into RecyclerView items, each bundled with its subcategory, a last-item
 * flag and related-article summaries computed once in setData. The layout resource id is the view
 * type: getItemViewType picks it, and onCreateViewHolder inflates it inside an ArticleViewGroup
 * and picks the matching NativeController. Holders are bound on bind, shown or hidden on attach
 * and detach, and unbound on recycle or failed recycle.
 */
package com.obdaro.android.ui.article.views.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

import androidx.recyclerview.widget.RecyclerView

import com.obdaro.android.ui.article.views.controllers.AudioController
import com.obdaro.android.ui.article.views.controllers.AudioImagelessController
import com.obdaro.android.ui.article.views.controllers.ImageController
import com.obdaro.android.ui.article.views.controllers.ImagelessController
import com.obdaro.android.ui.article.views.controllers.NativeController
import com.obdaro.android.ui.article.views.controllers.VideoController
import com.obdaro.android.ui.article.views.viewgroup.ArticleViewGroup
import com.obdaro.android.ui.article.views.viewholders.HybridArticleViewHolder
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.AUDIO
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.IMAGE
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.VIDEO
import com.ixrotor.android.mln.kotlin.extensions.setSize
import com.newssynergy.farm.R

import kotlin.jvm.JvmStatic

class ArticleAdapter : RecyclerView.Adapter<HybridArticleViewHolder>() {
    /**
     * The per-item bundle passed to the holder's bind; relatedData is fixed when setData builds
     * it, so the random related picks change only when setData runs again.
     */
    data class StreamArticleData(val article: Article, val subcategory: Subcategory,
                                 val isLastArticle: Boolean, val relatedData: List<RelatedData>)

    private var data: List<StreamArticleData> = emptyList()

    /**
     * Replaces the whole list and reports a full data change; an empty article list leaves the
     * adapter with no items.
     */
    fun setData(articles: List<Article>, subcategory: Subcategory) {
        /**
         * isLastArticle is true only for the final index, such as index 4 of 5 articles. Related
         * picks skip the base index and the next one: with 3 articles and base 1, indices 1 and 2
         * are dropped, leaving only index 0.
         */
        this.data = articles
            .asSequence()
            .withIndex()
            .map { (i, article) -> StreamArticleData(article, subcategory, i == articles.size - 1, getRelatedArticles(i, articles)) }
            .toList()
        notifyDataSetChanged()
    }

    /**
     * Out-of-range positions, such as RecyclerView.NO_POSITION (-1), give null instead of
     * throwing.
     */
    fun getArticle(position: Int): Article? = if (position < 0 || position >= itemCount) null else data[position].article

    override fun getItemCount(): Int = data.size

    /**
     * Returning a layout resource id lets onCreateViewHolder inflate the view type directly; the
     * when covers IMAGE, VIDEO and AUDIO, and the image check splits IMAGE and AUDIO into two
     * layouts each.
     */
    override fun getItemViewType(position: Int): Int {
        val data = data[position]
        return when (data.article.primaryMediaType) {
            IMAGE -> if (data.article.hasImage()) R.layout.article_media_image else R.layout.article_media_imageless
            VIDEO -> R.layout.article_media_video
            AUDIO -> if (data.article.hasImage()) R.layout.article_media_audio else R.layout.article_media_audio_imageless
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HybridArticleViewHolder {
        val setupParent = ArticleViewGroup(parent.context).apply {
            setSize(MATCH_PARENT, WRAP_CONTENT)
            setTint()
        }
        val nativeLayout = LayoutInflater.from(parent.context)
                .inflate(viewType, setupParent, false).apply {
                    setupParent.setNativeLayout(this)
                }
        // This mapping must match the ids getItemViewType can return; any id it lacks reaches the
        // error branch and throws.
        val nativeViewController: NativeController = when (viewType) {
            R.layout.article_media_image -> ImageController(nativeLayout)
            R.layout.article_media_video -> VideoController(nativeLayout)
            R.layout.article_media_imageless -> ImagelessController(nativeLayout)
            R.layout.article_media_audio -> AudioController(nativeLayout)
            R.layout.article_media_audio_imageless -> AudioImagelessController(nativeLayout)
            else -> error("How the hell bruh. What even is $viewType:${setupParent.context.resources.getResourceName(viewType)}")
        }
        return HybridArticleViewHolder(setupParent, nativeViewController)
    }

    override fun onBindViewHolder(holder: HybridArticleViewHolder, position: Int) {
        val articleData = data[position]
        holder.bind(articleData)
    }

    override fun onViewAttachedToWindow(holder: HybridArticleViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Paired with onViewDetachedFromWindow, so a holder is marked visible only while its view
        // is attached.
        holder.setVisibility(true)
    }

    override fun onViewDetachedFromWindow(holder: HybridArticleViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.setVisibility(false)
    }

    override fun onViewRecycled(holder: HybridArticleViewHolder) {
        super.onViewRecycled(holder)
        holder.unbind()
    }

    override fun onFailedToRecycleView(holder: HybridArticleViewHolder): Boolean {
        // Unbinds first, then returns true so RecyclerView recycles the holder even though its
        // view still has transient state.
        holder.unbind()
        return true
    }

    // Up to three random articles, skipping the article itself and the one right after it
    private fun getRelatedArticles(basePosition: Int, articles: List<Article>): List<RelatedData> =
        articles
            .asSequence()
            .withIndex()
            .filter { (i, _) -> i != basePosition + 0 && i != basePosition + 1 }
            .shuffled()
            .take(3)
            .map { (i, article) -> RelatedData.fromArticle(article, i) }
            .toList()

    /**
     * The order of calls this adapter makes on a holder: bind for a position, setVisibility on
     * attach and detach, and unbind on recycle.
     */
    interface HybridArticleAdapterViewHolder {
        fun bind(data: StreamArticleData)
        fun setVisibility(isVisible: Boolean)
        fun unbind()
    }

    data class RelatedData(val title: String?, val summary: String?, val imageUrl: String?,
                           val clickAction: ClickAction, val dataIndex: Int) {
        companion object {
            @JvmStatic
            fun fromArticle(article: Article, index: Int): RelatedData = with(article) {
                RelatedData(
                    title = title,
                    summary = summary,
                    imageUrl = getMedia(IMAGE).firstOrNull()?.entry?.url,
                    clickAction = clickAction,
                    dataIndex = index
                )
            }
        }
    }
}
