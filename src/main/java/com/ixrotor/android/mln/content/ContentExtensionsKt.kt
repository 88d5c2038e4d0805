/*
 * Extension helpers that narrow, flatten and resolve content from the content library, mostly as
 * paired Sequence and Observable versions. Sequence versions first drop null elements, then apply
 * the same predicate as their Observable twin, although some twins treat a missing date
 * differently. Feed providers are turned into merged article streams through a ContentRetriever.
 * URIs are resolved into categories, subcategories or articles. articleFilter chains the
 * display-date and pointer filters onto one article stream.
 */
package com.ixrotor.android.mln.content

import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.ContentStructureElement
import com.obdaro.mlndata.content.FeedPathProvider
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.FeedPathContainer
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.obdaro.mlndata.content.util.Articles
import com.google.common.collect.ImmutableList
import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import rx.Observable
import rx.lang.kotlin.toObservable
import timber.log.Timber

/**
 * Membership is checked against the vararg array, so calling with no types yields an empty
 * sequence.
 */
fun Sequence<Category?>.filterType(@Category.CategoryType vararg type: Int): Sequence<Category> =
        filterNotNull().filter { it.type in type }

fun Sequence<Subcategory?>.filterType(vararg type: SubcategoryType): Sequence<Subcategory> =
        filterNotNull().filter { it.subcategoryType in type }

fun <C : ContentStructureElement> Sequence<C?>.filterId(vararg id: String): Sequence<C> =
        filterNotNull().filter { it.id in id }

fun Sequence<Category>.toSubcategories(): Sequence<Subcategory> =
        flatMap { it.subcategories.asSequence() }

fun Sequence<Article?>.filterId(articleId: String): Sequence<Article> =
        filterNotNull().filter { it.guid == articleId }

fun Observable<Article>.filterId(articleId: String): Observable<Article> =
        filter { it.guid == articleId }

/**
 * A missing pubEpoch counts as 0, so with epoch 0 an article with no publish time is dropped, and
 * it passes only for a negative epoch.
 */
fun Sequence<Article?>.filterNewerThan(epoch: Long): Sequence<Article> =
        filterNotNull().filter { (it.pubEpoch ?: 0) > epoch }

fun Observable<Article>.filterNewerThan(epoch: Long): Observable<Article> =
        filter { (it.pubEpoch ?: 0) > epoch }

fun Sequence<Article?>.filterDisplayEndingBefore(time: ZonedDateTime): Sequence<Article> =
        filterNotNull().filter {
            // endDisplay is parsed as a zoned date-time string, and a malformed value throws while
            // the sequence is iterated.
            val ending = it.endDisplay?.let { ZonedDateTime.parse(it) }
            // Articles with no end display are excluded here.
            ending?.isBefore(time) ?: false
        }

/**
 * Unlike the Sequence version, articles with no end display are kept, and a parse failure errors
 * the stream.
 */
fun Observable<Article>.filterDisplayEndingBefore(time: ZonedDateTime): Observable<Article> =
        filter { article ->
            article.endDisplay
                    ?.let { ZonedDateTime.parse(it) }
                    ?.isBefore(time)
                    ?: true
        }


/**
 * pubEpoch is read as epoch milliseconds in the system default zone, and articles without it are
 * kept, whereas the Observable version below drops them.
 */
fun Sequence<Article?>.filterPubEpocBefore(time: ZonedDateTime): Sequence<Article> =
        filterNotNull().filter { article ->
            article.pubEpoch
                    ?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.systemDefault()) }
                    ?.isBefore(time)
                    ?: true
        }

fun Observable<Article>.filterPubEpocBefore(time: ZonedDateTime): Observable<Article> =
        filter { article ->
            article.pubEpoch
                    ?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.systemDefault()) }
                    ?.isBefore(time)
                    ?: false
        }

/**
 * isAfter is strict, so an article published exactly at time is excluded.
 */
fun Sequence<Article?>.filterPubEpochAfter(time: ZonedDateTime): Sequence<Article> =
        filterNotNull().filter { article ->
            article.pubEpoch
                    ?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.systemDefault()) }
                    ?.isAfter(time)
                    ?: false
        }

fun Observable<Article>.filterPubEpochAfter(time: ZonedDateTime): Observable<Article> =
        filter { article ->
            article.pubEpoch
                    ?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.systemDefault()) }
                    ?.isAfter(time)
                    ?: false
        }

fun Sequence<Article?>.toMediaItems(vararg types: MediaItem.MediaType): Sequence<MediaItem> =
        filterNotNull().flatMap { it.getMedia(*types).asSequence() }

