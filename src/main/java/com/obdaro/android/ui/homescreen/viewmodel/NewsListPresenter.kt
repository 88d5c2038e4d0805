/*
 * Presents one news stream from NewsListData to a weakly held View, and writes loaded stories and
 * the header back into that same data object so they are reused later. prepare() completes at once
 * when stories are already stored or a Subcategory provider has no items. Otherwise it keeps the
 * listener and asks the FeedInteractor for content. That fetch ends in onContentRetrieved or
 * onNoContent, which fill the data, complete and clear the pending listener, and refresh any
 * attached view. attachView pushes the stored state straight away, and detach drops the view and
 * cancels any fetch still running.
 */
package com.obdaro.android.ui.homescreen.viewmodel

import androidx.media3.common.util.Util

import com.obdaro.android.domain.FeedInteractor
import com.obdaro.android.ui.homescreen.model.NewsListData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnWrappedUri
import com.google.common.collect.FluentIterable
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable

import java.util.Formatter
import java.util.Locale

class NewsListPresenter(
    private val streamData: NewsListData,
    private val interactor: FeedInteractor
) : ListPresenter<NewsListPresenter.View>,
    Preparable, FeedInteractor.Receiver {

    /**
     * canCreate accepts only data whose hasHero equals the flag this factory was built with, and
     * each presenter it creates gets its own FeedInteractor.Impl.
     */
    class Factory(
        private val contentRetriever: ContentRetriever,
        private val dataHasHero: Boolean
    ) : StreamAdapter.PresenterFactory<NewsListData, View, NewsListPresenter> {

        override fun canCreate(data: NewsListData): Boolean {
            return data.hasHero == dataHasHero
        }

        override fun createPresenter(data: NewsListData): NewsListPresenter {
            val interactor = FeedInteractor.Impl(contentRetriever)
            return NewsListPresenter(data, interactor)
        }

    }

    interface View {
        fun openArticle(targetUri: MlnUri)
        fun openCategory(category: Category, targetUri: MlnUri)
        fun setHeader(header: NewsListData.Header)
        fun setSectionName(name: String, overrideName: String?)
        fun setStories(storyList: List<NewsListData.Story>, articleCount: Int)
    }

    private var prepListener: Preparable.PrepListener? = null

    /**
     * Every use goes through a null check, so view calls are skipped once detach clears the
     * reference or the WeakRef delegate yields null.
     */
    private var viewRef by WeakRef<View?>(null)

    // The hero story shown in the header is not counted as a list story
    private val storyCount: Int
        get() {
            val header = streamData.header
            // Only a header with a background image reduces the count, so with hasHero and
            // articleCount 10 this gives 9, but a header built from no story on a non-empty
            // stream, with a null image, leaves it at 10.
            return if (streamData.hasHero && header.backgroundUrl != null) streamData.articleCount - 1
            else streamData.articleCount
        }

    fun openHeader() {
        val uri = streamData.header.uri
        viewRef?.openArticle(uri)
    }

    fun openTile() {
        val category = streamData.baseCategory
        val streamDataUri = streamData.uri
        viewRef?.openCategory(category, streamDataUri)

    }

    fun openArticle(index: Int) {
        viewRef?.let { viewRef ->
            var uri = streamData.uri
            val storyList = streamData.storyList
            // An index past the loaded stories, such as 5 when only 3 exist, falls back to opening
            // the stream's own uri.
            if (storyList.size - 1 >= index) {
                uri = storyList[index].uri
            }
            viewRef.openArticle(uri)
        }
    }

    override fun prepare(listener: Preparable.PrepListener) {
        val provider = streamData.provider
        val isSubCat = provider is Subcategory
        // When no fetch is needed, the listener is completed synchronously, and an empty
        // subcategory also gets the default header.
        if (streamData.storyList.isNotEmpty()) {
            listener.onPrepComplete()
        } else if (isSubCat
            && (provider as Subcategory).itemCount == 0
        ) {
            streamData.header = createHeader(null, 0)
            listener.onPrepComplete()
        } else {
            // The listener is kept until onContentRetrieved or onNoContent completes and clears
            // it.
            prepListener = listener
            interactor.getContent(streamData.provider, this)
        }
    }

    override fun cancelPrepare() {
        interactor.cancel()
    }

    override fun onContentRetrieved(articles: List<Article>) {
        val storyList = FluentIterable
            .from(articles)
            .transform { article ->
                val uri = MlnWrappedUri.from(streamData.uri)
                    .withArticle(article.guid)
                    .build()
                // The duration text is set only when the primary media type is video and the first
                // media entry has a positive duration; otherwise it stays null.
                var durStr: String? = null
                val media = article.media
                val mediaEntry =
                    if (media.isEmpty()) null else article.media[0].entry
                if (mediaEntry != null) {
                    val sb = StringBuilder()
                    val format = Formatter(sb, Locale.getDefault())
                    val isVideo = article.primaryMediaType === MediaItem.MediaType.VIDEO
                    if (isVideo && 0 < mediaEntry.duration) {
                        // The duration is multiplied by 1000 because Util.getStringForTime takes
                        // milliseconds, so 90 becomes 90000 and formats as "1:30".
                        val dur = Integer.valueOf(mediaEntry.duration * 1000)
                        durStr = Util.getStringForTime(sb, format, dur.toLong())
                    }
                }
                NewsListData.Story(
                    uri = uri,
                    title = article.title,
                    body = article.summary,
                    imageUrl = article.thumbnailImage,
                    mediaType = article.primaryMediaType,
                    mediaTypeText = durStr
                )
            }
            .toList()


        val count = storyList.size
        var list = storyList
        // With 4 stories and hasHero, the first story becomes the header and the list keeps the
        // other 3. Without a hero all 4 stay listed and the header is left unchanged. An empty
        // result stores an empty list.
        if (0 < count) {
            val story = storyList[0]
            var offset = 0
            if (streamData.hasHero) {
                streamData.header = createHeader(story, count)
                offset = 1
            }
            list = storyList.subList(offset, storyList.size)
        }
        streamData.storyList = ImmutableList.copyOf(list)

        // The listener is cleared after use so a later callback cannot complete the same prepare
        // twice.
        prepListener?.onPrepComplete()
        prepListener = null

        // If no view is attached, nothing is pushed here; attachView later shows the stored header
        // and stories.
        viewRef?.let { view ->
            view.setHeader(streamData.header)
            view.setStories(streamData.storyList, storyCount)
        }
    }

    override fun onNoContent() {
        // The list is reset to empty and the header rebuilt with no story, so the default image,
        // stream uri and body text are used.
        streamData.apply {
            storyList = emptyList()
            header = createHeader(null, 0)
        }

        prepListener?.onPrepComplete()
        prepListener = null

        viewRef?.let {
            it.setHeader(streamData.header)
            it.setStories(streamData.storyList, storyCount)
        }
    }

    /**
     * The current state is pushed immediately, so a view attached after preparing shows the data
     * without refetching.
     */
    override fun attachView(view: View) {
        viewRef = view
        view.run {
            setSectionName(streamData.subcategoryName, streamData.overrideTitle)
            setHeader(streamData.header)
            setStories(streamData.storyList, storyCount)
        }
    }

    override fun detach() {
        viewRef = null
        // Any fetch still running is cancelled so its callbacks do not arrive after detaching.
        interactor.cancel()
    }

    override fun getViewType(): Class<View> = View::class.java


    private fun createHeader(story: NewsListData.Story?, count: Int): NewsListData.Header {
        // An empty stream gets the default image, a stream without a hero gets no image, and a
        // hero stream uses the first story's thumbnail.
        val headerImage = when {
            count < 1 -> streamData.defaultHeaderImage
            !streamData.hasHero -> null
            story != null -> story.imageUrl
            else -> null
        }

        // With no story, the header links to the stream itself and shows the stream's body text.
        val headerUri = story?.uri ?: streamData.uri
        val headerText = story?.title ?: streamData.bodyText
        val headerMediaType = story?.mediaType ?: null
        val headerMediaTypeText = story?.mediaTypeText ?: null

        return NewsListData.Header(
            uri = headerUri,
            bodyText = headerText,
            backgroundUrl = headerImage,
            mediaType = headerMediaType,
            mediaTypeText = headerMediaTypeText
        )
    }
}
