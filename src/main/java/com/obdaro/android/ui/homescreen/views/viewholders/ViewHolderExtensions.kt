/*
 * Lets view holders find a child view by id through findViewByIdOrThrow, with the view type
 * inferred at each call site.
 */
package com.obdaro.android.ui.homescreen.views.viewholders

import android.view.View
import androidx.annotation.IdRes
import com.ixrotor.android.mln.kotlin.extensions.findViewByIdOrThrow

internal fun <T : View> View.findViewNotNull(@IdRes id: Int): T = findViewByIdOrThrow(id)
