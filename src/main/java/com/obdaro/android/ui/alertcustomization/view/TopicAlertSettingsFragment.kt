/*
 * Shows the news topic alert settings using the shared adapter pair. onCreate reads the onboarding
 * flag and loads the NEWS adapters. onCreateView builds the list, picks the on or off adapter, and
 * adds padding during onboarding. subscribeAll subscribes every topic presenter in the enabled
 * list. When it cannot do so yet, it sets autoEnable so that onCreateView retries it.
 */
package com.obdaro.android.ui.alertcustomization.view

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.di.PushModule
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.subscription.viewmodel.PushTopicPresenter
import com.newssynergy.farm.R
import kotlin.math.roundToInt

class TopicAlertSettingsFragment : AlertsCustomizationFragment() {

  private var autoEnable: Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This screen contributes no options menu items.
    setHasOptionsMenu(false)

    // Defaults to false when the fragment was created without arguments.
    forOnboarding = arguments?.getBoolean(EXTRA_ONBOARDING) ?: false

    // Runs before onCreateView, so both adapters exist when the view is built.
    loadAdapters(PushType.NEWS)
  }

  private val shouldEnable: Boolean
    /**
     * Topic customization must be allowed. Then, on Android O and later, the push manager's
     * enabled state is not checked; on earlier versions, push must be enabled.
     */
    private get() {
      val pushModule = ModuleManager.getPushModule()
      return PushModule.canCustomizeTopics(pushModule)
          && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          || pushModule.pushManager.isPushEnabled)
    }

  fun subscribeAll(context: Context) {
    // For example, if the adapters are loaded but the news channel is off, autoEnable becomes true
    // and nothing is subscribed now; the next onCreateView calls this again.
    autoEnable = onAdapter == null || !isPushChannelEnabled(context, PushType.NEWS)
    if (!autoEnable) {
      onAdapter?.apply {
        for (i in 0 until itemCount) {
          val presenter = getCell(i).presenter
          (presenter as? PushTopicPresenter)?.subscribe(context)
        }
      }
    }

  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val context = inflater.context

    // Retries a subscription deferred by an earlier subscribeAll. If the channel is still off, it
    // stays deferred.
    if (autoEnable) {
      subscribeAll(context)
    }

    // A new RecyclerView is made for each view creation, replacing the one setEnabled swaps
    // adapters on.
    recyclerView = RecyclerView(context)
    recyclerView.apply {

      layoutManager = LinearLayoutManager(context)

      // The starting adapter is chosen here; later changes go through setEnabled.
      adapter = if (shouldEnable) onAdapter else offAdapter

      addItemDecoration(TopicCustomizationMarginDecoration())

      if (forOnboarding) {
        // Lets rows scroll into the onboarding padding instead of being clipped at it.
        clipToPadding = false
        setPadding(0, resources.getDimension(R.dimen.onboarding_padding_top).roundToInt(), 0,
            resources.getDimension(R.dimen.onboarding_padding_bottom).roundToInt()
        )
      }
    }

    return recyclerView
  }

  companion object {

    private const val EXTRA_ONBOARDING = "EXTRA_ONBOARDING"

    @JvmStatic
    fun newInstance(forOnboarding: Boolean): TopicAlertSettingsFragment{
      return TopicAlertSettingsFragment().apply {
        arguments = Bundle().apply {
          putBoolean(EXTRA_ONBOARDING, forOnboarding)
        }
      }
    }
  }

}
