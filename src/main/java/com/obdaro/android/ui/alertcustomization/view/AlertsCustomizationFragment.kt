/*
 * Builds two list adapters for a push-alert settings screen and swaps them on a RecyclerView: one
 * for when topic alerts can be customized and one for when they cannot. loadAdapters fills both
 * from the push module's weather channels or topic list. The enabled list starts with a caption,
 * and the disabled list starts with an explanatory text and a push button. Both lists then hold
 * the same preset items. A subclass must call loadAdapters and assign recyclerView before
 * setEnabled does anything, and the nested decoration spaces the header, button and leading topic
 * cells.
 */
package com.obdaro.android.ui.alertcustomization.view

import android.graphics.Rect
import android.text.SpannableString
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.ui.alertcustomization.data.ButtonData
import com.obdaro.android.ui.alertcustomization.data.TextData
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.subscription.view.CardPushTopicViewHolder
import com.obdaro.android.ui.subscription.view.PushTopicViewHolder
import com.obdaro.android.ui.subscription.viewmodel.PushTopicPresenter
import com.obdaro.android.ui.utils.components.StreamExtensionBuilder
import com.obdaro.android.ui.utils.components.datetopper.DateTopperViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.HookableAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.newssynergy.farm.R
import kotlin.math.roundToInt

sealed class AlertsCustomizationFragment : Fragment(), Subscribable {
  /**
   * Stays null until loadAdapters runs; setEnabled and the subclass's subscribeAll both treat null
   * as "not loaded yet".
   */
  protected var onAdapter: StreamDataListAdapter? = null
  /**
   * Reading this before loadAdapters has run throws UninitializedPropertyAccessException, which is
   * why setEnabled checks isInitialized first.
   */
  protected lateinit var offAdapter: StreamDataListAdapter

  protected lateinit var recyclerView: RecyclerView

  /**
   * Set by subclasses from their arguments; nothing in this class reads it.
   */
  protected var forOnboarding = false

  /**
   * Does nothing until both adapters and the RecyclerView exist. It assigns the adapter only when
   * it differs, because reassigning the same adapter would rebind every row and lose the list
   * state for no change.
   */
  fun setEnabled(shouldEnable: Boolean) {
    if (onAdapter != null && (::offAdapter.isInitialized && ::recyclerView.isInitialized)) {
      val newAdapter: StreamDataListAdapter = if (shouldEnable) {
        onAdapter!!
      } else {
        offAdapter
      }

      if (newAdapter != recyclerView.adapter) {
        recyclerView.adapter = newAdapter
      }
    }
  }

  protected fun loadAdapters(pushType: PushType) {
    val pushModule = ModuleManager.getPushModule()
    val enabledData: MutableList<StreamData> = ArrayList()
    val disabledData: MutableList<StreamData> = ArrayList()

    val caption = if (pushType === PushType.WEATHER)
        requireContext().getString(R.string.follow_weather_you_care_about)
    else
        requireContext().getString(R.string.follow_topics_you_care_about)

    val enableText = requireContext().getString(R.string.enable_push_text)
    val textColor = ContextCompat.getColor(requireContext(), R.color.colorOnSurface)
    val captionData = TextData(SpannableString(caption), textColor)
    val enableTextData = TextData(SpannableString(enableText), textColor)
    enabledData.add(captionData)
    disabledData.add(enableTextData)
    // At this point disabledData holds only the text cell, so the button is created with the value
    // 1, which is also the position it takes in the list.
    disabledData.add(ButtonData.getPushButton(requireContext(), disabledData.size))

    // When this returns null, each list keeps only its header cells and no topic rows.
    val presets = if (pushType === PushType.WEATHER) {
      pushModule.getWeatherChannelList()
    } else {
      pushModule.getTopicList(false)
    }
    presets?.apply {
      forEach {
        // The same preset objects are added to both lists, so the two adapters share item data
        // while creating separate cells and presenters.
        disabledData.add(it)
        enabledData.add(it)
      }
    }

    val extensions: List<StreamAdapter.Extension<*, *, *, *, *, *>> = StreamExtensionBuilder()
      .textCell()
      .buttonCell()
      .pushTopicCard(false)
      .createExtensions()

    // One hook instance is shared by both adapters and uses the theme tint color read at load
    // time. A later theme change is not picked up until loadAdapters runs again.
    val tintHook: HookableAdapter.AdapterHook<RecyclerView.ViewHolder> = StreamTintHook(AppStateManager.getAppThemeTinter().color)

    onAdapter = StreamDataListAdapter(extensions).apply {
      addHook(tintHook)
    }

    offAdapter = StreamDataListAdapter(extensions).apply {
      addHook(tintHook)
    }

    // Each adapter gets its data before notifyDataSetChanged, and both are filled before the cells
    // are walked below.
    offAdapter.setData(disabledData)
    offAdapter.notifyDataSetChanged()

    onAdapter!!.setData(enabledData)
    onAdapter!!.notifyDataSetChanged()

    // Must run after offAdapter.setData, since it walks the disabled list's cells. The first-card
    // marking that follows uses index 1 in the enabled list (after one caption cell) and index 2
    // in the disabled list (after the text and button cells).
    configureOffAdapter()

    //Special handling for the first card in the list to show a proper card
    if (onAdapter!!.itemCount > 1) {
      (onAdapter!!.getCell(1).presenter as? PushTopicPresenter)?.setIsFirst(true)
    }

    //Special handling for the first card in the list to show a proper card
    if (offAdapter.itemCount > 2) {
      (offAdapter.getCell(2).presenter as? PushTopicPresenter)?.setIsFirst(true)
    }
  }

