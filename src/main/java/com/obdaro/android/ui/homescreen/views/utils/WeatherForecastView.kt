/*
 * Lays out one row of weather forecast day cells, showing as many as fit the width and spreading
 * them evenly. setForecastData stores the list and syncs the child cells. onMeasure measures the
 * attached cells to decide how many columns fit and how much width is left over. onLayout places
 * the visible cells and posts another sync when the column count no longer matches the attached
 * cells. Cells are DayView holders reused through a scrap list. Before the first measure the
 * column count is 0, so cells first appear through the sync that onLayout posts.
 */
package com.obdaro.android.ui.homescreen.views.utils

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.obdaro.android.data.extensions.immutableCopy
import com.obdaro.android.data.weather.WeatherUtils
import com.obdaro.android.ui.components.utils.MeasureUtils
import com.obdaro.android.ui.homescreen.model.WeatherWidgetData
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso

import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

internal class WeatherForecastView @JvmOverloads constructor(context: Context, attrSet: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(context, attrSet, defStyle)
{
    private var forecastData = emptyList<WeatherWidgetData.Forecast>()

    /**
     * Cells currently added as children, in display order; index i shows forecastData[i].
     */
    private val attachedViews = mutableListOf<DayView>()
    /**
     * Detached cells kept for reuse by the next sync.
     */
    private val scrapViews = mutableListOf<DayView>()

    /**
     * Minimum gap in pixels that must remain between columns for one more column to count.
     */
    private val minCellPadding =
        context.resources.getDimension(R.dimen.weather_forecast_inner_padding).toInt()

    /**
     * Number of columns that fit. It is computed in onMeasure and read by onLayout and
     * syncAttachedViews.
     */
    private var maxAttachedViews: Int = 0
    /**
     * Width left after all columns, spread into the gaps in onLayout.
     */
    private var internalPadding: Int = 0

    /**
     * Widest measured cell; every column is given this width.
     */
    private var viewMaxWidth: Int = 0

    private val childFrame = Rect()
    private val layoutFrame = Rect()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        var totalComputedWidth = 0
        var maxComputedHeight = 0
        var maxComputedWidth = 0

        // Measures every attached cell, including ones hidden by the last layout, against this
        // view's own specs.
        attachedViews.forEach {
            measureChild(it.rootView, widthMeasureSpec, heightMeasureSpec)
            it.computeBounds()

            totalComputedWidth += it.measuredWidth
            maxComputedWidth = max(maxComputedWidth, it.measuredWidth)
            maxComputedHeight = max(maxComputedHeight, it.measuredHeight)
        }

        totalComputedWidth += paddingLeft + paddingRight
        maxComputedHeight += paddingTop + paddingBottom

        val fixedWidth = MeasureUtils.clampToSpec(totalComputedWidth, widthMeasureSpec)
        val fixedHeight = MeasureUtils.clampToSpec(maxComputedHeight, heightMeasureSpec)
        val extraSpace = fixedWidth - paddingLeft - paddingRight

        viewMaxWidth = maxComputedWidth

        /**
         * Calculate number of column that could be used given the amount of space and max width of
         * any view.
         **/
        val columnCount = if (viewMaxWidth == 0)
        {
            // With no measured cells, one column is assumed, which lets the posted sync attach a
            // first cell to measure.
            1
        }
        else
        {
            // Example: 920 px of space with cells 300 wide and a minCellPadding of 20. Three cells
            // fit with 20 left over, which is less than the 40 needed for two gaps, so 2 columns
            // remain and internalPadding is 320.
            val extraTemp = extraSpace / viewMaxWidth
            val extraRemainder = extraSpace % viewMaxWidth
            when
            {
                extraRemainder < minCellPadding * (extraTemp-1) -> extraTemp - 1 // Not enough room for an extra column.
                else                                            -> extraTemp
            }.coerceAtLeast(1)
        }

        maxAttachedViews = columnCount
        internalPadding = extraSpace - (viewMaxWidth * columnCount)

        setMeasuredDimension(fixedWidth, fixedHeight)
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int)
    {
        // Only as many cells as there are columns are shown; the rest stay attached but GONE.
        val attachedViewCount = min(attachedViews.count(), maxAttachedViews)
        val layoutPadding = when (attachedViewCount > 1)
        {
            // Spare width goes into the gaps between cells, so the outer columns sit against the
            // padding; example: 320 spare with 2 cells gives one 320 px gap.
            true  -> internalPadding / (attachedViewCount - 1)
            false -> internalPadding
        }
        // The first column frame is viewMaxWidth wide and the full inner height. Each cell is
        // centered in its frame, which then moves right by one column plus the gap.
        childFrame.set(paddingLeft, paddingTop, paddingLeft + viewMaxWidth, measuredHeight - paddingBottom)

        attachedViews.forEachIndexed { index, dayView ->
            if (index < attachedViewCount)
            {
                dayView.isVisible = true

                dayView.layout(childFrame, layoutFrame)
                childFrame.offset((viewMaxWidth + layoutPadding), 0)
            }
            else
            {
                dayView.isVisible = false
            }
        }

        val expectedViewCount = min(maxAttachedViews, forecastData.count())
        if (attachedViews.count() != expectedViewCount)
        {
            /**
             * If there was a size change we could either have too many views or
             * not enough so schedule a sync of attached and scrap views.
             */
            post { syncAttachedViews() }
        }
    }


    fun setForecastData(data: List<WeatherWidgetData.Forecast>)
    {
        forecastData = data.immutableCopy()

        syncAttachedViews()
    }

    /**
     * Make sure the # of views attached to the ViewGroup are in sync with the dataset.
     */
    private fun syncAttachedViews()
    {
        // The smaller of the column count and the forecast size; 0 before the first measure.
        val expectedViewCount = min(maxAttachedViews, forecastData.count())

        /**
         * First remove any invalid views that are attached to the ViewGroup.
         */
        while (attachedViews.count() > expectedViewCount)
        {
            // Removes from the front; the remaining cells are rebound from index 0 below, so which
            // cells leave does not affect what is shown.
            attachedViews.removeAt(0).also {
                it.detachFrom(this)

                scrapViews.add(it)
            }
        }

        /**
         * Reuse any scrap views to fill in our gaps instead of inflating new ones.
         */
        while (
            attachedViews.count() < expectedViewCount &&
            scrapViews.any()
        )
        {
            scrapViews.removeAt(0).also {
                it.attachTo(this)

                attachedViews.add(it)
            }
        }

        val inflater by lazy { LayoutInflater.from(context) } // lazy initialize

        while (attachedViews.count() < expectedViewCount)
        {
            DayView(inflater, this).also {
                it.attachTo(this)

                attachedViews.add(it)
            }
        }

        // Scrap cells are dropped once every column has a cell.
        if (
            attachedViews.count() == maxAttachedViews &&
            scrapViews.any()
        )
        {
            /**
             * There is no reason to keep these
             * around, they should have been reused.
             */
            scrapViews.clear()
        }

        /**
         * Setup the views now that everything is in place.
         */
        attachedViews.forEachIndexed { index, dayView ->
            val data = forecastData[index]

            dayView.bind(data)
        }
    }



    /**
     * Holds one inflated day cell and its child views, and throws IllegalStateException naming the
     * resource when the layout lacks an expected view.
     */
    internal class DayView(inflater: LayoutInflater, container: ViewGroup)
    {
        val rootView: ConstraintLayout = inflater.inflate(R.layout.weather_widget_day_view, container, false) as ConstraintLayout

        val title: TextView =
            rootView.findViewById(R.id.date_text) as? TextView ?: throw IllegalStateException("Unable to find view with id ${rootView.resources.getResourceEntryName(R.id.date_text)} and type TextView")

        val icon: ImageView =
            rootView.findViewById(R.id.weather_icon) as? ImageView ?: throw IllegalStateException("Unable to find view with id ${rootView.resources.getResourceEntryName(R.id.weather_icon)} and type ImageView")

        val temp: TextView =
            rootView.findViewById(R.id.temp_text) as? TextView ?: throw IllegalStateException("Unable to find view with id ${rootView.resources.getResourceEntryName(R.id.temp_text)} and type TextView")

        /**
         * Changes the root visibility only when the value actually changes, using GONE for hidden
         * cells.
         */
        var isVisible: Boolean by Delegates.observable(true) { _ ,old, updated ->
            if (old != updated)
            {
                rootView.visibility = if (updated) View.VISIBLE else View.GONE
            }
        }

        /**
         * Snapshots of the root's measured size, taken by computeBounds and read by onMeasure.
         */
        var measuredWidth: Int = 0
            private set

        var measuredHeight: Int = 0
            private set


        fun attachTo(parent: ViewGroup)
        {
            parent.addView(rootView)
        }

        fun detachFrom(parent: ViewGroup)
        {
            parent.removeView(rootView)
        }

        fun computeBounds()
        {
            measuredWidth = max(0, rootView.measuredWidth)
            measuredHeight = rootView.measuredHeight
        }

        /**
         * Centers the root's measured size inside container, writes the result into cursor and
         * lays the root out there; cursor is only scratch output.
         */
        fun layout(container: Rect, cursor: Rect)
        {
            Gravity.apply(Gravity.CENTER, rootView.measuredWidth, rootView.measuredHeight, container, cursor)
            rootView.layout(cursor.left, cursor.top, cursor.right, cursor.bottom)
        }

        /**
         * Sets the day text, a full day name as the content description, and the temperature
         * format string. The icon is loaded with Picasso scaled to fit inside the view; fit waits
         * until the view has a size.
         */
        fun bind(forecast: WeatherWidgetData.Forecast)
        {
            title.text = forecast.dayOfWeek
            title.contentDescription = WeatherUtils.getFullDayNameFromThreeLetterName(forecast.dayOfWeek)

            temp.text = temp.resources.getString(R.string.temperature_format, forecast.temperature)

            Picasso.get()
                .load(forecast.iconUrl)
                .fit()
                .centerInside()
                .into(icon)
        }
    }
}
