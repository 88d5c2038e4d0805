/*
 * Renders a home-screen card as the View half of NewsListPresenter. The card holds an optional
 * hero header, a section title, a list of story rows and a show-more link. The presenter pushes
 * data in through setSectionName, setHeader and setStories. The holder sends clicks back to it,
 * turning a tapped row into that row's index. Story rows are FeaturedStoriesArticleHolder
 * instances kept in articles, which must stay in step with the children of article_list for the
 * click lookup to work. Navigation asked for by the presenter is done here by building and
 * launching intents, and category opens are also recorded as analytics events.
 */
package com.obdaro.android.ui.homescreen.views.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.homescreen.model.NewsListData
import com.obdaro.android.ui.homescreen.viewmodel.NewsListPresenter
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.StringUtils
import com.google.android.material.imageview.ShapeableImageView
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso

/**
 * hasHero is fixed when the holder is created and decides whether a header can ever show, whatever
 * the header data holds.
 */
class NewsListViewHolder(
    itemView: View,
    private val hasHero: Boolean
) : PresentableViewHolder<NewsListPresenter.View, NewsListPresenter>(itemView),
    NewsListPresenter.View, View.OnClickListener {
    private val headerImageFrame = itemView.findViewNotNull<FrameLayout>(R.id.header_image_frame)
            .also { it.setOnClickListener(this) }
    private val headerImage = itemView.findViewNotNull<ShapeableImageView>(
        R.id.card_featured_list_header_image)
    private val headerMediaTypeImage = itemView.findViewNotNull<ImageView>(R.id.header_media_type)
    private val headerBody = itemView.findViewNotNull<TextView>(R.id.card_featured_list_image_title)
    private val tileTitle = itemView.findViewNotNull<TextView>(coil.base.R.id.title)
    private val showMore = itemView.findViewNotNull<TextView>(R.id.featured_list_card_show_more)
        .also { it.setOnClickListener(this) }
    private val articleList = itemView.findViewNotNull<ViewGroup>(R.id.article_list)
    /**
     * The list starts empty, so the first setStories call that gets past the empty check always
     * builds rows. It is replaced with a new immutable list whenever the row count changes.
     */
    private var articles = emptyList<FeaturedStoriesArticleHolder>()

    override fun setSectionName(name: String, overrideName: String?) {
        tileTitle.text = overrideName ?: name
    }

    override fun setHeader(header: NewsListData.Header) {
        // The hero appears only when the card allows one and there is something to draw, either a
        // background URL or a video that can fall back to the default still. For example, a VIDEO
        // header with a null backgroundUrl still shows the frame with the default still.
        if ((header.backgroundUrl != null ||
                    header.mediaType == MediaItem.MediaType.VIDEO) &&
            hasHero
        ) {

            headerImageFrame.visibility = View.VISIBLE
            headerBody.bindOrHide(header.bodyText) { text = it }
            headerImageFrame.contentDescription = header.bodyText.toString()
            headerMediaTypeImage.visibility = if (header.mediaType == MediaItem.MediaType.VIDEO) {
                View.VISIBLE
            } else {
                View.GONE
            }

            headerImage.bindOrHide(header.backgroundUrl ?: headerImage.context.resources.getString(R.string.default_video_still)) { target, background ->
                val targetCreator = Picasso.get().load(background).centerCrop()
                targetCreator.placeholder(ContextCompat.getDrawable(
                    target.context,
                    R.drawable.image_placeholder
                )!!)
                    .fit()
                    .into(target)
            }

        } else {
            // Every header view is hidden, not just the frame, so a recycled card that showed a
            // hero before leaves nothing behind.
            headerImageFrame.visibility = View.GONE
            headerImage.visibility = View.GONE
            headerMediaTypeImage.visibility = View.GONE
            headerBody.visibility = View.GONE
        }
    }

    override fun setStories(storyList: List<NewsListData.Story>, articleCount: Int) {
        if (storyList.isEmpty()||articleCount==0) {
            articleList.visibility = View.GONE
            return
        }
        articleList.visibility = View.VISIBLE
        // For example, articleCount 3 with 5 stories gives 3 rows, and articleCount 5 with 2
        // stories gives 2 rows.
        val activeCount = Math.min(articleCount, storyList.size)
        // Rows are rebuilt only when their number changes; with the same count the existing rows
        // are given the new stories and reused.
        if (articles.size == activeCount) {
            articles.forEachIndexed { i, holder -> holder.setStory(storyList[i]) }
            return
        }
        // The old views are removed first, so that article_list ends up with exactly activeCount
        // children in the same order as articles.
        articleList.removeAllViews()
        val articleBuilder = ImmutableList.Builder<FeaturedStoriesArticleHolder>()
        val layoutInflater = LayoutInflater.from(itemView.context)
        for (i in 0 until activeCount) {
            val articleView: View =
                layoutInflater.inflate(R.layout.featured_list_article_cell, articleList, false)
            articleList.addView(articleView)
            FeaturedStoriesArticleHolder(articleView).also {
                // Every row sends its click to this holder, and onClick finds the row by comparing
                // view identity.
                it.itemView.setOnClickListener(this@NewsListViewHolder)
            }.let(articleBuilder::add)
        }
        articles = articleBuilder.build()
        for (i in articles.indices) {
            articles[i].setStory(storyList[i])
        }
        for (i in storyList.size until articles.size) {
            articles[i].hide()
        }
    }

    override fun openCategory(category: Category, targetUri: MlnUri) {
        val context = itemView.context
        // The session instance must already exist. The category open is recorded there and also
        // sent through TrackEventUseCase before the category screen starts.
        with(MLNSession.getExistingInstance(context)) {
            recordEvent(
                    this.eventFactory.createCategoryOpenEvent(
                            category
                    )
            )
        }
        TrackEventUseCase().invoke(CustomEventDataMapper.mapCategorySelectedEvent(category.name))
        context.startActivity(
                MlnUriIntents.forCategory(context,
                        targetUri))

    }

    override fun openArticle(targetUri: MlnUri) {
        val context = itemView.context
        val normalIntent = MlnUriIntents.forSubcategory(context, targetUri)
        // Without an article filter, only the subcategory screen opens. With one, the subcategory
        // intent is launched together with an article intent.
        if (targetUri.articleFilter == null) {
            MlnUriIntents.launchIntents(context, normalIntent)
            return
        }
        // The raw setting is read through StringUtils.testIntegerTruth. A null result counts as
        // false, which leaves click-to-play enabled.
        val disableTeaseClick =
                AppStateManager.appData.settings.getSetting("DISABLE_TEASE_CLICK_TO_PLAY") {
                    StringUtils.testIntegerTruth(
                            it
                    )
                } ?: false
        // Autoplay is requested only when ExoUtils allows it and the setting does not disable it.
        // For example, autoplay on with DISABLE_TEASE_CLICK_TO_PLAY true gives false.
        val articleIntent =
                MlnUriIntents.forArticle(
                        context,
                        targetUri,
                        ExoUtils.getAutoPlay(context) && !disableTeaseClick)
        MlnUriIntents.launchIntents(context, normalIntent, articleIntent)
    }

    override fun onClick(v: View) {
        // Clicks that arrive before a presenter is bound are ignored.
        val presenter = presenter ?: return
        when (v.id) {
            headerImageFrame.id -> presenter.openHeader()
            showMore.id -> presenter.openTile()
            else -> for ((articleNumber, holder) in articles.withIndex()) {
                if (holder.itemView == v) {
                    presenter.openArticle(articleNumber)
                    return
                }
            }
        }
    }

    /**
     * Each factory fixes hasHero for every holder it creates, and the card layout is inflated
     * against the parent without attaching to it.
     */
    class Factory(
        private val hasHero: Boolean
    ) : ViewHolderFactory<NewsListViewHolder> {
        override fun getViewHolderType(): Class<NewsListViewHolder> =
            NewsListViewHolder::class.java
        override fun createViewHolder(parent: ViewGroup) =
            NewsListViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.featured_list_card, parent, false), hasHero)
    }
}
