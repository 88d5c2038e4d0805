/*
 * Shows the weather alert customization list with an optional search overlay on top of it.
 * onCreateView builds a RecyclerView. Its adapter is either onAdapter or offAdapter, which the
 * parent class loads for PushType.WEATHER. shouldEnable picks between them, and the choice is made
 * again on every resume. The options menu item adds a WeatherSearchFragment as a child under the
 * tag and back-stack name "WeatherSearch". popSearch removes that fragment and hides the keyboard,
 * and refreshSearch forwards a new location to it.
 */
package com.obdaro.android.ui.alertcustomization.view

import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.di.PushModule
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.weather.view.fragments.WeatherSearchFragment
import com.newssynergy.farm.R

import kotlin.math.roundToInt

class WeatherAlertSettingsFragment : AlertsCustomizationFragment() , View.OnClickListener
{

    // Set when the search child is added and cleared in popSearch. While it is true, menu taps add
    // no second search fragment.
    private var searchUp = false
    private  lateinit var menuItem : MenuItem

    // Returns true only when the weather module allows customization and the device either runs
    // Android O or later or has push enabled in the push manager. Below O with push disabled, the
    // off list is shown.
    private fun shouldEnable() : Boolean{
        val pushModule = ModuleManager.getPushModule()
        val weatherModule = ModuleManager.getWeatherModule()
        return if (PushModule.canCustomizeWeather(weatherModule) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || pushModule.pushManager.isPushEnabled) ) true else false
    }

    fun reloadAdapters()
    {
        // Both adapters are rebuilt before one is chosen, so each onResume reflects the push state
        // as it is now.
        loadAdapters(PushType.WEATHER)
        if (shouldEnable()) {
            recyclerView.adapter = onAdapter
        } else {
            recyclerView.adapter = offAdapter
        }
    }
    fun refreshSearch(location: Location)  {
        (childFragmentManager.findFragmentByTag("WeatherSearch") as? WeatherSearchFragment) ?.refreshSearch(location)
    }
    fun popSearch()
    {
        // Pops only when the child back stack has entries. The inclusive pop by name also removes
        // any entries added after the search.
        if (childFragmentManager.backStackEntryCount > 0)
        {
            childFragmentManager.popBackStack("WeatherSearch", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            searchUp = false
        }
        // The keyboard is hidden for whichever view has focus, even when no search was open.
        activity?.currentFocus?.let { focusedView -> (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(focusedView.windowToken, 0) }
    }
    override fun onClick(v: View) {
       popSearch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Adapters are loaded here so that onCreateView can assign one immediately.
        loadAdapters(PushType.WEATHER)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val ctx = inflater.context
        recyclerView = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = if(shouldEnable()) onAdapter else offAdapter
            addItemDecoration(TopicCustomizationMarginDecoration())
            // During onboarding the list gets top and bottom padding, and clipToPadding is false
            // so rows draw inside that padding.
            if (forOnboarding) {
                clipToPadding = false
                setPadding(0, resources.getDimension(R.dimen.onboarding_padding_top).roundToInt(), 0, resources.getDimension(R.dimen.onboarding_padding_bottom).roundToInt())
            }
        }
        recyclerView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.background))
        return recyclerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        // A click on the list view itself closes the search overlay through onClick.
        recyclerView.setOnClickListener(this)
    }
    override fun onResume()
    {
        super.onResume()
        reloadAdapters()
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The item is kept so that onOptionsItemSelected can recognize it by equality.
        menuItem = menu.add("Search")
            .setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_add))
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (!searchUp) {
            if (item == menuItem) {
                childFragmentManager.beginTransaction()
                    .add(WeatherSearchFragment.newInstance(true), "WeatherSearch")
                    .addToBackStack("WeatherSearch")
                    .commit()
                searchUp = true
            }
        }
        // The super result is returned even when this item opened the search.
        return super.onOptionsItemSelected(item)
    }
}
