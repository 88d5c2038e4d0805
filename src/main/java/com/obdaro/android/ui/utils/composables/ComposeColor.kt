/*
 * Two fixed colours, kept apart from the light and dark theme schemes.
 */
package com.obdaro.android.ui.utils.composables

import androidx.compose.ui.graphics.Color

val kStaticPrimaryColor = Color(0xFF2E2E2E)
val kBackgroundColor = Color(0xFFFFFFFF)
