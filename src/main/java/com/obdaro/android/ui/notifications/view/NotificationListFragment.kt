/*
 * Shows the notification stream. Fetched articles are filtered by subscribed topics and converted
 * to renderable stream data. They are then grouped by calendar day, with a date topper ahead of
 * each day and a scrollable pushes row placed after the first day. setupRefreshableView builds the
 * adapter, converter and item decorations, so it must run before updateRefreshableData or onResume
 * touch those lateinit fields. A toolbar item that opens settings appears only when alerts can be
 * customized. The nested TabDecorations paints a coloured strip to the left of rows that carry a
 * tab colour.
 */
package com.obdaro.android.ui.notifications.view

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obdaro.android.data.content.ContentStreamData
import com.obdaro.android.data.content.mapper.ContentStreamConverter
import com.obdaro.android.di.PushModule
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.error.EmptiableListContainer
import com.obdaro.android.ui.notifications.utils.DateItemDecoration
import com.obdaro.android.ui.settings.views.activity.SettingsActivity
import com.obdaro.android.ui.subscription.model.ScrollableData
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.utils.DividerDecoration
import com.obdaro.android.ui.utils.components.StreamExtensionBuilder
import com.obdaro.android.ui.utils.components.datetopper.DateTopperData
import com.obdaro.android.ui.utils.fragments.RefreshableSubcategoryBaseFragment
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.ChannelType
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.newssynergy.farm.R

import kotlin.math.roundToInt

import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.ChronoUnit

import timber.log.Timber

class NotificationListFragment : RefreshableSubcategoryBaseFragment() {
  /**
   * Both lateinit fields are assigned only in setupRefreshableView. Reading them earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var converter: ContentStreamConverter
  private lateinit var streamAdapter: StreamDataListAdapter
  /**
   * Lazy, so getString runs only on first use, once the fragment has a context. The same string
   * also identifies the item in onOptionsItemSelected, because the item is added without an id.
   */
  private val menuTitle by lazy {
    getString(R.string.notification_settings_menu)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // With false, onCreateOptionsMenu is not called for this fragment, so the settings action
    // never appears.
    if (PushModule.canCustomizeAlerts(ModuleManager.pushModule, ModuleManager.weatherModule)) {
      setHasOptionsMenu(true)
    } else {
      setHasOptionsMenu(false)
    }
  }

  override fun onResume() {
    super.onResume()
    // Rebinds all rows on every resume without changing the data set.
    streamAdapter.notifyDataSetChanged()
  }

  override fun onCreateOptionsMenu(
    menu: Menu,
    inflater: MenuInflater
  ) {
    super.onCreateOptionsMenu(menu, inflater)
    // The drawable is tinted in place through its colorFilter before it is attached to the menu
    // item.
    val settings: Drawable = requireContext().findDrawable(R.drawable.icon_menu_settings)
        // Tint the settings icon with colorPrimary
        .also {
          val colorFilter = CustomColorManager.tintFilter(
              ContextCompat.getColor(requireContext(), R.color.colorPrimary)
          )
          it.colorFilter = colorFilter
        }

    // SHOW_AS_ACTION_ALWAYS keeps the icon in the toolbar rather than in the overflow menu.
    menu.add(menuTitle)
        .setIcon(settings)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The title is compared because menu.add(title) gives the item no distinct id. Both sides read
    // menuTitle, so changing the string keeps them in step.
    if (item.title == menuTitle) {
      context?.startActivity(SettingsActivity.getLaunchIntent(requireContext()))
      return true
    }

    return super.onOptionsItemSelected(item)
  }