  /**
   * Disables every topic presenter in the off list, so topics appear but cannot be toggled while
   * alerts are unavailable. Other cell types are left as they are.
   */
  private fun configureOffAdapter() {
    for (i in 0 until offAdapter.itemCount) {
      val presenter = offAdapter.getCell(i).presenter
      if (presenter is PushTopicPresenter) presenter.setEnabled(false)
    }
  }

  /**
   * Adds spacing by view holder type. A cell gets custom offsets only when both a top and a bottom
   * value were chosen; any other cell falls back to the default, which is no offset.
   */
  class TopicCustomizationMarginDecoration : RecyclerView.ItemDecoration() {

    private fun getViewHolder(view: View, parent: RecyclerView): RecyclerView.ViewHolder {
      return parent.getChildViewHolder(view)
    }

    /**
     * For example, a button cell gets top 0, bottom setting_text_bottom and left/right 0. A topic
     * cell that is neither the main topic nor the first one leaves top null, so it gets no
     * offsets.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      var top: Float? = null
      var bot: Float? = null
      var left = 0f
      var right = 0f
      val viewHolder = getViewHolder(view, parent)

      when {

        viewHolder is DateTopperViewHolder -> {
          top = view.context.resources.getDimension(R.dimen.setting_text_top)
          bot = view.context.resources.getDimension(R.dimen.setting_text_bottom)
          left = view.context.resources.getDimension(R.dimen.setting_text_inset)
          right = left
        }

        viewHolder is ButtonViewHolder -> {
          top = 0f
          bot = view.context.resources.getDimension(R.dimen.setting_text_bottom)
        }

        viewHolder is PushTopicViewHolder -> {
          // Only the main topic or the cell marked first by loadAdapters gets a top gap,
          // separating the topic cards from the header cells above.
          if ((viewHolder as PushTopicViewHolder).isMainTopic || viewHolder.isFirst) {
            top = view.context.resources.getDimension(R.dimen.setting_text_top)
            bot = 0f
          }
        }

        viewHolder is CardPushTopicViewHolder -> {
          if (viewHolder.isMainTopic || viewHolder.isFirst) {
            top = view.context.resources.getDimension(R.dimen.setting_text_top)
            bot = 0f
          }
        }

      }

      if (top != null && bot != null) {
        // Dimension values are float pixels, so they are rounded to whole pixels for the Rect.
        outRect.set(left.roundToInt(), top.roundToInt(), right.roundToInt(), bot.roundToInt())
      } else {
        super.getItemOffsets(outRect, view, parent, state)
      }
    }

  }

}
