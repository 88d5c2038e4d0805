package com.obdaro.android.mln.audio

import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J32, J33: the radio section and an article's audio start the audio service, which plays them under its notification. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class AudioTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    private lateinit var service: AudioService

    @Before
    fun setUp() {
        AppStart.prepare(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4") // as any device has
        server = StandInServer.start(443, 80)
        AppStart.fromLauncher(app, HomeScreenActivity::class.java)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The loop takes started services off Robolectric's queue until none is left, so the next one
     * found is the one the test's own action starts.
     */
    private fun section(category: String, subcategory: String): ViewCategoryActivity =
        Robolectric.buildActivity(ViewCategoryActivity::class.java, MlnUriIntents.forSubcategory(app, MlnNavUri(category, subcategory)))
            .setup().get().also { AppStart.settle(2000); while (shadowOf(app).nextStartedService != null) Unit }

    /**
     * Lists views depth first, parent before children.
     */
    private fun views(from: View): List<View> =
        listOf(from) + if (from is ViewGroup) (0 until from.childCount).flatMap { views(from.getChildAt(it)) } else emptyList()

    /** The playlist the app sent the audio service (titles and audio addresses) and where it starts; the service then plays it in the foreground. */
    private fun play(intent: Intent): Pair<List<String>, Int> {
        assertEquals(AudioService::class.java.name, intent.component?.className)
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val playlist = (intent.extras!!.get("AudioService.EXTRA_PLAYLIST") as List<PlayableAudioEntry>).map { "${it.title} ${it.audioUrl}" }
        // Creates the service and runs onStartCommand once, with start id 1.
        service = Robolectric.buildService(AudioService::class.java, intent).create().startCommand(0, 1).get()
        AppStart.settle(3000)
        assertEquals("audio", shadowOf(service).lastForegroundNotification?.channelId)
        // The start index reads as -1 if the intent carries none.
        return playlist to intent.getIntExtra("AudioService.EXTRA_START_INDEX", -1)
    }

    @Test
    fun theRadioSectionsButtonPlaysTheStation() {
        val radio = section("more", "radio")
        // Exactly one shown floating action button must exist, and clicking it sends the station's
        // playlist.
        views(radio.window.decorView).filterIsInstance<FloatingActionButton>().single { it.isShown }.performClick()
        assertEquals(listOf("Farm Radio https://content.farm.test/media/radio.pls") to 0, play(shadowOf(app).nextStartedService))
        // once stopped, a pause (as from a headset) is not offered, and play starts the station again
        listOf(AudioService.Control::stop, AudioService.Control::pause, AudioService.Control::play).forEach {
            it(app)
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
            AppStart.settle(1000)
        }
        // Playback state is read through a media controller bound to the service's session token.
        val session = MediaControllerCompat(app, (service.onBind(null) as AudioService.TokenBinder).mediaSessionToken)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.playbackState.state)
    }

    @Test
    fun anArticlesAudioPlaysItsSectionFromThatArticleOnlyFromAnAudioScreen() {
        val podcasts = section("more", "podcast")
        val episode = MlnNavUri("more", "podcast", "podcast-4002")
        // Started from the application context, no service start results, as the assertNull below
        // shows. From the podcast screen, the same episode starts its section's two-entry playlist
        // at index 1, which is where podcast-4002 sits.
        AudioService.Control.startAudio(app, episode)
        AppStart.settle(1000)
        assertNull(shadowOf(app).nextStartedService)
        AudioService.Control.startAudio(podcasts, episode)
        AppStart.settle(1000)
        assertEquals(listOf("Morning market report https://content.farm.test/media/episode-1.mp3",
            "Farm safety in harvest season https://content.farm.test/media/episode-2.mp3") to 1, play(shadowOf(app).nextStartedService))
    }
}
