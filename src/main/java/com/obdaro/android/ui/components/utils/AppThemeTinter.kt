/*
 * Derives a palette from one base color and an inverted flag, then applies it to activity chrome:
 * the status bar, the recents task description, the action bar, toolbars, app bars and tabs.
 * Instance methods choose between the base color and white according to isInverted and pass the
 * result to companion helpers that do the actual tinting. Most tints use SRC_IN PorterDuff
 * filters, which recolor a drawable while keeping its alpha shape. Lazy properties compute the
 * derived shades once per instance. The companion helpers take explicit colors, so they also work
 * without an instance.
 */
package com.obdaro.android.ui.components.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.content.res.ColorStateList
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.newssynergy.farm.R

@Suppress("unused")
data class AppThemeTinter(val color: Int, val isInverted: Boolean) {
  /**
   * Keeps hue and saturation and scales HSL lightness by 0.84; for example, lightness 0.50 becomes
   * 0.42.
   */
  val darkColor by lazy {
    FloatArray(3).run {
      ColorUtils.colorToHSL(color, this)
      set(2, get(2) * 0.84f)
      ColorUtils.HSLToColor(this@run)
    }
  }

  /**
   * Rotates the hue by 120 degrees modulo 360 and scales lightness by 0.9; for example, hue 300
   * and lightness 0.5 become hue 60 and lightness 0.45.
   */
  val accentColor by lazy {
    FloatArray(3).run {
      ColorUtils.colorToHSL(color, this)
      set(0, (get(0) + 120) % 360)
      set(2, get(2) * 0.9f)
      ColorUtils.HSLToColor(this@run)
    }
  }

  /**
   * When inverted, the toolbar takes the base color with white text and icons over a darker status
   * bar; otherwise the base color is drawn on white.
   */
  val invertColor by lazy { if (isInverted) Color.WHITE else color }
  val toolbarColor by lazy { if (isInverted) color else Color.WHITE }
  val statusColor by lazy { if (isInverted) darkColor else Color.WHITE }

  val isLightTheme = !isInverted

  fun tintFilter(): ColorFilter = Companion.tintFilter(color)

  /**
   * alphaPercent is a fraction, and toInt truncates, so 0.5 gives alpha 127; SRC_OVER lays this
   * translucent base color over the drawable's pixels.
   */
  fun alphaTintFilter(alphaPercent: Float): ColorFilter =
      PorterDuffColorFilter(
          Color.argb(
              (alphaPercent * 255).toInt(), Color.red(color), Color.green(color),
              Color.blue(color)
          ), PorterDuff.Mode.SRC_OVER
      )

  fun invertibleColorFilter(): ColorFilter =
      PorterDuffColorFilter(invertColor, PorterDuff.Mode.SRC_IN)

  fun tintDrawable(drawable: Drawable): Drawable = colorizeDrawable(drawable, color)

  fun tintForeground(view: View) {
    view.run {
      if (this is FrameLayout) foreground = tintDrawable(foreground)
      else foreground = tintDrawable(foreground)
    }
  }

  /**
   * When inverted, inflated views resolve their attributes through the InvertedActionBar style
   * layered over the given context.
   */
  fun inflater(context: Context): LayoutInflater =
      LayoutInflater.from(if (isInverted) ContextThemeWrapper(context, R.style.InvertedActionBar) else context)

