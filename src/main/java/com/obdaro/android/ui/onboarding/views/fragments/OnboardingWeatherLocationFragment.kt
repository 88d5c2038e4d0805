/*
 * Runs the weather-location onboarding step: it shows the current default weather channel's name,
 * offers a use-my-location button, and has a skip button. The fragment acts as the View for
 * OnboardingWeatherLocationPresenter. The presenter is given a channel search, a location lookup
 * and the host as PermissionInteractor, and it answers through setSelected,
 * enable/disableLocationButton, showLoading, unableToGetLocation, complete and publishUpdate. The
 * fragment also registers with the activity as a CommitListener: onCommitChanges asks the
 * presenter to publish, and the presenter's publishUpdate callback forwards the result to
 * activity.setLocationUpdate. The presenter is attached in onViewCreated and detached in
 * onDestroyView.
 */
package com.obdaro.android.ui.onboarding.views.fragments

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment

import com.obdaro.android.domain.onboarding.ChannelSearchInteractor
import com.obdaro.android.domain.onboarding.LocationInteractor
import com.obdaro.android.domain.onboarding.PermissionInteractor
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.onboarding.viewmodel.OnboardingWeatherLocationPresenter
import com.obdaro.android.ui.onboarding.views.OnboardingActivity
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.newssynergy.farm.R

import java.util.concurrent.TimeUnit

class OnboardingWeatherLocationFragment : Fragment(), OnboardingActivity.CommitListener, OnboardingWeatherLocationPresenter.View {

    private lateinit var titleView: TextView
    private lateinit var summaryView: TextView
    private lateinit var selectLocationButton: TextView
    private lateinit var skipButton: TextView
    private lateinit var locationNameView: TextView
    private var defaultChannel: WeatherContentChannel? = null
    private var tint: Int = 0
    private var isLast = true
    private var presenter: OnboardingWeatherLocationPresenter? = null
    private var isLoading = false

    // Detaches itself on the first layout pass once both buttons are bound
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // Both buttons are assigned in onCreateView before the listener is registered, so this
        // check passes on the first callback and removal happens then.
        if (::skipButton.isInitialized && ::selectLocationButton.isInitialized) {
            removeLayoutListener()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments default to tint 0 and isLast true.
        tint = arguments?.getInt(EXTRA_TINT) ?: 0
        isLast = arguments?.getBoolean(EXTRA_IS_LAST) ?: true
    }