  override fun setupRefreshableView(view: RecyclerView) {
    val outerPaddingPx = resources.getDimension(R.dimen.stream_outer_padding)
    val endSpace = resources.getDimension(R.dimen.notification_stream_end)

    val marginItemSpec = MarginItemDecoration.Spec.newSpec(outerPaddingPx)
    val startEnd = MarginItemDecoration.Spec.newSpec(0f)
        .withEnd(endSpace)
    val streamItemDecoration = MarginItemDecoration(marginItemSpec, startEnd)
    val dateItemDecoration = DateItemDecoration()
    val tabDecorations = TabDecorations()

    // The divider is optional: if the drawable can't be loaded, no divider decoration is added and
    // the other decorations still apply.
    ContextCompat.getDrawable(requireContext(), R.drawable.notification_divider)
        ?.let {
          val dividerHeight = requireContext().resources.getDimension(R.dimen.stream_divider_height)
              .toInt()
          val dividerDecoration = DividerDecoration(it, dividerHeight)
          view.addItemDecoration(dividerDecoration)
        }

    // RecyclerView sums the offsets of all decorations and calls their onDraw in the order they
    // were added.
    view.addItemDecoration(streamItemDecoration)
    view.addItemDecoration(dateItemDecoration)
    view.addItemDecoration(tabDecorations)

    val allSubs = ModuleManager.pushModule.pushManager.topicManager.allSubscriptions
    // Both flags are read once here, so the tease cell reflects their values at view setup time.
    val hasSubs = !allSubs.isEmpty()

    val weatherAlertsEnabled = ModuleManager.weatherModule.isWeatherAlertsEnabled

    val extensions = StreamExtensionBuilder()
        .notificationTeaseCell(hasSubs, weatherAlertsEnabled)
        .scrollableCell()
        .notificationsSectionHeader()
        .createExtensions()

    val streamTintHook = StreamTintHook(AppStateManager.appThemeTinter.color)
    converter = ContentStreamConverter(extensions)
    streamAdapter = StreamDataListAdapter(extensions).apply {
      addHook(streamTintHook)
    }
    view.adapter = streamAdapter

    view.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
  }

  override fun updateRefreshableData(data: List<Article>) {
    // Removal works on a copy so the loop can iterate over data while items are taken out of copy.
    val copy: MutableList<Article> = ArrayList()
    copy.addAll(data)
    val topics = ModuleManager.pushModule.getContentTopics()

    // Filter out unused topics
    for (article in data) {
      val pushInfo = article.pushInfo
      val channelId = pushInfo?.channelId
      // An article is dropped only when its channel id is not a main topic, its channel is not
      // WEATHER, and the id is absent from the content topics. Articles without push info or a
      // channel id are kept.
      if (channelId != null && !PushManager.isMainTopic(channelId)) {
        if (article.pushInfo?.channelType != ChannelType.WEATHER && !topics.contains(channelId)) {
          // remove deletes the first equal element, so each matching iteration removes one
          // duplicate.
          copy.remove(article)
        }
      }
    }

    // Convert to a renderable data type
    val filteredData: List<ContentStreamData> = copy.mapNotNull {
      converter.convert(it)
    }
    // mapNotNull drops articles for which the converter returns null, and the size difference is
    // logged.
    if (filteredData.size != copy.size) {
      Timber.i(
          "Dropping %d articles with un-renderable display formats or click actions " +
              "(%d articles, %d stream data)",
          copy.size - filteredData.size, copy.size, filteredData.size
      )
    }

    // A content error is shown only when articles existed but none could be rendered. Empty input
    // falls through and sets an empty list.
    if (filteredData.isEmpty() && copy.isNotEmpty()) {
      setError(EmptiableListContainer.ErrorType.CONTENT, false)
      return
    }

    // pushes is null when the topic list is null or empty. In that case addedPushes starts true
    // and no pushes row is inserted.
    val pushes = ModuleManager.pushModule.getTopicList(true)
        .takeIf { it?.isNotEmpty() == true }
        ?.let { ScrollableData(it) }

    // Starting at tomorrow's midnight means the first article dated today or earlier opens the
    // first day unit.
    var currentDaysUnit: ZonedDateTime =
        ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).plusDays(1)
    val newData = mutableListOf<StreamData>()
    var addedPushes = pushes == null
    // unitsWithData counts days opened so far and itemsInUnit the articles in the open day.
    // itemsAdded counts all articles added. pushAddIndex is the newData index for the open day's
    // topper, or -1 before any day opens. unitStartIndex is the filteredData index of that day's
    // first article.
    var unitsWithData = 0
    var itemsInUnit = 0
    var itemsAdded = 0
    var pushAddIndex = -1
    var unitStartIndex = 0
    for (article in filteredData) {
      val timeInUnit = article.contentData.pubEpoch?.reduceTimeToDaysUnit()
      // A day boundary is found only when an article's day is earlier than the open one. Articles
      // without pubEpoch, or from the same or a later day, join the open day. Articles before the
      // first dated one get no topper.
      if (timeInUnit != null && timeInUnit.isBefore(currentDaysUnit)) {
        // The pushes item goes in once the first day's items are in place
        if (!addedPushes && unitsWithData > 0) {
          newData.add(pushes!!)
          addedPushes = true
        }

        // Insert the pending date topper now that its item count is known
        if (pushAddIndex != -1) {
          // The topper takes the guid of the first article, the date and the item count of the
          // day just closed.
          val dateTopperData = DateTopperData(
              filteredData[unitStartIndex].contentData.guid, currentDaysUnit, itemsInUnit
          )
          // Toppers are inserted behind their day's articles because itemsInUnit is final only
          // once the next day starts.
          newData.add(pushAddIndex, dateTopperData)
          itemsInUnit = 0
        }
        val pushOffset = if (pushes != null && addedPushes) 1 else 0
        // This equals newData.size here: articles so far, plus one topper per closed day, plus the
        // pushes row. For example, today A, B and yesterday C with pushes give [T(today,2), A, B,
        // P, T(yesterday,1), C], with the second topper inserted at index 2 + 1 + 1 = 4.
        pushAddIndex = itemsAdded + unitsWithData + pushOffset
        unitStartIndex = itemsAdded
        unitsWithData++
        currentDaysUnit = timeInUnit
      }

      itemsInUnit++
      newData.add(article)
      itemsAdded++
    }

