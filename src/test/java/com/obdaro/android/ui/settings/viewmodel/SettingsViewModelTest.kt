/*
 * Drives SettingsViewModel directly, with real use cases built over a
 * SharedPreferencesUserPreferenceRepository, and checks two effects of saving. An appearance
 * choice must set AppCompat's default night mode and be reported by a fresh view model, and an
 * auto-play choice must turn ExoUtils' auto-play off.
 */
package com.obdaro.android.ui.settings.viewmodel

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import com.obdaro.android.data.preferences.impl.SharedPreferencesUserPreferenceRepository
import com.obdaro.android.data.settings.model.DisplayAppearanceType
import com.obdaro.android.domain.LoadAutoPlaySettingUseCase
import com.obdaro.android.domain.LoadDisplayAppearanceUseCase
import com.obdaro.android.domain.SaveAutoPlaySettingUseCase
import com.obdaro.android.domain.SaveDisplayAppearanceUseCase
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.video.ExoUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsViewModelTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new repository and view model, so what a second instance reports cannot
     * come from the first instance's fields.
     */
    private fun viewModel() = SharedPreferencesUserPreferenceRepository().let {
        SettingsViewModel(
            TrackEventUseCase(),
            SaveDisplayAppearanceUseCase(it),
            LoadDisplayAppearanceUseCase(it),
            LoadAutoPlaySettingUseCase(it),
            SaveAutoPlaySettingUseCase(it)
        )
    }

    /**
     * Runs before each test, so AppStateManager is set up before any view model is built.
     */
    @Before
    fun setUp() = AppStateManager.init(context)

    @Test
    fun aChosenAppearanceIsAppliedAndShownOnTheNextVisit() {
        // Choice 1 is taken as dark: the test expects MODE_NIGHT_YES and
        // DisplayAppearanceType.DARK to follow from it.
        viewModel().saveDisplayAppearanceSetting(context, 1)

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The appearance is read after loadAutoPlayVideoInitialValue alone, so that load is
        // expected to fill displayAppearanceState too.
        val next = viewModel().apply { loadAutoPlayVideoInitialValue(context) }
        assertEquals(DisplayAppearanceType.DARK, next.uiState.displayAppearanceState)
    }

    @Test
    fun turningAutoPlayOffStopsVideosFromStartingThemselves() {
        // Choice 2 is the one expected to leave ExoUtils.getAutoPlay false.
        viewModel().saveAutoPlayVideosSetting(context, 2)

        assertFalse(ExoUtils.getAutoPlay(context))
    }
}
