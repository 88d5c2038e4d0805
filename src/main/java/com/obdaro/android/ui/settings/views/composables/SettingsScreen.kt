/*
 * Builds the settings screen as a lazy list of tappable rows inside a Scaffold, driven by the view
 * model's uiState and by flags and click lambdas passed in by the caller. Plain rows call the
 * caller's lambdas directly. The display, auto-play and weather rows instead set a
 * modal-visibility flag in uiState. Each of the three dialog composables is given that same view
 * model, along with the option index its mapper derives from the stored value. The app version row
 * counts taps, shows snackbars through a remembered coroutine scope, and on the seventh tap sets
 * the debug flag in uiState that adds the debug menu and feedback rows.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.obdaro.android.data.settings.model.DisplayAppearanceType
import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.obdaro.android.data.settings.model.WeatherUnitType
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel
import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData
import com.obdaro.android.ui.settings.views.composables.model.mapper.AutoPlayVideosMapper
import com.obdaro.android.ui.settings.views.composables.model.mapper.DisplayAppearanceMapper
import com.obdaro.android.ui.settings.views.composables.model.mapper.WeatherUnitMapper
import com.obdaro.android.ui.utils.composables.kCustomSubtitleStyle
import com.obdaro.android.ui.utils.composables.kCustomTitleStyle
import com.obdaro.android.ui.utils.composables.kSettingsBottomPadding
import com.obdaro.android.ui.utils.composables.kSettingsEndPadding
import com.obdaro.android.ui.utils.composables.kSettingsScapeBetweenText
import com.obdaro.android.ui.utils.composables.kSettingsStartPadding
import com.obdaro.android.ui.utils.composables.kSettingsTopPadding
import com.newssynergy.farm.R
import kotlinx.coroutines.launch

/**
 * Entry composable for the screen; the view model defaults to a Hilt-provided instance, while row
 * visibility for alerts and CCPA comes only from the caller's flags.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel = hiltViewModel(),
    isCustomizeAlertsEnabled: Boolean,
    isDebugModeEnabled: Boolean,
    isCCPAEnabled: Boolean,
    onCustomizeAlertsClick: () -> (Unit),
    onPushSettingsClick: () -> (Unit),
    onHelpClick: () -> (Unit),
    onDebugMenuClick: () -> (Unit),
    onFeedbackClick: () -> (Unit),
    onPrivacyControlsClick: () -> (Unit),
    onPrivacyPolicyClick: () -> (Unit)
) {

    val context = LocalContext.current
    // This call sits directly in the composable body, not in an effect, so it runs again on every
    // recomposition of the screen, not just once.
    viewModel.loadAutoPlayVideoInitialValue(context)
    // Copies the caller's flag into the UI state only when the flag passed in changes, so a
    // flag enabled by taps is kept across recompositions.
    remember(isDebugModeEnabled) { viewModel.uiState.isDebugModeEnabled = isDebugModeEnabled }

    val coroutineScope = rememberCoroutineScope()
    // The host state is remembered so it survives recomposition; both snackbar helpers and the
    // SnackbarHost at the bottom of the Scaffold share this one instance.
    val snackBarHostState = remember { SnackbarHostState() }
    // Taps on the app version row; the seventh tap enables debug mode
    var clickCount by remember { mutableStateOf(0) }

    val customizeAlertsRowData = SettingsRowData(
        stringResource(id = R.string.settings_customize_alerts_title),
        stringResource(id = R.string.settings_customize_alerts_subtitle),
        onCustomizeAlertsClick,
    )
    val pushSettingsRowData = SettingsRowData(
        stringResource(id = R.string.settings_push_settings_title),
        stringResource(id = R.string.settings_push_settings_subtitle),
        onPushSettingsClick,
    )

    // The three dialogs are composed on every pass, ahead of the list; each gets the view model
    // whose modal flags the matching rows below set to true.
    DisplaySettingsDialog(viewModel = viewModel)
    ComposeAutoPlayVideosDialog(viewModel = viewModel)
    ComposeWeatherUnitDialog(viewModel = viewModel)

    val helpRowData = SettingsRowData(
        stringResource(id = R.string.settings_help_title),
        stringResource(id = R.string.settings_help_subtitle),
        onHelpClick,
    )
    val debugMenuRowData = SettingsRowData(
        stringResource(id = R.string.settings_debug_menu_title),
        stringResource(id = R.string.settings_debug_menu_subtitle),
        onDebugMenuClick,
    )
    val feedbackRowData = SettingsRowData(
        stringResource(id = R.string.settings_feedback_title),
        stringResource(id = R.string.settings_feedback_subtitle),
        onFeedbackClick,
    )
    val privacyControlsData = SettingsRowData(
        stringResource(id = R.string.settings_privacy_controls_title),
        stringResource(id = R.string.settings_privacy_controls_subtitle),
        onPrivacyControlsClick,
    )
    val privacyPolicyData = SettingsRowData(
        stringResource(id = R.string.settings_privacy_policy_title),
        stringResource(id = R.string.settings_privacy_policy_subtitle),
        onPrivacyPolicyClick,
    )

    val enteringDebugModeText = stringResource(id = R.string.entering_debug_mode)
    val enableDebugModeText = stringResource(id = R.string.enable_debug_mode)
    // The version is a fixed string literal used as the row subtitle.
    val versionText = "v5.12.19"
    val appVersionRowData = SettingsRowData(
        stringResource(id = R.string.settings_app_version_title),
        versionText,
        onClickAction = {
            clickCount++
            if (5 <= clickCount && clickCount < 7) {
                // Taps five and six show the entering-debug-mode snackbar with the count passed
                // along; taps one to four show nothing, so five is the first visible hint.
                coroutineScope.launch {
                    showDebugModeSnackBar(
                        snackBarHostState,
                        enteringDebugModeText,
                        clickCount
                    )
                }
            }
            if (clickCount == 7) {
                // Only the exact seventh tap sets the flag and shows the enabled snackbar; the
                // counter is never reset, so taps eight and later match neither condition and show
                // nothing.
                viewModel.uiState.isDebugModeEnabled = true
                coroutineScope.launch {
                    showDebugModeEnabledSnackBar(
                        snackBarHostState,
                        enableDebugModeText
                    )
                }
            }
        }
    )

    Scaffold(
        backgroundColor = MaterialTheme.colorScheme.background,
        content = { innerPadding ->
            LazyColumn(
                modifier = Modifier.padding(paddingValues = innerPadding)
            ) {
                // Customize alerts and push settings appear or disappear together, controlled only
                // by the caller's flag.
                if (isCustomizeAlertsEnabled) {
                    item {
                        SettingsRowView(
                            customizeAlertsRowData
                        )
                    }
                    item { SettingsRowView(pushSettingsRowData) }
                }
                // These three value rows never change a setting themselves; a tap only raises the
                // matching modal flag, and the choice is made in the dialog.
                item {
                    DisplaySettingsRowView(
                        stringResource(R.string.settings_display_settings_title),
                        viewModel.uiState.displayAppearanceState
                    ) { viewModel.uiState.isDisplayAppearanceModalVisible = true }
                }
                item {
                    SettingsVideoAutoPlayRowView(
                        stringResource(R.string.settings_auto_play_videos_title),
                        viewModel.uiState.videoAutoPlayState
                    ) { viewModel.uiState.isVideoAutoPlayModalVisible = true }
                }
                item {
                    SettingsWeatherUnitRowView(
                        stringResource(R.string.settings_weather_units_title),
                        viewModel.uiState.weatherUnitTypeSate
                    ) { viewModel.uiState.isWeatherUnitModalVisible = true }
                }
                item { SettingsRowView(helpRowData) }
                // This flag is true either because the caller passed it or because the version row
                // reached seven taps.
                if (viewModel.uiState.isDebugModeEnabled)
                {
                    item{ SettingsRowView(debugMenuRowData) }
                    item { SettingsRowView(feedbackRowData) }
                }
                // The privacy controls row depends only on the caller's CCPA flag, independent of
                // debug mode.
                if (isCCPAEnabled) {
                    item { SettingsRowView(privacyControlsData) }
                }
                item { SettingsRowView(privacyPolicyData) }
                // The version row is last in the list and is the row that carries the tap counter.
                item { SettingsRowView(appVersionRowData) }
            }
            SnackbarHost(hostState = snackBarHostState)
        },
    )
}

@Composable
fun DisplaySettingsDialog(viewModel: SettingsViewModel) {
    // The mapper turns the stored appearance value into the option position the dialog receives as
    // its selected index.
    val selectedItem = DisplayAppearanceMapper.mapDisplaySettingValueToPosition(viewModel.uiState.displayAppearanceState)
    SettingsDisplayAppearanceDialog(
        viewModel = viewModel,
        title = stringResource(id = R.string.settings_display_settings_title),
        index = selectedItem
    )
}

@Composable
fun ComposeAutoPlayVideosDialog(viewModel: SettingsViewModel) {
    // Converts the stored auto-play value into the position passed as the dialog's default option.
    val selectedItem = AutoPlayVideosMapper.mapAutoPlayVideoValueToPosition(viewModel.uiState.videoAutoPlayState)
    SettingsVideoAutoPlayDialog(
        viewModel = viewModel,
        title = stringResource(id = R.string.settings_auto_play_videos_title),
        defaultOptionIndex = selectedItem
    )
}

@Composable
fun ComposeWeatherUnitDialog(viewModel: SettingsViewModel) {
    // Converts the stored weather unit into the position the dialog receives as its selected
    // index.
    val selectedItem = WeatherUnitMapper.mapWeatherUnitEnumToPosition(viewModel.uiState.weatherUnitTypeSate)
    SettingsWeatherUnitDialog(
        viewModel = viewModel,
        title = stringResource(id = R.string.settings_weather_units_title),
        index = selectedItem
    )
}

/**
 * Generic two-line row whose title, subtitle and tap action all come from the SettingsRowData.
 */
