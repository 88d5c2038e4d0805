/*
 * Holds shared Compose text styling for the Recurly views, visible to Java under the
 * RecurlyViewUtilsKt class name.
 */
@file:JvmName("RecurlyViewUtilsKt")

package com.obdaro.android.ui.recurly.view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obdaro.android.ui.utils.composables.roboto

/**
 * Opaque medium-weight roboto text at 18sp with a 24sp line height.
 */
val kToolbarTitleStyle = TextStyle(
    color = Color(0xFF2E2E2E),
    fontSize = 18.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = roboto,
    lineHeight = 24.sp
)
