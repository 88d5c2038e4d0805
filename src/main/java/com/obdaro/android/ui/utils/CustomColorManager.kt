/*
 * Colors the status bar, navigation bar, toolbars, tab layouts, menus and drawables from the app's
 * color resources. It picks between colorPrimary and background based on the current night mode
 * and, on some paths, the BuildConfig APP_TINT_INVERTED flag. Each public status-bar method works
 * out a background color and a light-appearance flag, then passes both to the private
 * tintStatusBar, which applies them through the API that fits the device's SDK level.
 * tintToolbarWithTabs and tintSimpleToolbar run the status bar, toolbar, optional tabs and
 * navigation bar steps together for tinted or plain screens. Night mode is read from the
 * resources' uiMode on every call.
 */
package com.obdaro.android.ui.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.google.android.material.tabs.TabLayout
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.newssynergy.farm.R

import timber.log.Timber

/**
 * Stateless helper: every method reads colors from the passed context or activity, and no values
 * are kept between calls.
 */
object CustomColorManager {

    /**
     * Tints status bar using passed parameters
     */
    fun tintStatusBar(
        activity: Activity,
        isTintedScreen: Boolean = true
    ) {
        // Light mode with a tinted screen gets colorPrimary with the flag false; dark mode gets
        // background with the flag false; light mode with an untinted screen gets background with
        // the flag true.
        val isDarkMode = this.isDarkMode(activity)
        val backgroundColor = if (!isDarkMode && isTintedScreen) {
            R.color.colorPrimary
        } else {
            R.color.background
        }.let { ContextCompat.getColor(activity, it) }

        // A true value turns on the light status-bar appearance, which makes the system draw dark
        // icons over the light background.
        val shouldUseLightIcons = !isDarkMode && !isTintedScreen
        tintStatusBar(
            activity,
            backgroundColor,
            shouldUseLightIcons
        )
    }

    /**
     * Tints status bar using the colorPrimary in both light and dark
     */
    fun tintStatusBarColoredLightAndDark(activity: Activity) {
        val isDarkMode = this.isDarkMode(activity)
        // The background is always colorPrimary, so the only thing night mode changes is the icon
        // appearance passed below.
        val backgroundColor = R.color.colorPrimary.let { ContextCompat.getColor(activity, it) }
        tintStatusBar(
            activity,
            backgroundColor,
            isDarkMode
        )
    }


    /**
     * Tints status bar for home screen, colored or not based on the tint inverted flag
     */
    fun tintHomeScreenStatusBar(activity: Activity) {
        // Follows the same decision table as tintStatusBar(activity, isTintedScreen), with
        // APP_TINT_INVERTED in place of isTintedScreen.
        val isTintInverted = BuildConfig.APP_TINT_INVERTED
        val isDarkMode = this.isDarkMode(activity)
        val backgroundColor = if (!isDarkMode && isTintInverted) {
            R.color.colorPrimary
        } else {
            R.color.background
        }.let { ContextCompat.getColor(activity, it) }
        val shouldUseLightIcons = !isDarkMode && !isTintInverted
        tintStatusBar(
            activity,
            backgroundColor,
            shouldUseLightIcons
        )
    }

    /**
     * Returns white when APP_TINT_INVERTED is set, otherwise the resolved colorPrimary.
     */
    fun invertColor(context: Context): Int {
        return if (BuildConfig.APP_TINT_INVERTED) {
            Color.WHITE
        } else {
            ContextCompat.getColor(context, R.color.colorPrimary)
        }
    }