/**
 * Media is matched on type here rather than through getMedia, and an empty types list emits
 * nothing.
 */
fun Observable<Article>.toMediaItems(vararg types: MediaItem.MediaType): Observable<MediaItem> =
        flatMap { article ->
            article.media
                    .asSequence()
                    .filter { it.type in types }
                    .toObservable()
        }

fun Sequence<Article?>.filterWithMediaTypes(vararg types: MediaItem.MediaType): Sequence<Article> =
        filterNotNull().filter { article ->
            article.media
                    .asSequence()
                    .any { it.type in types }
        }

fun Observable<Article>.filterWithMediaTypes(vararg types: MediaItem.MediaType) =
        filter { article ->
            article.media
                    .asSequence()
                    .any { it.type in types }
        }

/**
 * toList forces the lazy sequence, so getContent is called for every provider at once, and merge
 * interleaves articles in arrival order rather than provider order.
 */
fun Sequence<FeedPathProvider>.mergeContent(retriever: ContentRetriever) =
        Observable.merge(map { retriever.getContent(it) }.toList())

fun Iterable<FeedPathProvider>.mergeContent(retriever: ContentRetriever) =
        Observable.merge(map { retriever.getContent(it) }.toList())

/**
 * A null argument gives false without calling Articles.compare.
 */
fun Article.compareTo(article: Article?) =
        article?.let { Articles.compare(this, it) } ?: false

fun ContentRetriever.resolveCategory(uri: MlnUri) =
        MlnUris.getCategory(this, uri).asSequence()

fun ContentRetriever.resolveSubcategory(uri: MlnUri) =
        MlnUris.getSubcategory(this, uri).asSequence()

/**
 * Nav URIs resolve straight to articles, jump URIs with a weather manager combine weather feeds,
 * and any other URI type logs a warning and completes empty.
 */
fun ContentRetriever.resolveContent(
        uri: MlnUri,
        weatherManager: ChannelManager.Mutable<WeatherContentChannel>? = null): Observable<Article> =
        when (uri) {
            is MlnNavUri ->
                MlnUris.getArticle(this, uri)

            is MlnJumpUri ->
                if (weatherManager != null) {
                    // Combine the subcategory paths with the feeds of push-enabled weather subscriptions
                    MlnUris.getSubcategory(this, uri).first()
                            .let { weatherSubcategory ->
                                val subscriptions = weatherManager.allSubscriptions
                                // Subcategory paths go first and subscription feeds after, with
                                // duplicates kept; Guava's builder rejects nulls, which is why a
                                // missing channelFeed is skipped.
                                val pathsBuilder = ImmutableList.builder<String>()
                                pathsBuilder.addAll(weatherSubcategory.paths)
                                subscriptions.forEach {
                                    if (it.channel.isPushEnabled) {
                                        it.channel.channelFeed?.let { pathsBuilder.add(it) }
                                    }
                                }

                                // The push info of the resolved subcategory is carried into the
                                // combined container.
                                getContent(FeedPathContainer(weatherSubcategory.pushInfo, pathsBuilder.build()))
                            }
                } else {
                    // Without a weather manager a jump URI is resolved the same way as a nav URI.
                    MlnUris.getArticle(this, uri)
                }

            else ->
                {
                    Timber.w("ContentRetriever.resolveContent() unable to find content for uri:$uri")
                    Observable.empty<Article>()
                }
        }

/**
 * Each provider's articles are gathered into one list and paired with that provider, so one
 * ResolvedContent per provider is emitted, in completion order.
 */
fun <PROVIDER : FeedPathProvider> Sequence<PROVIDER>.resolveContent(content: ContentRetriever) =
        Observable.merge(map { provider -> content.getContent(provider).toList().map { ResolvedContent(provider, it) } }.toList())

fun <PROVIDER : FeedPathProvider> PROVIDER.resolveContent(content: ContentRetriever) =
        content.getContent(this).toList().map { ResolvedContent(this, it) }

/**
 * When displayDate is given, the Observable filterDisplayEndingBefore is the variant applied, so
 * articles lacking an end display survive. Pointer articles are removed unless includePointers is
 * true.
 */
fun Observable<Article>.articleFilter(
        displayDate: ZonedDateTime? = null,
        includePointers: Boolean = false): Observable<Article> =
        this@articleFilter
                .conditional({ displayDate != null }) { it.filterDisplayEndingBefore(displayDate!!) }
                .conditional({ !includePointers }) { it.filter { !it.isPointer } }

/**
 * Lets a list of categories reuse the Sequence flattening above.
 */
fun Iterable<Category>.toSubcategories(): Sequence<Subcategory> =
        asSequence().toSubcategories()
