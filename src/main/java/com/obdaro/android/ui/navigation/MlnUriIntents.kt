/*
 * Builds Intents for the app's screens from MlnUri filters or ClickAction screen types, launches
 * lists of them as one task stack through a PendingIntent, and builds a share chooser that records
 * a share event. forUri picks a single screen, while navStack builds an ordered list with the home
 * screen first, which launchIntents then sends. forScreen maps a screen type to its intent and
 * attaches a fallback URL that ContentFallbackHandler reads when that screen finds no content.
 */
package com.obdaro.android.ui.navigation

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.content.navigation.ShareEventReceiver
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.gallery.views.GalleryActivity
import com.obdaro.android.ui.gallery.views.ImageViewerActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.test.view.activity.TesterLoginActivity
import com.obdaro.android.ui.video.activities.VideoStreamActivity
import com.obdaro.android.ui.video.activity.FullscreenVideoViewerActivity
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.ClickAction.ScreenType
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.common.collect.ImmutableList
import com.newssynergy.farm.R

import kotlin.jvm.JvmStatic

import timber.log.Timber

@Suppress("MemberVisibilityCanBePrivate")
object MlnUriIntents {
    @JvmStatic
    fun forRoot(context: Context) = HomeScreenActivity.newIntent(context)

    @JvmStatic
    fun forCategory(context: Context, uri: MlnUri): Intent = ViewCategoryActivity.newIntent(context, uri)

    @JvmStatic
    fun forSubcategory(context: Context, uri: MlnUri): Intent = ViewCategoryActivity.newIntent(context, uri)

    @JvmStatic
    fun forArticle(context: Context, uri: MlnUri, shouldAutoPlay: Boolean = false) =
        ArticleStreamActivity.newIntent(context, uri, shouldAutoPlay)

    @JvmStatic
    fun forGallery(context: Context, uri: MlnUri) = GalleryActivity.newIntent(context, uri)

    @JvmStatic
    fun forImageViewer(context: Context, uri: MlnUri) = ImageViewerActivity.newIntent(context, uri)

    @JvmStatic
    fun forVideoViewer(context: Context, uri: MlnUri) = FullscreenVideoViewerActivity.newIntent(context, uri)

    @JvmStatic
    fun forVideoStream(context: Context, uri: MlnUri) = VideoStreamActivity.newIntent(context, uri, false)

    /**
     * Creates a best-guess intent to `uri` or its parent category, falling back to the root screen.
     *
     * **Note**: For greater fidelity, prefer [navStack]
     */
    @JvmStatic
    fun forUri(context: Context, uri: MlnUri?, shouldAutoPlay: Boolean = false) = when {
        uri == null -> forRoot(context)
        uri.articleFilter != null -> forArticle(context, uri, shouldAutoPlay)
        uri.subcategoryFilter != null -> forSubcategory(context, uri)
        uri.categoryFilter != null -> forCategory(context, uri)
        else -> forRoot(context)
    }

    /**
     * Builds a navigation task stack into `uri`.
     *
     * @return An ordered list of intents comprising a navigation task stack.
     */
    @JvmStatic
    @JvmOverloads
    fun navStack(
        context: Context,
        clickAction: ClickAction? = null,
        uri: MlnUri? = null
    ): List<Intent> = ImmutableList.Builder<Intent>()
        .add(forRoot(context))
        .run {
            // At most one of subcategory or category is added, with subcategory winning. If the
            // article filter is also set, a content screen is added on top. For example, a uri
            // with category and article filters and no clickAction gives [home, category,
            // article].
            uri?.let {
                when {
                    uri.subcategoryFilter != null -> add(forSubcategory(context, uri))
                    uri.categoryFilter != null -> add(forCategory(context, uri))
                }
                uri.articleFilter?.let {
                    // The click action's own contentUri and screen type are used here in place of
                    // uri, with no fallback URL.
                    clickAction?.let {
                        add(
                            forScreen(
                                context,
                                clickAction.screenType,
                                clickAction.contentUri,
                                null
                            )
                        )
                    } ?: add(forArticle(context, uri))
                }
                // Returns the builder that holds the root intent, so the outer run yields it for
                // build().
                this@run
            } ?: run {
                // When uri is null, clickAction is ignored. In TEST_MODE a new builder holding
                // only the tester login intent replaces the one with the home screen, giving
                // [tester login]; otherwise the result is [home].
                if (BuildConfig.TEST_MODE) {
                    ImmutableList.Builder<Intent>().apply {
                        add(TesterLoginActivity.newIntent(context))
                    }
                } else {
                    this
                }
            }
        }
        .build()