    /**
     * Writes the color to the window, then sets icon appearance through the insets controller on R
     * and above, or through the deprecated systemUiVisibility flag on M through Q.
     */
    @Suppress("DEPRECATION")
    private fun tintStatusBar(
        activity: Activity,
        backgroundColor: Int,
        shouldUseLightIcons: Boolean
    ) {
        val window = activity.window
        window.statusBarColor = backgroundColor

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
            windowInsetsController.isAppearanceLightStatusBars = shouldUseLightIcons
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.apply {
                // Only the light-status-bar bit is set or cleared; the other visibility flags
                // already on the decor view are kept.
                systemUiVisibility = if (shouldUseLightIcons) {
                    systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        }
        // We can not set black icons on <M, so we will just leave whatever default it is
    }

    /**
     * Dark screens use colorDarkScreenOnSurface for both the icons and the text of the toolbar.
     */
    fun tintDarkScreen(activity: Activity, toolbar: Toolbar) {
        tintDarkScreenStatusBar(activity)
        colorizeToolbar(
            toolbar = toolbar,
            iconColor = ContextCompat.getColor(activity, R.color.colorDarkScreenOnSurface),
            textColor = ContextCompat.getColor(activity, R.color.colorDarkScreenOnSurface),
            activity = activity
        )
    }

    /**
     * Always clears the light appearance, so the icons stay light over colorDarkScreenBackground.
     */
    @Suppress("DEPRECATION")
    fun tintDarkScreenStatusBar(activity: Activity) {
        val window = activity.window
        window.statusBarColor = ContextCompat.getColor(activity, R.color.colorDarkScreenBackground)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
            windowInsetsController.isAppearanceLightStatusBars = false
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.apply {
                systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
        // We can not set black icons on <M, so we will just leave whatever default it is
    }


    /**
     * Tints the toolbar's menu, its direct ImageButton and TextView children, and the items inside
     * an ActionMenuView, then hooks the overflow button, which is looked up separately.
     */
    private fun colorizeToolbar(
        toolbar: Toolbar,
        iconColor: Int,
        textColor: Int,
        activity: Activity
    ) {
        AppThemeTinter.colorizeMenu(toolbar.menu, iconColor)
        val colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)

        toolbar.run {
            (0 until childCount).forEach { index ->
                when (val child = getChildAt(index)) {
                    is ImageButton -> child.colorFilter = colorFilter
                    is TextView -> child.setTextColor(textColor)
                    is ActionMenuView -> {
                        (0 until child.childCount).forEach { menuIndex ->
                            val menuFrame = child.getChildAt(menuIndex)
                            if (menuFrame is ActionMenuItemView) {
                                menuFrame.setTextColor(textColor)
                                // Each non-null compound drawable is mutated so the filter does
                                // not reach other users of the same drawable, and the change is
                                // posted to the view's queue so it runs after the current pass.
                                menuFrame.compoundDrawables.filterNotNull().forEach { drawable ->
                                    menuFrame.post { drawable.mutate().colorFilter = colorFilter }
                                }
                            }
                        }
                    }
                }
            }
            // The title and subtitle colors are also set through the Toolbar API, which covers
            // views that the child loop did not match.
            setTitleTextColor(textColor)
            setSubtitleTextColor(textColor)
        }
        setOverflowButtonColor(activity, colorFilter)
    }

    /**
     * Finds the overflow button by the content description AppCompat gives it, because it is not
     * exposed as a direct child.
     */
    @SuppressLint("RestrictedApi")
    private fun setOverflowButtonColor(activity: Activity, colorFilter: PorterDuffColorFilter) {
        val overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description)
        val decorView = activity.window.decorView as ViewGroup
        val viewTreeObserver = decorView.viewTreeObserver
        // The listener runs on every global layout pass and is never removed, so the filter is
        // applied again each time the layout changes.
        viewTreeObserver.addOnGlobalLayoutListener {
            val outViews = ArrayList<View>()
            decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            if (outViews.isEmpty()) {
                return@addOnGlobalLayoutListener
            }
            (outViews[0] as AppCompatImageView).colorFilter = colorFilter
        }
    }