@Composable
fun SettingsRowView(
    settingElement: SettingsRowData
) {

    // clickable is applied before padding, so the padded area also responds to taps and the whole
    // full-width row is the touch target.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { settingElement.onClickAction() }
            .padding(
                start = kSettingsStartPadding,
                top = kSettingsTopPadding,
                end = kSettingsEndPadding,
                bottom = kSettingsBottomPadding
            )
    ) {
        Text(
            text = settingElement.title,
            modifier = Modifier.padding(bottom = kSettingsScapeBetweenText),
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomTitleStyle,
        )

        Text(
            text = settingElement.subtitle,
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomSubtitleStyle,
        )
    }
}


/**
 * Same layout as SettingsRowView, but the subtitle is derived from the current auto-play value
 * instead of a fixed string.
 */
@Composable
fun SettingsVideoAutoPlayRowView(
    title: String,
    videoAutoPlayType: VideoAutoPlayType,
    onClick: () -> Unit
) {

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick.invoke() }
            .padding(
                start = kSettingsStartPadding,
                top = kSettingsTopPadding,
                end = kSettingsEndPadding,
                bottom = kSettingsBottomPadding
            )
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(bottom = kSettingsScapeBetweenText),
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomTitleStyle,
        )

        // ENABLED and WIFI_ONLY have their own strings; every other value falls through to the
        // disabled text.
        val valueText = when(videoAutoPlayType) {
            VideoAutoPlayType.ENABLED -> stringResource(id = R.string.enabled)
            VideoAutoPlayType.WIFI_ONLY -> stringResource(id = R.string.wifi_only)
            else -> stringResource(id = R.string.disabled)
        }
        Text(
            text = valueText,
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomSubtitleStyle,
        )
    }
}