  /**
   * The status bar is colored first; light mode asks for dark status icons when the bar is white.
   */
  fun tintActivity(activity: AppCompatActivity, toolbar: Toolbar?) {
    //Use white toolbars unless the theme is inverted
    colorizeStatusBar(statusColor, false, isLightTheme, activity)
    val packageManager = activity.packageManager
    val applicationInfo = activity.applicationInfo
    val applicationLabel = packageManager.getApplicationLabel(applicationInfo) as String
    // Only the inverted theme styles the recents entry and the action bar; the white theme leaves
    // both untouched.
    if (isInverted) {
      //Style system recents with background color
      val drawable = packageManager.getApplicationIcon(applicationInfo)
      // A launcher icon that is not a BitmapDrawable is drawn into a new bitmap.
      activity.setTaskDescription(
          ActivityManager.TaskDescription(
              applicationLabel,
              drawableToBitmap(drawable), color
          )
      )
      // On API 28 and above, a second description built from the icon resource id replaces the
      // bitmap-based one set just before.
      if (Build.VERSION.SDK_INT >= 28) {
        activity.setTaskDescription(
            ActivityManager.TaskDescription(applicationLabel, applicationInfo.icon, color)
        )

      }

      //Make ActionBar use the secondary theme color
      activity.supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
    }

    // The overflow and navigation icons get the invertible filter in both modes, but text children
    // are recolored only when inverted.
    toolbar?.run {
      val textColorFilter = invertibleColorFilter()
      if (isInverted) {
        setTitleTextColor(invertColor)
        for (i in 0 until childCount) {
          if (getChildAt(i) is TextView) {
            (getChildAt(i) as TextView).setTextColor(Color.WHITE)
          }
        }
      }
      overflowIcon?.colorFilter = textColorFilter
      navigationIcon?.colorFilter = textColorFilter
    }
  }