    private fun removeLayoutListener() {
        // Removed from skipButton's observer, the same one it was added to in onCreateView.
        skipButton.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_onboarding_weather_location, container, false)
        titleView =
            view.findViewById<View>(R.id.title) as? TextView ?: throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.title)} and type TextView")
        // Title and summary text are set in code, not taken from the layout.
        titleView.setText(R.string.weather_location_title)
        summaryView =
            view.findViewById<View>(R.id.summary) as? TextView ?: throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.summary)} and type TextView")
        summaryView.setText(R.string.weather_location_summary)
        locationNameView =
            view.findViewById<View>(R.id.location_name) as? TextView ?: throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.location_name)} and type TextView")

        selectLocationButton =
            view.findViewById<View>(R.id.next_button) as? TextView ?: throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.next_button)} and type TextView")
        // The click listener set here calls presenter?.requestLocationPermission(); until
        // onViewCreated creates the presenter, clicks are silently dropped.
        enableLocationButton()

        skipButton =
            (view.findViewById<View>(R.id.skip_button) as? TextView)?.apply {
                setText(R.string.not_now)
                viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            } ?: throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.skip_button)} and type TextView")

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = activity as? OnboardingActivity ?: throw IllegalStateException("Must be attached to an onboarding activity.")
        // Registers for onCommitChanges, which is the trigger for publishing the chosen location.
        context.addListener(this)
        val weatherModule = ModuleManager.weatherModule


        skipButton.setOnClickListener { context.continueOnboarding() }
        presenter = OnboardingWeatherLocationPresenter(
            channelSearch = ChannelSearchInteractor.Impl(requireContext(), weatherModule),
            locationLookup = LocationInteractor.Impl(ObservableLocationService(activity as Context), 1, TimeUnit.SECONDS),
            permissionInteractor = activity as? PermissionInteractor ?: throw IllegalStateException("OnboardingWeatherLocation must be hosted by a PermissionInteractor")
        ).also {
            // attachView runs only after the presenter is fully built, so any callback it makes
            // reaches views that are already bound.
            it.attachView(this)
        }
        defaultChannel = weatherModule.state.defaultChannel
        // Shows the default channel's name without advancing, because goNext is false; if there is
        // no default, locationNameView keeps its layout text.
        defaultChannel?.let { setSelected(it, false) }

    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is detached before the click listeners are cleared, so it no longer holds
        // this view once its widgets go away.
        presenter?.detach()
        skipButton.setOnClickListener(null)
        selectLocationButton.setOnClickListener(null)
    }

    override fun disableLocationButton() {
        // Only clickability and colour change; the text and listener stay. The cast throws
        // ClassCastException if the button's background is not a GradientDrawable.
        selectLocationButton.apply {
            this.isClickable = false;
            (this.background as GradientDrawable).setColor(requireContext().getColor(R.color.disabled_grey))
        }
    }

    override fun enableLocationButton() {
        selectLocationButton.setText(getString(R.string.use_my_location))
        // Each call replaces the listener; the safe call means a null presenter ignores the click.
        selectLocationButton.setOnClickListener { presenter?.requestLocationPermission() }
    }

    override fun showLoading(isLoading: Boolean) {
        // Only stored; no view changes here.
        this.isLoading = isLoading
    }

    override fun setSelected(channel: WeatherContentChannel?, goNext: Boolean) {
        // A null channel is ignored, leaving the previously shown name in place.
        channel ?: return
        locationNameView.text = channel.name
        // With goNext true, the step advances right away; this cast is unchecked and throws if the
        // host is another activity type.
        if (goNext) (activity as OnboardingActivity).continueOnboarding()
    }

    override fun unableToGetLocation() {
        // When the fragment is no longer attached, context is null and no toast is shown.
        context?.let {
            Toast.makeText(it, R.string.failed_to_get_location, Toast.LENGTH_SHORT).show()
        }
    }

    override fun complete() {
        val context = activity as? OnboardingActivity ?: throw IllegalStateException("Must be attached to OnboardingActivity")
        context.continueOnboarding()
    }

    override fun onCommitChanges(onboarding: OnboardingActivity) {
        // The presenter answers through publishUpdate below rather than returning a value.
        presenter?.publishUpdate()
    }

    override fun publishUpdate(location: Location?, selectedChannel: WeatherContentChannel?, enableAlerts: Boolean, resolvedChannel: WeatherContentChannel?) {
        val activity = activity as? OnboardingActivity ?: throw IllegalStateException("Must be attached on OnboardingActivity")
        // For example, if the user never picked a channel, selectedChannel is null and the
        // defaultChannel read in onViewCreated is sent; if both are null, null is passed on.
        activity.setLocationUpdate(location, selectedChannel ?: defaultChannel, enableAlerts, resolvedChannel)
    }


    /**
     * Pairs a view with a setter that takes a latitude and longitude in degrees.
     */
    interface MapVisual {
        val view: View
        fun setLocation(latitude: Double, longitude: Double)
    }

    companion object {

        @JvmStatic
        val TAG: String = OnboardingWeatherLocationFragment::class.java.simpleName

        /**
         * Keys carry the class's simple name as a prefix, for example
         * "OnboardingWeatherLocationFragment.EXTRA_TINT".
         */
        private val EXTRA_TINT = "$TAG.EXTRA_TINT"
        private val EXTRA_IS_LAST = "$TAG.EXTRA_IS_LAST"
        @JvmStatic
        fun newInstance(@ColorInt tint: Int, isLast: Boolean) = OnboardingWeatherLocationFragment().apply {
            arguments = Bundle().apply {
                putInt(EXTRA_TINT, tint)
                putBoolean(EXTRA_IS_LAST, isLast)
            }
        }
    }

}
