/*
 * Floating card with a location-select button and, when conditions are bound, a divider, location
 * name, condition icon and temperature. bindConditions shows or hides those children based on the
 * conditions, and their visibility then drives measuring and layout. onMeasure adds up child
 * widths in a row and stores the widths of the name row and the detail row. onLayout reads those
 * widths to decide whether the name or the detail row is placed first. Clicks on the card or the
 * button are forwarded to listener.
 */
package com.obdaro.android.mln.weather.radar.conditions

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obdaro.android.mln.R
import com.obdaro.android.ui.components.utils.MeasureUtils
import com.obdaro.android.ui.utils.CustomColorManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.placeView
import com.ixrotor.android.mln.kotlin.extensions.resName
import com.squareup.picasso.Picasso
import kotlin.math.max

class RadarConditionsView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attributeSet, defStyle), View.OnClickListener {

    private val targetLocationView: ImageView
    private val dividerView: View
    private val conditionIconView: ImageView
    private val locationNameView: TextView
    private val temperatureView: TextView
    /**
     * Reused across layout passes; each child is positioned through this shared point, and y is
     * reset before each placement.
     */
    private val layoutCursor = Point()
    /**
     * Written by onMeasure and read by onLayout to choose the wider row; both are 0 when the
     * divider is GONE.
     */
    private var locationWidth = 0
    private var detailWidth = 0

    /**
     * 16 dp in pixels, e.g. 32 px at density 2.0; it is added on both sides of the button when
     * measuring and is the starting x when laying out.
     */
    private var buttonPadding: Int

    var listener: ConditionsListener? by WeakRef(null)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_radar_conditions, this, true)
        setBackgroundResource(R.drawable.drawable_floating_shadow)
        setOnClickListener(this)

        // The location button is tinted with the primary color and sends its clicks to this view's
        // onClick, as the card itself does.
        targetLocationView = findRequiredView<ImageView>(R.id.select_location_icon).apply {
            val color = ContextCompat.getColor(context, R.color.colorPrimary)
            colorFilter = CustomColorManager.tintFilter(color)
            setOnClickListener(this@RadarConditionsView)
        }
        dividerView = findRequiredView<View>(R.id.divider)
        conditionIconView = findRequiredView<ImageView>(R.id.condition_icon)
        locationNameView = findRequiredView<TextView>(R.id.location_name)
        temperatureView = findRequiredView<TextView>(R.id.temperature)

        buttonPadding = (context.resources.displayMetrics.density * 16).toInt()
    }

    // Finds a child view of the given type or fails with a descriptive message
    private inline fun <reified T : View> findRequiredView(id: Int): T =
        findViewById<View>(id) as? T
            ?: throw IllegalStateException(
                "Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}"
            )

    fun bindConditions(conditions: WeatherConditionsPresenter.CurrentConditions?) {
        val picasso = Picasso.get()
        // Every detail child gets the same conditions, so a null value affects all four together.
        dividerView.bindOrHide(conditions)
        conditionIconView.bindOrHide(conditions) { v, c ->
            v.setImageDrawable(null)
            picasso.load(c.iconUrl)
                .fit()
                .centerInside()
                .into(v)
        } ?: picasso.cancelRequest(conditionIconView)
        locationNameView.bindOrHide(conditions) { v, c -> v.text = c.name }
        temperatureView.bindOrHide(conditions) { v, c ->
            v.text = v.context.getString(R.string.temperature, c.temperature)
        }
    }

    override fun onClick(v: View?) {
        // Only the card's own id and the location button's id are handled; a click from any other
        // view throws.
        when (v?.id) {
            id -> listener?.onConditionsClick()
            targetLocationView.id -> listener?.onSelectLocationClick()
            else -> throw IllegalStateException("Unknown view was clicked ${v?.resName()}")
        }
    }

    /**
     * Each child is measured against the parent's specs with no width used, and the height is
     * taken as the spec size whatever its mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildWithMargins(targetLocationView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(dividerView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(locationNameView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(conditionIconView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(temperatureView, widthMeasureSpec, 0, heightMeasureSpec, 0)

        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Example: button 48 px with no margins at density 2 gives 48 + 64 = 112. A 1 px divider
        // makes 113. A 120 px name against 24 + 40 = 64 px of details adds 120, for 233.
        var w = MeasureUtils.getMarginWidth(targetLocationView) + targetLocationView.measuredWidth + buttonPadding * 2
        // Divider visibility stands for "conditions are bound"; here an INVISIBLE divider still
        // counts toward the width.
        if (dividerView.visibility != View.GONE) {
            w += MeasureUtils.getMarginWidth(dividerView) + dividerView.measuredWidth
            locationWidth = MeasureUtils.getMarginWidth(locationNameView) + locationNameView.measuredWidth
            detailWidth = MeasureUtils.getMarginWidth(conditionIconView) + conditionIconView.measuredWidth +
                    (MeasureUtils.getMarginWidth(temperatureView) + temperatureView.measuredWidth)
            w += max(locationWidth, detailWidth)
        } else {
            locationWidth = 0
            detailWidth = 0
        }
        setMeasuredDimension(w, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        layoutCursor.set(buttonPadding, paddingTop)
        targetLocationView.placeView(layoutCursor)
        // Unlike onMeasure, this checks VISIBLE, so with an INVISIBLE divider only the button is
        // placed.
        if (dividerView.visibility == View.VISIBLE) {
            layoutCursor.y = paddingTop
            dividerView.placeView(layoutCursor)
            // The second row's y is the name's height plus its vertical margins, counted from 0
            // rather than from paddingTop.
            val row2Top = MeasureUtils.getMarginHeight(locationNameView) + locationNameView.measuredHeight
            // The wider row decides the order. In the example above, 120 > 64, so the name goes
            // first and x is reduced by detailWidth before the icon and temperature. Otherwise the
            // details go first and x is reduced by locationWidth before the name.
            if (locationWidth > detailWidth) {
                layoutCursor.y = paddingTop
                locationNameView.placeView(layoutCursor)
                layoutCursor.x -= detailWidth
                layoutCursor.y = row2Top
                conditionIconView.placeView(layoutCursor)
                layoutCursor.y = row2Top
                temperatureView.placeView(layoutCursor)
            } else {
                layoutCursor.y = row2Top
                conditionIconView.placeView(layoutCursor)
                layoutCursor.y = row2Top
                temperatureView.placeView(layoutCursor)
                layoutCursor.x -= locationWidth
                layoutCursor.y = paddingTop
                locationNameView.placeView(layoutCursor)
            }
        }
    }

    interface ConditionsListener {
        fun onConditionsClick()
        fun onSelectLocationClick()
    }
}
