package com.obdaro.android.domain.loading

import android.app.Application
import com.google.common.base.Optional
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.domain.LoadAppDataUseCase
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.network.OkNetwork
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.MalformedURLException

/** J02: the article templates of app 3126, loaded from the stand-in as the start loads them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArticleTemplateLoaderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start(0, -1)
    private val network = OkNetwork(OkHttpClient.Builder()
        .dns(object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        })
        .addInterceptor { chain ->
            val request = chain.request()
            // Only the port is replaced; the scheme, host and path stay as served, and the Dns
            // above already points the host at loopback.
            chain.proceed(request.newBuilder().url(request.url.newBuilder().port(server.httpsPort()).build()).build())
        }
        .build())
    private lateinit var warden: ContentWarden

    @Before
    fun loadApp() {
        AppStateManager.init(app)
        AppStateManager.networkService = network
        warden = LoadAppDataUseCase()(app).toBlocking().single()
        AppStateManager.setAppContent(app, warden)
    }

    @After
    fun stop() = server.stop()

    /**
     * The !! fails the test at once if the expected template is missing from the test resources.
     */
    private fun served(path: String) = javaClass.getResource("/data/templates/$path")!!.readText()
    private val subcategories get() = warden.categories.flatMap { it.subcategories }
    /**
     * first throws NoSuchElementException when no subcategory matches. That fails the test before
     * any assertion runs.
     */
    private val stream get() = subcategories.first { it.subcategoryType == SubcategoryType.ARTICLE_STREAM }
    private val other get() = subcategories.first { it.subcategoryType != SubcategoryType.ARTICLE_STREAM }

    /**
     * The defaults make the warden both sources, and each test overrides at most one of them. The
     * activity is only constructed, not created, because applyResult just needs an activity to
     * receive the result.
     */
    private fun load(settings: SettingRetriever = warden, content: ContentRetriever = warden) =
        ArticleTemplateLoader.loadArticle(network, settings, content).toBlocking().single()
            .applyResult(Robolectric.buildActivity(AppLoadingActivity::class.java).get())

    @Test
    fun withAnArticleStreamBothTemplatesAreLoadedAndHtmlStyleGoesIntoTheArticleOne() {
        load()
        val template = AppStateManager.getArticleTemplate()
        val style = warden.getSettingForKey("Html_Style").get()
        // The expected article template is the served hybrid page with its <head> tag replaced by
        // the Html_Style setting's text. For example, "<head><title>" becomes that style text
        // followed by "<title>". The next check confirms the setting held a <style> block.
        assertEquals(served("article-hybrid.html").replace("<head>", style), template.getTemplateForSubcategory(other))
        assertTrue(template.getTemplateForSubcategory(other).contains("<style>"))
        assertEquals(served("article-stream.html"), template.getTemplateForSubcategory(stream))
        assertEquals("https://content.farm.test/templates/", template.getTemplateBaseUrlForSubcategory(stream))
    }

    @Test
    fun withoutAnArticleStreamOnlyTheArticleTemplateIsLoaded() {
        // Delegates everything to the warden except getCategories. That method drops each category
        // holding an article-stream subcategory, so the loader sees no stream.
        val noStream = object : ContentRetriever by warden {
            override fun getCategories(): List<Category> =
                warden.categories.filter { c -> c.subcategories.none { it.subcategoryType == SubcategoryType.ARTICLE_STREAM } }
        }
        load(content = noStream)
        val template = AppStateManager.getArticleTemplate()
        assertEquals("https://content.farm.test/templates/", template.getTemplateBaseUrlForSubcategory(other))
        // stream still comes from the full warden, so this asks for a subcategory type whose
        // template was never loaded. The test expects that lookup to throw NullPointerException.
        assertThrows(NullPointerException::class.java) { template.getTemplateForSubcategory(stream) }
    }

    @Test
    fun aMissingStreamTemplateUrlIsAnErrorOfTheLoader() {
        // Only the stream template URL key reads as absent; every other key still comes from the
        // warden.
        val noStreamUrl = object : SettingRetriever by warden {
            override fun getSettingForKey(key: String): Optional<String> =
                if (key == "ARTICLE_STREAM_HTML_TEMPLATE_URL") Optional.absent() else warden.getSettingForKey(key)
        }
        // The test expects the loader to surface the missing URL as a RuntimeException wrapping a
        // MalformedURLException.
        val error = assertThrows(RuntimeException::class.java) { load(settings = noStreamUrl) }
        assertTrue(error.cause is MalformedURLException)
    }
}
