/*
 * Draws a top bar of fixed height. A Surface with the given elevation holds a full-size Box that
 * stacks a centred title, an optional back button at the start edge and an optional
 * caller-supplied composable at the end edge. Each optional slot is drawn only when its argument
 * is non-null.
 */
package com.obdaro.android.ui.utils.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The bar's height is fixed to this value and does not grow with its content.
 */
val kToolbarWithButtonsHeight = 64.dp

@Composable
fun CustomToolbar(
    title: String, rightButton: (@Composable () -> Unit)? = null,
    onBackButtonClick: (() -> Unit)? = null,
    elevation: Dp = 4.dp
) {
    Surface(
        modifier = Modifier.height(kToolbarWithButtonsHeight),
        elevation = elevation
    ) {
        Box(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background)
                .fillMaxSize()
        ) {
            onBackButtonClick?.let { onBack ->
                IconButton(
                    modifier = Modifier.align(Alignment.CenterStart),
                    onClick = onBack
                ) {
                    backArrowIcon()
                }
            }

            // The title fills the full width and centres its text, so it stays centred whichever
            // buttons are shown. It is drawn after the back button, so a long title overlaps it.
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                style = CustomTypography.h6.copy(color = MaterialTheme.colorScheme.onSurface),
                textAlign = TextAlign.Center
            )

            rightButton?.let {
                // This wrapper Box lets the caller's composable sit at the end edge without the
                // caller having to pass an alignment modifier.
                Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                    rightButton()
                }
            }
        }
    }
}
