package com.obdaro.android.ui.utils.composables

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Back arrow used as the toolbar's navigation icon
internal val backArrowIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.ArrowBack,
        contentDescription = "",
        tint = MaterialTheme.colorScheme.onSurface
    )
}
