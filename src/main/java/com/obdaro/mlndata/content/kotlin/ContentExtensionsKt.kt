/*
 * Filters sequences and RxJava Observables of categories, subcategories and articles, and fetches
 * article content through a ContentRetriever. Most article filters come in pairs: the Sequence
 * form drops null elements first, while the Observable form expects non-null articles. Time
 * filters read either pubEpoch, as epoch milliseconds in UTC, or endDisplay, parsed as a zoned
 * date-time string. The merge and resolve helpers build one Observable per provider and combine
 * them with Observable.merge, so results from different providers may interleave.
 */
package com.obdaro.mlndata.content.kotlin

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.ContentStructureElement
import com.obdaro.mlndata.content.FeedPathProvider
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.content.ResolvedContent

import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime

import rx.Observable
import rx.lang.kotlin.toObservable

/**
 * Keeps a category when its type equals any given value; with no values passed the vararg array is
 * empty and nothing passes.
 */
fun Sequence<Category?>.filterType(@Category.CategoryType vararg type: Int): Sequence<Category> = this
        .filterNotNull()
        .filter { it.type in type }

fun Sequence<Subcategory?>.filterType(vararg type: SubcategoryType): Sequence<Subcategory> = this
        .filterNotNull()
        .filter { it.subcategoryType in type }

/**
 * Generic so callers keep their element type; as with the type filters, calling it with no ids
 * rejects every element.
 */
fun <C : ContentStructureElement?> Sequence<C>.filterId(vararg id: String): Sequence<C> = this
        .filterNotNull()
        .filter { it.id in id }

/**
 * Subcategories come out in category order, and one reached through two categories appears twice.
 */
fun Sequence<Category>.toSubcategories(): Sequence<Subcategory> = this
        .flatMap { it.subcategories.asSequence() }

fun Sequence<Article?>.filterId(articleId: String): Sequence<Article> = this
        .filterNotNull()
        .filter { it.guid == articleId }

fun Observable<Article>.filterId(articleId: String): Observable<Article> = this
        .filter { it.guid == articleId }

/**
 * A missing pubEpoch counts as 0, so with epoch 0 an undated article is dropped (0 > 0 is false)
 * while a negative epoch keeps it; an article published exactly at epoch is also dropped.
 */
fun Sequence<Article?>.filterNewerThan(epoch: Long): Sequence<Article> = this
        .filterNotNull()
        .filter {
            val pubEpoch = it.pubEpoch ?: 0
            pubEpoch > epoch
        }

fun Observable<Article>.filterNewerThan(epoch: Long): Observable<Article> = this
        .filter {
            val pubEpoch = it.pubEpoch ?: 0
            pubEpoch > epoch
        }

/**
 * Articles without endDisplay are dropped; a malformed value makes ZonedDateTime.parse throw,
 * ending the iteration. isBefore compares instants, so an end of 10:00+02:00 (08:00 UTC) counts as
 * before a time of 09:00Z.
 */
fun Sequence<Article?>.filterDisplayEndingBefore(time: ZonedDateTime): Sequence<Article> = this
        .filterNotNull()
        .filter {
            it.endDisplay
                    ?.let { endZDT -> ZonedDateTime.parse(endZDT).isBefore(time) }
                    ?: false
        }

/**
 * Same test as the Sequence form, but a parse failure surfaces as an onError from the filter.
 */
fun Observable<Article>.filterDisplayEndingBefore(time: ZonedDateTime): Observable<Article> = this
        .filter {
            it.endDisplay
                    ?.let { endZDT -> ZonedDateTime.parse(endZDT).isBefore(time) }
                    ?: false
        }

/**
 * Articles without pubEpoch are dropped; the comparison is between instants, so the zone of time
 * does not change the result, and equal instants fail.
 */
fun Sequence<Article?>.filterPubEpocBefore(time: ZonedDateTime): Sequence<Article> = this
        .filterNotNull()
        .filter {
            it.pubEpoch
                    ?.let { epoch ->
                        ZonedDateTime
                                .ofInstant(Instant.ofEpochMilli(epoch), ZoneOffset.UTC)
                                .isBefore(time)
                    }
                    ?: false
        }

fun Observable<Article>.filterPubEpocBefore(time: ZonedDateTime): Observable<Article> = this
        .filter {
            it.pubEpoch
                    ?.let { epoch ->
                        ZonedDateTime
                                .ofInstant(Instant.ofEpochMilli(epoch), ZoneOffset.UTC)
                                .isBefore(time)
                    }
                    ?: false
        }

