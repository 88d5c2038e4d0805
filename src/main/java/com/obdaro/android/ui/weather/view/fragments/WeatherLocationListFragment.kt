/*
 * Shows the weather location list in a RecyclerView with pull-to-refresh, drag to reorder and
 * swipe to delete. onCreateView finds the views and attaches the touch helper. onActivityCreated
 * then builds the adapter from module state and extensions, tints it and attaches the presenter,
 * so the two must run in that order before any adapter call. Gestures arrive as touch-helper
 * Controller callbacks, which turn row positions into data and pass it to the presenter. The
 * presenter changes the list through the View methods, each of which forwards to the adapter,
 * while the host activity supplies the presenter and handles location resolution and selection.
 */
package com.obdaro.android.ui.weather.view.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.utils.components.StreamExtensionBuilder
import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData
import com.obdaro.android.ui.weather.view.adapters.WeatherLocationAdapter
import com.obdaro.android.ui.weather.view.viewholders.WeatherLocationViewHolder
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationListPresenter
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.kotlin.extensions.postClosure
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.StreamDataUtils
import com.ixrotor.android.mln.streams.util.StreamTouchHelper
import com.newssynergy.farm.R

class WeatherLocationListFragment : Fragment(), WeatherLocationListPresenter.View,
    StreamTouchHelper.Controller, WeatherLocationViewHolder.OnSelectedListener {

    private lateinit var swipeRefreshView: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: WeatherLocationAdapter
    private lateinit var touchHelper: StreamTouchHelper

    /**
     * Null while detached, and throws if the attached activity does not implement Host; each use
     * below skips its work when this is null.
     */
    private val hostActivity: Host?
        get() {
            return activity?.let {
                it as? Host ?: throw IllegalStateException("Must be attached to an activity that implements the Host interface")
            }
        }

    /**
     * Read through the host on each access, so calls made through it are skipped while no activity
     * is attached.
     */
    private val presenter: WeatherLocationListPresenter?
        get() = hostActivity?.presenter

    interface Host {
        val presenter: WeatherLocationListPresenter

        fun resolveCurrentLocation()

        fun onLocationSelected()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_weather_selection, container, false)

        // A missing view, or one of another type, fails here with the resource's entry name in the
        // message.
        val refreshLayout = root.findViewById<View>(R.id.refreshLayout) as? SwipeRefreshLayout
            ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.refreshLayout)} and type SwipeRefreshLayout")
        with(refreshLayout) {
            setOnRefreshListener(this@WeatherLocationListFragment::refreshConditions)
            swipeRefreshView = this
        }

        val conditionsList = root.findViewById<View>(R.id.conditions_list) as? RecyclerView
            ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.conditions_list)} and type RecyclerView")
        with(conditionsList) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerView = this
        }

        // Rows can be dragged up or down and swiped left or right, and this fragment decides per
        // position through canMove and canDelete; the tint is set later in onActivityCreated.
        touchHelper = StreamTouchHelper.attach(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, recyclerView,
            findDrawable(requireContext(), R.drawable.ic_delete_black_36dp), this
        )

        return root
    }

    override fun onResume() {
        super.onResume()
        // Push-enabled state is only rechecked on API 26 and above; this relies on adapter having
        // been set in onActivityCreated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            adapter.refreshPushEnabled()
        }
    }

    /**
     * Drops the refresh listener, adapter and layout manager so the discarded views keep no
     * references back to this fragment or its adapter.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        swipeRefreshView.setOnRefreshListener(null)
        recyclerView.adapter = null
        recyclerView.layoutManager = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val state = ModuleManager.weatherModule.state
        val manager = ModuleManager.pushModule.pushManager.weatherManager
        val service = ModuleManager.weatherModule.service

        val extensions = StreamExtensionBuilder()
            .weatherLocationList(this, state, manager, service)
            .tutorials(presenter)
            .createExtensions()

        val tintColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        swipeRefreshView.setColorSchemeColors(tintColor)
        touchHelper.tintColor = tintColor
        adapter = WeatherLocationAdapter(extensions)
        adapter.addHook(StreamTintHook(tintColor))
        recyclerView.adapter = adapter

        // Attached last, once adapter is set, because every View method the presenter calls writes
        // to the adapter.
        presenter?.attach(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    /**
     * Positions include the header rows, so getData resolves them through the adapter's getCell.
     */
    override fun canMove(position: Int): Boolean = StreamDataUtils.isMovable(adapter.getData(position))

    /**
     * Only reports the move; the adapter's own list is reordered when moveLocations is called.
     */
    override fun move(source: Int, target: Int) {
        val sourceData = adapter.getData(source)
        val targetData = adapter.getData(target)
        presenter?.moveData(sourceData, targetData)
    }

    override fun canDelete(position: Int): Boolean = StreamDataUtils.isRouterRemovable(adapter.getData(position))

    /**
     * The row leaves the adapter only when removeLocation is called.
     */
    override fun delete(position: Int) {
        presenter?.removeData(adapter.getData(position))
    }

    override fun focusLocation(data: WeatherLocationStreamData) {
        val index = adapter.indexOfLocation(data)
        // An index of -1 means the location is not in the list, so nothing scrolls.
        if (index > -1) {
            recyclerView.smoothScrollToPosition(index)
        }
    }

    override fun setTutorial(tutorial: TutorialStreamData?) {
        if (tutorial != null) {
            adapter.showTutorial(tutorial)
        } else {
            adapter.hideTutorial()
        }
    }

    override fun setWeatherLocations(locations: List<WeatherLocationStreamData>) {
        adapter.setLocations(locations)
    }

    override fun moveLocations(source: WeatherLocationStreamData, onto: WeatherLocationStreamData) {
        adapter.moveLocation(source, onto)
    }

    override fun removeLocation(victim: WeatherLocationStreamData) {
        adapter.removeLocation(victim)
    }

    override fun addLocation(location: WeatherLocationStreamData) {
        adapter.appendLocation(location)
    }

    override fun updateResolvedLocation() {
        hostActivity?.resolveCurrentLocation()
    }

    override fun onLocationSelected() {
        hostActivity?.onLocationSelected()
    }

    /**
     * The spinner is cleared after a fixed delay of 1200 passed to postClosure, not when the
     * refreshed data arrives.
     */
    private fun refreshConditions() {
        adapter.refreshPresenters()
        swipeRefreshView.postClosure(1200) {
            swipeRefreshView.isRefreshing = false
        }
    }
}