    // Insert the date topper of the last day
    if (pushAddIndex != -1) {
      val dateTopperData = DateTopperData(
          filteredData[unitStartIndex].contentData.guid, currentDaysUnit, itemsInUnit
      )
      newData.add(pushAddIndex, dateTopperData)
    }

    streamAdapter.setData(newData)
    streamAdapter.notifyDataSetChanged()
  }

  /**
   * Truncates to midnight in the default zone, the same zone ZonedDateTime.now() uses above, so
   * day comparisons line up.
   */
  private fun Long.reduceTimeToDaysUnit(): ZonedDateTime =
      ZonedDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneOffset.systemDefault())
          .truncatedTo(ChronoUnit.DAYS)

  /**
   * Falls back to UNKNOWN when subcategory is null.
   */
  override fun getSubcatType(): SubcategoryType = subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN

  override fun getLoggingTag(): String = TAG

  override fun getRefreshableViewLayoutId(): Int = R.layout.fragment_notification_stream

  /**
   * Paints a solid strip in a row's tabColor, from x = 0 to the row's left edge and across the
   * row's height. It is drawn beneath the rows.
   */
  class TabDecorations : RecyclerView.ItemDecoration() {
    private fun getViewHolder(
      view: View,
      parent: RecyclerView
    ) = parent.getChildViewHolder(view)

    private fun shouldDecorateTab(viewHolder: RecyclerView.ViewHolder) =
        viewHolder is NotificationListItemViewHolder && viewHolder.tabColor != null

    override fun onDraw(
      canvas: Canvas,
      parent: RecyclerView,
      state: RecyclerView.State
    ) {
      super.onDraw(canvas, parent, state)
      val childCount = parent.childCount
      for (i in 0 until childCount) {
        val view = parent.getChildAt(i)
        val viewHolder = getViewHolder(view, parent)

        if (shouldDecorateTab(viewHolder)) {
          val tabViewHolder = viewHolder as NotificationListItemViewHolder
          val color = tabViewHolder.tabColor!!
          val colorDrawable = ColorDrawable(color)
          val left = 0
          val right = view.left
          // Adding translationY makes the strip follow rows while they animate.
          val top = view.top + view.translationY
          val bottom = view.bottom + view.translationY
          colorDrawable.setBounds(left, top.roundToInt(), right, bottom.roundToInt())
          colorDrawable.draw(canvas)
        }
      }
    }
  }

  companion object {
    private val TAG = "NotificationListFragment"
    private val EXTRA_URI = TAG + ".EXTRA_URI"

    @JvmStatic
    fun newInstance(uri: MlnUri) = NotificationListFragment().apply {
      // createArguments may return null, in which case a fresh Bundle still carries the uri under
      // EXTRA_URI.
      val arguments = RefreshableSubcategoryBaseFragment.createArguments(uri) ?: Bundle()
      arguments.putSerializable(EXTRA_URI, uri)
      this.arguments = arguments
    }
  }
}