    @JvmStatic
    fun launchIntents(context: Context, intents: List<Intent>) = launchIntents(context, *intents.toTypedArray())

    /**
     * Will launch all input intents as one bespoke task stack, using [android.app.PendingIntent.FLAG_ONE_SHOT] below API 31.
     */
    @JvmStatic
    fun launchIntents(context: Context, vararg intentList: Intent) {
        // The request code is the task-stack type with extra id 0, so every call uses the same
        // code. FLAG_ONE_SHOT lets the PendingIntent be sent only once. From API 31 the immutable
        // flag is set, and FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the
        // new intents' extras.
        PendingIntent
            .getActivities(
                context,
                NotificationIds.MLN_URI_INTENTS_TASK_STACK.getId(0),
                intentList,
                if (Build.VERSION.SDK_INT < 31) PendingIntent.FLAG_ONE_SHOT else PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            .run {
                // A cancelled PendingIntent is only logged, so callers are never told the launch
                // failed.
                try {
                    send()
                } catch (e: PendingIntent.CanceledException) {
                    Timber.w(e, "Failed to launch task stack with")
                }
            }
    }

    @JvmStatic
    fun shareIntent(context: Context, shareable: Shareable.Share): Intent = shareIntent(context, shareable, null)

    @JvmStatic
    fun shareIntent(context: Context, shareable: Shareable.Share, imageUri: Uri?): Intent {
        val mlnSession = MLNSession.getExistingInstance(context)
        val link = shareable.link
        val title = shareable.title

        // The share event is recorded when the chooser intent is built, before the user picks a
        // target or even if the chooser is dismissed.
        mlnSession.recordEvent(
            mlnSession.eventFactory.createContentShareEvent(link)
        )

        // The link and a fixed source name fill the share body's format arguments.
        val shareText = context.getString(R.string.share_article_body, link, "Example News")

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // With an image, a wildcard MIME type lets targets that accept streams appear.
            type = if (imageUri == null) "text/plain" else "*/*"
            putExtra(Intent.EXTRA_TEXT, shareText)
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TITLE, title)

            if (imageUri != null) {
                putExtra(Intent.EXTRA_STREAM, imageUri)
                // setFlags replaces any existing flags and grants receiving apps read and write
                // access to imageUri.
                setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }

        // Its IntentSender is given to the chooser so ShareEventReceiver is called once a target
        // is chosen. The mutable flag lets the system add the chosen component to the broadcast.
        val broadcast = PendingIntent.getBroadcast(
            context, 0, Intent(context, ShareEventReceiver::class.java),
            PendingIntent.FLAG_MUTABLE
        )

        return Intent.createChooser(
            shareIntent, context.resources.getString(R.string.share), broadcast.intentSender
        )
    }

    @JvmStatic
    fun forScreen(
        context: Context,
        screenType: ScreenType,
        contentUri: MlnUri,
        fallbackUrl: String?,
        shouldAutoPlay: Boolean = false
    ): Intent {
        // The when covers every ScreenType value, so it works as an expression without an else
        // branch.
        return when (screenType) {
            ScreenType.IMAGE_VIEWER -> forImageViewer(context, contentUri)
            ScreenType.IMAGE_GALLERY -> forGallery(context, contentUri)
            ScreenType.VIDEO_VIEWER -> forVideoViewer(context, contentUri)
            ScreenType.VIDEO_GALLERY -> forVideoStream(context, contentUri)
            ScreenType.ARTICLE_VIEWER -> forArticle(context, contentUri, shouldAutoPlay)
            ScreenType.SUBCATEGORY_VIEWER -> forSubcategory(context, contentUri)
        }.apply {
            // The extra is written even when fallbackUrl is null, in which case
            // ContentFallbackHandler only finishes the activity.
            ContentFallbackHandler.addFallback(this, fallbackUrl)
        }
    }
}