/**
 * Mirror of filterPubEpocBefore: strict, so an article published exactly at time is excluded.
 */
fun Sequence<Article?>.filterPubEpochAfter(time: ZonedDateTime): Sequence<Article> = this
        .filterNotNull()
        .filter {
            it.pubEpoch
                    ?.let { epoch ->
                        ZonedDateTime
                                .ofInstant(Instant.ofEpochMilli(epoch), ZoneOffset.UTC)
                                .isAfter(time)
                    }
                    ?: false
        }

fun Observable<Article>.filterPubEpochAfter(time: ZonedDateTime): Observable<Article> = this
        .filter {
            it.pubEpoch
                    ?.let { epoch ->
                        ZonedDateTime
                                .ofInstant(Instant.ofEpochMilli(epoch), ZoneOffset.UTC)
                                .isAfter(time)
                    }
                    ?: false
        }

/**
 * Type matching here is left to Article.getMedia.
 */
fun Sequence<Article?>.toMediaItems(vararg types: MediaItem.MediaType): Sequence<MediaItem> = this
        .filterNotNull()
        .flatMap { it.getMedia(*types).asSequence() }

/**
 * Each article's matching media become a small Observable that flatMap flattens into one stream.
 */
fun Observable<Article>.toMediaItems(vararg types: MediaItem.MediaType): Observable<MediaItem> = this
        .flatMap { it
                .media
                .asSequence()
                .filter { media -> media.type in types }
                .toObservable()
        }

/**
 * Keeps an article when at least one media item matches; with no types given nothing matches.
 */
fun Sequence<Article?>.filterWithMediaTypes(vararg types: MediaItem.MediaType): Sequence<Article> = this
        .filterNotNull()
        .filter { article ->
            article.media.asSequence().any { it.type in types }
        }

fun Observable<Article>.filterWithMediaTypes(vararg types: MediaItem.MediaType): Observable<Article> = this
        .filter { article ->
            article.media.any { it.type in types }
        }

/**
 * getContent runs eagerly for every provider, null ones included, while the list is built; merge
 * then subscribes to all and completes only after each source completes, while an error from any
 * source ends it.
 */
fun Sequence<FeedPathProvider?>.mergeContent(retriever: ContentRetriever): Observable<Article?> = this
        .map { retriever.getContent(it) }
        .toList()
        .let { Observable.merge(it) }

fun Iterable<FeedPathProvider?>.mergeContent(retriever: ContentRetriever): Observable<Article?> = this
        .map { retriever.getContent(it) }
        .toList()
        .let { Observable.merge(it) }

// Yields the comparison result, or false when there is nothing to compare against
fun Article.compareTo(article: Article?): Any = article?.let { Articles.compare(this, it) } ?: false

fun ContentRetriever.resolveCategory(uri: MlnUri): Sequence<Category> = this
        .let { MlnUris.getCategory(it, uri) }
        .asSequence()

fun ContentRetriever.resolveSubcategory(uri: MlnUri): Sequence<Subcategory> = this
        .let { MlnUris.getSubcategory(it, uri) }
        .asSequence()

fun ContentRetriever.resolveContent(uri: MlnUri): Observable<Article> = this
        .let { MlnUris.getArticle(it, uri) }

/**
 * toList gathers each provider's articles, so each provider yields exactly one ResolvedContent
 * once its source completes, empty sources giving an empty list; pairs arrive in completion order,
 * not sequence order.
 */
fun <PROVIDER : FeedPathProvider> Sequence<PROVIDER>.resolveContent(content: ContentRetriever): Observable<ResolvedContent<PROVIDER>> = this
        .map { provider ->
            content
                    .getContent(provider)
                    .toList()
                    .map { ResolvedContent(provider, it) }
        }
        .toList()
        .let { Observable.merge(it) }

/**
 * Emits a single ResolvedContent pairing this provider with all its articles.
 */
fun <PROVIDER : FeedPathProvider> PROVIDER.resolveContent(content: ContentRetriever): Observable<ResolvedContent<PROVIDER>> = this
        .let { content.getContent(it).toList() }
        .map { ResolvedContent<PROVIDER>(this, it) }

fun Iterable<Category>.toSubcategories(): Sequence<Subcategory> = this
        .asSequence()
        .toSubcategories()
