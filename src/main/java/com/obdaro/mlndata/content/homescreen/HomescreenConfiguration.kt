/*
 * Loads the homescreen configuration from an HTTPS URL, a file or a JSON string, deserializing
 * each through a Gson built with HsConfigGsonAdapter. Each loader turns a parse failure into an
 * error configuration built by createErrorConfiguration, so callers get a value instead of an
 * exception. The one exception is createFromFile, which still throws when the file cannot be
 * opened. isErrorConfig recognizes that fallback by checking only the first issue.
 */
package com.obdaro.mlndata.content.homescreen

import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStreamReader
import okhttp3.HttpUrl
import rx.Single

/**
 * When built by createErrorConfiguration, pages is empty and errors holds exactly one ERROR_CONFIG
 * issue.
 */
class HomescreenConfiguration(
    val pages: List<HomescreenSection>,
    val errors: List<ParseIssue>
) {

    /**
     * Mirrors the JSON root; pages is nullable because the key may be absent from the input.
     */
    data class Data(
        @Expose
        val pages: List<HomescreenSection.Data>?
    )

    companion object {
        /**
         * This will create a new configuration.  If there is an error, it will create an empty configuration
         */
        @JvmStatic
        fun create(network: OkNetwork, host: String, appId: String): Single<HomescreenConfiguration> =
            create(
                network, HttpUrl.Builder()
                    .scheme("https")
                    .host(host)
                    .addPathSegments("featurepage/v1")
                    .addPathSegment("$appId.json")
                    .build()
                    .toString()
            )

        /**
         * Opening the stream happens before the try, so a missing file throws
         * FileNotFoundException; only failures during fromJson become an error configuration.
         */
        @Throws(FileNotFoundException::class)
        @JvmStatic
        fun createFromFile(file: File): HomescreenConfiguration =
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .run { HsConfigGsonAdapter.adapt(this).create() }
                .let {
                    val reader = InputStreamReader(FileInputStream(file), Charsets.UTF_8)
                    try {
                        it.fromJson(reader, HomescreenConfiguration::class.java)
                    } catch (e: Exception) {
                        // This isn't really an IO exception so pass it through as a json parse issue
                        createErrorConfiguration(e)
                    } finally {
                        // Closing in finally releases the file whether fromJson returned or threw.
                        reader.close()
                    }
                }

        @JvmStatic
        fun createFromString(jsonString: String): HomescreenConfiguration =
            GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .run { HsConfigGsonAdapter.adapt(this).create() }
                .let {
                    // Any exception from fromJson, for example on malformed JSON, is caught, so
                    // this method returns an error configuration rather than throwing.
                    try {
                        it.fromJson(jsonString, HomescreenConfiguration::class.java)
                    } catch (e: Exception) {
                        createErrorConfiguration(e)
                    }
                }

        /**
         * Fetches the URL, decodes the response with OkUtil.responseAsType and converts the result
         * to a Single; onErrorReturn maps any upstream failure, network or decoding, to an error
         * configuration emitted as a normal value.
         */
        @JvmStatic
        fun create(network: OkNetwork, url: String): Single<HomescreenConfiguration> =
            GsonBuilder()
                .excludeFieldsWithModifiers()
                .run { HsConfigGsonAdapter.adapt(this).create() }
                .let { gson ->
                    network.getUrl(url)
                        .compose(OkUtil.responseAsType(gson, HomescreenConfiguration::class.java))
                        .toSingle()
                        .onErrorReturn(::createErrorConfiguration)
                }

        /**
         * Example: a failed request yields pages = [] and errors = [ParseIssue(ERROR_CONFIG, cause
         * = that exception)], and isErrorConfig then returns true.
         */
        @JvmStatic
        fun createErrorConfiguration(error: Throwable) =
            HomescreenConfiguration(
                pages = emptyList(),
                errors = listOf(
                    ParseIssue(ParseIssue.Reason.ERROR_CONFIG, cause = error)
                )
            )

        /**
         * Returns true if there is a root error
         */
        @JvmStatic
        fun isErrorConfig(config: HomescreenConfiguration): Boolean =
            config.errors.firstOrNull()?.reason == ParseIssue.Reason.ERROR_CONFIG
    }
}
