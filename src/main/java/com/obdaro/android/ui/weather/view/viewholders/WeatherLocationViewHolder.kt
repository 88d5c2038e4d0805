/*
 * Binds one weather-location cell to its presenter. The presenter pushes name, conditions,
 * temperature and push-alert state in through the View callbacks, and taps on the row or the bell
 * go back to the presenter. While the cell is visible it holds one subscription to
 * pushStreamObservable that asks the presenter to refresh the push state on the main thread. The
 * subscription is replaced on every visibility change and dropped when the cell is hidden. A new
 * selection is reported to the listener held by the WeakRef delegate, and construction fails fast
 * if any expected child view is missing.
 */
package com.obdaro.android.ui.weather.view.viewholders

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.utils.extensions.toPx
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData.PushState
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData.Type
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData.Type.MANAGED
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData.Type.RESOLVED
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationPresenter
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class WeatherLocationViewHolder(itemView: View, listener: WeatherLocationViewHolder.OnSelectedListener?) :
    PresentableViewHolder<WeatherLocationPresenter.View, WeatherLocationPresenter>(itemView), WeatherLocationPresenter.View, Subscribable {
    /**
     * Inflates wsf_condition_cell with the parent only for layout params (attachToRoot false),
     * because the adapter attaches the view itself. Each holder it creates gets the listener the
     * factory currently holds.
     */
    class Factory(listener: OnSelectedListener?) : ViewHolderFactory<WeatherLocationViewHolder> {

        override fun getViewHolderType(): Class<WeatherLocationViewHolder> =
            WeatherLocationViewHolder::class.java

        override fun createViewHolder(parent: ViewGroup): WeatherLocationViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.wsf_condition_cell, parent, false)
            return WeatherLocationViewHolder(view, listener)
        }

        /**
         * Read through the WeakRef delegate, so the value handed to each new holder can be null.
         */
        private val listener by WeakRef(listener)
    }

    interface OnSelectedListener {
        fun onLocationSelected()
    }

    /**
     * The old subscription is always cancelled first, so at most one is live, and a hidden cell
     * keeps none.
     */
    override fun onVisibilityChange(visible: Boolean) {
        super.onVisibilityChange(visible)
        pushUpdateSub?.unsubscribe()
        if (!visible) { return }
        // retry() resubscribes after an error, so a failing stream does not end push updates for a
        // visible cell.
        pushUpdateSub = pushStreamObservable.observeOn(AndroidSchedulers.mainThread()).retry().subscribe { presenter?.refreshPushState(isWeatherPushEnabled(context)) }
        // Refreshes at once rather than waiting for the stream's next emission.
        presenter?.refreshPushState(isWeatherPushEnabled(context))
    }

    override fun checkPushEnabled() {
        presenter?.refreshPushState(isWeatherPushEnabled(context))
    }

    /**
     * In each visible state, a tap on the bell asks the presenter for the opposite state. DISABLED
     * uses INVISIBLE rather than GONE, so the bell keeps its space in the layout.
     */
    override fun setPushState(state: PushState) {
        when (state) {
            PushState.DISABLED -> {
                notificationIconView.visibility = View.INVISIBLE
                notificationIconView.setOnClickListener(null)
                notificationIconView.contentDescription = "@null"
            }
            PushState.ON -> {
                notificationIconView.visibility = View.VISIBLE
                notificationIconView.setOnClickListener { presenter?.setPushEnabled(false) }
                // Uses the tinted drawable built in init; OFF loads a fixed resource instead.
                notificationIconView.setImageDrawable(notificationDrawable)
                notificationIconView.contentDescription = notificationIconView.context.getString(R.string.cd_push_alerts_enabled)
            }
            PushState.OFF -> {
                notificationIconView.visibility = View.VISIBLE
                notificationIconView.setOnClickListener { presenter?.setPushEnabled(true) }
                notificationIconView.setImageResource(R.drawable.notification_bell_off)
                notificationIconView.contentDescription = notificationIconView.context.getString(R.string.cd_push_alerts_disabled)
            }
        }
    }

    /**
     * true subscribes to channelId and false unsubscribes, both through the holder's context.
     */
    override fun setChannelSubscribed(channelId: String, isSubscribed: Boolean) {
        when (isSubscribed) {
            true -> subscribeToWeatherChannel(context, channelId)
            else -> unsubscribeFromWeatherChannel(context, channelId)
        }
    }

    /**
     * MANAGED stops after binding the name. Every other type gets larger text (28sp name and
     * temperature, 16sp description), a 30 converted by toPx icon size and the visible favorites
     * header. RESOLVED then shows the near-me icon, and any other non-MANAGED type shows the
     * default-location text.
     */
    override fun setLocationInfo(channelName: String?, channelId: String, type: Type) {
        locationNameView.bindOrHide(channelName, true) { text = it }
        if (type == MANAGED) { return }
        locationNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        temperatureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        conditionDescriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // The layout params object is changed in place; no new params are assigned.
        val lp = conditionIconView.layoutParams
        lp.width = 30.toPx(context)
        lp.height = 30.toPx(context)
        favoritesSection.visibility = View.VISIBLE

        when (type == RESOLVED) {
            true -> {
                nearMeIcon.visibility = View.VISIBLE
                defaultLocationTextView.visibility = View.GONE
            }
            else -> {
                // INVISIBLE keeps the icon's space so the row does not shift between the two
                // states.
                nearMeIcon.visibility = View.INVISIBLE
                defaultLocationTextView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Re-selecting the already selected location does nothing; only a new selection reaches the
     * listener, and a null listener is skipped.
     */
    override fun setSelected(isSelected: Boolean, isNewSelection: Boolean) {
        if (!isNewSelection) {
            return
        }
        listener?.onLocationSelected()
    }

    /**
     * The description slot doubles as the error display; a null error leaves it blank along with
     * the icon and temperature.
     */
    override fun clearConditions(error: String?) {
        conditionIconView.setImageDrawable(null)
        temperatureView.text = null
        conditionDescriptionView.text = error
    }

    /**
     * An alert takes priority over the normal conditions. For example, with alert "Flood Watch"
     * the description shows that text and the bundled alert icon loads, and iconUrl is ignored;
     * with a null alert, description and iconUrl are shown.
     */
    override fun setConditions(updateTime: Long, description: String, iconUrl: String, alert: String?) {
        val picasso = Picasso.get()
        val loader = if (alert != null) {
            conditionDescriptionView.text = alert
            picasso.load(R.drawable.wx_alert_icon)
        } else {
            conditionDescriptionView.text = description
            picasso.load(iconUrl)
        }
        loader.into(conditionIconView)
    }

    override fun setTemperature(temperature: Int) {
        // Formats the Int through the temperature_format string resource.
        temperatureView.text = context.getString(R.string.temperature_format, temperature)
    }

    private val listener by WeakRef(listener)
    private var notificationDrawable: Drawable? = null
    /**
     * Each lookup casts with as?, so a missing view or a view of the wrong type both end in
     * error(), which throws IllegalStateException naming the resource entry.
     */
    private val nearMeIcon = itemView.findViewById<View>(R.id.near_me_icon) as? ImageView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.near_me_icon)} and type ImageView")
    private val defaultLocationTextView = itemView.findViewById<View>(R.id.weather_card_default_text) as? TextView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.weather_card_default_text)} and type TextView")
    private val locationNameView = itemView.findViewById<View>(R.id.location_name) as? TextView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.location_name)} and type TextView")
    private val conditionIconView = itemView.findViewById<View>(R.id.condition_icon) as? ImageView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.condition_icon)} and type ImageView")
    private val conditionDescriptionView = itemView.findViewById<View>(R.id.condition_name) as? TextView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.condition_name)} and type TextView")
    private val temperatureView = itemView.findViewById<View>(R.id.temperature) as? TextView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.temperature)} and type TextView")
    private val notificationIconView = itemView.findViewById<View>(R.id.bell) as? ImageView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.bell)} and type ImageView")
    /**
     * Only a null check here, since any View is accepted.
     */
    private val favoritesSection: View = itemView.findViewById<View>(R.id.header_section)
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.header_section)} and type View")
    private var pushUpdateSub: Subscription? = null


    /**
     * Runs after the property initializers above, so every view lookup is already done. A tap
     * anywhere on the row asks the presenter to make this the selected location.
     */
    init {
        itemView.setOnClickListener { presenter?.setAsSelectedLocation() }
        notificationDrawable = CustomColorManager.getTintedDrawable(context, R.drawable.ic_notification_on)
    }
}
