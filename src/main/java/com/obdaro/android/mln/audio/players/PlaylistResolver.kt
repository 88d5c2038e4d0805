/*
 * Turns a stream or playlist URL into the playable URLs it lists, chosen by suffix: .m3u and .pls
 * files are downloaded through OkNetwork and parsed, anything else passes through as the only
 * item.
 */
package com.obdaro.android.mln.audio.players

import com.obdaro.mlndata.network.OkNetwork
import rx.Observable
import timber.log.Timber
import java.io.IOException
import kotlin.io.readLines

interface PlaylistResolver {

	fun getPlayableUrls(playlistUrl: String): Observable<String>

	class Impl(val network: OkNetwork) : PlaylistResolver {

		// The suffix may be followed by a query string, so a.m3u?x=1 matches, while a.m3u8 does
		// not and is passed through unchanged.
		private val RE_M3U = "\\.m3u(?:\\?.*)?$".toRegex()
		private val RE_PLS = "\\.pls(?:\\?.*)?$".toRegex()
		private val RE_PLS_URI: Regex = "^File\\d*=(\\S+)$".toRegex(RegexOption.MULTILINE)

		override fun getPlayableUrls(playlistUrl: String): Observable<String> {
			Timber.d("Parsing url $playlistUrl and m3u=${isM3u(playlistUrl)} pls=${isPls(playlistUrl)}")
			val deferred = when {
				isM3u(playlistUrl) -> extractM3u(network, playlistUrl)
				isPls(playlistUrl) -> extractPls(network, playlistUrl)
				else -> Observable.just(playlistUrl)
			}
			return deferred
		}

		/**
		 * Sample PLS file for reference
		 * [playlist]
		 * NumberOfEntries=2
		 * File1=http://stream.example/live/playlist.m3u8
		 * Title1=Example Station
		 * Length1=-1
		 * File2=http://stream.example/live/playlist_audio_only.m3u8
		 * Title2=Example Station (Audio Only)
		 * Length2=-1
		 * Version=2
		 */
		private fun extractPls(network: OkNetwork, url: String): Observable<String> {
			return network.getUrl(url)
				.flatMap { responseBody ->
					val text: List<String>? = try {
						val body = responseBody.body
						// Only a body whose content type mentions pls is parsed; anything else, or
						// an IOException, yields an empty stream. The body is closed either way.
						if (body?.contentType()?.toString()?.contains("pls", ignoreCase = true) == true) {
							body.charStream().readLines().map { it.trim() }
						} else {
							null
						}
					} catch (e: IOException) {
						null
					} finally {
						responseBody.body?.close()
					}
					if (text != null) {
						val streams = text.mapNotNull { uri ->
							RE_PLS_URI.matchEntire(uri)?.let { it.groupValues[1] }
						}
						Observable.from(streams)
					} else {
						Observable.empty()
					}
				}
				.distinct()
		}

		private fun extractM3u(network: OkNetwork, url: String): Observable<String> {
			val path = url.subSequence(0, url.lastIndexOf('/'))
			return network.getUrl(url)
				.compose(OkNetwork.AS_READER)
				.flatMap { reader ->
					try {
						return@flatMap Observable.from(
							reader.readLines()
								.map { it.trim() }
								.filter { it.isNotEmpty() && !it.startsWith('#') }
								.map { uri -> if (uri.startsWith("http")) uri else "$path/$uri" }
						)
					} catch (e: IOException) {
						return@flatMap Observable.from(arrayOf<String>())
					} finally {
						try { reader.close() } catch (e: IOException) { }
					}
				}
				.distinct()
				.publish {
					// Entries that are themselves .m3u files are resolved recursively and merged
					// with the plain entries.
					Observable.merge(
						it.filter { !isM3u(it) },
						it.filter { isM3u(it) }
							.flatMap { itemUrl ->
								extractM3u(network, itemUrl)
							}
					)
				}
				.distinct()
				.doOnError {
					// A failure, or a playlist with no usable entries, resolves to the original
					// url so the caller still gets something to play.
					Timber.e(it, "Failed to resolve playlist, returning original url")
				}
				.onErrorReturn { url }
				.switchIfEmpty(Observable.just(url))
		}

		private fun isM3u(url: String?) = url?.contains(RE_M3U) ?: false

		private fun isPls(url: String?) = url?.contains(RE_PLS) ?: false
	}
}
