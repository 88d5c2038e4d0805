/*
 * Defines light and dark Material 3 colour schemes, a bundled font family and text styles that use
 * it. IxroTorTheme picks a scheme from a flag that defaults to the system dark-mode setting, then
 * wraps content in MaterialTheme so descendants can read its colours.
 */
package com.obdaro.android.ui.utils.composables

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Typography
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.newssynergy.farm.R

import timber.log.Timber

/**
 * Only six colour roles are set here; all other roles keep the library's light defaults.
 */
val kLightColorScheme = lightColorScheme(
    primary = Color(0xFF2E2E2E),
    onPrimary = Color.White,
    surface = Color.White,
    primaryContainer = Color.White,
    onSurface = Color(0xFF2E2E2E),
    background = Color.White
)

val kDarkColorScheme = darkColorScheme(
    primary = Color.White,
    onPrimary = Color(0xFF181A20),
    surface = Color(0xFF181A20),
    primaryContainer = Color(0xFF20232A),
    onSurface = Color(0xFFEFEFEF),
    background = Color(0xFF181A20)
)

/**
 * The font with no weight counts as normal weight; medium and bold requests resolve to their own
 * files.
 */
val roboto = FontFamily(
    Font(R.font.roboto_flex),
    Font(R.font.roboto_medium, weight = FontWeight.Medium),
    Font(R.font.roboto_bold, weight = FontWeight.Bold)
)

val CustomTypography = Typography(
    h5 = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = roboto),
    h6 = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium, fontFamily = roboto),
    body1 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.W600, fontFamily = roboto)
)

val kCustomTitleStyle = TextStyle(fontSize = 18.sp, fontFamily = roboto)
val kCustomSubtitleStyle = TextStyle(fontSize = 14.sp, fontFamily = roboto)
val KCustomDialogTitleStyle =
    TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = roboto)
/**
 * Like kCustomDialogButtonTextStyle, but with a colour the caller chooses.
 */
fun kCustomDialogButtonStyle(tintColor: Color):TextStyle =
    TextStyle(color = tintColor, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = roboto)
/**
 * Leaves colour unset, so the text takes its colour from the Text call or the content colour.
 */
val kCustomDialogButtonTextStyle =
    TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = roboto)

@Composable
fun IxroTorTheme(
    useDarkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Runs on each composition of the theme and logs which scheme is chosen.
    Timber.d("IxroTorTheme: useDarkTheme: $useDarkTheme")
    // Only colorScheme is passed, so typography and shapes stay at their Material 3 defaults.
    MaterialTheme(
        colorScheme = if (!useDarkTheme) kLightColorScheme else kDarkColorScheme,
        content = content
    )
}