  /**
   * The existing bitmap is reused when there is one. Drawables without an intrinsic size report
   * -1, so each dimension is clamped to at least 1 because createBitmap rejects non-positive
   * sizes.
   */
  private fun drawableToBitmap(drawable: Drawable): Bitmap {
    if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
    val bitmap = Bitmap.createBitmap(
        drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
  }

  /**
   * Without inversion only the tab indicator takes the base color; with inversion the whole bar is
   * filled and the tabs switch to white.
   */
  fun tintAppBar(appBarLayout: AppBarLayout, tabLayout: TabLayout?) {
    if (!isInverted) {
      //Make indicators use secondary theme color
      tabLayout?.setSelectedTabIndicatorColor(color)
      return
    }

    appBarLayout.setBackgroundColor(color)
    tabLayout?.setBackgroundColor(color)
    tabLayout?.setTabTextColors(
        ContextCompat.getColor(tabLayout.context, R.color.colorInactiveWhiteText), Color.WHITE
    )
    tabLayout?.setSelectedTabIndicatorColor(Color.WHITE)
  }

  /**
   * Applies a white scheme whatever isInverted is. The overflow icon keeps the base color, while
   * the navigation icon, title and text children use the dark text color.
   */
  fun tintActivityWithWhiteBackground(activity: AppCompatActivity, toolbar: Toolbar?) {
    colorizeStatusBar(Color.WHITE, false, true, activity)
    if (toolbar == null) return
    val textColor = Color.parseColor("#2E2E2E")
    val textColorFilter = Companion.tintFilter(textColor)
    toolbar.overflowIcon?.colorFilter = tintFilter()
    toolbar.navigationIcon?.colorFilter = textColorFilter
    toolbar.setBackgroundColor(Color.WHITE)
    for (i in 0 until toolbar.childCount) {
      toolbar.getChildAt(i)?.run { if (this is TextView) setTextColor(textColor) }
    }
    toolbar.setTitleTextColor(textColor)
  }

  /**
   * The tab indicator still uses the base color on the white bar.
   */
  fun tintAppBarWithWhiteBackground(appBarLayout: AppBarLayout, tabLayout: TabLayout?) {
    //Make indicators use secondary theme color
    appBarLayout.setBackgroundColor(Color.WHITE)
    tabLayout?.setSelectedTabIndicatorColor(color)
    tabLayout?.setTabTextColors(Color.parseColor("#CFCFCF"), Color.parseColor("#2E2E2E"))
  }

  companion object {
    private const val WHITE_ICON_COLOR = Color.WHITE
    fun tintFilter(color: Int): ColorFilter {
      return PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    @JvmStatic
    fun colorizeImageView(imageView: ImageView, color: Int) {
      imageView.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    @JvmStatic
    fun getDrawable(context: Context, id: Int, color: Int): Drawable {
      return colorizeDrawable(context.findDrawable(id), color)
    }

    @JvmStatic
    fun colorizeDrawable(drawable: Drawable, color: Int): Drawable {
      return drawable.mutate().apply {
        if (this is RippleDrawable) {
          setColor(ColorStateList.valueOf(color))
        } else setColorFilter(tintFilter(color))
      }
    }

    /**
     * Tints in this order: the optional background, the menu item icons, then the direct children
     * (image buttons, text views, and the item views inside the action menu), then the title and
     * subtitle. The overflow button is handled last through a layout listener.
     */
    @JvmStatic
    fun colorizeToolbar(
      toolbar: Toolbar, backgroundDrawable: Drawable?, iconColor: Int,
      textColor: Int, activity: Activity
    ) {
      backgroundDrawable?.let { toolbar.background = it }
      val menu = toolbar.menu
      colorizeMenu(menu, iconColor)
      val filter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
      for (i in 0 until toolbar.childCount) {
        val childView = toolbar.getChildAt(i)
        when (childView) {
          is ImageButton -> childView.colorFilter = filter
          is TextView -> childView.setTextColor(textColor)
          is ActionMenuView -> {
            for (j in 0 until childView.childCount) {
              val innerView = childView.getChildAt(j)
              if (innerView is ActionMenuItemView) {
                innerView.run {
                  setTextColor(textColor)
                  for (drawable in compoundDrawables.filterNotNull()) {
                    // The filter is posted to the view's queue, so it is applied after the work
                    // now running on the UI thread.
                    post { drawable.mutate().colorFilter = filter }
                  }
                }
              }
            }
          }
        }
      }
      toolbar.setTitleTextColor(textColor)
      toolbar.setSubtitleTextColor(textColor)
      setOverflowButtonColor(activity, filter)
    }

    @JvmStatic
    fun colorizeMenu(menu: Menu, menuColor: Int) {
      // Each item's icon is mutated before filtering so that other users of the same drawable keep
      // their color.
      val filter = PorterDuffColorFilter(menuColor, PorterDuff.Mode.SRC_IN)
      for (i in 0 until menu.size()) {
        val menuItem = menu.getItem(i)
        menuItem.icon?.mutate()?.colorFilter = filter
        if (menuItem.actionView is TextView) (menuItem.actionView as? TextView)?.setTextColor(menuColor)
      }
    }

    @JvmStatic
    fun colorizeStatusBar(
      color: Int, windowBackground: Boolean, lightMode: Boolean,
      activity: Activity
    ) {
      // The window background is replaced only when windowBackground is true.
      activity.window.statusBarColor = color
      if (windowBackground) activity.window.setBackgroundDrawable(ColorDrawable(color))
      // The light status bar flag is only set from API 23; on older versions the status bar color
      // is set but icon contrast is not changed.
      if (Build.VERSION.SDK_INT >= 23) activity.window.decorView.run {
        // OR sets the light status bar bit and AND with its inverse clears it; all other
        // visibility flags are preserved.
        systemUiVisibility = if (lightMode) {
          systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
      }
    }

    @JvmStatic
    fun colorizeTabLayout(
      tabLayout: TabLayout, tabBackgroundDrawable: Drawable?, lowlightTextColor: Int,
      highlightTextColor: Int, indicatorColor: Int
    ) {
      tabBackgroundDrawable?.let { tabLayout.background = it }
      tabLayout.setTabTextColors(lowlightTextColor, highlightTextColor)
      tabLayout.setSelectedTabIndicatorColor(indicatorColor)
    }

    /**
     * The overflow button is found by its content description on every global layout pass of the
     * decor view, so the filter is reapplied after each layout. Only the first match is tinted.
     */
    private fun setOverflowButtonColor(activity: Activity, filter: PorterDuffColorFilter) {
      val overflowDescription =
          activity.getString(com.wsi.mapsdk.R.string.abc_action_menu_overflow_description)
      val decorView = activity.window.decorView as ViewGroup
      val viewTreeObserver = decorView.viewTreeObserver
      viewTreeObserver.addOnGlobalLayoutListener {
        val arrayList = ArrayList<View>()
        decorView.findViewsWithText(
            arrayList, overflowDescription,
            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION
        )
        if (arrayList.isEmpty()) {
          return@addOnGlobalLayoutListener
        }

        val actionMenuItemView: AppCompatImageView = arrayList[0] as AppCompatImageView
        actionMenuItemView.colorFilter = filter
      }
    }

    @JvmStatic
    fun darkenFilter(): ColorFilter {
      return PorterDuffColorFilter(
          ColorUtils.setAlphaComponent(Color.BLACK, 89),
          PorterDuff.Mode.DARKEN
      )
    }
  }
}