    // Tabs get the primary color only on tinted screens in light mode
    private fun tintAppBar(
        activity: Activity,
        tabLayout: TabLayout,
        isTintedScreen: Boolean = false
    ) {
        // A null configuration or uiMode makes the comparison null != YES, which counts as light
        // mode.
        val isLightMode = activity.resources.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) !=
            Configuration.UI_MODE_NIGHT_YES
        val backgroundTintColor: Int
        val textTint: Int
        val selectedTint: Int
        val unselectedTint: Int
        // On a tinted light screen the primary-colored bar gets a background-colored indicator;
        // everywhere else the bar uses background with a primary-colored indicator.
        if (isLightMode && isTintedScreen) {
            backgroundTintColor = ContextCompat.getColor(activity, R.color.colorPrimary)
            selectedTint = ContextCompat.getColor(activity, R.color.background)
            textTint = ContextCompat.getColor(activity, R.color.colorInactiveWhiteText)
            unselectedTint = ContextCompat.getColor(activity, R.color.white)
        } else {
            backgroundTintColor = ContextCompat.getColor(activity, R.color.background)
            selectedTint = ContextCompat.getColor(activity, R.color.colorPrimary)
            textTint = ContextCompat.getColor(activity, R.color.colorUnselectedTabText)
            unselectedTint = ContextCompat.getColor(activity, R.color.colorOnSurface)
        }
        tabLayout.setBackgroundColor(backgroundTintColor)
        tabLayout.setSelectedTabIndicatorColor(selectedTint)
        tabLayout.setTabTextColors(textTint, unselectedTint)
    }

    // Toolbar gets the primary color with white text only on tinted screens in light mode
    private fun tintToolbar(
        activity: Activity,
        toolbar: Toolbar,
        isTintedScreen: Boolean = false
    ) {
        val isLightMode = activity.resources.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) !=
            Configuration.UI_MODE_NIGHT_YES
        val backgroundColor: Int
        val textColor: Int
        val overflowTint: Int
        // In light mode the toolbar is colorPrimary with white text and overflow only when the
        // screen is tinted; in dark mode it always uses background with colorOnSurface text.
        if (isLightMode && isTintedScreen) {
            backgroundColor = ContextCompat.getColor(activity, R.color.colorPrimary)
            textColor = Color.WHITE
            overflowTint = Color.WHITE
        } else {
            backgroundColor = ContextCompat.getColor(activity, R.color.background)
            textColor = ContextCompat.getColor(activity, R.color.colorOnSurface)
            overflowTint = ContextCompat.getColor(activity, R.color.colorPrimary)

        }
        val textColorFilter = tintFilter(textColor)
        // The overflow and navigation icons get filters directly, without mutate.
        toolbar.overflowIcon?.colorFilter = tintFilter(overflowTint)
        toolbar.navigationIcon?.colorFilter = textColorFilter
        toolbar.setBackgroundColor(backgroundColor)
        (0 until toolbar.childCount)
            .forEach {
                val child = toolbar.getChildAt(it)
                if (child is TextView) {
                    child.setTextColor(textColor)
                }

            }
        toolbar.setTitleTextColor(textColor)

    }

    /**
     * Full tinted-screen setup: status bar with default tinting, a primary-colored toolbar and
     * tabs, then the navigation bar.
     */
    fun tintToolbarWithTabs(activity: Activity, toolbar: Toolbar, tabLayout: TabLayout) {
        tintStatusBar(activity)
        tintToolbar(activity, toolbar, true)
        tintAppBar(activity, tabLayout, true)
        tintNavigationBar(activity)
    }

    /**
     * The navigation bar always uses background; only the contrast and icon appearance change with
     * night mode.
     */
    fun tintNavigationBar(activity: Activity) {
        val isDarkMode = this.isDarkMode(activity)
        val window = activity.window
        window.navigationBarColor = ContextCompat.getColor(activity, R.color.background)

        // On Q and above, stops the system from forcing a contrast scrim over the dark navigation
        // bar.
        if (isDarkMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // Content is laid out inside the system bars, not behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Light mode turns on the light navigation-bar appearance, which gives dark icons.
        windowInsetsController.isAppearanceLightNavigationBars = !isDarkMode
    }

    /**
     * Plain-screen setup: untinted status bar and toolbar, tabs only when one is passed, then the
     * navigation bar.
     */
    fun tintSimpleToolbar(activity: Activity, toolbar: Toolbar, tabLayout: TabLayout? = null) {
        tintStatusBar(activity, false)
        tintToolbar(activity, toolbar, false)
        if (tabLayout != null) {
            tintAppBar(activity, tabLayout, false)
        }

        tintNavigationBar(activity)
    }

    /**
     * SRC_IN keeps the drawable's alpha and replaces its color, so opaque pixels take the given
     * color and transparent areas stay transparent.
     */
    fun tintFilter(@ColorInt color: Int): ColorFilter =
        PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    fun colorizeMenu(menu: Menu, @ColorInt menuColor: Int) {
        val colorFilter = PorterDuffColorFilter(menuColor, PorterDuff.Mode.SRC_IN)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Each icon is mutated before filtering so the tint does not spread to other places
            // that load the same icon resource.
            item.icon?.mutate()?.colorFilter = colorFilter
            if (item.actionView is TextView) {
                (item.actionView as? TextView)?.setTextColor(menuColor)
            }
        }
    }

    /**
     * When APP_TINT_INVERTED is set, views inflated through this inflater resolve attributes from
     * the InvertedActionBar style.
     */
    fun inflater(context: Context): LayoutInflater =
        LayoutInflater.from(if (BuildConfig.APP_TINT_INVERTED) ContextThemeWrapper(context, R.style.InvertedActionBar) else context)


    /**
     * Uses the resolved colorPrimary as the tint.
     */
    fun getTintedDrawable(context: Context, @DrawableRes id: Int): Drawable =
        getDrawable(context, id, ContextCompat.getColor(context, R.color.colorPrimary))


    /**
     * If findDrawable returns null, the !! throws NullPointerException.
     */
    fun getDrawable(context: Context, @DrawableRes id: Int, @ColorInt color: Int): Drawable =
        context.findDrawable(id)!!.colorizeDrawable(color)


    private fun Drawable.colorizeDrawable(@ColorInt color: Int): Drawable {
        val mutatedDrawable = this.mutate()
        // Ripples have their ripple color replaced instead of being filtered; every other drawable
        // gets the SRC_IN filter.
        if (mutatedDrawable is RippleDrawable) {
            mutatedDrawable.setColor(ColorStateList.valueOf(color))
        } else {
            mutatedDrawable.colorFilter = tintFilter(color)
        }
        return mutatedDrawable
    }

    fun isDarkMode(context: Context): Boolean {
        val nightModeFlags = context.resources.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        // The comparison already gives a non-null Boolean, so a null configuration or uiMode
        // returns false.
        val isDarkMode = true == (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
        Timber.d("$context, isDarkMode: $isDarkMode")
        return isDarkMode
    }

}
