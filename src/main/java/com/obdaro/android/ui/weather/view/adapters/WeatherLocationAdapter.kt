/*
 * Backs a RecyclerView list of weather locations by mapping row positions onto a few fixed cells
 * plus a mutable list of location cells. An optional tutorial row comes first, then the unit
 * selector and the nearby-location row, so a location's row is its list index plus headerSize plus
 * one. Each method that changes the list first updates locationList or tutorialCell and then sends
 * the matching RecyclerView notification, which keeps getItemCount and getCell in line with what
 * the view has been told.
 */
package com.obdaro.android.ui.weather.view.adapters

import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData
import com.obdaro.android.ui.weather.model.WeatherUnitStreamData
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationPresenter
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData

class WeatherLocationAdapter(extensions: List<StreamAdapter.Extension<*, *, *, *, *, *>>) :
    StreamAdapter(extensions) {

    /**
     * Non-null only while the tutorial row is shown; it shifts every other row down by one through
     * headerSize.
     */
    private var tutorialCell: Cell<*, *, *>? = null

    private val nearbyCell: Cell<*, *, *> = createCell(WeatherLocationStreamData.Static())

    private val locationList = mutableListOf<Cell<*, *, *>>()

    private val unitSelector: Cell<*, *, *> = createCell(WeatherUnitStreamData())

    /**
     * Header rows, then locations, plus one for the nearby row; with a tutorial and three
     * locations this is 2 + 3 + 1 = 6.
     */
    override fun getItemCount(): Int = headerSize + locationList.size + 1

    /**
     * Counts the tutorial and the unit selector but not the nearby row, which is why location
     * positions add one more.
     */
    private val headerSize: Int
        get() = if (tutorialCell == null) 1 else 2

    fun refreshPushEnabled() {
        locationList
            .mapNotNull { it.presenter as? WeatherLocationPresenter }
            .forEach(WeatherLocationPresenter::checkPushEnabled)
    }

    /**
     * Unlike refreshPushEnabled, this also refreshes the nearby row when its presenter is a
     * WeatherLocationPresenter.
     */
    fun refreshPresenters() {
        nearbyCell.presenter.let {
            if (it is WeatherLocationPresenter) {
                it.refreshConditionData()
            }
        }

        locationList
            .mapNotNull { it.presenter as? WeatherLocationPresenter }
            .forEach(WeatherLocationPresenter::refreshConditionData)
    }

    /**
     * Matches by id; with a tutorial shown, the location at index 1 is at row 2 + 1 + 1 = 4, and
     * an unknown id gives -1.
     */
    fun indexOfLocation(location: WeatherLocationStreamData): Int {
        val index = locationList.indexOfFirst { it.data.id == location.id }
        return if (index >= 0) {
            headerSize + 1 + index
        } else {
            -1
        }
    }

    fun hideTutorial() {
        if (tutorialCell != null) {
            tutorialCell = null
            notifyItemRemoved(0)
        }
    }

    /**
     * A tutorial that is already shown is reported removed before the new one is reported
     * inserted, both at row 0.
     */
    fun showTutorial(tutorial: TutorialStreamData) {
        if (tutorialCell != null) {
            notifyItemRemoved(0)
        }
        tutorialCell = createCell(tutorial)
        notifyItemInserted(0)
    }

    fun getData(position: Int): StreamData = getCell(position).data

    /**
     * Builds fresh cells for every location and replaces the whole list, so no per-row change is
     * reported.
     */
    fun setLocations(locations: List<WeatherLocationStreamData>) {
        val locationCells = locations.map { createCell(it) }
        locationList.clear()
        locationList.addAll(locationCells)
        notifyDataSetChanged()
    }

    /**
     * Throws when no cell has the same id, so callers may only remove locations this adapter
     * holds.
     */
    fun removeLocation(location: WeatherLocationStreamData) {
        with(locationList.indexOfFirst { it.data.id == location.id }) {
            if (this > -1) {
                locationList.removeAt(this)
                notifyItemRemoved(headerSize + 1 + this)
            } else {
                throw IllegalStateException("Unable to remove location that isn't in the adapter : $location [${locationList.map { it.data }}]")
            }
        }
    }

    /**
     * removeAt shifts later items before the insert, so the cell ends at the target's old index:
     * moving A onto C in [A, B, C] gives [B, C, A], reported as a move from row headerSize + 1 to
     * headerSize + 3.
     */
    fun moveLocation(source: WeatherLocationStreamData, target: WeatherLocationStreamData) {
        val currIndex = locationList.indexOfFirst { it.data.id == source.id }
        val futIndex = locationList.indexOfFirst { it.data.id == target.id }

        if (currIndex > -1) {
            if (futIndex > -1) {
                val cell = locationList.removeAt(currIndex)
                locationList.add(futIndex, cell)
                notifyItemMoved(headerSize + 1 + currIndex, headerSize + 1 + futIndex)
            } else {
                throw IllegalStateException("Unable to find target location in move : $target [${locationList.map { it.data }}]")
            }
        } else {
            throw IllegalStateException("Unable to find source location in move : $source [${locationList.map { it.data }}]")
        }
    }

    fun appendLocation(location: WeatherLocationStreamData) {
        val cell = createCell(location)
        locationList.add(cell)
        // The new cell is last, so its row follows the header and the nearby row.
        notifyItemInserted((locationList.size - 1) + headerSize + 1)
    }

    // Rows: optional tutorial, unit selector, nearby location, then the saved locations
    override fun getCell(position: Int): Cell<*, *, *> {
        // Without a tutorial, row 0 is the unit selector, row 1 the nearby row and row 2 the first
        // location; with a tutorial, each moves down one row.
        val hasTutorial = tutorialCell != null
        val kTutorialPosition = 0
        val kStaticsPosition = kTutorialPosition + if (hasTutorial) 1 else 0
        return if (hasTutorial && position == kTutorialPosition) {
            tutorialCell!!
        } else if (position == kStaticsPosition) {
            unitSelector
        } else if (position == kStaticsPosition + 1) {
            nearbyCell
        } else {
            locationList[position - headerSize - 1]
        }!!
    }
}