/**
 * Same layout as SettingsRowView, with the subtitle derived from the current weather unit.
 */
@Composable
fun SettingsWeatherUnitRowView(
    title: String,
    weatherUnitType: WeatherUnitType,
    onClick: () -> Unit
) {

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                onClick.invoke()
            }
            .padding(
                start = kSettingsStartPadding,
                top = kSettingsTopPadding,
                end = kSettingsEndPadding,
                bottom = kSettingsBottomPadding
            )
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(bottom = kSettingsScapeBetweenText),
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomTitleStyle,
        )

        val valueText = when(weatherUnitType) {
            // Only CELSIUS maps to its own string; any other unit value is shown as Fahrenheit.
            WeatherUnitType.CELSIUS -> stringResource(id = R.string.celsius)
            else -> stringResource(id = R.string.fahrenheit)
        }
        Text(
            text = valueText,
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomSubtitleStyle,
        )
    }
}



/**
 * Same layout as SettingsRowView, with the subtitle derived from the current display appearance.
 */
@Composable
fun DisplaySettingsRowView(
    title: String,
    displayAppearanceType: DisplayAppearanceType,
    onClick: () -> Unit
) {

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick.invoke() }
            .padding(
                start = kSettingsStartPadding,
                top = kSettingsTopPadding,
                end = kSettingsEndPadding,
                bottom = kSettingsBottomPadding
            )
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(bottom = kSettingsScapeBetweenText),
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomTitleStyle,
        )

        // LIGHT and DARK have their own strings; any other appearance value is shown as the system
        // option.
        val valueText = when(displayAppearanceType) {
            DisplayAppearanceType.LIGHT -> stringResource(id = R.string.appearance_light_text)
            DisplayAppearanceType.DARK -> stringResource(id = R.string.appearance_dark_text)
            else -> stringResource(id = R.string.appearance_system_text)
        }
        Text(
            text = valueText,
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomSubtitleStyle,
        )
    }
}
